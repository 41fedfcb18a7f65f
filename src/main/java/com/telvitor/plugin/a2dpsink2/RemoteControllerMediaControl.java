/*
 * Forwards GUI control events (play, pause, stop, next, previous, seek, set track) to an
 * IRemoteController and turns the controller's play-state and metadata updates back into
 * MediaState snapshots for the registered callbacks. Track changes from either side are throttled
 * to one per 500 ms and mapped onto a rotating index over three song slots of
 * RemoteControllerMediaDB, whose item at that index is given the current track. Between play-state
 * updates, a Handler on the main looper adds 1000 ms to the position each second and sends
 * position-change notifications. Those ticks reach this object only after startPositionUpdates has
 * handed the handler a weak reference to it.
 */
package com.telvitor.plugin.a2dpsink2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.utils.Logger;
import com.telvitor.vline.VLineManager;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class RemoteControllerMediaControl implements IMediaControl, IRemoteController.IRemoteControllerListener {
    private static final String TAG = RemoteControllerMediaControl.class.getSimpleName();
    private final PositionUpdater positionUpdater;
    private IMediaControl.MEDIA_CONTROL_EVENT controlEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
    private long trackPosition = 0L;
    private IMediaControl.MEDIA_PLAYBACK_STATE playbackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
    /**
     * Starts as a placeholder track built in the constructor and is replaced by a new Track on
     * every metadata update.
     */
    private RemoteControllerMediaDB.Track currentTrack;
    /**
     * Song slot in the range 0 to 2, advanced or set by track changes; createMediaState reports -1
     * instead when currentTrack is null.
     */
    private int trackIndex = 0;
    /**
     * Incremented for each Track created, so every track built here gets its own serial, starting
     * with 0 for the placeholder.
     */
    private int trackSerial;
    /**
     * Wall-clock milliseconds of the last accepted track change; starting at 0 means the first
     * change always passes the 500 ms gate.
     */
    private long lastTrackChangeTime;
    /**
     * A set ignores duplicate registrations, and copy-on-write iteration lets a callback add or
     * remove callbacks while notifyCallbacks is looping.
     */
    private final Set<IMediaControlCallback> callbacks = new CopyOnWriteArraySet<>();
    private RemoteControllerMediaDB mediaDB;
    private final IRemoteController remoteController;

    /**
     * Seeds song slot 0 with a placeholder track so the GUI has something to show before any
     * metadata arrives; a MediaDBException is only printed and construction goes on.
     */
    RemoteControllerMediaControl(final IRemoteController remoteController, final RemoteControllerMediaDB mediaDB) {
        super();

        this.mediaDB = mediaDB;
        this.remoteController = remoteController;
        trackIndex = 0;
        currentTrack = new RemoteControllerMediaDB.Track(trackSerial++, "No Title", "No Artist", "No Album", "No Genres", 1);
        try {
            final CategoryItem songsItem = mediaDB.getCategory(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(trackIndex);
            if (songsItem instanceof RemoteControllerMediaDB.AllSongsItemRemoteController) {
                ((RemoteControllerMediaDB.AllSongsItemRemoteController) songsItem).setTrack(currentTrack);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        // The updater has no control reference yet, so its ticks notify nobody until
        // startPositionUpdates is called.
        positionUpdater = new PositionUpdater();
        lastTrackChangeTime = 0L;
    }

    @Override
    public void addCallback(final IMediaControlCallback mediaControlCallback) {
        callbacks.add(mediaControlCallback);
    }

    @Override
    public MediaState getMediaState(final MEDIA_CONTROL_ORIGIN origin) {
        return createMediaState();
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(final MEDIA_CONTROL_ORIGIN origin, final MEDIA_CONTROL_EVENT event) {
        switch (event) {
            case MEDIA_CONTROL_STOP:
                if (RemoteControllerLogger.debugEnabled) {
                    RemoteControllerLogger.logDebug(TAG, "MEDIA_CONTROL_STOP");
                }
                try {
                    remoteController.stop();
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            case MEDIA_CONTROL_PLAY:
                if (RemoteControllerLogger.debugEnabled) {
                    RemoteControllerLogger.logDebug(TAG, "MEDIA_CONTROL_PLAY");
                }
                try {
                    remoteController.play();
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            case MEDIA_CONTROL_PAUSE:
                if (RemoteControllerLogger.debugEnabled) {
                    RemoteControllerLogger.logDebug(TAG, "MEDIA_CONTROL_PAUSE");
                }
                try {
                    remoteController.pause();
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            case MEDIA_CONTROL_NEXT_TRACK: {
                if (RemoteControllerLogger.debugEnabled) {
                    RemoteControllerLogger.logDebug(TAG, "MEDIA_CONTROL_NEXT_TRACK");
                }
                // Wall-clock time in milliseconds, compared with lastTrackChangeTime for the 500
                // ms throttle.
                final long now = new Date().getTime();
                try {
                    // Track changes closer than 500 ms to the previous one are ignored.
                    if (now - lastTrackChangeTime > 500) {
                        remoteController.next();
                        // Resets the ticker so the next tick reports 1000 for the new track;
                        // trackPosition keeps the old value until that tick or a play-state
                        // update.
                        positionUpdater.setPosition(0L);
                        // The track index rotates over three slots.
                        trackIndex = (++trackIndex) % 3;
                        // Only accepted changes refresh the timestamp, so presses at 0, 200 and
                        // 600 ms send next() twice. Metadata arriving within 500 ms of this change
                        // does not advance trackIndex a second time.
                        lastTrackChangeTime = now;
                    }
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }

                break;
            }
            case MEDIA_CONTROL_PREV_TRACK: {
                if (RemoteControllerLogger.debugEnabled) {
                    RemoteControllerLogger.logDebug(TAG, "MEDIA_CONTROL_PREV_TRACK");
                }
                final long now = new Date().getTime();
                try {
                    if (now - lastTrackChangeTime > 500) {
                        remoteController.previous();
                        positionUpdater.setPosition(0L);
                        // Adding 3 before the modulo keeps the result non-negative, so slot 0 goes
                        // to 2 rather than to -1.
                        trackIndex = (trackIndex + 3 - 1) % 3;
                        lastTrackChangeTime = now;
                    }
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            }
            // Ducking is mapped to a plain pause, and unducking below to a plain play.
            case MEDIA_CONTROL_DUCK:
                if (RemoteControllerLogger.debugEnabled) {
                    RemoteControllerLogger.logDebug(TAG, "MEDIA_CONTROL_DUCK");
                    RemoteControllerLogger.logDebug(TAG, "Ducking is not implemented for A2DPSink, just pause.");
                }
                try {
                    remoteController.pause();
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            case MEDIA_CONTROL_UNDUCK:
                if (RemoteControllerLogger.debugEnabled) {
                    RemoteControllerLogger.logDebug(TAG, "MEDIA_CONTROL_UNDUCK");
                    RemoteControllerLogger.logDebug(TAG, "Ducking is not implemented for A2DPSink, just begin to play.");
                }
                try {
                    remoteController.play();
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        // Returned for every event, whether the controller call worked or not.
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public void removeCallback(final IMediaControlCallback mediaControlCallback) {
        callbacks.remove(mediaControlCallback);
    }

    /**
     * Builds the snapshot inside the instance initializer of an anonymous MediaState, reading the
     * fields as they are at call time. The category item is playlist item 0, or null if the
     * database throws.
     */
    private MediaState createMediaState() {
        return new MediaState() {
            {
                mTrackPlaybackPosition = trackPosition;
                mTrackIndex = trackIndex;

                try {
                    mCategoryItem = mediaDB.getCategory(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(0);
                } catch (MediaDBException e) {
                    mCategoryItem = null;
                }

                mPlaybackState = playbackState;
                mControlEvent = controlEvent;
                mTrack = currentTrack;
                // Without a track the snapshot reports position 0, index -1 and the stopped state,
                // whatever the fields hold.
                if (mTrack == null) {
                    mTrackPlaybackPosition = 0;
                    mTrackIndex = -1;
                    mPlaybackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };
    }

    /**
     * Does nothing when no VLineManager instance exists.
     */
    public void connectA2dp() {
        if (VLineManager.getInstance() != null) {
            Log.d(TAG, "connectA2DP();");
            VLineManager.getInstance().getBluetoothManager().a2dpsinkConnectClient();
        }
    }

    /**
     * The pause goes through onEvent, so it gets the same handling of an uninitialized controller;
     * stopping the ticker afterwards ends position notifications.
     */
    public void pauseAndDisconnect() {
        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        disconnectA2dp();
        positionUpdater.setRunning(false);
    }


    public void disconnectA2dp() {
        if (VLineManager.getInstance() != null) {
            Log.d(TAG, "disconnectA2DP();");
            // The sink connection is abandoned only when the Bluetooth manager reports it as
            // connected.
            if (VLineManager.getInstance().getBluetoothManager().a2dpsinkIsConnected())
                VLineManager.getInstance().getBluetoothManager().a2dpsinkAbandon();
        }

    }

    /**
     * Must be called before ticks can call updatePosition; until then the ticker advances its own
     * position but notifies nobody.
     */
    void startPositionUpdates() {
        positionUpdater.setControl(this);
    }

    /**
     * Every callback receives the same MediaState instance for a given notification.
     */
    private void notifyCallbacks(final MEDIA_CONTROL_ORIGIN origin, final MEDIA_STATE_CHANGED_EVENT event, final MediaState mediaState) {
        for (final IMediaControlCallback callback : callbacks) {
            callback.onMediaStateChanged(origin, event, mediaState);
        }
    }

    void connect() {
        connectA2dp();
    }

    private void notifyCallbacks(final MEDIA_CONTROL_ORIGIN origin, final MEDIA_STATE_CHANGED_EVENT event) {
        // A fresh snapshot is built for each notification; getMediaState ignores the origin.
        notifyCallbacks(origin, event, getMediaState(origin));
    }

    @Override
    public void onPlayerInfoUpdate(final IRemoteController.PlayerInfo playerInfo) {

    }

    @Override
    public void onPlayStateUpdate(final IRemoteController.PlayState state) {
        // A position of -1 is unknown. In that case trackPosition and the ticker keep their
        // previous values.
        if (state.position != -1L) {
            trackPosition = state.position;
        }
        // The ticker runs only while playing or buffering; scheduleNext cancels any pending tick
        // first, so repeated updates never stack ticks, and the first tick comes 1000 ms after
        // each update.
        positionUpdater.setRunning(state.state == IRemoteController.PlayState.STATE_PLAYING || state.state == IRemoteController.PlayState.STATE_BUFFERING);
        if (state.position != -1L) {
            positionUpdater.setPosition(state.position);
        }
        // Buffering is reported as PLAY. An unlisted state changes neither playbackState nor the
        // callbacks, though the ticker has already been stopped above.
        switch (state.state) {
            case IRemoteController.PlayState.STATE_PLAYING:
            case IRemoteController.PlayState.STATE_BUFFERING:
                playbackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                notifyCallbacks(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case IRemoteController.PlayState.STATE_STOPPED:
                playbackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                notifyCallbacks(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case IRemoteController.PlayState.STATE_PAUSED:
                playbackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                notifyCallbacks(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMetadataUpdate(final IRemoteController.Metadata metadata) {
        final RemoteControllerMediaDB.Track track;
        if (metadata != null) {
            track = new RemoteControllerMediaDB.Track(trackSerial++, metadata.title, metadata.artist, metadata.album, metadata.genres, metadata.duration);
            Bitmap albumArt = metadata.albumArt;
            if (albumArt != null) {
                try {
                    if (!albumArt.isRecycled()) {
                        Bitmap.Config config = albumArt.getConfig();
                        // Replaces the reference with a mutable copy in the same config; if the
                        // bitmap is already recycled or the copy throws, the original reference is
                        // kept.
                        albumArt = albumArt.copy(config, true);
                    }
                } catch (Throwable e) {
                }
                System.gc();

                try {
                    // The album art is stored only when the new track provides a cover item.
                    final CoverCategoryItem cover = track.getCover();
                    if (cover != null) {
                        cover.setBitmap(albumArt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            track = new RemoteControllerMediaDB.Track(trackSerial++, "Disconnected", "", "", "", 1);
        }

        final long now = new Date().getTime();
        // The slot advances only for a different track outside the 500 ms window. For example,
        // after next() at time t, metadata at t+200 leaves trackIndex alone because next() already
        // moved it. The timestamp is refreshed even for the same track.
        if (now - lastTrackChangeTime > 500) {
            if (!track.isSameTrack(currentTrack)) {
                trackIndex = (++trackIndex) % 3;
            }
            lastTrackChangeTime = now;
        }

        // The new track replaces the old one even inside the window, and is written into the slot
        // at the current index.
        currentTrack = track;
        try {
            final CategoryItem songsItem = mediaDB.getCategory(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(trackIndex);
            if (songsItem instanceof RemoteControllerMediaDB.AllSongsItemRemoteController) {
                ((RemoteControllerMediaDB.AllSongsItemRemoteController) songsItem).setTrack(track);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        // Sent for every metadata update, including one that carries the same track again.
        notifyCallbacks(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
    }

    /**
     * Called only from the ticker, with the position it has counted.
     */
    private void updatePosition(final long position) {
        this.trackPosition = position;
        notifyCallbacks(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, int value) {
        switch (event) {
            case MEDIA_CONTROL_SEEK:
                if (RemoteControllerLogger.debugEnabled) {
                    RemoteControllerLogger.logDebug(TAG, "MEDIA_CONTROL_SEEK to " + value);
                }
                try {
                    remoteController.seekTo(value);
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                positionUpdater.setPosition(value);
                break;
            default:
                break;
        }
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, IMediaDB.CATEGORY_TYPE type, MediaPathItem[] pathItems, int id, int trackSelected) {
        // The GUI picks a slot id; with three slots, any different slot is one step away, so one
        // previous() or next() call is enough.
        if (event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK) {

            Logger.d(TAG, "Track index = " + id + ". Current Track = " + trackIndex);

            // When trackIndex is -1, no controller command is sent and only the index is adopted
            // below.
            if (trackIndex != -1) {
                final long now = new Date().getTime();
                try {
                    if (now - lastTrackChangeTime > 500 && id != trackIndex) {
                        // Going back one slot is detected directly or across the wrap: from 1, id
                        // 0 sends previous(); from 0, id 2 sends previous(); from 0, id 1 sends
                        // next().
                        if (id + 1 == trackIndex || (id == 2 && trackIndex == 0)) {
                            remoteController.previous();
                        } else {
                            remoteController.next();
                        }

                        positionUpdater.setPosition(0L);

                        lastTrackChangeTime = now;
                    }
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
            }

            // The requested slot is taken even when the change was throttled or the same slot was
            // chosen; an id of 4 becomes 1.
            trackIndex = id % 3;
        }

        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * Runs on the main looper with one message type. The weak reference keeps pending ticks from
     * holding the control object in memory.
     */
    private static final class PositionUpdater extends Handler {
        private static final int MSG_SCHEDULE_NEXT = 1;
        private long position;
        private WeakReference<RemoteControllerMediaControl> controlRef;

        private PositionUpdater() {
            super(Looper.getMainLooper());
        }

        private void setControl(final RemoteControllerMediaControl control) {
            controlRef = new WeakReference<>(control);
        }

        private void setPosition(long position) {
            this.position = position;
        }

        private void setRunning(final boolean running) {
            if (running) {
                scheduleNext();
            } else {
                cancelNext();
            }
        }

        private void scheduleNext() {
            cancelNext();
            // Cancelling first keeps at most one tick pending at a time.
            sendMessageDelayed(obtainMessage(MSG_SCHEDULE_NEXT), 1000L);
        }

        private void cancelNext() {
            removeMessages(MSG_SCHEDULE_NEXT);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_SCHEDULE_NEXT:
                    // Adds a fixed second per tick, not the measured elapsed time; after
                    // setPosition(30000), three ticks report 31000, 32000 and 33000.
                    position += 1000;
                    RemoteControllerMediaControl control = null;
                    if (controlRef != null) {
                        control = controlRef.get();
                    }
                    // Rescheduling comes before the notification, so ticks go on while running
                    // even if the control has been collected or a callback throws; only
                    // setRunning(false) stops them.
                    scheduleNext();
                    if (control != null) {
                        control.updatePosition(position);
                    }
                    break;
            }
        }
    }
}
