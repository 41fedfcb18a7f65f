/*
 * Represents a browsed album whose track IDs are fetched from SpotifyBrowser by URL in pages of
 * LOAD_LIMIT and collected in mTracks. getTracks refetches the first page only for ASYNC priority,
 * and getMoreTracks appends the next page until an empty page clears mMoreItems. Each fetch
 * notifies SpotifyBrowser through onAlbumUpdated. The saved state is read and written through
 * SpotifyLibraryDB, keyed by the album URL, and two albums are compared by URL when this one has a
 * URL.
 */
package com.telvitor.plugin.spotify.impl.browser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.model.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.impl.library.LibraryAlbum;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class BrowserAlbum extends BaseBrowserCategoryItem {

    private static final long serialVersionUID = 1L;
    /**
     * Page size passed to loadAlbumTracks for both the first page and each later page.
     */
    private static final int LOAD_LIMIT = 50;


    /**
     * Stays null unless setParent is called, and in that case getParent returns the album itself.
     */
    private CategoryItem mParent;
    /**
     * A value of -1 means no cover or artist is linked, and getCover or the artist lookup in
     * getCategoryItem then throws NOT_SUPPORTED.
     */
    private int mCoverId = -1;
    private int mArtistId = -1;
    private String mArtist = "";
    /**
     * Stays true until a fetch returns an empty page, and getMoreTracks relies on it to decide
     * whether a REAL_TIME call must fail.
     */
    private boolean mMoreItems = true;
    private int[] mTracks = new int[]{};
    /**
     * Holds -6 until setTracksCount is called. While it holds -6, the save capability is withheld
     * and the SAVE property falls through to the superclass.
     */
    private int mTracksCount = -6;
    private int mYear = -6;
    private String mUrl = "";

    public BrowserAlbum(int ID, String url, String title) {
        super(ID);
        mUrl = url;
        this.title = title;
    }

    /**
     * Fetches from offset 0 and replaces mTracks, so any pages added by loadMore are dropped. An
     * empty first page marks the album as having no more items.
     */
    private void load() throws MediaDBException {
        mTracks = SpotifyBrowser.getInstance().loadAlbumTracks(mUrl, this, LOAD_LIMIT, 0);
        mMoreItems = mTracks.length != 0;
        setLoaded(true);
        SpotifyBrowser.getInstance().onAlbumUpdated(this);
    }

    /**
     * Requests the next page at offset mTracks.length. For example, after two pages of 50 the
     * request starts at 100. It returns only the new IDs and appends them to mTracks.
     */
    private int[] loadMore() throws MediaDBException {
        if (!mMoreItems) {
            return new int[]{};
        }
        int[] newTracks = SpotifyBrowser.getInstance().loadAlbumTracks(mUrl, this, LOAD_LIMIT, mTracks.length);
        if (newTracks.length == 0) {
            mMoreItems = false;
        }
        mTracks = ArrayUtils.concat(mTracks, newTracks);
        SpotifyBrowser.getInstance().onAlbumUpdated(this);
        return newTracks;
    }

    @Override
    @NonNull
    public Category[] getCategories() throws MediaDBException {
        return new Category[]{new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    @Override
    @NonNull
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE typeCategory, int ID) throws MediaDBException {
        if (typeCategory == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS && mArtistId != -1) {
            return SpotifyBrowser.getInstance().getArtistById(mArtistId);
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }


    @Override
    public int getCategoryItemsCount(@NonNull IMediaDB.CATEGORY_TYPE typeCategory, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws OutdatedCountException, UnknownCountException {
        // The returned value is ignored. The call only raises UnknownCountException when there is
        // no initialized plugin or no current user.
        super.getCategoryItemsCount(typeCategory, retrieveType);
        switch (typeCategory) {
            case CATEGORY_TYPE_TRACKS:
            case CATEGORY_TYPE_SONGS:
                // cached track list is considered outdated after one week
                checkIfNeedsUpdate(getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL), 604800000);
                // Counts only the pages fetched so far, which can be fewer than the album's full
                // track list.
                return mTracks.length;
            default:
                return 0;
        }
    }

    @Override
    @Nullable
    public CoverCategoryItem getCover() throws MediaDBException {
        if (mCoverId != -1) {
            return SpotifyBrowser.getInstance().getCoverByID(mCoverId);
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @NonNull
    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        return new String[]{mArtist};
    }

    @Override
    @NonNull
    public int[] getMoreTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @Nullable IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return getMoreTracks(priority);
    }

    @Override
    @NonNull
    public int[] getMoreTracks(@NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // A REAL_TIME caller cannot wait for the network. It throws NO_CACHE_DATA while pages
        // remain, and once every page is fetched, loadMore returns an empty array without a
        // request.
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
            if (mMoreItems) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            }
        }
        return loadMore();
    }

    @NonNull
    @Override
    public CategoryItem getParent() {
        return mParent != null ? mParent : this;
    }

    @NonNull
    @Override
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY propertyID) {
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_URL:
                return mUrl;
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return mArtist;
            default:
                return super.getProperty(propertyID);
        }
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY propertyID) {
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return mArtistId;
            case CATEGORY_ITEM_PROPERTY_SAVE:
                // The library lookup runs before the -6 check, and a lookup failure leaves album
                // null, so the result is 0. For example, with tracksCount 12 and 10 tracks in the
                // library, tracks.length < tracksCount gives 0, while 12 or more gives 1. A -6
                // count or a failed getAlbumTracks call breaks out to the superclass.
                int tracksCount = getTracksCount();
                String url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                LibraryAlbum album = null;
                try {
                    album = SpotifyLibraryDB.getInstance().getAlbumBySpotifyUri(url, getTitle());
                } catch (MediaDBException ignored) {
                }

                if (tracksCount == -6) {
                    break;
                }

                if (album != null) {
                    int[] tracks;
                    try {
                        tracks = SpotifyLibraryDB.getInstance().getAlbumTracks(album.getID(), IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                        break;
                    }
                    if (tracks.length < tracksCount) {
                        return 0;
                    } else {
                        return 1;
                    }

                } else {
                    return 0;
                }
        }
        return super.getPropertyLong(propertyID);
    }

    @NonNull
    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        // Saving is offered only when a track count is known, because the SAVE property needs that
        // count to compare against the library.
        if (getTracksCount() != -6) {
            capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_SAVE);
        }
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return capabilities;
    }


    @Override
    @NonNull
    public BrowserTrack getTrack(int ID) throws MediaDBException {
        return SpotifyBrowser.getInstance().getTrackById(ID);
    }

    @NonNull
    @Override
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // REAL_TIME fails until a first load has happened. ASYNC reloads the first page. Any other
        // priority returns the cached IDs without fetching.
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
            if (!isLoaded()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            }
        }
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
            load();
        }
        // Returns a copy, so callers cannot change the cached track array.
        return mTracks.clone();
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
    }

    public int getYear() {
        return mYear;
    }

    @Override
    public boolean itemEquals(@Nullable CategoryItem item) {
        if (item == null) {
            return false;
        }
        String thisUrl;
        String itemUrl;
        try {
            thisUrl = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            itemUrl = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // A non-empty URL decides equality on its own, so an item with a different or null URL is
        // unequal. Only albums without a URL use the superclass comparison.
        return !thisUrl.isEmpty() ? thisUrl.equals(itemUrl) : super.itemEquals(item);
    }

    @Override
    public void setCover(@Nullable CoverCategoryItem cover) {
        // Passing null unlinks the cover and restores the -1 marker.
        mCoverId = cover != null ? cover.getID() : -1;
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }

    @Override
    @NonNull
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY propertyID, @Nullable String value) throws MediaDBException {
        // Only the URL and artist name are stored. Any other property is ignored, and the album is
        // returned unchanged.
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_URL:
                mUrl = value;
                break;
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                mArtist = value;
                break;
        }
        return this;
    }

    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY propertyID, long value) throws MediaDBException {
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                mArtistId = (int) value;
                break;
            // A value of 1 saves the album to the library and 0 removes it, both by URL. An empty
            // URL or any other value does nothing. The method returns 0 in every case.
            case CATEGORY_ITEM_PROPERTY_SAVE:
                if (value == 1) {
                    String url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                    if (!TextUtils.isEmpty(url)) {
                        SpotifyLibraryDB.getInstance().saveAlbum(url);
                    }
                } else if (value == 0) {
                    String url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                    if (!TextUtils.isEmpty(url)) {
                        SpotifyLibraryDB.getInstance().removeAlbum(url);
                    }
                }
                break;
        }

        return 0;
    }

    public void setTracksCount(int count) {
        mTracksCount = count;
    }

    public void setYear(int year) {
        mYear = year;
    }
}
