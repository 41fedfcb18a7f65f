/*
 * Presents an AV-in audio source as a media player. Play, pause and stop start or stop the VBase
 * audio stream through a VLineManager that is obtained lazily. Every state change goes through
 * reportStateChange, which sends a MediaState snapshot to the registered callbacks only while
 * connected and playbackStarted are both true. An ON_AV_IN_STATUS receiver, registered in the
 * constructor, swaps in a new track named after the input index, and setConnected swaps in a
 * placeholder track. Play passes the stream id set by setAudioStreamId, which is -1 until that
 * call.
 */
package com.telvitor.plugin.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;
import com.telvitor.vline.VLineManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class CameraMediaControl implements IMediaControl {

    public final static String logTag = "CameraMediaControl";
    /**
     * CopyOnWriteArraySet ignores duplicate registrations, and notifyCallbacks iterates a snapshot
     * of it, so callbacks may add or remove themselves during notification.
     */
    private final Set<IMediaControlCallback> callbacks = new CopyOnWriteArraySet<>();
    private final Context context;
    private final CategoryItem playlist;
    private MEDIA_CONTROL_EVENT lastControlEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
    private int trackIndex;
    private MEDIA_PLAYBACK_STATE playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
    private long playbackPosition;
    private PLAYER_MODE_RANDOM randomMode = PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF;
    private PLAYER_MODE_REPEAT repeatMode = PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF;
    /**
     * Passed to startAudioStream on play; it stays -1 until setAudioStreamId is called.
     */
    private int audioStreamId = -1;

    private CameraMediaDB.Track currentTrack;
    private boolean connected;
    private VLineManager vLineManager;
    private boolean playbackStarted;
    /**
     * Incremented on each AV-in broadcast, so each new source track gets a fresh id, starting at
     * 1.
     */
    private int trackCounter = 0;
    private String sourceName;

    CameraMediaControl(Context context, CameraMediaDB.Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
        trackIndex = 0;
        try {
            // If the first track cannot be read, currentTrack stays null, and buildMediaState
            // reports index -1 and a stopped state until setConnected or the receiver sets a
            // track.
            currentTrack = (CameraMediaDB.Track) playlist.getTrack(0);
        } catch (MediaDBException e) {
            Log.e(logTag, e.toString());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvitor.vline.intent.ON_AV_IN_STATUS");

        Utils.registerReceiver(context, mAVINReceiver, filter);

    }


    @Override
    public void addCallback(IMediaControlCallback callback) {
        this.callbacks.add(callback);
    }

    @Override
    public MediaState getMediaState(MEDIA_CONTROL_ORIGIN event) {
        return buildMediaState();
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN event, MEDIA_CONTROL_EVENT param) {
        switch (param) {
            case MEDIA_CONTROL_PLAY:
                // A repeated play does nothing and still reports success.
                if (this.playbackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY)
                    return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;

                // If no VLineManager can be obtained, nothing changes and success is still
                // returned.
                VLineManager vLineManager = getVLineManager();
                if (vLineManager != null) {
                    this.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                    vLineManager.getVBaseManager().startAudioStream(audioStreamId);
                     CameraLogger.logError(logTag,"MEDIA_CONTROL_PLAY");
                    // Set before reporting, because reportStateChange drops events while
                    // playbackStarted is false; this order is what lets a play be reported at all.
                    playbackStarted=true;
                    reportStateChange(event, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                }
                break;

            case MEDIA_CONTROL_PAUSE:
                if (this.playbackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE)
                    return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;

                vLineManager = getVLineManager();
                if (vLineManager != null) {
                    vLineManager.getVBaseManager().stopAudioStream();
                    this.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;

                    CameraLogger.logError(logTag,"MEDIA_CONTROL_PAUSE");
                    // Reported before playbackStarted is cleared; swapping these two lines would
                    // suppress the pause report.
                    reportStateChange(event, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                    playbackStarted = false;
                }
                break;

            case MEDIA_CONTROL_STOP:
                if (this.playbackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP)
                    return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;

                vLineManager = getVLineManager();
                if (vLineManager != null) {
                    vLineManager.getVBaseManager().stopAudioStream();
                    this.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;

                    CameraLogger.logError(logTag,"MEDIA_CONTROL_STOP");
                    // Same order as pause: report first, then clear playbackStarted.
                    reportStateChange(event, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                    playbackStarted = false;
                }
                break;

            case MEDIA_CONTROL_NEXT_TRACK:
                // Next and previous only report a track change; trackIndex and currentTrack are
                // left as they are.
                reportStateChange(event, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                break;

            case MEDIA_CONTROL_PREV_TRACK:
                reportStateChange(event, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);

                break;

        }
        // Events with no case here also end with success.
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public void removeCallback(IMediaControlCallback callback) {
        this.callbacks.remove(callback);
    }

    private MediaState buildMediaState() {
        return new MediaState() {
            {
                this.mTrackPlaybackPosition = playbackPosition;
                this.mTrackIndex = trackIndex;
                this.mCategoryItem = playlist;
                this.mPlaybackState = playbackState;
                this.mControlEvent = lastControlEvent;
                this.mTrack = currentTrack;
                this.mPlayerModeFlags = computePlayerModeFlags();
                // Without a track, the snapshot is forced to position 0, index -1 and stopped,
                // whatever the fields hold.
                if (this.mTrack == null) {
                    this.mTrackPlaybackPosition = 0;
                    this.mTrackIndex = -1;
                    this.mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };
    }

    private int computePlayerModeFlags() {
        // Random adds 8 and repeat adds 0x10; with both on the result is 0x18, which is 24.
        int mode = 0;
        if (this.randomMode != PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF)
            mode |= 8;
        if (this.repeatMode != PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF)
            mode |= 0x10;

        return mode;
    }

    private VLineManager getVLineManager() {
        // Cached after the first success. While getInstance returns null, each call tries
        // init(context) again, and an IllegalStateException from it leaves the result null.
        if (this.vLineManager == null)
            this.vLineManager = VLineManager.getInstance();
        if (this.vLineManager == null) {
            Context context = this.context;
            if (context != null) {
                try {
                    VLineManager.init(context);
                    this.vLineManager = VLineManager.getInstance();
                } catch (IllegalStateException ignored) {
                }
            }
        }
        return this.vLineManager;
    }

    void disconnect() {
        setConnected(false);
    }


    void setAudioStreamId(int id) {
        this.audioStreamId = id;
    }


    void logClose() {
        CameraLogger.logDebug(logTag, "close()");
    }

    private void notifyCallbacks(MEDIA_CONTROL_ORIGIN event, MEDIA_STATE_CHANGED_EVENT param, MediaState state) {
        for (IMediaControlCallback c : this.callbacks) {
            c.onMediaStateChanged(event, param, state);
        }
    }

    public void setConnected(boolean connected) {
        if (connected) {
            // The track is replaced and playback marked stopped on every call, before the early
            // return below; trackCounter is not advanced here, so the id repeats the last one
            // used.
            currentTrack = new CameraMediaDB.Track(trackCounter, sourceName, null, null, 0);
            playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;

        } else {
            currentTrack = new CameraMediaDB.Track(trackCounter, null, "not connected", "not connected", 0);
            playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
            sourceName = "not connected";
        }
        // Returns without reporting only when already disconnected and asked to disconnect.
        // Because this.connected is updated before reportStateChange, which requires connected, a
        // change from connected to disconnected is not reported either; a connect is reported only
        // if playbackStarted is already true.
        if(!this.connected && !connected)
            return;
        this.connected = connected;
        reportStateChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
    }

    private void reportStateChange(MEDIA_CONTROL_ORIGIN event, MEDIA_STATE_CHANGED_EVENT param) {
        // Both conditions must hold; before the first play, or after a pause or stop, changes are
        // only logged.
        if(connected && playbackStarted) {
            notifyCallbacks(event, param, getMediaState(event));
            Logger.e("send reportChange: " + param.name());
        }else{
            Logger.e("ingore reportChange: " + param.name());
        }
    }

    private BroadcastReceiver mAVINReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            CameraLogger.logDebug(logTag, "mAVINReceiver: " + intent);
            String action = intent.getAction();
            if ("com.telvitor.vline.intent.ON_AV_IN_STATUS".equals(action)) {
                //get index
                final int index = intent.getIntExtra("EXTRA_AUDIO_IN_INDEX", -1);
                CameraLogger.logDebug(logTag, "EXTRA_AUDIO_IN_INDEX: " + index);
                // Indexes 0, 1 and 2 map to named inputs; any other value, including -1 when the
                // extra is missing, keeps the placeholder name.
                sourceName = " - ";
                if (index == 0)
                    sourceName = "HDMI";
                if (index == 1)
                    sourceName = "CAMERA";
                if (index == 2)
                    sourceName = "AV1";
                // Pre-increment, so the first broadcast creates track id 1, the next id 2, and so
                // on.
                currentTrack = new CameraMediaDB.Track(++trackCounter, sourceName, null, null, 0);


                // Goes through the same check, so a source change is reported only while connected
                // and playback has started.
                reportStateChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);

            }
        }
    };

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN event, MEDIA_CONTROL_EVENT param, int trackTime) {
        // Accepts every event and returns success without changing state or using trackTime.
        switch (param) {
            case MEDIA_CONTROL_PLAY:
                break;
            case MEDIA_CONTROL_PAUSE:
                break;
            case MEDIA_CONTROL_STOP:
                break;
            case MEDIA_CONTROL_NEXT_TRACK:
                break;
            case MEDIA_CONTROL_PREV_TRACK:
                break;
        }
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN event, MEDIA_CONTROL_EVENT param, IMediaDB.CATEGORY_TYPE categoryType, MediaPathItem[] categoryPath, int trackIndex, int trackTimeMS) {
        // Only logs the ordinals and the seek time; category, path and track index are not used,
        // and nothing changes.
        CameraLogger.logError(logTag, "onEvent(origin=" + event.ordinal() + "; event=" + param.ordinal() + "; seekToMS=" + trackTimeMS + ");");

        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

}
