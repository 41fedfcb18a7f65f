/*
 * Plays tracks from the media database through a bound StreamService, keeping a current category
 * item, its array of track IDs and an index into that array. The constructor restores the saved
 * playlist, track index and seek position from preferences. Once the service connects,
 * initStreamPlayerControl replays them as a pause followed by SET_TRACK. Control events from the
 * GUI or hardware arrive through the onEvent overloads, which change the service's track or state
 * and then report a MediaState to a hardware callback and a UI callback. Navigating near the end
 * of the list starts a LoadMoreTask that appends further IDs through addTracks, and positions are
 * saved to preferences on pause, stop and close.
 */
package com.telvitor.plugin.generic.interfaces;

import android.os.AsyncTask;
import android.os.Message;

import com.telvitor.aalinq.service.StreamPlayer;
import com.telvitor.aalinq.service.StreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.media_playback.WeakRefHandler;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.tunein.TuneinMediaDB;
import com.telvitor.plugin.tunein.impl.FolderImpl;
import com.telvitor.plugin.tunein.impl.PlaylistImpl;
import com.telvitor.plugin.tunein.impl.StationTrack;
import com.telvitor.utils.Logger;

import java.io.IOException;

public abstract class NetworkMediaControl implements IMediaControl {

    public final static String TAG = NetworkMediaControl.class.getSimpleName();
    private static final String TRACK_NOT_SELECTED = "Track not selected";
    private IMediaStateChangedCallback mConnectedCallback;
    private IMediaStateChangedCallback mUICallback;
    /**
     * Last NEXT/PREV (or initial STOP) event; the index helpers consult it when the current index
     * is -1, and every MediaState reports it.
     */
    private MEDIA_CONTROL_EVENT mPrevControlNavigationEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
    /**
     * Null until initStreamPlayerControl runs. While it is null, the onEvent overloads with and
     * without an int return NO_SERVICE, and setPlayingNowAndPlayTrack waits up to a second for it.
     */
    private StreamService mStreamService = null;
    private IMediaDB mMediaDB;
    private Category mPlaylistCategory;
    /**
     * Playlist item 0; tracks from non-playlist sources are played through this item.
     */
    private Playlist mPlayingNowPlaylist;
    /**
     * Item whose tracks are being played; for a non-playlist source this is mPlayingNowPlaylist,
     * not the source itself.
     */
    private CategoryItem mCategoryInstance;
    /**
     * Track IDs in play order; mCurrentTrackIndex and all prepare/navigation lookups index into
     * this array.
     */
    private int[] mCurrentTracks;
    private int mCurrentTrackIndex;
    /**
     * Index restored at construction, consumed only by initStreamPlayerControl.
     */
    private int mInitTrackIndex;
    /**
     * Restored position passed as the seek target on the first SET_TRACK; getMediaState reports it
     * while no service is bound.
     */
    private int mSeekTo = 0;
    /**
     * ID at the current index, kept so handleCategoryItemUpdate can find the same track after the
     * list changes; stays -1 if the restored index is past the end.
     */
    private int mCurrentTrackID = -1;
    private MediaState mLastMediaState = null;
    /**
     * Both flags are written by LoadMoreTask; the first prevents a second load while one runs, the
     * second stops further loads once a fetch returns nothing.
     */
    private boolean loadingMoreTracks = false;
    private boolean noMoreTracks = false;
    private WeakRefHandler mHandler = new WeakRefHandler();

    protected NetworkMediaControl() {


        PluginPreferences prefs = App.getPlayerManager().getPreferences();

        final int currentPlaylist = prefs.getCurrentPlaylist();
        mCurrentTrackIndex = prefs.getTrackIndexByPl(currentPlaylist);
        // Saved position is a long and is narrowed to int here.
        mSeekTo = (int) prefs.getTrackPositionByPl(currentPlaylist);

        // A negative saved index is clamped, so mInitTrackIndex is never -1 after construction.
        if (mCurrentTrackIndex < 0) {
            mCurrentTrackIndex = 0;
        }
        mInitTrackIndex = mCurrentTrackIndex;

        mConnectedCallback = null;
        mUICallback = null;

        mMediaDB = App.getPlayerManager().getMediaDB();

        try {
            mPlaylistCategory = mMediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
            mPlayingNowPlaylist = (Playlist) mPlaylistCategory.getItem(0);  // On The Go
            mCategoryInstance = mPlaylistCategory.getItem(currentPlaylist);
            // Built before any service exists, so it carries no track: trackIndex -1, position 0,
            // STOP. This gives onEvent's PLAY/PAUSE/STOP a non-null state to write into.
            mLastMediaState = getMediaState();

            mCurrentTracks = mCategoryInstance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);

            if (mCurrentTrackIndex < mCurrentTracks.length) {
                mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
            }
            // Only when playlist 0 is the restored item and is empty: it is populated, re-read and
            // the first ID chosen, while mCurrentTrackIndex keeps its restored value.
            if (mCategoryInstance.getID() == 0 && mCurrentTracks.length == 0) {
                Logger.d(TAG, "There are no tracks in On The Go, populate...");
                TuneinMediaDB.getInstance().initOnTheGo();

                mCurrentTracks = mCategoryInstance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
                if (mCurrentTracks.length > 0) {
                    mCurrentTrackID = mCurrentTracks[0];
                }
            }

        } catch (MediaDBException e) {
            Logger.v(TAG, e.getMessage(), e);
        }

    }

    private void addToRecents(CategoryItem categoryInstance, Track track) {
        // Stations played from the recents category or the recents playlist (ID 2) are not added again
        if (((categoryInstance.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                && categoryInstance.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS)
                || (categoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS && categoryInstance.getID() != 2))
                && track instanceof StationTrack) {
            TuneinMediaDB.getInstance().addRecent(track.getID());
        }
    }

    private MediaState buildMediaState(final Track currentTrack, final long pos) {
        // Anonymous subclass whose initializer fills the fields; the result also replaces
        // mLastMediaState.
        mLastMediaState = new MediaState() {{
            position = pos;
            trackIndex = mCurrentTrackIndex;
            categoryInstance = mCategoryInstance;
            playbackState = getPlaybackStateWithService();
            сontrolEvent = mPrevControlNavigationEvent;
            track = currentTrack;
            // Waiting fields are left at their defaults when no service is bound.
            if (mStreamService != null) {
                isWaiting = mStreamService.isWaiting();
                waitingProgress = mStreamService.getWaitingProgress();
                waitingMessage = mStreamService.getWaitingMessage();
            }

            // With no track the state is forced to STOP at index -1, which saveCurrentPosition
            // uses to skip saving.
            if (track == null) {
                Logger.w(TRACK_NOT_SELECTED);
                position = 0;
                trackIndex = -1;
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
            }
        }};
        return mLastMediaState;
    }

    private void changePlayCategoryItem(CategoryItem instance) {

        if (instance != null) {
            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, instance, 0, 0);
        }
    }

    /**
     * Returns -1 for an empty list or at the last index. With 5 tracks, index 2 gives 3 and index
     * 4 gives -1. At index -1 after a PREV it returns 1 if at least two tracks exist.
     */
    private int getNextTrackIndex() {
        int nextIndex = -1;
        if (mCurrentTracks == null || mCurrentTracks.length == 0) {
        } else if (mCurrentTrackIndex == -1) {
            if (mPrevControlNavigationEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK &&
                    (mCurrentTrackIndex + 2) < mCurrentTracks.length) {
                nextIndex = mCurrentTrackIndex + 2;
            }
        } else if (mCurrentTrackIndex != (mCurrentTracks.length - 1)) {
            nextIndex = mCurrentTrackIndex + 1;
        }
        return nextIndex;
    }

    /**
     * Returns -1 for an empty list or at index 0. At index -1 after a NEXT it returns length - 2,
     * e.g. 3 for five tracks.
     */
    private int getPrevTrackIndex() {
        int prevIndex = -1;
        if (mCurrentTracks == null || mCurrentTracks.length == 0) {
        } else if (mCurrentTrackIndex == -1) {
            if (mPrevControlNavigationEvent == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                prevIndex = mCurrentTracks.length - 2;
            }
        } else if (mCurrentTrackIndex != 0) {
            prevIndex = mCurrentTrackIndex - 1;
        }
        return prevIndex;
    }

    /**
     * Called when the playing playlist changes in the database.
     */
    private void handleCategoryItemUpdate() {
        int[] updatedTrackIDs = null;
        try {
            updatedTrackIDs = mCategoryInstance.getTracks();
        } catch (MediaDBException e) {
            e.printStackTrace();
            return;
        }

        // If the length changed and the playing ID is still present, only the array and index are
        // swapped and playback continues. With 3 IDs growing to 4 and the current ID now at
        // position 2, the index becomes 2.
        if (updatedTrackIDs.length != mCurrentTracks.length) {
            for (int i = 0; i < updatedTrackIDs.length; i++) {
                if (updatedTrackIDs[i] == mCurrentTrackID) {
                    mCurrentTrackIndex = i;
                    mCurrentTracks = updatedTrackIDs;
                    return;
                }
            }
        }
        // Otherwise (same length, or current ID gone) the item is restarted at the current index,
        // or playback moves to the next category item when at the last index.
        if (mCurrentTrackIndex < (mCurrentTracks.length - 1)) {
            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mCategoryInstance, mCurrentTrackIndex, 0);
        } else {
            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM);
        }
    }

    /**
     * Hands a neighbouring track to the stream cache ahead of time; trackIndex must lie within
     * mCurrentTracks, and lookup or cache failures are only printed.
     */
    private void prepareTrack(int trackIndex) {
        int trackId = mCurrentTracks[trackIndex];
        Track track = null;
        try {
            track = mCategoryInstance.getTrack(trackId);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        if (track == null)
            return;

        try {
            App.getPlayerManager().getStreamCache().prepare(track);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void reportChange(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event) {
        // Nothing is reported until the database is ready.
        if (!mMediaDB.isReady())
            return;

        // State is built outside the lock. Dispatch holds it so onConnect, onDisconnect and
        // setUpdateListener cannot swap callbacks mid-report.
        MediaState state = getMediaState();

        synchronized (this) {
            if (mConnectedCallback != null) {
                mConnectedCallback.onMediaStateChanged(origin, event, state);
            }

            if (mUICallback != null) {
                mUICallback.onMediaStateChanged(origin, event, state);
            }
        }
    }

    private void saveCurrentPosition() {
        MediaState currentState = getMediaState();
        Logger.d(TAG, "saveCurrentPosition() currentState.categoryInstance.getID()=" + currentState.categoryInstance.getID()
                + " currentState.trackIndex" + currentState.trackIndex + " currentState.position=" + currentState.position);
        // Skipped when no track is loaded (index -1).
        if (currentState.trackIndex != -1) {
            int categoryId = currentState.categoryInstance.getID();
            // Non-playlist items are stored under ID 0, the playlist their tracks play through.
            if (currentState.categoryInstance.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                categoryId = 0;
            }
            PluginPreferences prefs = App.getPlayerManager().getPreferences();
            prefs.saveTrackPositionByPl(categoryId, currentState);
        }
    }

    private void saveTrackIntoPreferences() {
    }

    /**
     * Queued messages of the same type are removed before sending, so at most the newest one of
     * each type stays pending.
     */
    private void sendTrackChangeMessage(int type) {

        Message msg = mHandler.obtainMessage(type);
        mHandler.removeMessages(type);
        mHandler.sendMessage(msg);
    }

    /**
     * Synchronized because this.wait needs the monitor. Preferences and mCategoryInstance are
     * updated before the service and index checks, so those changes remain even when an error code
     * is returned.
     */
    private synchronized PLAYER_CONTROL_ERROR setPlayingNowAndPlayTrack(MEDIA_CONTROL_ORIGIN origin, CategoryItem instance, int index, int seekTo) throws MediaDBException {

        Logger.d(TAG, "setPlayingNowAndPlayTrack origin=" + origin + " categoryItem=" + instance + " trackIndex=" + index + " seekToMS=" + seekTo);

        boolean list_no_copy = false;

        PluginPreferences prefs = App.getPlayerManager().getPreferences();
        // Non-playlist source: playlist 0 becomes current. list_no_copy is set only when the
        // source differs by type or ID from the item already playing.
        if (instance.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            if (mCategoryInstance != null &&
                    (instance.getType() != mCategoryInstance.getType() || instance.getID() != mCategoryInstance.getID())) {
                list_no_copy = true;
            }

            prefs.saveCurrentPlaylist(0);
            mCategoryInstance = mPlayingNowPlaylist;

        } else {
            prefs.saveCurrentPlaylist(instance.getID());
            mCategoryInstance = instance;
        }

        if (index < 0) {
            index = 0;
        }
        mCurrentTrackIndex = index;
        // IDs come from the source instance, while track lookups later go through
        // mCategoryInstance.
        mCurrentTracks = instance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);

        int delay = 0;
        // Polls in 10 ms steps for up to 1000 ms; wait releases the monitor, so other synchronized
        // methods, such as onConnect, can run meanwhile.
        while (mStreamService == null && delay < 1000) {
            if (delay == 0) {
                Logger.d(TAG, "mStreamService is null, waiting...");
            }
            try {
                this.wait(10);
                delay += 10;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mStreamService == null) {
            Logger.e(TAG, "mStreamService is still null, aborting setPlayingNowAndPlayTrack...");
            return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
        }
        // An index past the end of the source list returns an error; e.g. index 5 with 5 tracks.
        if (mCurrentTracks == null || mCurrentTracks.length <= mCurrentTrackIndex) {
            return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
        }

        // For a non-playlist source or playlist 0, the source's IDs are written into playlist 0
        // only when the source changed.
        if ((instance.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS || instance.getID() == 0)) {
            // On The Go
            if (list_no_copy) {
                mPlayingNowPlaylist.setTracks(mCurrentTracks);
            }
        }

        mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
        Track track = mCategoryInstance.getTrack(mCurrentTrackID);
        if (track == null) {
            return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
        }

        // GUI-started changes are announced in full before the service switches track.
        if (origin == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI) {
            reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
        }

        mStreamService.setTrack(track, seekTo);

        addToRecents(instance, track);

        // A non-zero seek gets an extra position report after setTrack.
        if (seekTo > 0) {
            reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
        }

        // For stations, both neighbours are prepared so either direction starts from the cache.
        if (track instanceof StationTrack) {
            int nextIndex = getNextTrackIndex();
            int prevIndex = getPrevTrackIndex();

            if (nextIndex != -1)
                prepareTrack(nextIndex);
            if (prevIndex != -1)
                prepareTrack(prevIndex);
        }


        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * Appends new IDs after the current ones; e.g. 10 existing plus 5 new gives 15, with the new
     * IDs at indices 10 to 14.
     */
    @Override
    public synchronized void addTracks(int[] tracks) throws MediaDBException {
        int newLen = mCurrentTracks.length + tracks.length;
        int[] newTracks = new int[newLen];
        System.arraycopy(mCurrentTracks, 0, newTracks, 0, mCurrentTracks.length);
        System.arraycopy(tracks, 0, newTracks, mCurrentTracks.length, tracks.length);

        mCurrentTracks = newTracks;

        if (mCategoryInstance != null) {
            // Folders receive only the appended IDs; playlist 0 receives the whole combined array.
            if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                ((FolderImpl) mCategoryInstance).appendTrackIds(tracks);
            } else if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS && mCategoryInstance.getID() == 0) {
                ((PlaylistImpl) mCategoryInstance).setTracks(mCurrentTracks);
            }
        }


        reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_CATEGORY_TYPE);
    }

    /**
     * Saves the position first, then stops the service and reports. Both callbacks are dropped
     * last, so later reports reach neither.
     */
    public void close() {
        Logger.d(TAG, "close()");
        saveCurrentPosition();

        if (mStreamService != null) {
            mStreamService.stopTrack();
            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
        }

        mConnectedCallback = null;
        mUICallback = null;
    }

    /**
     * With a service, the service's current track and position are used; without one, mSeekTo and
     * no track, which buildMediaState turns into a STOP state.
     */
    @Override
    public MediaState getMediaState() {
        long position = mSeekTo;
        Track track = null;
        if (mStreamService != null) {
            track = mStreamService.getCurrentTrack();

            position = mStreamService.getPosition();
        }

        mLastMediaState = buildMediaState(track, position);
        return mLastMediaState;
    }

    /**
     * PLAY when playing, PAUSE when neither playing nor stopped, otherwise STOP, including when no
     * service is bound.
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
        if (Logger.DEBUG) {
        }
        return state;
    }

    /**
     * The listener makes every later connection initialise through the overload below; a service
     * returned at once is initialised immediately as well.
     */
    public void initStreamPlayerControl() {
        StreamServiceConnection instance = StreamServiceConnection.getInstance();
        instance.setConnectListener(new StreamServiceConnection.OnConnectListener() {
            @Override
            public void onConnect(StreamService streamService) {
                initStreamPlayerControl(streamService);
            }

            @Override
            public void onDisconnect() {

            }
        });
        StreamService streamService = instance.connectStreamPlayerService();
        if (streamService != null) {
            initStreamPlayerControl(streamService);
        }
    }

    /**
     * Stores the service and, if the DB is ready, restores the saved track as paused at its saved
     * position, but only when no hardware callback is attached.
     */
    public void initStreamPlayerControl(StreamService streamService) {
        Logger.d(TAG, "init StreamPlayerControl mCategoryInstance=" + mCategoryInstance + " mInitTrackIndex=" + mInitTrackIndex + " mMediaDB.isReady()" + mMediaDB.isReady());

        mStreamService = streamService;

        if (mCategoryInstance != null && mInitTrackIndex != -1 && mMediaDB.isReady()) {
            if (this.mConnectedCallback == null) {
                onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                        mCategoryInstance,
                        mInitTrackIndex,
                        mSeekTo);

                Logger.v(TAG, "SET_TRACK category= " + mCategoryInstance + " index= " + mInitTrackIndex + " seek= " + mSeekTo);

            } else {
                Logger.v(TAG, "Ignoring SET_TRACK, HW is connected. category= " + mCategoryInstance + " index= " + mInitTrackIndex + " seek= " + mSeekTo);
            }
        }
        // Cleared so the restored position is applied once and getMediaState reports 0 afterwards
        // without a service.
        mSeekTo = 0;
    }

    /**
     * Registers the hardware callback; while one is set, initStreamPlayerControl does not restore
     * the saved track.
     */
    public void onConnect(IMediaStateChangedCallback notifyCallback) {
        Logger.v(TAG, "On HW connected");
        synchronized (this) {
            this.mConnectedCallback = notifyCallback;
        }
    }

    /**
     * Callback is cleared first, so the pause that follows is reported only to the UI callback.
     */
    public void onDisconnect() {
        Logger.v(TAG, "On HW disconnected");

        synchronized (this) {
            this.mConnectedCallback = null;
        }
        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);

        Logger.i(getClass().getSimpleName(), "onDisconnect()");
    }

    /**
     * Handles play state and navigation; other events fall through to NO_ERROR.
     */
    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event) {
        if (mStreamService == null) {
            return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
        }

        switch (event) {
            case MEDIA_CONTROL_PLAY:
                // The cached state's playbackState is set before the service call, in the object
                // that mLastMediaState held at that moment.
                mLastMediaState.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                mStreamService.play();
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_PAUSE:
                mLastMediaState.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                mStreamService.pause();
                Logger.d(TAG, "MEDIA_CONTROL_PAUSE");
                // Pause and stop both persist the position before reporting.
                saveCurrentPosition();
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_STOP:
                mLastMediaState.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                mStreamService.stop();
                Logger.d(TAG, "MEDIA_CONTROL_STOP");
                saveCurrentPosition();
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;

            case MEDIA_CONTROL_NEXT_TRACK:
            case MEDIA_CONTROL_PREV_TRACK: {
                try {
                    // The list is reloaded so navigation sees IDs added since the last read.
                    mCurrentTracks = mCategoryInstance.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                            IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                    return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                }

                int nextTrackIndex;
                if (event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                    nextTrackIndex = getNextTrackIndex();
                } else {
                    nextTrackIndex = getPrevTrackIndex();
                }

                // Starts a load when fewer than five IDs lie beyond the target. With 20 tracks and
                // target 16, 20 < 21 triggers it; at target -1 it triggers only for lists shorter
                // than 4.
                if (mCurrentTracks.length < (nextTrackIndex + 5) && loadingMoreTracks == false && noMoreTracks == false) {
                    LoadMoreTask task = new LoadMoreTask();
                    task.execute();
                }

                // Recorded before the -1 check so the index helpers see the latest direction.
                mPrevControlNavigationEvent = event;

                // No neighbour in that direction: playback stops and NO_ERROR is returned.
                if (nextTrackIndex == -1) {
                    onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
                    return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
                }
                if (nextTrackIndex == mCurrentTrackIndex) {
                    // Do nothing
                } else if (nextTrackIndex < mCurrentTracks.length) {
                    mCurrentTrackIndex = nextTrackIndex;
                    mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
                    Track track;
                    try {
                        track = mCategoryInstance.getTrack(mCurrentTrackID);
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                    }
                    mStreamService.setTrack(track, 0L);
                    reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);

                    addToRecents(mCategoryInstance, track);

                    if (track instanceof StationTrack) {
                        int index;
                        if (event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
                            index = getNextTrackIndex();
                        } else {
                            index = getPrevTrackIndex();
                        }

                        if (index != -1)
                            prepareTrack(index);
                    }
                }
                saveTrackIntoPreferences();
                break;
            }

        }
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, int value) {
        if (mStreamService == null) {
            return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
        }

        switch (event) {
            // A hardware seek beyond the current track's duration resets to 1 ms instead; e.g.
            // duration 60000 and value 90000 seeks to 1, reported with GUI origin.
            case MEDIA_CONTROL_SEEK:
                if (origin == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW) {
                    Track track = null;
                    if (mStreamService != null) {
                        track = mStreamService.getCurrentTrack();
                    }
                    if (track != null) {
                        Logger.d(TAG, "MEDIA_CONTROL_SEEK from HW: Cache duration " + track.getDuration() + ", seek to " + value + ".");
                        if (value > track.getDuration()) {
                            Logger.d(TAG, "...cache duration " + track.getDuration() + " is less than position wanted " + value + ", reset position to beginning.");
                            mStreamService.seekToMS(1L);
                            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
                            break; // mustn't allow to seek further than duration
                        }
                    }
                }
                mStreamService.seekToMS(value);
                reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
                break;

            // Out-of-range values are ignored. The change is reported before the service is given
            // the new ID.
            case MEDIA_CONTROL_SET_TRACK_PLAYING_NOW: {
                if (value >= 0 && value < mCurrentTracks.length) {
                    mCurrentTrackIndex = value;
                    mCurrentTrackID = mCurrentTracks[mCurrentTrackIndex];
                    reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                    mStreamService.setTrack(mCurrentTrackID, 0L);
                }
                break;
            }
        }

        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * Only SET_TRACK is handled. NO_ERROR is returned whatever the helper returns; database
     * failures are only logged.
     */
    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, CategoryItem instance, int index, int seekTo) {
        switch (event) {
            case MEDIA_CONTROL_SET_TRACK:
                try {
                    setPlayingNowAndPlayTrack(origin, instance, index, seekTo);
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
                saveTrackIntoPreferences();

                break;
        }
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * Only updates to the playlist whose ID matches the current item trigger a reload.
     */
    public void onEvent(EventBusManager.MediaDBEvent event) {
        if (event.eventType == EventBusManager.MediaDBEvent.EventType.CATEGORY_ITEM_UPDATED) {
            Logger.d(TAG, String.format("CATEGORY_ITEM_UPDATED event.categoryType = %s, event.id = %d, mCategoryInstance.getType() = %s, mCategoryInstance.getID() = %d", event.categoryType, event.id, mCategoryInstance.getType(), mCategoryInstance.getID()));

            if (event.categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS && event.id == mCategoryInstance.getID()) {
                handleCategoryItemUpdate();
            }
        }
    }

    public void onEvent(EventBusManager.ProgressEvent event) {
        if (Logger.DEBUG) {
            Logger.v(TAG, "adopted Event <- " + event.toString());
        }

        // On the completion sentinel, a handler message is queued and FINISHED is reported instead
        // of a progress update.
        if (event.getPlayTimeMs() == StreamPlayer.TRACK_COMPLETED_TIME) {
            sendTrackChangeMessage(7);
            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_FINISHED);
            return;
        }


        // The same state goes to the hardware callback as PLAYBACK_UPDATE and to the UI callback
        // as POSITION.
        MediaState state = getMediaState();
        synchronized (this) {
            if (mConnectedCallback != null) {
                mConnectedCallback.onMediaStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_PLAYBACK_UPDATE, state);
            }
            if (mUICallback != null) {
                mUICallback.onMediaStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION, state);
            }
        }
    }

    @Override
    public void setUpdateListener(IMediaStateChangedCallback updateListener) {
        synchronized (this) {
            this.mUICallback = updateListener;
        }
    }

    /**
     * Fetches further IDs for the current item off the main thread and appends them in
     * onPostExecute.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, int[]> {
        private Exception mException;

        protected int[] doInBackground(Void... arg0) {
            int[] tracks = null;
            try {
                // Reads mCategoryInstance when the task runs, which may differ from the item at
                // the time the task was started.
                tracks = mCategoryInstance.getMoreTracks();
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }
            return tracks;
        }

        /**
         * A null or empty result marks the list exhausted. After an exception noMoreTracks stays
         * false, so a later navigation can start another load.
         */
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

        /**
         * Set before doInBackground runs, so navigation does not start a second task meanwhile.
         */
        protected void onPreExecute() {
            loadingMoreTracks = true;
        }
    }
}
