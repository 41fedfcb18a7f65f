/*
 * A radio-station node served by the SpotifyBrowser singleton. The root node, whose genre id
 * matches the root key, only lists station ids set through setStations; other stations hold track
 * ids fetched by genre id. Station track fetches carry no offset: each result is merged into the
 * existing list with ArrayUtils.mergeAdvanced rather than appended. loadMore treats a fetch that
 * leaves the merged length unchanged as the end of the stream. Tracks returned by getTrack are
 * given this station as their parent, and each fetch notifies SpotifyBrowser.
 */
package com.telvitor.plugin.spotify.impl.browser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;
import com.telvitor.utils.ArrayUtils;

public class BrowserStation extends BaseBrowserCategoryItem {
    private static final long serialVersionUID = 0x0001L;
    /**
     * Compared against the genre id, ignoring case, to decide whether this is the root.
     */
    public static final String STATIONS_ROOT_STATION_KEY = "root_station";
    public static final String STATIONS_ROOT_STATION_NAME = "Root Station";


    private static final int LOAD_LIMIT = 20;

    private int mCoverId = -1;
    /**
     * -1 until setParent is called; a non-root getParent resolves it as a station id unchanged.
     */
    private int mParentId = -1;
    private String mGenreId;

    /**
     * Cleared when a fetch returns nothing, or when merging it adds no new ids.
     */
    private boolean mMoreTracks = true;

    /**
     * Child station ids, replaced wholesale by setStations.
     */
    private int[] mStations = new int[0];
    private int[] mTracks = new int[0];

    /**
     * Freshness key used by both staleness checks in getCategoryItemsCount.
     */
    public static String getKey(String genreId) {
        return genreId + IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS.getValue();
    }

    public BrowserStation(int id, String genreId, String name) {
        super(id);
        this.mGenreId = genreId;
        this.title = name;
    }

    private boolean isRootFolder() {
        return getGenreId().equalsIgnoreCase(STATIONS_ROOT_STATION_KEY);
    }

    /**
     * Merges a fresh batch into the existing ids instead of replacing them, so repeated async
     * getTracks calls can grow the list.
     */
    private void load() throws MediaDBException {
        int[] result = SpotifyBrowser.getInstance().loadStationTracks(mGenreId, LOAD_LIMIT);
        if (result.length == 0) {
            mMoreTracks = false;
        }

        mTracks = ArrayUtils.mergeAdvanced(mTracks, result)[0];

        setLoaded(true);

        SpotifyBrowser.getInstance().onStationUpdated(this);
    }

    private int[] loadMore() throws MediaDBException {
        if (!mMoreTracks) {
            return new int[0];
        }

        int[] result = SpotifyBrowser.getInstance().loadStationTracks(mGenreId, LOAD_LIMIT);
        if (result.length == 0) {
            mMoreTracks = false;
        }

        // Example: 20 ids are held and the fetch returns 20 that are all already present. Element
        // 0 of the merge still has length 20, so paging stops even though the fetch was not empty.
        int oldLength = mTracks.length;
        int[][] array = ArrayUtils.mergeAdvanced(mTracks, result);
        int[] stub = array[0];

        mTracks = stub;

        if (stub.length == oldLength) {
            mMoreTracks = false;
        }

        setLoaded(true);

        SpotifyBrowser.getInstance().onStationUpdated(this);

        // Returns element 1 of the merge result, not the raw fetch.
        return array[1];
    }

    @NonNull
    @Override
    public Category[] getCategories() throws MediaDBException {
        // Non-root stations advertise folders too, but getCategoryItem rejects every lookup on
        // them.
        if (isRootFolder()) {
            return new Category[]{
                    new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS),
            };
        } else {
            return new Category[]{
                    new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS),
                    new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
            };
        }
    }

    @NonNull
    @Override
    public CategoryItem getCategoryItem(@NonNull IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        // Lookups succeed only on the root, and only for station folders.
        if (!isRootFolder() || type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        // The id must come from the list given to setStations.
        if (!ArrayUtils.contains(mStations, id)) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }

        return SpotifyBrowser.getInstance().getStationById(id);
    }

    @NonNull
    @Override
    public int[] getCategoryItems(@NonNull IMediaDB.CATEGORY_TYPE type, @Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE recursion, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY prioriy) throws MediaDBException {
        // Served from the cached station list for root and non-root alike, without any priority
        // check.
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            return mStations.clone();
        }

        return super.getCategoryItems(type, sortType, recursion, filter, prioriy);
    }

    @Override
    public int getCategoryItemsCount(@NonNull IMediaDB.CATEGORY_TYPE type, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE recursion)
            throws OutdatedCountException, UnknownCountException {

        super.getCategoryItemsCount(type, recursion);

        // Tracks and stations share one freshness key but use different windows.
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS || type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            // one day in milliseconds
            checkIfNeedsUpdate(getKey(getGenreId()), 86400000);
            return mTracks.length;
        } else if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            // one week in milliseconds
            checkIfNeedsUpdate(getKey(getGenreId()), 604800000);
            return mStations.length;
        }

        return 0;
    }

    @Nullable
    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        if (mCoverId == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        CoverCategoryItem cover = SpotifyBrowser.getInstance().getCoverByID(mCoverId);
        return cover;
    }

    public String getGenreId() {
        return mGenreId;
    }

    @NonNull
    @Override
    public int[] getMoreCategoryItems(@NonNull IMediaDB.OPERATION_PRIORITY prioriy) throws MediaDBException {
        // Stations page their tracks through getMoreTracks, not through this method.
        return new int[0];
    }

    @NonNull
    @Override
    public int[] getMoreTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @Nullable IMediaDB.CATEGORY_RETRIEVE_TYPE filter, @NonNull IMediaDB.OPERATION_PRIORITY prioriy)
            throws MediaDBException {

        // The root holds no tracks, so it never fetches.
        if (isRootFolder()) {
            return new int[0];
        }

        // Real-time callers cannot trigger a fetch while more tracks may exist.
        if (prioriy == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMoreTracks) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }

        int[] result = loadMore();
        return result;
    }

    @NonNull
    @Override
    public CategoryItem getParent() throws MediaDBException {
        if (!isRootFolder()) {
            return SpotifyBrowser.getInstance().getStationById(mParentId);
        }
        // The root is its own parent.
        return this;
    }

    @NonNull
    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        if (isRootFolder()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        BrowserTrack track = SpotifyBrowser.getInstance().getTrackById(id);
        // The shared track object is re-pointed at whichever station last handed it out.
        track.setParent(this);

        return track;
    }

    @NonNull
    @Override
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE recursion, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY prioriy)
            throws MediaDBException {

        // The root always reports no tracks, whatever the priority.
        if (isRootFolder()) {
            return new int[0];
        }

        // A real-time request before any load fails; an async request fetches and merges another
        // batch on every call.
        if (prioriy == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !isLoaded()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }
        if (prioriy == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
            load();
        }

        return mTracks.clone();
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        // Every station, root or not, reports itself as a folder.
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    }

    @Override
    public void setCover(@Nullable CoverCategoryItem browserCover) {
        this.mCoverId = (browserCover != null) ? browserCover.getID() : -1;
    }

    public void setParent(BrowserStation station) {
        mParentId = station.getID();
    }

    public void setStations(int[] stations) {
        // Stores the caller's array itself, so later changes the caller makes to it are visible
        // here.
        this.mStations = stations;
    }
}
