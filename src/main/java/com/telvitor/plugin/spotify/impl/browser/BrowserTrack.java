/*
 * Represents one Spotify browser track as a media-database item, keeping its names, URL, numeric
 * IDs and audio stats in fields rather than in a database row. setProperty and setPropertyLong
 * fill those fields. getCategoryItem and getParent turn the stored album, artist and parent IDs
 * into items by looking them up in the SpotifyBrowser singleton, and getCover goes through that
 * album lookup. The favorite flag is the one value not held locally: each read or write of it goes
 * to the SpotifyLibraryDB singleton. Equality with another item is decided by URL when this track
 * has one.
 */
package com.telvitor.plugin.spotify.impl.browser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.model.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.impl.BaseTrack;

import java.util.Collections;
import java.util.List;

public final class BrowserTrack extends BaseTrack {

    private static final long serialVersionUID = 1L;

    private String mArtist;

    private String mAlbum;

    /**
     * Album ID set by setPropertyLong with the ALBUM property and resolved through SpotifyBrowser
     * in getCategoryItem; 0 until set.
     */
    private int mAlbumId;

    private int mArtistId;

    private long mDuration;

    private long mNumber;

    /**
     * -1 means no parent: getParent throws and a folders request falls through to the base class.
     */
    private int mParentId = -1;

    /**
     * Reported by getPropertyLong until setPropertyLong changes it; channels and sample rate have
     * no setter case, so they always report 2 and 44100.
     */
    private long mBitRate = 320000;

    private long mSize = 0;

    private long mChannels = 2;

    private long mSampleRate = 44100;

    /**
     * Starts empty; the constructor's setProperty call, which runs after this initializer,
     * replaces it with the given url.
     */
    private String mUrl = "";

    public BrowserTrack(final int id, final String url, final String title) {
        super(id);
        setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, url);
        this.title = title;
    }

    @NonNull
    @Override
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE type, int index) throws MediaDBException {
        // Each call does a fresh SpotifyBrowser lookup with the stored ID.
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            return SpotifyBrowser.getInstance().getAlbumById(this.mAlbumId);
        } else if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
            return SpotifyBrowser.getInstance().getArtistById(this.mArtistId);
        } else if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            // With no parent, a folders request goes to the base class instead of throwing.
            if (mParentId != -1) {
                return getParent();
            }
        }

        return super.getCategoryItem(type, index);
    }

    @Nullable
    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        // The track's cover is its album's cover, found through the ALBUMS branch of
        // getCategoryItem.
        return getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).getCover();
    }

    @NonNull
    @Override
    public CategoryItem getParent() throws MediaDBException {
        if (mParentId == -1)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);

        // The stored parent ID is always resolved as a station.
        return SpotifyBrowser.getInstance().getStationById(mParentId);
    }

    @NonNull
    @Override
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return mArtist;
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                return mAlbum;
            // URL and full path return the same string, and the extension is always reported as
            // ogg.
            case CATEGORY_ITEM_PROPERTY_URL:
                return mUrl;
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return mUrl;
            case CATEGORY_ITEM_PROPERTY_EXTENSION:
                return "ogg";
            default:
                return "";
        }
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_SIZE:
                return mSize;
            case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                return mBitRate;
            case CATEGORY_ITEM_PROPERTY_DURATION:
                return mDuration;
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                // Asks the library on each read: 1 if the track is saved, 0 if not. If the query
                // throws, the error is printed and the break leads to the base class value below.
                try {
                    return SpotifyLibraryDB.getInstance().isTrackInLibrary(this) ? 1 : 0;
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
                break;
            case CATEGORY_ITEM_PROPERTY_NUMBER:
                return mNumber;
            case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                return mSampleRate;
            case CATEGORY_ITEM_PROPERTY_CHANNELS:
                return mChannels;
            default:
                return super.getPropertyLong(property);
        }
        return super.getPropertyLong(property);
    }

    @NonNull
    @Override
    public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() throws MediaDBException {
        // Only FAVORITE is listed, even though other properties are answered.
        return Collections.singletonList(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE);
    }

    @Override
    public boolean itemEquals(@Nullable CategoryItem categoryItem) {
        if (categoryItem == null)
            return false;

        String url;
        String url2;
        try {
            url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            url2 = categoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // An empty own URL cannot identify the track, so the base rule decides; the other item's
        // URL is not checked, so a non-empty URL against an empty one compares unequal.
        if (!url.isEmpty())
            return url.equals(url2);
        else
            return super.itemEquals(categoryItem);
    }

    /**
     * Only the ID is kept; getParent later resolves it as a station ID.
     */
    public void setParent(CategoryItem categoryItem) {
        mParentId = categoryItem.getID();
    }

    @NonNull
    @Override
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, @Nullable String value) {
        // Only artist, album and URL are stored; any other property is ignored, and this is
        // returned for chaining.
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                mArtist = value;
                break;
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                mAlbum = value;
                break;
            case CATEGORY_ITEM_PROPERTY_URL:
                mUrl = value;
                break;
        }
        return this;
    }

    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, long position) throws
            MediaDBException {
        // ARTIST and ALBUM here set the numeric IDs used by getCategoryItem, not the names set by
        // setProperty; the int cast keeps only the low 32 bits.
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                mArtistId = (int) position;
                break;
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                mAlbumId = (int) position;
                break;
            case CATEGORY_ITEM_PROPERTY_SIZE:
                mSize = position;
                break;
            case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                mBitRate = position;
                break;
            case CATEGORY_ITEM_PROPERTY_DURATION:
                mDuration = position;
                break;
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                // Must run off the main thread; a position of 1 saves the track, and any other
                // value passes false to the library call. Failures are printed, not rethrown.
                throwExceptionIfMainThread();
                try {
                    SpotifyLibraryDB.getInstance().saveRemoveTrack(this, position == 1, null);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
                break;
            case CATEGORY_ITEM_PROPERTY_NUMBER:
                mNumber = position;
                break;
            default:
                break;
        }
        // Always 0, whatever property was set.
        return 0;
    }
}
