/*
 * Models a browsable station that either lists child stations (the root, whose genre id equals
 * "root_station" ignoring case) or serves recommended tracks for one genre. Track ids arrive from
 * SpotifyBrowser.getRecommendations in batches of 20 and are merged into mTracks; each fetch marks
 * the station loaded and saves it back through SpotifyBrowser. The priority a caller passes
 * decides whether a call may fetch: real-time calls only read cached state and throw NO_CACHE_DATA
 * when it is not usable, while async calls fetch first. Checked MediaDBExceptions leave undeclared
 * through sneakyThrow or @SneakyThrows.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;

import lombok.SneakyThrows;

public class BrowserStation extends BaseBrowserCategoryItem {
    private static final long serialVersionUID = 1L;

    /**
     * -1 means no cover: getCover then throws NOT_SUPPORTED, and setCover(null) puts this value
     * back.
     */
    private int mCoverId = -1;
    private String mGenreId;
    /**
     * Stays true until a batch comes back empty or adds nothing to mTracks; once false,
     * fetchMoreTracks returns an empty array without calling the browser, and a real-time
     * getMoreTracks no longer throws.
     */
    private boolean mMoreTracks = true;
    /**
     * Stays -1 until setParent is called; getParent on a non-root station passes this id straight
     * to getStation.
     */
    private int mParentId = -1;
    /**
     * Child station ids; only the root station resolves them in getCategoryItem, but the FOLDERS
     * list and count read them for any station.
     */
    private int[] mStations = new int[0];
    private int[] mTracks = new int[0];

    public BrowserStation(int itemID, String genreID, String title) {
        super(itemID);
        mGenreId = genreID;
        this.title = title;
    }

    /**
     * Same key for songs and folders; getCategoryItemsCount hands it to validateCache with a
     * different limit for each.
     */
    public static String toStationsCacheKey(String genreId) {
        return genreId + IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue();
    }

    private boolean isRootStation() {
        return getGenreId().equalsIgnoreCase("root_station");
    }

    /**
     * An empty batch clears mMoreTracks but the station is still marked loaded and saved, so a
     * later real-time getTracks returns the cached list, possibly empty, instead of throwing.
     */
    private void fetchTracks() throws MediaDBException {
        int[] newTracks = SpotifyBrowser.getInstance().getRecommendations(mGenreId, 20);
        if (newTracks.length == 0) {
            mMoreTracks = false;
        }

        mTracks = ArrayUtils.mergeAdvanced(mTracks, newTracks)[0];
        setLoaded(true);
        SpotifyBrowser.getInstance().saveStation(this);
    }

    /**
     * mTracks keeps the whole merged list, while the caller receives only mergeResult[1], the
     * second array the merge returns.
     */
    private int[] fetchMoreTracks() throws MediaDBException {
        if (!mMoreTracks) {
            return new int[0];
        }

        int[] newTracks = SpotifyBrowser.getInstance().getRecommendations(mGenreId, 20);
        if (newTracks.length == 0) {
            mMoreTracks = false;
        }

        int trackCount = mTracks.length;

        int[][] mergeResult = ArrayUtils.mergeAdvanced(mTracks, newTracks);
        mTracks = mergeResult[0];

        // Example: 40 cached ids and a batch of 20 that are all already present leave the merged
        // length at 40, so paging stops even though the batch was not empty.
        if (mTracks.length == trackCount) {
            mMoreTracks = false;
        }

        setLoaded(true);
        SpotifyBrowser.getInstance().saveStation(this);
        return mergeResult[1];
    }

    public String getGenreId() {
        return mGenreId;
    }

    @Override
    public Category[] getCategories() {
        ArrayList<Category> categories = new ArrayList<>();

        // The root offers only child stations; genre stations offer both child stations and songs.
        if (isRootStation()) {
            categories.add(new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS));
        } else {
            categories.add(new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS));
            categories.add(new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS));
        }

        return categories.toArray(new Category[categories.size()]);
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) {
        try {
            // Only the root station with FOLDERS resolves ids, and only ids already in mStations;
            // an unknown id gives INVALID_ID and every other case gives NOT_SUPPORTED.
            if (isRootStation() && type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                if (ArrayUtils.contains(mStations, id)) {
                    return SpotifyBrowser.getInstance().getStation(id);
                } else {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
                }
            } else {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    @SneakyThrows
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) {
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            // Returns a clone so callers cannot change mStations through the result.
            return mStations.clone();
        } else {
            return super.getCategoryItems(type, sort_type, retrieve_type, filter, priority);
        }
    }

    @Override
    @SneakyThrows
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type) {
        super.getCategoryItemsCount(type, retrieve_type);
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS
                || type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            // Songs and tracks use the 86400000 limit, while folders use 604800000, seven times as
            // long.
            validateCache(toStationsCacheKey(getGenreId()), 86400000);
            return mTracks.length;
        }
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            validateCache(toStationsCacheKey(getGenreId()), 604800000);
            return mStations.length;
        }
        // Every other category type counts as empty.
        return 0;
    }

    @Override
    public CoverCategoryItem getCover() {
        try {
            if (mCoverId == -1) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            } else {
                return SpotifyBrowser.getInstance().getCover(mCoverId);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int[] getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY priority) {
        return new int[0];
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        if (isRootStation()) {
            return new int[0];
        }

        // A real-time call throws while more tracks may still come; once mMoreTracks is false it
        // falls through to fetchMoreTracks, which returns an empty array at once.
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMoreTracks) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        } else {
            return fetchMoreTracks();
        }
    }

    @Override
    public CategoryItem getParent() {
        if (!isRootStation()) {
            return SpotifyBrowser.getInstance().getStation(mParentId);
        }
        // The root is its own parent, so walking up parents stops there.
        return this;
    }

    @Override
    public TrackCategoryItem getTrack(int id) {
        try {
            if (isRootStation()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            }

            BrowserTrack song = SpotifyBrowser.getInstance().getTrack(id);
            // Linking the track to this station lets its FOLDERS lookup and getParent lead back
            // here.
            song.setParent(this);
            return song;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) {
        try {
            if (isRootStation()) {
                return new int[0];
            }

            if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !getLoaded()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            }

            // Only async calls fetch, and each one appends another batch; any other priority that
            // got past the check above returns the cached list, possibly empty, without fetching.
            if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
                fetchTracks();
            }

            return mTracks.clone();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    }

    @Override
    public void setCover(CoverCategoryItem uritem) {
        mCoverId = uritem != null ? uritem.getID() : -1;
    }

    public void setParent(BrowserStation parent) {
        mParentId = parent.getID();
    }

    public void setStations(int[] stations) {
        // Keeps the given array itself, so later changes the caller makes to it show up here.
        mStations = stations;
    }

    // Rethrows checked exceptions from methods whose signatures do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
