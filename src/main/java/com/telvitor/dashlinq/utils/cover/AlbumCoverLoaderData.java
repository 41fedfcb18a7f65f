/*
 * Glide key for an album cover lookup. It holds either a track (deprecated path) or a UI item and
 * derives one string key from artist plus album. equals, hashCode and the disk cache key all use
 * that string, so tracks that share artist and album share one cached cover.
 */
package com.telvitor.dashlinq.utils.cover;

import com.bumptech.glide.load.Key;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;

import java.security.MessageDigest;

public class AlbumCoverLoaderData implements Key {
    private String mKey;
    @Deprecated
    private TrackCategoryItem mTrack;
    private IUICategoryItem mUITrack;

    @Deprecated
    AlbumCoverLoaderData(TrackCategoryItem track) {
        mTrack = track;
        // Artist and album are joined with no separator; for example, "Artist" and "Album" give
        // "ArtistAlbum".
        mKey = track.getArtistName() + track.getAlbumName();
    }

    public AlbumCoverLoaderData(IUICategoryItem uiTrack) {
        mUITrack = uiTrack;
        // Same artist-plus-album shape, read from the UI item's properties.
        mKey = uiTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST) + uiTrack.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest md) {
        // Encodes only the key string with Glide's Key.CHARSET, so the disk cache entry follows
        // the same identity as equals.
        md.update(mKey.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof AlbumCoverLoaderData) {
            AlbumCoverLoaderData other = (AlbumCoverLoaderData) o;
            // Only mKey is compared; the wrapped track or UI item plays no part.
            result = mKey.equals(other.mKey);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @Deprecated
    public TrackCategoryItem getTrack() {
        return mTrack;
    }

    IUICategoryItem getUITrack() {
        return mUITrack;
    }
}
