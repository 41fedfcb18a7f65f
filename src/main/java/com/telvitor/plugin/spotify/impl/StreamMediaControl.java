/*
 * Drives playback of Spotify-backed track lists by turning control events (play, pause, seek,
 * next, previous, category switch, mode changes) into calls on a bound StreamService. It reports
 * each resulting MediaState to a connected callback and a UI callback. A lazily created singleton
 * owns the current category, its array of track ids, the current index and id, and the
 * random/repeat flags, and every navigation path reads and rewrites these shared fields. Selecting
 * a track goes through setPlayingNowAndPlayTrack, which waits briefly for the service connection;
 * next and previous use the index helpers and fall back to a background lookup of a neighbouring
 * category at the end of a list. Database and progress events from the event bus keep the track
 * array and saved position in step, and two AsyncTasks page in more tracks and find the next
 * category off the main thread.
 */
package com.telvitor.plugin.spotify.impl;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import com.telvitor.aalinq.service.StreamPlayer;
import com.telvitor.aalinq.service.StreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.connect.ConnectExceptions;
import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.media_playback.WeakRefHandler;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.spotify.SpotifyDB;
import com.telvitor.plugin.spotify.ui.ErrorDialog;
import com.telvitor.utils.Logger;
import com.spotify.sdk.android.player.Spotify;

import java.util.BitSet;
import java.util.Stack;

/**
 * Instances are obtained through getInstance, which also registers on the event bus and binds the
 * stream service; the bare constructor does neither.
 */
public class StreamMediaControl implements IMediaControl {

    public static final String TAG = StreamMediaControl.class.getSimpleName();
    private static final String TRACK_NOT_SELECTED = "Track not selected";
    private static StreamMediaControl mediaControlSingleton = null;
    /**
     * Bit set of playback modes: 8 marks random and 0x10 marks repeat, as written by the
     * SET_RANDOM and SET_REPEAT events; 0 means plain sequential play, which the end-of-list
     * checks in the index helpers test for exactly.
     */
    private int mPlaybackFlags = 0;
    /**
     * History of indices chosen in random mode, pushed by getNextTrackIndex and popped by
     * getPrevTrackIndex so that previous retraces the random order.
     */
    private Stack<Integer> mRandomStack = null;
    /**
     * Last next/previous event; the index helpers read it to decide whether the top of the random
     * stack is the current track and to pick an index when none is selected.
     */
    private MEDIA_CONTROL_EVENT mPrevControlNavigationEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
    private StreamService mStreamService = null;
    /**
     * Position in ms used when no service is bound; loaded from plugin preferences when the
     * service connects.
     */
    private int mSeekTo = 0;
    private CategoryItem mCategoryInstance;
    /**
     * Track ids of the current category in play order; all indices refer to this array, and
     * addTracks replaces it with a longer copy rather than growing it.
     */
    private int[] mCurrentTracks;
    /**
     * -1 means no track is selected.
     */
    private int mCurrentTrackIndex;
    /**
     * Kept alongside the index so handleCategoryItemUpdate can find the same track again after the
     * array changes.
     */
    private int mCurrentTrackID = -1;
    /**
     * Cache read by getPlaybackState and written directly by the play, pause and stop events;
     * rebuilt on each getMediaState.
     */
    private MediaState mLastMediaState = null;
    private int mStreamBufProgress = 0;
    private boolean mIsCaching = false;
    /**
     * Set while a LoadMoreTask runs so navigation starts at most one page load at a time.
     */
    private boolean loadingMoreTracks = false;
    private boolean loadingCategory = false;
    private boolean noMoreTracks = false;
    private int mProgressCachingSongs = 0;
    private boolean mIsWaiting = false;
    /**
     * Marks indices already played in the current random cycle, indexed like mCurrentTracks.
     */
    private BitSet mRandomBitSet = new BitSet();
    private IMediaDB mMediaDB;
    private PluginPreferences mPluginPref = new PluginPreferences(Plugin.SPOTIFY);
    private WeakRefHandler mHandler = new WeakRefHandler();

    /**
     * Connected and UI listeners; assigned under the instance lock, which reportChange also takes
     * while notifying them.
     */
    private IMediaStateChangedCallback mConnectedCallback = null;
    private IMediaStateChangedCallback mUICallback = null;

    /**
     * Restores the last session: the saved index from plugin preferences and the leaf tracks of
     * the Now Playing playlist. The id is taken only when the saved index lies inside the array. A
     * MediaDBException is logged and leaves whatever was not yet loaded at its default.
     */
    public StreamMediaControl() {
        mRandomStack = new Stack<>();
        mMediaDB = App.getPlayerManager().getMediaDB();
        mCurrentTrackIndex = mPluginPref.getTrackIndexByPlNow();

        try {
            mCategoryInstance = SpotifyDB.getInstance().getNowPlayingPlaylist();
            // Filling mLastMediaState here matters because the play, pause and stop branches of
            // onEvent write into it without a null check.
            mLastMediaState = getMediaState();

            mCurrentTracks = mCategoryInstance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
            if (mCurrentTrackIndex != -1 && mCurrentTrackIndex < mCurrentTracks.length)
                mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
        } catch (MediaDBException e) {
            Logger.v(TAG, e.getMessage(), e);
        }
    }

    /**
     * Both call sites pass the current track id as index. Folders and the recents folder itself
     * are excluded, so playing from recents adds nothing.
     */
    private void addToRecents(CategoryItem category, int index) {
        //NO SHOW FOLDERS IN RECENTS
        if (category.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS &&
                category.getID() !=
                        SpotifyDB.getInstance().getRecentFolderId())
            SpotifyDB.getInstance().addRecent(index);
    }

    /**
     * Builds a MediaState through an anonymous subclass whose instance initializer copies the
     * current fields, and stores it in mLastMediaState as a side effect. If looking up trackId
     * throws, the state is downgraded to stopped with position 0 and index -1; an unselected id
     * (-1) is logged only as a warning.
     */
    private MediaState buildMediaState(final int trackId, final long seek,
                                       final int duration) {
        mLastMediaState = new MediaState() {
            {
                // Track playing position
                position = seek;
                // Selected track
                trackIndex = mCurrentTrackIndex;
                // Path to category instance
                categoryInstance = mCategoryInstance;
                // Track state
                playbackState = StreamMediaControl.this
                        .getPlaybackStateWithService();
                // Track mode (repeat/random)
                playerModeFlags = mPlaybackFlags;
                // Last event
                сontrolEvent = mPrevControlNavigationEvent;

                // Without a bound service the waiting fields keep their defaults.
                if (mStreamService != null) {
                    isWaiting = mStreamService.isWaiting();
                    waitingProgress = mStreamService.getWaitingProgress();
                    waitingMessage = mStreamService.getWaitingMessage();
                }

                try {
                    track = App.getPlayerManager().getMediaDB()
                            .getTrack(trackId);
                    // The live duration from the service is written onto the track when it is a
                    // TrackImpl.
                    if (track != null && track instanceof TrackImpl) {
                        ((TrackImpl) track).setDuration(duration);
                    }
                } catch (MediaDBException e) {
                    if (trackId == -1) {
                        Logger.w(TRACK_NOT_SELECTED);
                    } else {
                        Logger.e(e.getMessage());
                    }
                    position = 0;
                    trackIndex = -1;
                    playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };

        return mLastMediaState;
    }

    /**
     * Sends SET_TRACK with index 0 and seek 0 through the player manager's media control, so the
     * new category starts at its first track; a null category, meaning no playable neighbour was
     * found, leaves playback unchanged.
     */
    private void changePlayCategoryInstance(CategoryItem category) {
        if (category != null) {
            App.getPlayerManager()
                    .getMediaControl()
                    .onEvent(
                            MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                            category, 0, 0);
        }
    }

    private void destroyPlayer() {
        Spotify.destroyPlayer(this);
    }

    /**
     * Only non-song categories have siblings to step through; a song list or a null current yields
     * null, which changePlayCategoryInstance ignores.
     */
    private CategoryItem getCategoryInstance(CategoryItem currentInstance,
                                             MEDIA_CONTROL_EVENT direction) throws MediaDBException {

        if (currentInstance != null) {
            IMediaDB.CATEGORY_TYPE type = currentInstance.getType();
            if (type != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                return getFolderInstance(currentInstance, direction);
            }
        }

        return null;
    }

    /**
     * Finds currentInstance among its parent folder's item ids and walks from it one step at a
     * time in the given direction, wrapping at both ends, until a sibling has at least one leaf
     * track. Example with ids [5, 7, 9], current 9 and direction forward: position 3 exceeds the
     * last index 2, wraps to 0, and id 5 is returned if it has tracks, otherwise 7 is tried.
     * Reaching the starting id again means no sibling has tracks, and null is returned.
     */
    private CategoryItem getFolderInstance(CategoryItem currentInstance,
                                           MEDIA_CONTROL_EVENT direction) throws MediaDBException {
        final boolean dirForward = direction == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM;

        mMediaDB.getCategory(currentInstance.getType());
        FolderImpl currentCategory = (FolderImpl) currentInstance.getParent();
        int[] neighbours = currentCategory.getItemsIds();
        // Holds the last valid index, not the count.
        int neighboursLength = 0;

        if (neighbours != null) {
            if (neighbours.length > 0)
                neighboursLength = neighbours.length - 1;

            for (int index = 0; index < neighbours.length; index++) {
                final int id = currentInstance.getID();

                if (id == neighbours[index]) {
                    final int currentId = neighbours[index];
                    int position;
                    int neighboursHumanId;
                    CategoryItem neighbourInstance;

                    // Every exit from this loop is a return, so it runs until a non-empty sibling
                    // or the starting id is reached.
                    do {
                        position = index;
                        if (dirForward) {
                            position++;
                        } else {
                            position--;
                        }

                        if (position < 0) {
                            position = neighboursLength;
                        }

                        if (position > neighboursLength) {
                            position = 0;
                        }

                        neighboursHumanId = neighbours[position];

                        if (neighboursHumanId == currentId) {
                            return null;
                        }

                        neighbourInstance = currentCategory.getCategoryItem(
                                neighboursHumanId, currentInstance.getType());

                        if (neighbourInstance.getTracks(
                                IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF).length > 0) {
                            return neighbourInstance;
                        }
                        // Moving index to the skipped sibling makes the next step continue from
                        // there.
                        index = position;
                    } while (true);
                }
            }
        }

        return null;
    }

    /**
     * Creates the instance only when MediaDBInterface has an instance; until then this returns
     * null, so callers must handle that. Creation registers the instance for event-bus callbacks
     * and then starts binding the stream service.
     */
    public static synchronized StreamMediaControl getInstance() {
        if (mediaControlSingleton == null
                && MediaDBInterface.getInstance() != null) {
            mediaControlSingleton = new StreamMediaControl();
            EventBusManager.registerEventListener(mediaControlSingleton);
            mediaControlSingleton.initStreamPlayerControl();
        }

        return mediaControlSingleton;
    }

    /**
     * Returns the index to play after the current one, or -1 for end of list, which onEvent turns
     * into a category switch or a radio restart. Sequential play without repeat stops at the last
     * index, repeat wraps to 0, and random mode uses the history stack and used marks.
     */
    private int getNextTrackIndex() {
        int trackIndex = -1;

        if (mCurrentTracks == null || mCurrentTracks.length == 0) {
        } else if (((mPlaybackFlags == 0) && (mCurrentTrackIndex == -1))) {
            if ((mPrevControlNavigationEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK) && (mCurrentTrackIndex
                    + 2 < mCurrentTracks.length)) {
                trackIndex = (mCurrentTrackIndex + 2);
            }
        } else if (((mPlaybackFlags == 0) && (mCurrentTracks.length > 0) && (mCurrentTrackIndex == mCurrentTracks.length - 1))) {
        } else if ((mPlaybackFlags & 8) != 0) {
            // Random mode
            trackIndex = (int) (Math.random() * mCurrentTracks.length);
            // Random mode starts from a random index and probes forward with wrap-around past
            // indices already marked used; countFinded counts probes so the loop stops after one
            // full lap. Example with 4 tracks, start 2 and indices 2 and 3 used: the probe visits
            // 2, 3, 0 and returns 0 with countFinded 2.
            int countFinded = 0;
            while ((countFinded < mCurrentTracks.length)
                    && isTrackUsed(trackIndex)) {
                trackIndex = (trackIndex + 1) % mCurrentTracks.length;
                countFinded++;
            }

            // A full lap means every track was played this cycle, and the probe has ended back at
            // its random start. With repeat the cycle restarts and that index is played; without
            // repeat the history is reset and -1 ends the list.
            if (((mPlaybackFlags & 0x10) != 0)
                    && (countFinded == mCurrentTracks.length)) {
                initRandom();
            } else if (countFinded == mCurrentTracks.length) {
                initRandom();
                return -1;
            }

            // Stack extends Vector, so remove(0) drops the oldest entry at the bottom and the
            // history stays near 200 entries.
            if (mRandomStack.size() > 200) {
                mRandomStack.remove(0);
            }

            // Pushed so getPrevTrackIndex can retrace it and marked so later probes skip it.
            mRandomStack.push(trackIndex);
            setTrackUsed(trackIndex, true);
        } else {
            // Repeat wraps from the last index to 0. With flags 0 the last-index case was caught
            // above, so the plain increment then stays in range.
            if (((mPlaybackFlags & 0x10) != 0)
                    && (mCurrentTrackIndex == mCurrentTracks.length - 1)) {
                trackIndex = 0;
            } else {
                trackIndex = (mCurrentTrackIndex + 1);
            }
        }

        return trackIndex;
    }

    /**
     * Mirror of getNextTrackIndex for the previous track. Sequential play stops at index 0 unless
     * repeat wraps to the last index, and random mode pops the history.
     */
    private int getPrevTrackIndex() {
        int trackIndex = -1;
        if (mCurrentTracks == null || mCurrentTracks.length == 0) {
        } else if (((mPlaybackFlags == 0) && (mCurrentTrackIndex == -1))) {
            // With no current track after a NEXT event, the second-to-last index is chosen, for
            // example 8 in a list of 10; otherwise -1.
            if (mPrevControlNavigationEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                trackIndex = (mCurrentTracks.length - 2);
            }
        } else if (((mPlaybackFlags == 0) && (mCurrentTracks.length > 0) && (mCurrentTrackIndex == 0))) {
        } else if ((mPlaybackFlags & 8) != 0) {
            // With an empty history the current index comes back, which onEvent treats as no move.
            if (mRandomStack.empty()) {
                trackIndex = (mCurrentTrackIndex);
            } else {
                trackIndex = 0;
                Integer index = null;
                // After a NEXT the top of the stack is the current track itself, pushed when it
                // was chosen, so it is popped and unmarked first and the next pop gives the track
                // before it. After a PREV the current track was already popped, so one pop
                // suffices; if the stack empties, the last popped index stands.
                if (mPrevControlNavigationEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                    index = mRandomStack.pop();
                    trackIndex = index.intValue();
                    setTrackUsed(trackIndex, false);
                }
                if (!mRandomStack.empty()) {
                    index = mRandomStack.pop();
                    trackIndex = index.intValue();
                    setTrackUsed(trackIndex, false);
                }
            }

        } else if (((mPlaybackFlags & 0x10) != 0)
                && (mCurrentTrackIndex == 0)) {
            // Repeat wraps from the first track to the last.
            trackIndex = (mCurrentTracks.length - 1);
        } else {
            trackIndex = (mCurrentTrackIndex - 1);
        }

        return trackIndex;
    }

    /**
     * Reconciles the play position after the current category's track list changed. If the count
     * differs and the current id is still present, only the index and array are updated and
     * playback continues untouched. Example: [4, 8, 9] becomes [8, 9] while id 9 plays at index 2;
     * it is found at index 1 and nothing restarts. Otherwise the same index is set again, or, when
     * the index is at or past the last position of the old array, playback moves to the next
     * category item.
     */
    private void handleCategoryItemUpdate() {
        int[] tracks = null;

        try {
            tracks = mCategoryInstance.getTracks();
        } catch (MediaDBException e) {
            // A failed read leaves the old array and index in place.
            e.printStackTrace();
            return;
        }

        if (tracks.length != mCurrentTracks.length) {
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i] == mCurrentTrackID) {
                    mCurrentTrackIndex = i;
                    mCurrentTracks = tracks;
                    return;
                }
            }
        }

        if (mCurrentTrackIndex < mCurrentTracks.length - 1) {
            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                    mCategoryInstance, mCurrentTrackIndex, 0);
        } else {
            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM);
        }
    }

    /**
     * Starts a new random cycle. The current index is marked so that the first random pick avoids
     * repeating it.
     */
    private void initRandom() {
        mRandomStack.clear();
        mRandomBitSet.clear();
        if (mCurrentTrackIndex != -1) {
            setTrackUsed(mCurrentTrackIndex, true);
        }
    }

    /**
     * Tears down the singleton: stops the track, drops the callbacks, unregisters from the event
     * bus and clears the reference, so the next getInstance builds a fresh instance from
     * preferences.
     */
    public static synchronized void invalidate() {
        if (mediaControlSingleton != null) {
            mediaControlSingleton.close();
            EventBusManager.unregisterEventListener(mediaControlSingleton);
            mediaControlSingleton = null;
        }
    }

    public static synchronized boolean isInitSingleton() {
        return mediaControlSingleton != null;
    }

    private boolean isTrackUsed(int idx) {
        return this.mRandomBitSet.get(idx);
    }

    /**
     * Does nothing unless the media database reports ready. The state is built before taking the
     * lock, and the callback fields are then read under the same lock that onConnect, onDisconnect
     * and setUpdateListener take when assigning them.
     */
    private void reportChange(MEDIA_CONTROL_ORIGIN origin,
                              MEDIA_STATE_CHANGED_EVENT event) {

        if (mMediaDB.isReady()) {
            MediaState state = getMediaState();
            synchronized (StreamMediaControl.this) {
                if (mConnectedCallback != null) {
                    mConnectedCallback.onMediaStateChanged(origin, event, state);
                }
                if (mUICallback != null) {
                    mUICallback.onMediaStateChanged(origin, event, state);
                }
            }
        }
    }

    /**
     * Reads the flags written by savePlaybackFlagsIntoSharedPref. -1 is the default when none were
     * saved, and nothing is reported when the saved flags already match.
     */
    private void restorePlaybackFlagsWithSharedPref() {
        int playbackFlags = App.getPlayerManager().getPreferences()
                .getInt("last_playback_flags_key", -1);

        if (playbackFlags < 0 || mPlaybackFlags == playbackFlags) {
            return;
        }
        mPlaybackFlags = playbackFlags;
        reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE);
    }

    private void savePlaybackFlagsIntoSharedPref() {
        App.getPlayerManager().getPreferences()
                .putInt("last_playback_flags_key", mPlaybackFlags);
    }

    /**
     * Removes any queued message with the same what before sending, so bursts of completion events
     * collapse into one pending message. The new message is obtained first but is not yet queued,
     * so the removal does not touch it.
     */
    private void sendTrackChangeMessage(final int event) {
        Message msg = mHandler.obtainMessage(event);
        mHandler.removeMessages(event);
        mHandler.sendMessage(msg);
    }

    /**
     * Makes category the playing one and starts the track at trackIndex from seek ms. Synchronized
     * because it waits on this instance's monitor for the service; wait releases the lock, so
     * other synchronized methods such as addTracks can run meanwhile. Returns NO_SERVICE when the
     * service is still missing after about one second, NO_TRACK_IN_CATEGORY when the index is
     * beyond the loaded tracks, and otherwise NO_ERROR.
     */
    private synchronized PLAYER_CONTROL_ERROR setPlayingNowAndPlayTrack(MEDIA_CONTROL_ORIGIN origin,
                                                                        CategoryItem category, int trackIndex,
                                                                        int seek) throws MediaDBException {
        boolean categoryChanged = false;

        // Negative indices, including the -2 folder-tree request, start at the first track; the
        // raw trackIndex is still checked below.
        mCurrentTrackIndex = trackIndex < 0 ? 0 : trackIndex;

        // A category counts as changed when there was none or its id differs, so re-selecting the
        // same category leaves Now Playing alone.
        if (mCategoryInstance != null && category.getID() != mCategoryInstance.getID()) {
            categoryChanged = true;
        } else if (mCategoryInstance == null) {
            categoryChanged = true;
        }

        mCategoryInstance = category;
        // A new category may have more pages, so paging is enabled again.
        noMoreTracks = false;

        try {
            CategoryItem parent = mCategoryInstance.getParent();
            boolean isParentInLibrary = SpotifyDB.getInstance().isInUserLibrary(mCategoryInstance.getID());

            // Walks ancestors only while each has a parent of its own, so the topmost ancestor is
            // not checked; any checked ancestor found in the user library marks the category as
            // library content.
            while (parent != null && parent.getParent() != null) {
                if (SpotifyDB.getInstance().isInUserLibrary(parent.getID())) {
                    isParentInLibrary = true;
                }
                parent = parent.getParent();
            }

            //set to Now Playing if it is not in library
            if (!isParentInLibrary && categoryChanged) {
                if (categoryChanged) {
                    SpotifyDB.getInstance().setNowPlaying(mCategoryInstance);
                }
            }

        } catch (MediaDBException e) {
            // If a library lookup fails, the category goes into Now Playing whether or not it
            // changed.
            SpotifyDB.getInstance().setNowPlaying(mCategoryInstance);
            Logger.e(TAG, e.getMessage(), e);
        }

        // Folders play their direct tracks sorted by file name, or with -2 the whole subtree in
        // folder order; other categories keep their own order.
        if (category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType = IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
            IMediaDB.CATEGORY_SORT_TYPE sortType = IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FILENAME;
            // Index -2 requests all tracks of the folder tree
            if (trackIndex == -2) {
                retrieveType = IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_RECURSIVE;
                sortType = IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FOLDER;
            }
            mCurrentTracks = mCategoryInstance.getTracks(sortType,
                    retrieveType);
        } else {
            mCurrentTracks = mCategoryInstance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
        }

		/* Waiting for mStreamService */
        int timeOut = 0;
        int timeStep = 10;
        final int timeOutMax = 1000;
        // Polls in 10 ms steps for up to 1000 ms until initStreamPlayerControl has set the
        // service.
        while (mStreamService == null && timeOut < timeOutMax) {
            if (timeOut == 0) {
                Logger.d(TAG, "mStreamService is null, waiting...");
            }
            try {
                wait(timeStep);
                timeOut += timeStep;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PLAYER_CONTROL_ERROR returnValue = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;

        if (mStreamService == null) {
            Logger.e(TAG, "mStreamService is still null, aborting setPlayingNowAndPlayTrack...");
        } else if (mCurrentTracks != null
                && mCurrentTracks.length > mCurrentTrackIndex) {
            mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];

            // Only GUI-originated selections announce the full state change, before the service
            // switches track.
            if (origin == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI) {
                reportChange(origin,
                        MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
            }

            mStreamService.setTrack(mCurrentTrackID, seek);
            // Receives the track id, as at the other call site.
            addToRecents(mCategoryInstance, mCurrentTrackID);

            // A nonzero seek is reported separately so listeners pick up the resumed position.
            if (seek > 0) {
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
            }

            returnValue = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
        } else {
            returnValue = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
        }

        return returnValue;
    }

    private void setTrackUsed(int idx, boolean flag) {
        mRandomBitSet.set(idx, flag);
    }

    /**
     * Reissues SET_TRACK for the current track at the position the service reports; onDisconnect
     * calls it before pausing.
     */
    private void updateTrack() {
        if (mCategoryInstance != null && mCurrentTrackIndex != -1 && mMediaDB.isReady()) {
            MediaState state = getMediaState();
            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                    mCategoryInstance, mCurrentTrackIndex,
                    (int) (state.position));

            // The log shows mSeekTo, which can differ from the position actually passed above.
            if (Logger.DEBUG) {
                Logger.v(TAG, "[updateTrack] category= " + mCategoryInstance
                        + " index= " + mCurrentTrackIndex + " seek= " + mSeekTo);
            }
        }
    }

    /**
     * Appends tracks to the in-memory list, then mirrors them into the stored copies. Example: 10
     * ids plus 5 new ones give a 15-element array with the new ids at indices 10 to 14, so the
     * current index stays valid. A category that is outside the user library and is not Now
     * Playing gets the tracks added to Now Playing. When Now Playing itself is the current
     * category, every other playlist or folder with the same Spotify id receives them instead.
     */
    @Override
    public synchronized void addTracks(int[] tracks) throws MediaDBException {
        int[] newTracks = new int[mCurrentTracks.length + tracks.length];
        System.arraycopy(mCurrentTracks, 0, newTracks, 0, mCurrentTracks.length);
        System.arraycopy(tracks, 0, newTracks, mCurrentTracks.length, tracks.length);
        mCurrentTracks = newTracks;

        App.getPlayerManager().getMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);

        if (mCategoryInstance != null) {
            SpotifyDB db = SpotifyDB.getInstance();
            int nowPlayingID = db.getNowPlayingPlaylistID();
            boolean isItPlaying = (mCategoryInstance.getID() == nowPlayingID);

            if (!db.isInUserLibrary(mCategoryInstance.getID()) && !isItPlaying) { //now playing
                db.addToNowPlaying(tracks);
            } else if (isItPlaying) {//playing now
                // The casts rely on the category type matching PlaylistImpl or FolderImpl.
                if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                    for (PlaylistImpl playlist : db.getPlaylistBySpotifyId(((PlaylistImpl) mCategoryInstance).getSpotifyId())) {
                        if (playlist.getID() != nowPlayingID) {
                            playlist.appendItems(tracks);
                        }
                    }
                } else {
                    for (FolderImpl folder : db.getFolderBySpotifyId(((FolderImpl) mCategoryInstance).getSpotifyId())) {
                        if (folder.getID() != nowPlayingID) {
                            folder.appendItems(tracks);
                        }
                    }
                }
            }

            // Stations are fetched through getFolder, like folders.
            if ((mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS || mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS)) {
                mCategoryInstance = db.getFolder(mCategoryInstance.getID());
            } else if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                mCategoryInstance = db.getPlaylist(mCategoryInstance.getID());
            }

            // Playlists skip this report; other categories, and the case with no category, report
            // a category-type change.
            boolean isPlaylist = (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            if (!isPlaylist) {
                reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_CATEGORY_TYPE);
            }

        } else {
            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_CATEGORY_TYPE);
        }
    }

    /**
     * Goes through the STOP control event, so it only acts while a service is bound and listeners
     * hear the stop.
     */
    public void clean() {
        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
    }

    /**
     * The stop is reported before the callbacks are cleared, so listeners still receive that final
     * change and nothing afterwards.
     */
    public void close() {
        if (mStreamService != null) {
            mStreamService.stopTrack();
            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
        }
        mConnectedCallback = null;
        mUICallback = null;
    } // end close

    @Override
    protected void finalize() throws Throwable {
        try {
            if (this == mediaControlSingleton) {
                EventBusManager.unregisterEventListener(mediaControlSingleton);
            }
        } finally {
            super.finalize();
        }
    } // end finalize

    public CategoryItem getCategoryInstance() {
        return this.mCategoryInstance;
    }

    /**
     * Both an unset id (-1) and a failed lookup surface as NotSelectedTrackException; the database
     * error is logged first.
     */
    public Track getCurrentTrack() throws ConnectExceptions.NotSelectedTrackException {
        if (mCurrentTrackID != -1) {
            try {
                return mMediaDB.getTrack(mCurrentTrackID);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
                throw new ConnectExceptions.NotSelectedTrackException(
                        TRACK_NOT_SELECTED);
            }
        } else {
            throw new ConnectExceptions.NotSelectedTrackException(
                    TRACK_NOT_SELECTED);
        }
    }

    public int getCurrentTrackId() {
        return mCurrentTrackID;
    }

    public int getCurrentTrackIndex() {
        return mCurrentTrackIndex;
    }

    /**
     * Prefers live values from the bound service: its current track id, position and duration.
     * Without a service it falls back to the stored id and mSeekTo with duration 0. Either way the
     * result is also cached in mLastMediaState.
     */
    @Override
    public MediaState getMediaState() {
        int trackId = mCurrentTrackID;
        long position = mSeekTo;
        int duration = 0;

        if (mStreamService != null) {
            trackId = mStreamService.getCurrentTrackID();
            position = mStreamService.getPosition();
            duration = (int) mStreamService.getDuration();
        }

        mLastMediaState = buildMediaState(trackId, position, duration);

        return mLastMediaState;
    }

    /**
     * Returns the cached state, which can lag behind the service; getPlaybackStateWithService asks
     * the service directly.
     */
    public MEDIA_PLAYBACK_STATE getPlaybackState() {
        if (mLastMediaState == null) {
            return MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
        }
        return mLastMediaState.playbackState;
    }

    /**
     * Playing wins, anything not stopped counts as paused, and an unbound service reads as
     * stopped.
     */
    public MEDIA_PLAYBACK_STATE getPlaybackStateWithService() {
        MEDIA_PLAYBACK_STATE state = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;

        if (mStreamService != null) {
            if (mStreamService.isPlaying()) {
                state = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
            } else if (!mStreamService.isStop()) {
                state = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
            }
        }
        return state;
    }

    public int getPlayerModeFlags() {
        return this.mPlaybackFlags;
    }

    public long getPosition() {
        if (mStreamService == null) {
            return mSeekTo;
        }

        return mStreamService.getPosition();
    }

    public MEDIA_CONTROL_EVENT getPrevControlNavigationEvent() {
        return mPrevControlNavigationEvent;
    }

    /**
     * Returns the live array; addTracks swaps in a new array, so a caller's earlier reference
     * keeps the old contents.
     */
    public int[] getTracks() {
        return mCurrentTracks;
    }

    /**
     * Registers for a later service connection and also initializes at once if the connection
     * already returns a bound service. The disconnect callback is empty, so mStreamService keeps
     * its last value.
     */
    public void initStreamPlayerControl() {
        StreamServiceConnection conn = StreamServiceConnection.getInstance();
        conn.setConnectListener(new StreamServiceConnection.OnConnectListener() {
            @Override
            public void onConnect(StreamService streamService) {
                initStreamPlayerControl(streamService);
            }

            @Override
            public void onDisconnect() {

            }
        });
        StreamService service = conn.connectStreamPlayerService();
        if (null != service)
            initStreamPlayerControl(service);
    }

    /**
     * When a category and index were restored and the database is ready, resumes the last session
     * paused at the saved position: PAUSE first, then SET_TRACK at mSeekTo. While a connected
     * callback is set, this only logs the request. Flags are restored afterwards, which may report
     * a mode change.
     */
    public void initStreamPlayerControl(StreamService streamService) {
        // Must be set before the onEvent calls below, which otherwise return NO_SERVICE.
        this.mStreamService = streamService;

        if (mCategoryInstance != null && mCurrentTrackIndex != -1 && mMediaDB.isReady()) {
            if (mConnectedCallback == null) {
                mSeekTo = (int) mPluginPref.getTrackPositionByPlNow();
                onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                        mCategoryInstance, mCurrentTrackIndex, mSeekTo);

                if (Logger.DEBUG) {
                    Logger.v(TAG, "SET_TRACK category= " + mCategoryInstance
                            + " index= " + mCurrentTrackIndex + " seek= " + mSeekTo);
                }
            } else {
                Logger.v(TAG, "Ignoring SET_TRACK, HW is connected. " +
                        "category= " + mCategoryInstance + " index= " +
                        mCurrentTrackIndex + " seek= " + mSeekTo);
            }
        }
        restorePlaybackFlagsWithSharedPref();
        if (Logger.DEBUG) {
            Logger.v(TAG, "init StreamPlayerControl");
        }
    }

    public void onConnect(IMediaStateChangedCallback callback) {
        synchronized (StreamMediaControl.this) {
            mConnectedCallback = callback;
        }
    }

    /**
     * Clears the connected callback under the lock, then re-sets the current track at the
     * service's position and pauses there.
     */
    public void onDisconnect() {
        synchronized (StreamMediaControl.this) {
            mConnectedCallback = null;
        }
        updateTrack();
        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        Logger.i(getClass().getSimpleName(), "onDisconnect()");
    }

    /**
     * Handles events that take no argument. Without a bound service every event returns NO_SERVICE
     * and nothing changes. SEEK and SET_TRACK are no-ops here; the overloads taking a value or a
     * category serve them.
     */
    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin,
                                        MEDIA_CONTROL_EVENT control_event) {
        PLAYER_CONTROL_ERROR returnValue;

        if (mStreamService == null) {
            returnValue = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
        } else {
            int trackIndex = -1;

            switch (control_event) {
                case MEDIA_CONTROL_SEEK:

                    break;
                case MEDIA_CONTROL_PLAY:
                    // Starting an activity from a non-activity context needs
                    // FLAG_ACTIVITY_NEW_TASK, which is added here.
                    if (SpotifyDB.isUserPremium()) {
                        mLastMediaState.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                        mStreamService.play();
                        reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                    } else {
                        Intent intent = new Intent(App.get(), ErrorDialog.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.get().startActivity(intent);
                    }

                    break;
                case MEDIA_CONTROL_PAUSE:
                    mLastMediaState.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                    mStreamService.pause();
                    reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                    break;
                case MEDIA_CONTROL_STOP:
                    mLastMediaState.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                    mStreamService.stop();
                    reportChange(origin,
                            MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                    break;
                case MEDIA_CONTROL_NEXT_TRACK:
                case MEDIA_CONTROL_PREV_TRACK:
                    // The direction is stored only after the index is computed, because the
                    // helpers read the previous direction.
                    trackIndex = control_event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK ? getNextTrackIndex() : getPrevTrackIndex();
                    mPrevControlNavigationEvent = control_event;

                    // -1 means end of list: a radio restarts at its first track, and any other
                    // category requests the next category item, also when moving back from the
                    // start.
                    if (trackIndex == -1) {
                        if (mCategoryInstance instanceof RadioImpl) {
                            mCurrentTrackIndex = 0;
                            mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
                            reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                            mStreamService.setTrack(mCurrentTrackID, 0);
                        } else {
                            onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM);
                        }
                    } else if (trackIndex != mCurrentTrackIndex && trackIndex < mCurrentTracks.length) {
                        // Prefetches another page when fewer than 15 tracks remain after the new
                        // index; with 50 tracks and index 36, 50 < 51 starts a load. The flags
                        // allow one load at a time and stop loading after an empty page.
                        if (mCurrentTracks.length < (trackIndex + 15) && !loadingMoreTracks && !noMoreTracks) {
                            LoadMoreTask loadMore = new LoadMoreTask();
                            loadMore.execute();
                        }
                        // An index equal to the current one, or one beyond the array, leaves the
                        // track unchanged.
                        mCurrentTrackIndex = trackIndex;
                        mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
                        reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                        mStreamService.setTrack(mCurrentTrackID, 0);
                    }
                    // Runs for every outcome, including when no move happened.
                    addToRecents(mCategoryInstance, mCurrentTrackID);
                    break;
                case MEDIA_CONTROL_NEXT_CATEGORY_ITEM:
                case MEDIA_CONTROL_PREV_CATEGORY_ITEM:
                    // Allows only one neighbour lookup at a time; the task switches category when
                    // it finishes.
                    if (!loadingCategory) {
                        LoadCategoryTask loadCategory = new LoadCategoryTask();
                        loadCategory.execute(control_event);
                    }
                    break;
                case MEDIA_CONTROL_SET_TRACK:
                default:
                    break;
            }
            returnValue = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
        }
        return returnValue;
    }

    /**
     * Handles events carrying an int. SEEK passes value in ms to the service. SET_RANDOM and
     * SET_REPEAT set or clear bits 8 and 0x10, persist the flags and report a mode change, and
     * switching random on starts a fresh cycle. SET_TRACK_PLAYING_NOW plays index value of the
     * current list and ignores values out of range.
     */
    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin,
                                        MEDIA_CONTROL_EVENT control_event, int value) {
        switch (control_event) {
            case MEDIA_CONTROL_SEEK:
                mStreamService.seekToMS(value);
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
                break;
            case MEDIA_CONTROL_SET_RANDOM:
                if (value != 0) {
                    mPlaybackFlags |= 8;
                    initRandom();
                } else {
                    mPlaybackFlags &= ~8;
                }
                savePlaybackFlagsIntoSharedPref();
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE);
                break;
            case MEDIA_CONTROL_SET_REPEAT:
                if (value != 0) {
                    mPlaybackFlags |= 0x10;
                } else {
                    mPlaybackFlags &= ~0x10;
                }
                savePlaybackFlagsIntoSharedPref();
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE);
                break;
            case MEDIA_CONTROL_SET_TRACK_PLAYING_NOW:
                if (value >= 0 && value < mCurrentTracks.length) {
                    mCurrentTrackIndex = value;
                    mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
                    reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                    mStreamService.setTrack(mCurrentTrackID, 0);
                }
                break;
            default:
                break;
        }
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * Only SET_TRACK is handled, by delegating to setPlayingNowAndPlayTrack. A MediaDBException is
     * logged and the result stays NO_ERROR; other events return NO_ERROR unchanged.
     */
    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin,
                                        MEDIA_CONTROL_EVENT ce, CategoryItem category, int index, int seek) {
        PLAYER_CONTROL_ERROR returnValue = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;

        switch (ce) {
            case MEDIA_CONTROL_SET_TRACK:
                try {
                    category.getType();
                    category.getID();

                    returnValue = setPlayingNowAndPlayTrack(origin, category,
                            index, seek);

                } catch (MediaDBException e1) {
                    Logger.e(TAG, e1.getMessage(), e1);
                }

                break;
        }

        return returnValue;
    }

    /**
     * Event-bus callback for database changes. A general category update matters only while a song
     * list plays. An item update matters only when it targets the playing playlist's id, which is
     * reloaded before the index is reconciled.
     */
    public void onEvent(EventBusManager.MediaDBEvent event) {
        if (mCategoryInstance == null) {
            return;
        }

        switch (event.eventType) {
            case CATEGORY_UPDATED:
                if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                    handleCategoryItemUpdate();
                }
                break;
            case CATEGORY_ITEM_UPDATED:
                if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                        && mCategoryInstance.getID() == event.id) {
                    mCategoryInstance = SpotifyDB.getInstance().getPlaylist(mCategoryInstance.getID());
                    handleCategoryItemUpdate();
                }
                break;
            default:

                break;
        }
    }

    /**
     * Event-bus callback for playback progress. The completion sentinel posts message 7 through
     * the handler and reports FINISHED. Any other tick rebuilds the state and pushes it as
     * PLAYBACK_UPDATE to the connected callback and as POSITION to the UI callback.
     */
    public void onEvent(EventBusManager.ProgressEvent event) {
        if (Logger.DEBUG) {
            Logger.v(TAG, "adopted Event <- " + event.toString());
        }

        mIsWaiting = event.isWaiting();
        mProgressCachingSongs = event.getProgressCaching();

        if (event.getPlayTimeMs() == StreamPlayer.TRACK_COMPLETED_TIME) {
            /*
             * track playback complete
             */
            sendTrackChangeMessage(7);
            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_FINISHED);
        } else {
            MediaState state = getMediaState();

            if (mConnectedCallback != null) {
                mConnectedCallback.onMediaStateChanged(
                        MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_PLAYBACK_UPDATE,
                        state);
            }

            if (mUICallback != null) {
                mUICallback.onMediaStateChanged(
                        MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION,
                        state);
            }

            // A zero play time is not saved, so a fresh start leaves the stored position as it
            // was.
            if (event.getPlayTimeMs() != 0) {
                mPluginPref.saveTrackPosition(state);
            }
        }
    }

    /**
     * Requires a bound service.
     */
    public void reloadEqSettings() {
        mStreamService.reloadEqSettings();
    }

    @Override
    public void setUpdateListener(IMediaStateChangedCallback callback) {
        synchronized (StreamMediaControl.this) {
            mUICallback = callback;
        }
    }

    /**
     * Finds the neighbouring category off the main thread. onPreExecute and onPostExecute run on
     * the main thread and bracket loadingCategory, which onEvent checks to avoid parallel lookups.
     * A lookup error suppresses the switch, and changePlayCategoryInstance ignores a null result.
     */
    private class LoadCategoryTask extends
            AsyncTask<MEDIA_CONTROL_EVENT, Void, CategoryItem> {
        private Exception mException;

        protected CategoryItem doInBackground(MEDIA_CONTROL_EVENT... direction) {
            MEDIA_CONTROL_EVENT controlEvent = direction[0];
            CategoryItem temp = null;
            try {
                temp = getCategoryInstance(mCategoryInstance, controlEvent);
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }
            return temp;
        }

        protected void onPostExecute(CategoryItem item) {
            loadingCategory = false;

            if (mException == null) {
                changePlayCategoryInstance(item);
            }
        }

        protected void onPreExecute() {
            loadingCategory = true;
        }
    }

    /**
     * Pages in more tracks for the current category in the background and appends them on the main
     * thread through addTracks. A null or empty page sets noMoreTracks, which stops prefetching
     * until setPlayingNowAndPlayTrack sets a category again. After an error neither flag is set,
     * so a later navigation retries.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, int[]> {
        private Exception mException;

        protected int[] doInBackground(Void... voids) {
            int[] tracks = null;
            try {
                tracks = mCategoryInstance.getMoreTracks();
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }
            return tracks;
        }

        protected void onPostExecute(int[] tracks) {
            loadingMoreTracks = false;

            if (mException == null) {
                if (tracks != null && tracks.length > 0) {
                    try {
                        addTracks(tracks);
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                } else {
                    noMoreTracks = true;
                }
            }
        }

        protected void onPreExecute() {
            loadingMoreTracks = true;
        }
    }

    enum PLAYER_CONTROL_ERRORS {
        PLAYER_CONTROL_ERROR_NO_ERROR,
        PLAYER_CONTROL_ERROR_CATEGORY_TYPE_NOT_FOUND,
        PLAYER_CONTROL_ERROR_CATEGORY_NOT_FOUND,
        PLAYER_CONTROL_ERROR_CATEGORY_INSTANCE_NOT_FOUND,
        PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY,
        PLAYER_CONTROL_ERROR_NO_SERVICE
    }
}
