/*
 * Finds an album cover by searching through SearchLastFm with the album's first track, then
 * downloading the first URL found with the inherited URL download. It returns null when there is
 * no network, no track, no search result or a media database error.
 */
package com.telvitor.dashlinq.utils.cover.cache;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.dashlinq.utils.cover.searchcover.SearchLastFm;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class LastFmGetCover extends GetCoverByUrl {
    public static final String TAG = "LastFmGetCover";
    @NonNull private final CategoryItem mAlbum;

    LastFmGetCover(@NonNull CategoryItem album) {
        this.mAlbum = album;
    }

    @Nullable
    @Override
    public Bitmap getCover(Size size) {
        if(!UtilsOld.isNetworkAvailable()) {
            Logger.w("Not network available");
            return null;
        }

        Bitmap bitmap = null;
        try {
            // Only tracks[0] is handed to the search, so the result depends on the order in which
            // the database returns track IDs.
            final int[] tracks = mAlbum.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            if(tracks.length > 0) {
                final TrackCategoryItem track = mAlbum.getTrack(tracks[0]);
                final List<CoverData> listCoverData = new ArrayList<>();
                new SearchLastFm().searchUrlImage(listCoverData, track);
                if (listCoverData.size() > 0) {
                    // Setting the parent's URL before calling super.getCover reuses its redirect
                    // handling and decoding; the URL stays set afterward, so later toString and
                    // equals calls see it.
                    setUrlString(listCoverData.get(0).getUrl());
                    bitmap = super.getCover(size);
                }
            }
        } catch (MediaDBException e) {
            Logger.e(e.getMessage());
        }
        return bitmap;
    }

    @Override
    public String toString() {
        String artistTitle;
        try {
            artistTitle = mAlbum
                    .getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0).getTitle();

        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
            // The literal text null is used for the artist so that toString still builds its
            // string when the lookup throws.
            artistTitle = "null";
        }
        // Locale.US keeps the %d album ID in plain ASCII digits whatever the device locale.
        return String.format(Locale.US, "LastFmGetCover{ albumID=%d, albumTitle=%s, artistTitle=%s, url=%s }",
                mAlbum.getID(), mAlbum.getTitle(), artistTitle, super.toString());
    }
}
