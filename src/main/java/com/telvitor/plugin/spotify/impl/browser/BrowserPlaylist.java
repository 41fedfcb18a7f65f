/*
 * A remote playlist whose track ids are paged from the SpotifyBrowser singleton by playlist URL,
 * LOAD_LIMIT at a time. getTracks serves the cached ids; an async call first reloads page one.
 * getMoreTracks appends the next page at an offset equal to the number of ids held, and each fetch
 * notifies SpotifyBrowser. The song count in the extended title comes from an externally supplied
 * total until paging is exhausted, and then from the loaded ids. The parent is a genres-and-moods
 * folder when one has been set, otherwise whatever the base class returns.
 */
package com.telvitor.plugin.spotify.impl.browser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.dashlinq.R;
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
import com.telvitor.plugin.spotify.impl.BasePlaylist;
import com.telvitor.plugin.spotify.utils.SpotifyUtils;
import com.telvitor.utils.ArrayUtils;

public class BrowserPlaylist extends BasePlaylist {
    private static final long serialVersionUID = 0x0001L;

    private static final int LOAD_LIMIT = 20;

    /**
     * -1 means no cover; getCover then throws NOT_SUPPORTED.
     */
    private int mCoverId = -1;
    /**
     * -1 means no folder parent, and getParent then defers to the base class.
     */
    private int mParentId = -1;

    private int[] mTracks = new int[0];

    /**
     * True until a fetch returns no ids; while true, a real-time getMoreTracks fails with
     * NO_CACHE_DATA.
     */
    private boolean mMoreTracks = true;

    /**
     * Supplied from outside through setTotalTracksCount, and overwritten by getExtendedTitle once
     * all pages are loaded.
     */
    private int mTotalTracksCount;

    public BrowserPlaylist(int id, String userId, String snapshotId) {
        super(id);

        setOwnerId(userId);
        setSnapshotId(snapshotId);
    }

    /**
     * Overwrites mTracks with the first page, discarding pages added earlier by loadMore.
     */
    private void load() throws MediaDBException {
        mTracks = SpotifyBrowser.getInstance().loadPlaylistTracks(getUrl(), LOAD_LIMIT, 0);
        mMoreTracks = mTracks.length != 0;

        setLoaded(true);

        SpotifyBrowser.getInstance().onPlaylistUpdated(this);
    }

    /**
     * Requests the page that starts after the ids already held, for example offset 20 after one
     * page. It also marks the playlist loaded, so paging without a prior load still lets real-time
     * getTracks read the cache.
     */
    private int[] loadMore() throws MediaDBException {
        if (!mMoreTracks) {
            return new int[0];
        }

        int[] result = SpotifyBrowser.getInstance().loadPlaylistTracks(getUrl(), LOAD_LIMIT, mTracks.length);
        if (result.length == 0) {
            mMoreTracks = false;
        }

        mTracks = ArrayUtils.concat(mTracks, result);

        setLoaded(true);

        SpotifyBrowser.getInstance().onPlaylistUpdated(this);

        return result;
    }

    @NonNull
    @Override
    public Category[] getCategories() throws MediaDBException {
        return new Category[]{new CategorySpotify(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    @Override
    public int getCategoryItemsCount(@NonNull IMediaDB.CATEGORY_TYPE type,
                                     @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE recursion) throws UnknownCountException, OutdatedCountException {
        // SONGS and TRACKS are treated alike; every other type counts as 0 without a staleness
        // check.
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS || type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            // one day in milliseconds
            checkIfNeedsUpdate(getUrl(), 86400000);
            return mTracks.length;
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

    @NonNull
    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        // For example, with a supplied total of 57, the title shows 57 songs while pages remain.
        // After an empty page, it shows the number of ids actually loaded and stores that as the
        // total.
        if (!mMoreTracks) {
            mTotalTracksCount = mTracks.length;
        }

        return new String[]{"" + SpotifyUtils.getQuantityString(R.plurals.Nsongs, mTotalTracksCount, new Object[]{mTotalTracksCount})};
    }

    @NonNull
    @Override
    public int[] getMoreCategoryItems(@NonNull IMediaDB.OPERATION_PRIORITY prioriy) throws MediaDBException {
        // The playlist has no sub-items to page; further tracks come only through getMoreTracks.
        return new int[0];
    }

    @NonNull
    @Override
    public int[] getMoreTracks(@NonNull IMediaDB.OPERATION_PRIORITY prioriy) throws MediaDBException {
        // Real-time callers cannot trigger a fetch while more tracks may exist. Once paging is
        // exhausted, loadMore returns an empty array without fetching.
        if (prioriy == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMoreTracks) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }

        int[] result = loadMore();
        return result;
    }

    @NonNull
    @Override
    public CategoryItem getParent() throws MediaDBException {
        if (mParentId != -1) {
            return SpotifyBrowser.getInstance().getGenresAndMoodsFolderById(mParentId);
        }

        return super.getParent();
    }

    public int getTotalTracksCount() {
        return mTotalTracksCount;
    }

    @NonNull
    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        // Unlike the folder's getCategoryItem, this does not check that the id belongs to this
        // playlist.
        return SpotifyBrowser.getInstance().getTrackById(id);
    }

    @NonNull
    @Override
    public int[] getTracks(@Nullable IMediaDB.CATEGORY_SORT_TYPE sortType, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE recursion, @Nullable IMediaDB.SearchFilter filter, @NonNull IMediaDB.OPERATION_PRIORITY prioriy) throws MediaDBException {
        // An async request reloads page one on every call; other non-real-time priorities return
        // the cache, even if it was never loaded.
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
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS;
    }

    @Override
    public void setCover(@Nullable CoverCategoryItem browserCover) {
        mCoverId = (browserCover != null) ? browserCover.getID() : -1;
    }

    public void setParent(CategoryItem parent) {
        // Accepts any item but stores only its id; getParent always resolves that id as a
        // genres-and-moods folder.
        mParentId = parent.getID();
    }

    @Override
    public void setTitle(@Nullable String title) throws MediaDBException {
        this.title = title;
    }

    public void setTotalTracksCount(int totalTracksCount) {
        mTotalTracksCount = totalTracksCount;
    }

    @Override
    public void setTracks(@Nullable int[] tracksIds) throws MediaDBException {
        // The track list is read-only and is filled only by the load methods.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @NonNull
    @Override
    public String toString() {
        // The title follows the id with no separator, for example "playlist #5Mix".
        return "playlist #" + getID() + getTitle();
    }
}
