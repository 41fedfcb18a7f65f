/*
 * Drives local playback by keeping a "playing now" list of track IDs taken from a media-database
 * category item, a current index into it, and random (bit 8) and repeat (bit 0x10) flags, and by
 * handing the chosen Track to a StreamService. Commands arrive through the onEvent overloads.
 * Play, pause, stop and seek go straight to the service. Next and previous pick an index through
 * getNextTrackIndex/getPrevTrackIndex and fall back to the neighbouring category item when that
 * yields -1. SET_TRACK goes through setTrack, which connects the service if needed, then
 * setPlayingNowAndPlayTrack. Every change is reported as a MediaState snapshot to a connected
 * callback and a UI callback. Event-bus handlers react to scan completion, database updates and
 * playback progress, and two AsyncTasks fill playlist item 0 and extend the list near its end.
 */
package com.telvitor.plugin.generic.interfaces;

import android.os.AsyncTask;
import android.util.Log;

import com.telvitor.aalinq.service.StreamPlayer;
import com.telvitor.aalinq.service.StreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.util.BitSet;
import java.util.Stack;

public abstract class LocalMediaControl implements IMediaControl {
    public final static String TAG = LocalMediaControl.class.getSimpleName();
    /**
     * Logged by buildMediaState when the track lookup fails and no track ID was set (-1).
     */
    public static final String TRACK_NOT_SELECTED = "Track not selected";
    protected IMediaDB mMediaDB;
    /**
     * Bit 8 is random and bit 0x10 is repeat; 0 means sequential play that stops at the list ends.
     * It is persisted under "last_playback_flags_key".
     */
    private int mPlaybackFlags = 0;
    /**
     * History of random picks, pushed by getNextTrackIndex and popped by getPrevTrackIndex, so
     * "previous" retraces the random order.
     */
    private Stack<Integer> mRandomStack = null;
    /**
     * Marks the positions in mCurrentTracks already played in random mode; initRandom clears it.
     */
    private BitSet mRandomBitSet = new BitSet();
    /**
     * Last NEXT_TRACK or PREV_TRACK event; both index calculations read it before onEvent
     * overwrites it.
     */
    private MEDIA_CONTROL_EVENT mPrevControlNavigationEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
    /**
     * Playlists category; its item 0 is the list that setTracks rewrites whenever another source
     * is played.
     */
    private Category mPlaylistCategory;
    /**
     * Category item whose tracks currently fill mCurrentTracks; null only if the constructor's
     * database access failed.
     */
    private CategoryItem mCategoryInstance;
    /**
     * Track IDs in play order; mCurrentTrackIndex indexes this array and mCurrentTrackID caches
     * the entry at that index.
     */
    private int mCurrentTracks[];
    /**
     * Null until a connection completes; most transport commands return NO_SERVICE while it is
     * null.
     */
    private StreamService mStreamService = null;
    /**
     * Resume position read from preferences; reported as the position while no service is
     * connected.
     */
    private int mSeekTo = 0;
    /**
     * -1 means no track is selected; getMediaState uses it only while the service is absent.
     */
    protected int mCurrentTrackID = -1;
    /**
     * Caching progress copied from the latest ProgressEvent and exposed in every MediaState.
     */
    private int mProgressCachingSongs = 0;
    /**
     * Cached Track object, so buildMediaState queries the database only when the playing ID
     * changes.
     */
    private Track mCurrentTrack = null;
    /**
     * Set while a LoadMoreTask runs, so at most one fetch is started at a time.
     */
    private boolean loadingMoreTracks = false;
    /**
     * Set once a LoadMoreTask returns nothing, which stops further prefetching.
     */
    private boolean noMoreTracks = false;
    /**
     * True after a folder was played recursively (index -2); buildMediaState then reports playlist
     * item 0 as the category.
     */
    private boolean mIsAllTracksCategoryInstance = false;
    /**
     * Starts true so the first SCAN_STOP reloads state from preferences; refreshMediaState sets it
     * again.
     */
    private boolean mNeedRefreshState = true;

    /**
     * Lets a folder walk that reaches the root wrap around once; reaching the root a second time
     * returns the root itself.
     */
    private boolean isUpToRootDirectory = false;

    /**
     * Field initialisers run before the constructor body, so the saved index is already in place
     * when the constructor resolves mCurrentTrackID.
     */
    private int mCurrentTrackIndex = App.getPlayerManager().getPreferences().getTrackIndexByPlNow();

    /**
     * Starts with playlist item 0 as the current source and restores the saved track ID when the
     * saved index falls inside that list.
     */
    protected LocalMediaControl() {
        mRandomStack = new Stack<Integer>();

        mMediaDB = App.getPlayerManager().getMediaDB();

        try {
            mPlaylistCategory = mMediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            mCategoryInstance = mPlaylistCategory.getItem(0);
            mIsAllTracksCategoryInstance = false;
            mCurrentTracks = mCategoryInstance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
            if (mCurrentTracks.length == 0) {
                Logger.d(TAG, "There are no tracks in On The Go, populate it with all tracks...");
                // The task fills the list in the background, so mCurrentTrackID is not resolved
                // from its result here.
                new AllSongsTask().execute();
            }
            if ((mCurrentTracks != null) && (mCurrentTrackIndex != -1) && (mCurrentTrackIndex < mCurrentTracks.length)) {
                mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
            }
        } catch (MediaDBException e) {
            Logger.v(TAG, e.getMessage(), e);
        }
    }

    /**
     * The anonymous subclass's instance initialiser copies the fields at call time, so each
     * snapshot is fixed when built.
     */
    private MediaState buildMediaState(final int currentTrackID, final long pos) {
        return new MediaState() {
            {
                position = pos;
                trackIndex = mCurrentTrackIndex;
                playbackState = getPlaybackStateWithService();
                playerModeFlags = mPlaybackFlags;
                сontrolEvent = mPrevControlNavigationEvent;
                cachingProgress = mProgressCachingSongs;

                // The waiting fields are filled only when a service exists and otherwise keep
                // MediaState's defaults.
                if (mStreamService != null) {
                    isWaiting = mStreamService.isWaiting();
                    waitingProgress = mStreamService.getWaitingProgress();
                    waitingMessage = mStreamService.getWaitingMessage();
                }

                try {
                    // After a recursive folder play, the reported category is playlist item 0
                    // rather than the folder. If that lookup fails, the stored instance is used
                    // instead.
                    if (mIsAllTracksCategoryInstance)
                        categoryInstance = mMediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(0);
                    else
                        categoryInstance = mCategoryInstance;
                } catch (MediaDBException e) {
                    Logger.e(e.getMessage());
                    categoryInstance = mCategoryInstance;
                }

                try {
                    // Reloads only when the ID differs from the cached track; e.g. repeated
                    // progress updates for ID 42 reuse one Track object.
                    if ((mCurrentTrack == null) || (mCurrentTrack.getID() != currentTrackID)) {
                        mCurrentTrack = mMediaDB.getTrack(currentTrackID);
                    }
                    track = mCurrentTrack;
                } catch (MediaDBException e) {
                    // ID -1 is the ordinary "nothing selected" case, so it logs the fixed message
                    // instead of the exception text.
                    if (currentTrackID == -1)
                        Logger.w(TRACK_NOT_SELECTED);
                    else
                        Logger.w(e.getMessage());
                    // A missing track makes the snapshot read as stopped, at position 0 and index
                    // -1, so listeners show no track.
                    position = 0;
                    trackIndex = -1;
                    playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };
    }

    /**
     * A null item, as returned for the songs category, leaves playback unchanged; otherwise the
     * item starts at index 0, position 0.
     */
    private void changePlayCategoryInstance(CategoryItem item) {
        if (item != null) {
            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, item, 0, 0);
        }
    }

    /**
     * Returns the category item that follows or precedes item for NEXT_CATEGORY_ITEM or
     * PREV_CATEGORY_ITEM. Folders are walked as a tree, the songs category has no neighbour
     * (null), and other types cycle through their category's item IDs.
     */
    private CategoryItem getCategoryInstance(CategoryItem item, MEDIA_CONTROL_EVENT event) throws MediaDBException {
        CategoryItem categoryInstance = null; // Default value NULL
        if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) return categoryInstance;

        if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            // Resets the root-wrap guard so this walk may pass through the root once.
            isUpToRootDirectory = false;
            categoryInstance = (event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM) ? getNextFolder((Folder) item, true) : getPrevFolder((Folder)item, true);
            return categoryInstance;
        }

        Category category = mMediaDB.getCategory(item.getType());

        int i = 0;
        int items[] = category.getItems();

        // Find index of current item
        for (i = 0; i < items.length; i++) {
            if (items[i] == item.getID()) {
                break;
            }
        }

        // Example with IDs [4,7,9]: next from 9 (i=2) gives 3 % 3 = 0, so ID 4; previous from 4
        // (i=0) gives -1, reset to 2, so ID 9.
        i = (event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM) ? i+1 : i-1;
        if ( i < 0)
            i = items.length - 1;
        i %= items.length;

        return category.getItem(items[i]);
    }

    /**
     * Walks forward through the folder tree. It enters the first subfolder, then the next sibling,
     * then climbs to the parent with findInSubFolder false so the parent's children are not
     * re-entered. A candidate without tracks is descended into rather than returned.
     */
    private CategoryItem getNextFolder(Folder currentFolder, boolean findInSubFolder) throws MediaDBException {
        CategoryItem categoryInstance;
        // Check if the track is in the folder's subfolder
        if (findInSubFolder) {
            int[] categoryItems = currentFolder.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
            if (categoryItems.length > 0) {
                Folder nextFolder = (Folder) currentFolder.getCategoryItem(categoryItems[0], IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
                if (isFolderWithTracks(nextFolder)) {
                    categoryInstance = nextFolder;
                    return categoryInstance;
                } else {
                    return getNextFolder(nextFolder, true);
                }
            }
        }
        Folder parent = currentFolder.getParent();
        // A folder whose parent has its own ID is the root. The first arrival restarts from the
        // root's first subfolder, wrapping to the start of the tree.
        if (currentFolder.getID() == parent.getID()) {
            if (isUpToRootDirectory) {
                Logger.e(TAG, "getNextFolder, current folder is root");
                categoryInstance = currentFolder;
            } else {
                isUpToRootDirectory = true;
                return getNextFolder(currentFolder, true);
            }
        } else {
            int[] categoryItems = parent.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
            // getIndex throws MediaDBException if the parent does not list this folder, which ends
            // the whole walk.
            if (getIndex(categoryItems, currentFolder.getID()) < categoryItems.length - 1) {
                int index = getIndex(categoryItems, currentFolder.getID());
                Folder nextFolder = (Folder) currentFolder.getCategoryItem(categoryItems[index + 1], IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
                categoryInstance = (!isFolderWithTracks(nextFolder)) ? getNextFolder(nextFolder, true) : nextFolder;
            } else {
                // Last child: climbs to the parent without re-entering its subfolders and
                // continues from the parent's next sibling.
                categoryInstance = getNextFolder(parent, false);
            }
        }
        return categoryInstance;
    }

    /**
     * Returns the index to play after mCurrentTrackIndex, or -1 when the list is empty or
     * exhausted; onEvent then moves to the next category item.
     */
    private int getNextTrackIndex() {
        int index = -1;

        if ((mCurrentTracks != null) && (mCurrentTracks.length != 0)) {
            // With no flags and no current index, only a preceding PREV yields a track: -1 + 2 =
            // 1, which needs at least two tracks.
            if ((mPlaybackFlags == 0) && (mCurrentTrackIndex == -1)) {
                if (mPrevControlNavigationEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK) {
                    if ((mCurrentTrackIndex + 2) < mCurrentTracks.length)
                        index = mCurrentTrackIndex + 2;
                }
            } else {
                // Sequential play without repeat at the last index ends the list with -1.
                if ((mPlaybackFlags == 0) && (mCurrentTracks.length>0) && (mCurrentTrackIndex == (mCurrentTracks.length - 1))) {
                    index = -1;
                } else {
                    // 8 is the random flag
                    if ((mPlaybackFlags & 8) != 0) {
                        // Random
                        index = ((int) (Math.random() * mCurrentTracks.length));
                        int i = 0;
                        // Scans forward from the random start, wrapping, to the first unplayed
                        // position; e.g. length 5, start 3, played {3,4} checks 3 and 4, then
                        // picks 0.
                        for (i = 0; i < mCurrentTracks.length; i++, index = (index + 1) % mCurrentTracks.length) {
                            if (!isTrackUsed(index)) {
                                break;
                            }
                        }

                        // 0x10 is the repeat flag
                        if (((mPlaybackFlags & 0x10) != 0) && (i == mCurrentTracks.length)) {
                            initRandom();
                        } else if (i == mCurrentTracks.length) {
                            initRandom();
                            return -1;
                        }

                        if (mRandomStack.size() > 200) {
                            // Keeps the history near 200 entries; remove(0) drops the bottom,
                            // oldest pick, not the top.
                            mRandomStack.remove(0);// remove first
                        }

                        mRandomStack.push(index);
                        setTrackUsed(index, true);
                    } else if (((mPlaybackFlags & 0x10) != 0)
                            && (mCurrentTrackIndex == (mCurrentTracks.length - 1))) {
                        // Repeat without random wraps from the last track to 0.
                        index = 0;
                    } else {
                        index = mCurrentTrackIndex + 1;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Mirror of getNextFolder: enters the last subfolder, then the previous sibling, then climbs
     * to the parent. A root reached twice returns the root.
     */
    private CategoryItem getPrevFolder(Folder currentFolder, boolean findInSubFolder) throws MediaDBException {
        CategoryItem categoryInstance;
        // Check if the track is in the folder's subfolder
        if (findInSubFolder) {
            int[] categoryItems = currentFolder.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
            if (categoryItems.length > 0) {
                Folder prevFolder = (Folder) currentFolder.getCategoryItem(categoryItems[categoryItems.length - 1], IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
                if (isFolderWithTracks(prevFolder)) {
                    categoryInstance = prevFolder;
                } else {
                    return getPrevFolder(prevFolder, true);
                }
                return categoryInstance;
            }
        }
        Folder parent = currentFolder.getParent();
        if (currentFolder.getID() == parent.getID()) {
            if (isUpToRootDirectory) {
                Logger.e(TAG, "getPrevFolder, current folder is root");
                categoryInstance = currentFolder;
            } else {
                isUpToRootDirectory = true;
                return getPrevFolder(currentFolder, true);
            }
        } else {
            int[] categoryItems = parent.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
            if (getIndex(categoryItems, currentFolder.getID()) > 0) {
                int index = getIndex(categoryItems, currentFolder.getID());
                Folder prevFolder = (Folder) currentFolder.getCategoryItem(categoryItems[index - 1], IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
                categoryInstance = (!isFolderWithTracks(prevFolder)) ? getPrevFolder(prevFolder, true) : prevFolder;
            } else {
                categoryInstance = getPrevFolder(parent, false);
            }
        }
        return categoryInstance;
    }

    /**
     * Returns the index to play before mCurrentTrackIndex, or -1 when sequential play is at the
     * start so onEvent moves to the previous category item.
     */
    private int getPrevTrackIndex() {
        int index = -1;

        if ((mCurrentTracks != null) && (mCurrentTracks.length != 0)) {
            if ((mPlaybackFlags == 0) && (mCurrentTrackIndex == -1)) {
                // With no flags and no current index, a preceding NEXT yields length - 2, which is
                // -1 for a one-track list.
                if (mPrevControlNavigationEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                    index = (mCurrentTracks.length - 2);
                }
            } else {
                if ((mPlaybackFlags == 0) && (mCurrentTracks.length>0) && (mCurrentTrackIndex == 0)) {
                    index = -1;
                } else {
                    if ((mPlaybackFlags & 8) != 0) {
                        if (mRandomStack.empty()) {
                            // Random mode with no history keeps the current index, which onEvent
                            // treats as "no change".
                            index = mCurrentTrackIndex;
                        } else {
                            index = 0;
                            // After a NEXT the stack top is the playing track, so it is popped and
                            // unmarked first. E.g. stack [2,5,1] playing 1 pops 1, then 5, returns
                            // 5 and leaves [2].
                            if (mPrevControlNavigationEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                                index = mRandomStack.pop();
                                setTrackUsed(index, false);
                            }

                            if (!mRandomStack.empty()) {
                                index = mRandomStack.pop();
                                setTrackUsed(index, false);
                            }
                        }
                    } else if (((mPlaybackFlags & 0x10) != 0) && (mCurrentTrackIndex == 0)) {
                        // Repeat without random wraps from the first track to the last.
                        index = mCurrentTracks.length - 1;
                    } else {
                        index = mCurrentTrackIndex - 1;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Clears random history but re-marks the current track so the next random pick does not repeat
     * it at once.
     */
    private void initRandom() {
        mRandomStack.clear();
        mRandomBitSet.clear();
        if (mCurrentTrackIndex != -1) {
            setTrackUsed(mCurrentTrackIndex, true);
        }
    }

    /**
     * Counts a folder as playable when a LEAF retrieval returns at least one track; database
     * errors count as empty.
     */
    private boolean isFolderWithTracks(Folder categoryInstance) {
        try {
            int[] tracks = categoryInstance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
            if (tracks.length > 0) {
                return true;
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    private boolean isTrackUsed(int index) {
        return mRandomBitSet.get(index);
    }

    /**
     * Reloads the saved index and position, resets the source to playlist item 0 and issues
     * SET_TRACK for them.
     */
    private void refreshStreamPlayerControl() {
        Log.d(TAG, "refreshStreamPlayerControl();");
        if (mNeedRefreshState) {
            // Read values from preferences
            mCurrentTrackIndex = App.getPlayerManager().getPreferences().getTrackIndexByPlNow();
            mSeekTo = (int) App.getPlayerManager().getPreferences().getTrackPositionByPlNow();
            try {
                mPlaylistCategory = mMediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                mCategoryInstance = mPlaylistCategory.getItem(0);
                mIsAllTracksCategoryInstance = false;
                mCurrentTracks = mCategoryInstance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
                onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mCategoryInstance, mCurrentTrackIndex, mSeekTo);
            } catch (MediaDBException e) {
                Logger.v(TAG, e.getMessage(), e);
            }
        }
        // Cleared whether or not the reload ran or succeeded, so it is attempted once per
        // refreshMediaState call.
        mNeedRefreshState = false;
    }

    private void restorePlaybackFlagsWithSharedPref() {
        // -1 means nothing was stored; a MODE change is reported only when the stored flags differ
        // from the current ones.
        int playbackFlags = App.getPlayerManager().getPreferences().getInt("last_playback_flags_key", -1);
        if ((playbackFlags >= 0) && (mPlaybackFlags != playbackFlags)) {
            mPlaybackFlags = playbackFlags;
            // update controls
            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE);
        }
    }

    private void savePlaybackFlagsIntoSharedPref() {
        App.getPlayerManager().getPreferences().putInt("last_playback_flags_key", mPlaybackFlags);
    }

    /**
     * Synchronized because wait() requires holding this monitor. The wait also releases the
     * monitor, so onConnect and the callback setters can run while it polls.
     */
    private synchronized PLAYER_CONTROL_ERROR setPlayingNowAndPlayTrack(final MEDIA_CONTROL_ORIGIN origin, CategoryItem item, int index, int to) throws MediaDBException {
        PLAYER_CONTROL_ERROR result = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;

        boolean bUpdatePlaylist = true;

        // Negative indexes, -1 or the recursive-folder marker -2, start at the first track;
        // otherwise the index is used as given.
        if (index < 0)
            mCurrentTrackIndex = 0;
        else if ((item != null) && (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS))
            mCurrentTrackIndex = index;
        else
            mCurrentTrackIndex = index;

        // The list is copied into playlist item 0 only when a non-playlist item replaces a
        // different, existing current instance.
        if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            bUpdatePlaylist = false;
        } else if (mCategoryInstance != null) {
            if ((item.getType() == mCategoryInstance.getType()) && (item.getID() == mCategoryInstance.getID())) {
                bUpdatePlaylist = false;
            }
        } else {
            bUpdatePlaylist = false;
        }
        // Random history is reset only when the source item changes, so replaying within one item
        // keeps the played set.
        if ((mCategoryInstance == null) || (item.getType() != mCategoryInstance.getType()) || (item.getID() != mCategoryInstance.getID())) {
            initRandom();
        }
        mCategoryInstance = item;
        mIsAllTracksCategoryInstance = false;

        if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            IMediaDB.CATEGORY_RETRIEVE_TYPE categoryRetrieveType = IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
            IMediaDB.CATEGORY_SORT_TYPE categorySortType = IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FILENAME;
            // -2 requests every track below the folder, sorted by folder; otherwise only the
            // folder's LEAF tracks, sorted by filename.
            if (index == -2) {
                categoryRetrieveType = IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_RECURSIVE;
                categorySortType = IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FOLDER;
            }
            mCurrentTracks = mCategoryInstance.getTracks(categorySortType, categoryRetrieveType);
        } else {
            mCurrentTracks = mCategoryInstance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
        }

        // Wait up to one second for the stream service to connect
        if (mStreamService == null) {
            int i = 0;
            // Polls every 10 ms for up to 1000 ms, i.e. at most 100 waits, for another thread to
            // set mStreamService.
            while ((mStreamService == null) && (i < 1000)) {
                if (i == 0)
                    Logger.d(TAG, "mStreamService is null, waiting...");

                try {
                    wait(10);
                    i += 10;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mStreamService == null) {
            Logger.e(TAG, "mStreamService is still null, aborting setPlayingNowAndPlayTrack...");
            result = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
        } else if ((mCurrentTracks == null) || (mCurrentTracks.length <= mCurrentTrackIndex)) {
            result = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
        } else {
            if (((mCategoryInstance.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) || (mCategoryInstance.getID() == 0))
                    && bUpdatePlaylist) {
                Playlist playlist = (Playlist) mPlaylistCategory.getItem(0);
                playlist.setTracks(mCurrentTracks);
            }

            mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];

            // GUI-origin changes go to both callbacks; other origins are reported to the UI
            // callback only.
            if (origin == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI) {
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
            } else {
                reportChangeUI(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
            }

            try {
                Logger.d(TAG, "setPlayingNowAndPlayTrack");
                mCurrentTrack = mMediaDB.getTrack(mCurrentTrackID);
                mStreamService.setTrack(mCurrentTrack, to);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }

            // A position report is sent only when playback starts past 0, so listeners learn the
            // offset.
            if (to > 0) {
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
            }

            // A folder played recursively (index == -2) counts as the all tracks category instance
            mIsAllTracksCategoryInstance = ((item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) && (index == -2));
        }

        return result;
    }

    /**
     * Ensures a service, then resolves item to a database instance and plays it. Without a
     * service, the call is replayed from the connect listener or right after a synchronous
     * connect. NO_ERROR is returned at once and the replay's result is dropped.
     */
    private PLAYER_CONTROL_ERROR setTrack(final MEDIA_CONTROL_ORIGIN origin, CategoryItem item, int index, int to) {
        final CategoryItem finalItem = item;
        final int finalIndex = index;
        final int finalTo = to;
        PLAYER_CONTROL_ERROR result = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;

        if (mStreamService == null) {
            StreamServiceConnection.getInstance().setConnectListener(new StreamServiceConnection.OnConnectListener() {
                @Override
                public void onConnect(StreamService streamService) {
                    // initStreamPlayerControl may itself issue SET_TRACK for the stored category
                    // before the requested item is set.
                    initStreamPlayerControl(streamService);
                    setTrack(origin, finalItem, finalIndex, finalTo);
                }
            });
            StreamService streamService = StreamServiceConnection.getInstance().connectStreamPlayerService();
            if (streamService != null) {
                initStreamPlayerControl(streamService);
                setTrack(origin, item, index, to);
            }
        } else {
            try {
                IMediaDB.CATEGORY_TYPE category_type = item.getType();
                int id = item.getID();
                CategoryItem categoryInstance = item;
                // Songs items are used as given; a TRACK is looked up as a track; other types are
                // re-fetched from their category by ID. Database errors are logged and leave
                // NO_ERROR.
                if (category_type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                    if (category_type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK) {
                        categoryInstance = mMediaDB.getTrack(id);
                    } else {
                        Category category = mMediaDB.getCategory(category_type);
                        categoryInstance = category.getItem(id);
                    }
                }
                result = setPlayingNowAndPlayTrack(origin, categoryInstance, index, to);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    private void setTrackUsed(int index, boolean isUsed) {
        mRandomBitSet.set(index, isUsed);
    }

    /**
     * Reissues SET_TRACK for the current item and index at the live position, only once the
     * database is ready.
     */
    private void updateTrack() {
        if ((mCategoryInstance != null) && (mCurrentTrackIndex != -1) && (mMediaDB.isReady())) {
            MediaState mediaState = getMediaState();
            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mCategoryInstance,
                    mCurrentTrackIndex, (int) mediaState.position);

            Logger.v(TAG, "[updateTrack] category= " + mCategoryInstance
                    + " index= " + mCurrentTrackIndex
                    + " seek= " + mSeekTo);
        }
    }

    @Override
    public synchronized void addTracks(int[] tracks) throws MediaDBException {
        int PlaylistIndex = 0;
        int len = mCurrentTracks.length + tracks.length;
        int[] arrCurrentTracks = new int[len];

        System.arraycopy(mCurrentTracks, 0, arrCurrentTracks, 0, mCurrentTracks.length);
        System.arraycopy(tracks, 0, arrCurrentTracks, mCurrentTracks.length, tracks.length);

        Playlist playlist = (Playlist) mPlaylistCategory.getItem(PlaylistIndex);
        playlist.setTracks(arrCurrentTracks);
        mCurrentTracks = arrCurrentTracks;

        if (mCategoryInstance != null) {
            boolean isPlaylist = (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);

            // Nothing to report when the current instance already is the first playlist
            boolean isSongInPlaylist = ((mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                    && (mCategoryInstance.getID() == PlaylistIndex));
            // A previous source that was not a playlist, or none, reports CATEGORY_TYPE. A
            // playlist other than item 0 reports CATEGORY; playlist item 0 reports nothing.
            if (!isPlaylist || !isSongInPlaylist) {
                if (!isPlaylist)
                    reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_CATEGORY_TYPE);
                else if (!isSongInPlaylist)
                    reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_CATEGORY);
            }
        } else {
            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_CATEGORY_TYPE);
        }
        mCategoryInstance = playlist;
    }

    public void clean() {
        // Stops playback; it does nothing if no service is connected.
        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
    }

    public void close() {
        // The final TRACK_STATE report goes out before the callbacks are cleared; after that no
        // listener receives changes.
        if (mStreamService != null) {
            mStreamService.stopTrack();
            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
        }

        mConnectedCallback = null;
        mUICallback = null;
    }

    public CategoryItem getCategoryInstance() {
        return mCategoryInstance;
    }

    /**
     * Linear search for id; throws NOT_SUPPORTED instead of returning -1, so callers need no
     * sentinel check.
     */
    public int getIndex(int[] items, int id) throws MediaDBException {
        int nCount = items.length;
        int nIndex = -1;

        for (int i = 0; i < nCount; i++) {
            int nItem = items[i];
            if (id == nItem) {
                nIndex = i;
                break;
            }
        }

        if (nIndex == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        return nIndex;
    }

    @Override
    public MediaState getMediaState() {
        // Prefers the service's live track ID and position and falls back to the stored ID and
        // saved position.
        int currentTrackID = mCurrentTrackID;
        long pos = (long) mSeekTo;

        if (mStreamService != null) {
            currentTrackID = mStreamService.getCurrentTrackID();
            pos = mStreamService.getPosition();
        }

        return buildMediaState(currentTrackID, pos);
    }

    /**
     * Playing maps to PLAY, not stopped to PAUSE, and everything else, including no service, to
     * STOP.
     */
    public MEDIA_PLAYBACK_STATE getPlaybackStateWithService() {
        MEDIA_PLAYBACK_STATE playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
        if (mStreamService != null) {
            if (mStreamService.isPlaying()) {
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
            } else if (!mStreamService.isStop()) {
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
            }
        }
        return playbackState;
    }

    /**
     * Without a service this is the saved resume position from preferences.
     */
    public long getPosition() {
        return (mStreamService == null) ? mSeekTo : mStreamService.getPosition();
    }

    public int[] getTracks() {
        return mCurrentTracks;
    }

    /**
     * Registers the listener before connecting, so a connection completing later still reaches
     * initStreamPlayerControl(StreamService).
     */
    public void initStreamPlayerControl() {
        Log.d(TAG, "initStreamPlayerControl();");
        StreamServiceConnection streamServiceConnection = StreamServiceConnection.getInstance();
        streamServiceConnection.setConnectListener(new StreamServiceConnection.OnConnectListener() {
            @Override
            public void onConnect(StreamService streamService) {
                initStreamPlayerControl(streamService);
            }

            @Override
            public void onDisconnect() {
            }
        });
        StreamService streamService = streamServiceConnection.connectStreamPlayerService();
        if (streamService != null) {
            initStreamPlayerControl(streamService);
        }
    }

    /**
     * Stores the service and, when a source, an index and a ready database exist and no connected
     * callback is set, sends PAUSE and then SET_TRACK at the saved position. Playback flags are
     * restored in every case.
     */
    public void initStreamPlayerControl(StreamService streamService) {
        Log.d(TAG, "initStreamPlayerControl(StreamService);");
        mStreamService = streamService;

        if ((mCategoryInstance != null) && (mCurrentTrackIndex != -1) && (mMediaDB.isReady())) {
            if (mConnectedCallback == null) {
                mSeekTo = (int) App.getPlayerManager().getPreferences().getTrackPositionByPlNow();

                onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);

                onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mCategoryInstance,
                        mCurrentTrackIndex, mSeekTo);

                Logger.v(TAG, "SET_TRACK category= " + mCategoryInstance
                        + " index= " + mCurrentTrackIndex
                        + " seek= " + mSeekTo);
            } else {
                Logger.v(TAG, "Ignoring SET_TRACK, HW is connected. category= " + mCategoryInstance
                        + " index= " + mCurrentTrackIndex
                        + " seek= " + mSeekTo);
            }
        }
        restorePlaybackFlagsWithSharedPref();
        Logger.v(TAG, "init StreamPlayerControl");
    }

    /**
     * The callbacks are read under the same lock in reportChange, so a swap never lands
     * mid-report.
     */
    public void onConnect(IMediaStateChangedCallback callback) {
        synchronized (this) {
            mConnectedCallback = callback;
        }
    }

    public void onDisconnect() {
        // Cleared before the PAUSE, so that pause is reported only to the UI callback.
        synchronized (this) {
            mConnectedCallback = null;
        }
        // pause while disconnect
        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        Logger.i(getClass().getSimpleName(), "onDisconnect()");
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event) {
        PLAYER_CONTROL_ERROR result = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;

        if (mStreamService == null) {
            result = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
            return result;
        }

        switch (event) {
            case MEDIA_CONTROL_PLAY:
                mStreamService.play();
                // update controls
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_PAUSE:
                mStreamService.pause();
                // update controls
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_STOP:
                mStreamService.stop();
                // update controls
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_NEXT_CATEGORY_ITEM:
            case MEDIA_CONTROL_PREV_CATEGORY_ITEM:
                Logger.d(TAG, "event " + event);
                try {
                    // Any failure, including one from the folder walk, is logged and leaves the
                    // current track playing.
                    CategoryItem categoryInstance = getCategoryInstance(mCategoryInstance, event);
                    changePlayCategoryInstance(categoryInstance);
                } catch (Throwable e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
                break;
            case MEDIA_CONTROL_NEXT_TRACK:
            case MEDIA_CONTROL_PREV_TRACK:
                int index = -1;
                if (event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                    index = getNextTrackIndex();
                } else {
                    index = getPrevTrackIndex();
                }
                // Stored only after the index is computed, because both calculations read the
                // previous navigation event.
                mPrevControlNavigationEvent = event;
                if (index == -1) {
                    // Reaching the end or start of the list moves to the neighbouring category
                    // item, starting at its index 0.
                    if (event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK)
                        onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM);
                    else
                        onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_CATEGORY_ITEM);
                    break;
                }
                if ((index != mCurrentTrackIndex) && (index < mCurrentTracks.length)) {
                    // Prefetches when fewer than 15 tracks follow; e.g. length 40 and index 26
                    // gives 40 < 41, so a LoadMoreTask starts.
                    if ((mCurrentTracks.length < (index + 15))
                            && !loadingMoreTracks
                            && !noMoreTracks
                            ) {
                        new LoadMoreTask().execute();
                    }
                    mCurrentTrackIndex = index;
                    mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
                    reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);

                    try {
                        Logger.d(TAG, "event " + event);
                        mCurrentTrack = mMediaDB.getTrack(mCurrentTrackID);
                        mStreamService.setTrack(mCurrentTrack, 0);
                    } catch (MediaDBException e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, int p1) {
        PLAYER_CONTROL_ERROR result = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;

        switch (event) {
            case MEDIA_CONTROL_SEEK:
                if (mStreamService == null) {
                    return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
                }
                mStreamService.seekToMS(p1);
                // update controls
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
                break;
            case MEDIA_CONTROL_SET_TRACK_PLAYING_NOW:
                if (mStreamService == null) {
                    return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
                }
                // An index outside the list is ignored and still returns NO_ERROR.
                if ((p1 >= 0) && (p1 < mCurrentTracks.length)) {
                    mCurrentTrackIndex = p1;
                    mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
                    reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);

                    try {
                        Logger.d(TAG, "event " + event);
                        mCurrentTrack = mMediaDB.getTrack(mCurrentTrackID);
                        mStreamService.setTrack(mCurrentTrack, 0);
                    } catch (MediaDBException e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
                break;
            case MEDIA_CONTROL_SET_RANDOM:
                if (p1 != 0) {
                    // Turning random on starts a fresh history; turning it off leaves the played
                    // set until the next enable. Neither case needs a service.
                    mPlaybackFlags |= 8;
                    initRandom();
                } else {
                    mPlaybackFlags &= (~8);
                }
                // save playback flags
                savePlaybackFlagsIntoSharedPref();

                // update controls
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE);
                break;
            case MEDIA_CONTROL_SET_REPEAT:
                if (p1 != 0) {
                    mPlaybackFlags |= 0x10;
                } else {
                    mPlaybackFlags &= (~0x10);
                }
                // save playback flags
                savePlaybackFlagsIntoSharedPref();

                // update controls
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE);
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, CategoryItem categoryInstance, int index, int to) {
        PLAYER_CONTROL_ERROR result = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;

        switch (event) {
            // Only SET_TRACK takes an item, index and start position; other events are ignored
            // with NO_ERROR.
            case MEDIA_CONTROL_SET_TRACK:
                Logger.d(TAG, "onEvent: MEDIA_CONTROL_SET_TRACK");
                result = setTrack(origin, categoryInstance, index, to);
                break;
            default:
                break;
        }

        return result;
    }

    public void onEvent(EventBusManager.AppEvent event) {
        switch (event.getEventType()) {
            case SCAN_STOP:
                Log.d(TAG, "onEvent(SCAN_STOP);");
                // A pending refresh runs on the first scan completion. If nothing is playing and
                // no track resolves, the service connection is set up again.
                if (mNeedRefreshState) {
                    refreshStreamPlayerControl();
                }

                MediaState mediaState = getMediaState();
                if ((mediaState.playbackState != MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY)
                        && (mediaState.track == null)) {
                    initStreamPlayerControl();
                }
                break;
            default:
                break;
        }
    }

    public void onEvent(EventBusManager.MediaDBEvent event) {
        // Reacts only to category updates while a playlist is the source.
        if ((mCategoryInstance != null)
                && (event.eventType == EventBusManager.MediaDBEvent.EventType.CATEGORY_UPDATED)
                && (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)) {
            if (event.categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                try {
                    int[] songs = mCategoryInstance.getTracks();
                    // Compares lengths only, so an update that keeps the count but changes entries
                    // is not picked up.
                    if (songs.length != mCurrentTracks.length) {
                        int updatedIndex = -1;
                        for (int i = 0; i < songs.length; i++) {
                            if (songs[i] == mCurrentTrackID) {
                                updatedIndex = i;
                                break;
                            }
                        }

                        // Example: list [10,11,12] playing 11 at index 1, new [10,12]. 11 is gone
                        // and 1 < 2, so SET_TRACK reloads the list at index 1 and plays 12. A
                        // missing last track moves to the next category item instead.
                        if (updatedIndex == -1) {
                            if (mCurrentTrackIndex < (mCurrentTracks.length - 1)) {
                                onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                        MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mCategoryInstance,
                                        mCurrentTrackIndex, 0);
                            } else {
                                onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                        MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM);
                            }
                        } else {
                            // The current track survived, so only its new position and the new
                            // list are adopted.
                            mCurrentTrackIndex = updatedIndex;
                            mCurrentTracks = songs;
                        }
                    }
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            } else if (event.categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                try {
                    // A playlist update restarts the current playlist from its first track at
                    // position 0.
                    CategoryItem categoryInstance = mPlaylistCategory.getItem(mCategoryInstance.getID());
                    onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, categoryInstance,
                            0, 0);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onEvent(EventBusManager.ProgressEvent event) {

        if (Logger.DEBUG) {
            Logger.v(TAG, "adopted Event <- " + event.toString());
        }

        mProgressCachingSongs = event.getProgressCaching();
        // The completion sentinel advances to the next track before FINISHED is reported, so the
        // snapshot already shows the new track.
        if (event.getPlayTimeMs() == StreamPlayer.TRACK_COMPLETED_TIME) {
            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_FINISHED);
        } else {
            MediaState mediaState = getMediaState();

            // One snapshot serves both listeners: the connected callback gets PLAYBACK_UPDATE, the
            // UI callback POSITION.
            synchronized (this) {
                if (mConnectedCallback != null) {
                    mConnectedCallback.onMediaStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_PLAYBACK_UPDATE,
                            mediaState);
                }
                if (mUICallback != null) {
                    mUICallback.onMediaStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION,
                            mediaState);
                }
            }

            // A zero play time is not saved, so it does not overwrite the stored resume position.
            if (event.getPlayTimeMs() != 0) {
                App.getPlayerManager().getPreferences().saveTrackPosition(mediaState);
            }
        }
    }

    /**
     * Takes effect at the next SCAN_STOP, which calls refreshStreamPlayerControl.
     */
    public void refreshMediaState() {
        mNeedRefreshState = true;
    }

    protected void reportChange(final MEDIA_CONTROL_ORIGIN origin, final MEDIA_STATE_CHANGED_EVENT event) {
        // Nothing is reported until the database is ready. The snapshot is built outside the lock
        // and then sent to both callbacks.
        if (mMediaDB.isReady()) {
            MediaState mediaState = getMediaState();

            synchronized (this) {
                if (mConnectedCallback != null) {
                    mConnectedCallback.onMediaStateChanged(origin, event, mediaState);
                }
                if (mUICallback != null) {
                    mUICallback.onMediaStateChanged(origin, event, mediaState);
                }
            }
        }
    }

    protected void reportChangeUI(final MEDIA_CONTROL_ORIGIN origin, final MEDIA_STATE_CHANGED_EVENT event) {
        // UI-only variant of reportChange; here the snapshot is built while holding the lock.
        if (mMediaDB.isReady()) {
            synchronized (this) {
                if (mUICallback != null)
                    mUICallback.onMediaStateChanged(origin, event, getMediaState());
            }
        }
    }

    @Override
    public void setUpdateListener(IMediaStateChangedCallback callback) {
        synchronized (this) {
            mUICallback = callback;
        }
    }

    /**
     * Set by onConnect and cleared by onDisconnect and close; reports to it are skipped while it
     * is null.
     */
    private IMediaStateChangedCallback mConnectedCallback = null;
    /**
     * Set through setUpdateListener and cleared by close; all access goes through the monitor of
     * this object.
     */
    private IMediaStateChangedCallback mUICallback = null;

    /**
     * Polls the songs category every 50 ms and copies its growing track list into playlist item 0
     * while that playlist is still the source. It stops after 5 s with no tracks, once 25 or more
     * are copied, after 3 s without growth, or when the source changes.
     */
    private class AllSongsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                CategoryItem item = mMediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0);

                int lastCount = 0;
                long startTime = System.currentTimeMillis();
                long lastChangeTime = 0;
                while (true) {
                    int[] tracks = item.getTracks();

                    Logger.d(TAG, "Collecting all songs = " + (tracks != null ? tracks.length : null));

                    if ((tracks == null) || (tracks.length==0)) {
                        if (System.currentTimeMillis() - startTime > 5000) {
                            return null;
                        }
                    } else if (tracks.length != lastCount) {
                        // Playback switched to another source, so the copy stops rather than
                        // overwrite the new list.
                        if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                                && mCategoryInstance.getID() == 0) {
                            mCurrentTracks = tracks;
                            ((Playlist) mCategoryInstance).setTracks(mCurrentTracks);

                            lastCount = tracks.length;
                            lastChangeTime = System.currentTimeMillis();
                        } else {
                            return null;
                        }

                        if (lastCount >= 25)
                            return null;
                    } else {
                        if (System.currentTimeMillis() - lastChangeTime > 3000) {
                            return null;
                        }
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (MediaDBException e) {
                Logger.v(TAG, e.getMessage(), e);
            }

            return null;
        }
    }

    /**
     * Asks the current source for more track IDs off the main thread and appends them on the main
     * thread. An empty result sets noMoreTracks; an exception sets neither flag, so a later
     * navigation may try again.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, int[]> {
        private Exception mException;

        @Override
        protected int[] doInBackground(Void... params) {
            int[] tracks = null;
            try {
                tracks = mCategoryInstance.getMoreTracks();
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }
            return tracks;
        }

        @Override
        protected void onPostExecute(int[] ints) {
            // Cleared before appending, so a navigation during addTracks can start the next fetch.
            loadingMoreTracks = false;
            if (mException == null) {
                if (ints != null && ints.length > 0) {
                    try {
                        addTracks(ints);
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                } else {
                    noMoreTracks = true;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            loadingMoreTracks = true;
        }
    }
}
