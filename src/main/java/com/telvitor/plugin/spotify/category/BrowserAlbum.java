/*
 * Represents an album reached through the catalog browser, whose track IDs are fetched from
 * SpotifyBrowser in pages of 50 and cached in mTracks. An async getTracks reloads the first page
 * and marks the album loaded. getMoreTracks then appends the next page, using the cached length as
 * the offset, until an empty page clears mMoreItems, and each load saves the album back to the
 * browser. Counts and real-time reads depend on that loaded state. The SAVE property compares the
 * library's copy of the album with the track count set by callers.
 */
package com.telvitor.plugin.spotify.category;

import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class BrowserAlbum extends BaseBrowserCategoryItem {

    private static final long serialVersionUID = 1L;

    /**
     * A value of -1 means no cover or artist is linked, and getCover and getCategoryItem then
     * report NOT_SUPPORTED.
     */
    private int mCoverId = -1;
    private int mArtistId = -1;
    private String mArtist = "";

    private CategoryItem mParent;

    /**
     * Stays true until a page comes back empty. For example, 120 tracks take requests at offsets
     * 0, 50 and 100 returning 50, 50 and 20, then a request at 120 returns 0 and clears it.
     */
    private boolean mMoreItems = true;
    private int[] mTracks = new int[0];
    private int mTracksCount;
    private int mYear;
    private String mUrl;

    public BrowserAlbum(int id, String url, String title) {
        super(id);
        // While the track count still holds -6, SAVE is not offered as a capability and the SAVE
        // property falls back to the base class.
        mTracksCount = -6;
        mYear = -6;
        mUrl = "";
        mUrl = url;
        this.title = title;
    }

    private void loadTracks() throws MediaDBException {
        // Replaces the cached IDs with the page at offset 0, so a repeated async read discards
        // pages added by loadMoreTracks.
        mTracks = SpotifyBrowser.getInstance().getAlbumTracks(mUrl, this, 50, 0);
        mMoreItems = mTracks.length != 0;
        setLoaded(true);
        SpotifyBrowser.getInstance().saveAlbum(this);
    }

    private int[] loadMoreTracks() throws MediaDBException {
        if (!mMoreItems) {
            return new int[0];
        }

        // The offset equals the number of cached IDs, so with 70 IDs cached the next request
        // starts at 70.
        int[] ids = SpotifyBrowser.getInstance().getAlbumTracks(mUrl, this, 50, mTracks.length);
        if (ids.length == 0) {
            mMoreItems = false;
        }

        mTracks = ArrayUtils.concat(mTracks, ids);
        SpotifyBrowser.getInstance().saveAlbum(this);

        return ids;
    }

    @Override
    public CategoryItem getParent() {
        return this;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public int getYear() {
        return mYear;
    }

    public void setTracksCount(int tracks) {
        mTracksCount = tracks;
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        if (mCoverId == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
        return SpotifyBrowser.getInstance().getCover(mCoverId);
    }

    @Override
    public void setCover(CoverCategoryItem cover) {
        mCoverId = cover != null ? cover.getID() : -1;
    }

    @Override
    public String[] getExtendedTitle() {
        return new String[]{mArtist};
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE in_category_type, int in_category_index) throws MediaDBException {
        if (in_category_type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS && mArtistId != -1) {
            return SpotifyBrowser.getInstance().getArtist(mArtistId);
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE in_category_type, IMediaDB.CATEGORY_RETRIEVE_TYPE in_retrieve_type) throws UnknownCountException, OutdatedCountException {
        // The base call throws when there is no user, and its returned count is discarded. Only
        // song and track counts are reported, after the cache check on the album URL, and every
        // other category counts as 0.
        super.getCategoryItemsCount(in_category_type, in_retrieve_type);

        switch (in_category_type) {
            case CATEGORY_TYPE_SONGS:
            case CATEGORY_TYPE_TRACKS: {
                // cached tracks expire after 7 days
                validateCache(getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL), 604800000);
                return mTracks.length;
            }
            default:
        }
        return 0;
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE in_sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE in_retrieve_type, IMediaDB.OPERATION_PRIORITY in_priority) throws MediaDBException {
        return getMoreTracks(in_priority);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE in_sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE in_retrieve_type, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY in_priority) throws MediaDBException {
        // REAL_TIME does not fetch and fails with NO_CACHE_DATA before the first load. ASYNC
        // refetches the first page, and any other priority returns the cache as it stands. A clone
        // is returned so callers cannot alter mTracks.
        if (in_priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
            if (!getLoaded()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            }
        } else if (in_priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
            loadTracks();
        }
        return mTracks.clone();
    }

    @Override
    public int[] getMoreTracks(IMediaDB.OPERATION_PRIORITY in_priority) throws MediaDBException {
        // A REAL_TIME request fails while pages remain; once they are used up, it gets an empty
        // array from loadMoreTracks without a fetch.
        if (in_priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMoreItems) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        return loadMoreTracks();
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY in_type) {
        switch (in_type) {
            case CATEGORY_ITEM_PROPERTY_URL:
                return mUrl;

            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return mArtist;
        }
        return super.getProperty(in_type);
    }

    @Override
    @SneakyThrows
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY in_type) {
        switch (in_type) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return mArtistId;

            // SAVE reads 1 only when the library holds this album, found by URL and title, with at
            // least as many tracks as the set count. For example, a 12-track album with 10 saved
            // reads 0. A failed lookup leaves the item null, which reads 0.
            case CATEGORY_ITEM_PROPERTY_SAVE: {
                int albumSize = getTracksCount();

                String url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);

                CategoryItem item = null;
                try {
                    if (false)
                        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);

                    item = SpotifyLibraryDB.getInstance().findAlbum(url, getTitle());
                } catch (MediaDBException e) {
                    ;
                }

                // With no count set, the result comes from the base class even when the lookup
                // found the album.
                if (albumSize == -6) {
                    break;
                }

                if (item == null) {
                    return 0;
                }

                try {
                    int[] savedTracks = SpotifyLibraryDB.getInstance().queryAlbumTrackIds(
                            item.getID(),
                            IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                            IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                            IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

                    if (savedTracks.length < albumSize) {
                        return 0;
                    }

                    return 1;
                } catch (Exception e) {
                    // A failed track query also falls through to the base class value.
                    e.printStackTrace();
                }
            }
        }
        return super.getPropertyLong(in_type);
    }

    @Override
    public boolean itemEquals(CategoryItem item) {
        if (item == null)
            return false;

        String url1;
        String url2;
        try {
            url1 = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            url2 = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Two albums with the same non-empty URL are equal whatever their IDs; without a URL the
        // base comparison applies.
        if (!url1.isEmpty()) {
            return url1.equals(url2);
        }

        return super.itemEquals(item);
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY in_type, String in_value) {
        // Only URL and ARTIST are stored, other properties are ignored, and the item itself is
        // returned for chaining.
        switch (in_type) {
            case CATEGORY_ITEM_PROPERTY_URL:
                mUrl = in_value;
                break;
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                mArtist = in_value;
                break;
        }
        return this;
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY in_type, long in_value) {
        switch (in_type) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                // The artist ID is narrowed to int, so values outside the int range wrap.
                mArtistId = (int) in_value;
                break;
            case CATEGORY_ITEM_PROPERTY_SAVE:
                // SAVE adds the album to the library by URL for 1 and removes it for 0. An empty
                // URL or any other value does nothing, and the method returns 0 in every case.
                if (in_value == 1) {
                    String url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                    if (TextUtils.isEmpty(url)) {
                        break;
                    }
                    SpotifyLibraryDB.getInstance().saveAlbum(url);
                } else if (in_value == 0) {
                    String url = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
                    if (TextUtils.isEmpty(url)) {
                        break;
                    }
                    SpotifyLibraryDB.getInstance().removeAlbum(url);
                }
                break;
        }
        return 0;
    }

    @Override
    public BrowserTrack getTrack(int in_track_index) {
        // The index is resolved by SpotifyBrowser rather than looked up in mTracks.
        return SpotifyBrowser.getInstance().getTrack(in_track_index);
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        if (getTracksCount() != -6) {
            capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_SAVE);
        }
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return capabilities;
    }
}
