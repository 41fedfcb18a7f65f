/*
 * Represents a browsed artist whose album IDs are fetched from SpotifyBrowser by URL in pages of
 * LOAD_LIMIT, while track IDs are pushed in through addTrack. getCategoryItems for albums fetches
 * the first page once and then serves the cache. getMoreCategoryItems appends later pages until an
 * empty page clears mMoreItems, and each fetch notifies SpotifyBrowser through onArtistUpdated.
 * Albums are the only category exposed; an artists query returns an empty array, and other
 * categories throw NOT_SUPPORTED.
 */
package com.telvitor.plugin.spotify.impl.browser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class BrowserArtist extends BaseBrowserCategoryItem {

    private static final long serialVersionUID = 1L;
    private static final int LOAD_LIMIT = 20;

    private String mUrl = "";
    private boolean mMoreItems = true;
    private int[] mAlbums = new int[]{};

    /**
     * Filled only by addTrack and returned as-is by getTracks, whatever sort, filter or priority
     * is requested.
     */
    private List<Integer> mTracks = new ArrayList<>();

    public BrowserArtist(int ID, String url, String title) {
        super(ID);
        mUrl = url;
        this.title = title;
    }

    /**
     * Returns early once loaded, so repeated album queries reuse mAlbums instead of refetching the
     * first page.
     */
    private void load() throws MediaDBException {
        if (isLoaded()) {
            return;
        }
        mAlbums = SpotifyBrowser.getInstance().loadArtistAlbums(mUrl, this, LOAD_LIMIT, 0);
        if (mAlbums.length == 0) {
            mMoreItems = false;
        }
        setLoaded(true);
        SpotifyBrowser.getInstance().onArtistUpdated(this);
    }

    /**
     * Requests the next page at offset mAlbums.length. For example, after one page of 20 the
     * request starts at 20. It returns only the new IDs and also marks the artist as loaded.
     */
    private int[] loadMore() throws MediaDBException {
        if (!mMoreItems) {
            return new int[0];
        }
        int[] newAlbums = SpotifyBrowser.getInstance().loadArtistAlbums(mUrl, this, LOAD_LIMIT, mAlbums.length);
        if (newAlbums.length == 0) {
            mMoreItems = false;
        }
        mAlbums = ArrayUtils.concat(mAlbums, newAlbums);
        setLoaded(true);
        SpotifyBrowser.getInstance().onArtistUpdated(this);
        return newAlbums;
    }

    public void addTrack(int ID) {
        mTracks.add(ID);
    }

    @Override
    @NonNull
    public Category[] getCategories() throws MediaDBException {
        return new Category[]{new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS)};
    }

    @Override
    @NonNull
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE typeCategory, int ID) throws MediaDBException {
        if (typeCategory == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            return SpotifyBrowser.getInstance().getAlbumById(ID);
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    @NonNull
    public int[] getCategoryItems(@NonNull IMediaDB.CATEGORY_TYPE typeCategory, @Nullable IMediaDB.CATEGORY_SORT_TYPE categorySort, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        if (typeCategory == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            // A REAL_TIME caller gets NO_CACHE_DATA until the first page exists. After that, load
            // returns immediately, so no fetch happens.
            if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                if (!isLoaded()) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
                }
            }
            load();
            return mAlbums.clone();
        } else if (typeCategory == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
            return new int[]{};
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @Override
    @NonNull
    public int[] getMoreCategoryItems(@NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // While pages remain, REAL_TIME throws NO_CACHE_DATA. Once all pages are fetched, it gets
        // an empty array without a request.
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
            if (mMoreItems) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            }
        }
        return loadMore();
    }

    @NonNull
    @Override
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY propertyID) {
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_URL:
                return mUrl;
            default:
                return super.getProperty(propertyID);
        }
    }

    @Override
    @NonNull
    public String getTitle() {
        return title;
    }

    @Override
    @NonNull
    public TrackCategoryItem getTrack(int ID) throws MediaDBException {
        return SpotifyBrowser.getInstance().getTrackById(ID);
    }

    @Override
    @NonNull
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return ArrayUtils.toIntArray(mTracks);
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
    }

    @Override
    @NonNull
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY propertyID, @Nullable String value) throws MediaDBException {
        // Only the URL is stored here. Every other property goes to the superclass, which decides
        // the return value.
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_URL:
                mUrl = value;
                break;
            default:
                return super.setProperty(propertyID, value);
        }
        return this;
    }
}
