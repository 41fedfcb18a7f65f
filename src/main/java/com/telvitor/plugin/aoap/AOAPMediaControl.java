/*
 * Media control for a single-track playlist that forwards play, pause, stop, next and previous to
 * the line manager's AOAP manager and tracks playback state locally. Each handled event or
 * connection change builds a fresh MediaState from the current fields and passes it to every
 * registered callback. The playlist is fixed at construction, while updateConnectionState swaps in
 * placeholder tracks that show the connection status. The onEvent overloads that take a parameter
 * accept every event and report no error without changing state.
 */
package com.telvitor.plugin.aoap;

import android.content.Context;
import android.util.Log;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.vline.VLineAOAPManager;
import com.telvitor.vline.VLineManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class AOAPMediaControl implements IMediaControl {
    public static final String TAG = "AOAPMediaControl";

    private final CategoryItem playlist;
    /**
     * Copy-on-write set, so callbacks can add or remove themselves while notifyCallbacks iterates;
     * adding the same callback twice stores it once.
     */
    private final Set<IMediaControlCallback> callbacks = new CopyOnWriteArraySet<>();

    private long playbackPosition;
    private int trackIndex;
    private AOAPMediaDB.Track currentTrack;

    private MEDIA_CONTROL_EVENT controlEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
    private MEDIA_PLAYBACK_STATE playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;

    /**
     * Id given to every placeholder track built in updateConnectionState; nothing here changes it
     * from 0.
     */
    private int trackId = 0;

    AOAPMediaControl(Context context, AOAPMediaDB.Playlist playlist) {
        this.playlist = playlist;
        this.trackIndex = 0;
        try {
            // Takes index 0 of the playlist; if the lookup throws, currentTrack stays null and
            // buildMediaState reports an empty state.
            currentTrack = (AOAPMediaDB.Track) this.playlist.getTrack(trackIndex);
        } catch (MediaDBException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event,
                                        int param) {
        switch (event) {
            default:
                break;
        }

        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event,
                                        IMediaDB.CATEGORY_TYPE categoryType, MediaPathItem[] mediaPathItems,
                                        int i, int i1) {
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public void addCallback(IMediaControlCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public MediaState getMediaState(MEDIA_CONTROL_ORIGIN origin) {
        return buildMediaState();
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event) {
        // With no line manager nothing is forwarded or changed, and NO_SERVICE is returned.
        VLineManager lineManager = VLineManager.getInstance();
        if (lineManager != null) {
            VLineAOAPManager aoapManager = lineManager.getAOAPManager();
            // Events are sent as enum ordinals, so reordering either enum changes the numbers
            // sent.
            if (aoapManager.isAOAPConnected())
                aoapManager.onEvent(origin.ordinal(), event.ordinal());
            // Local state changes even when AOAP is not connected: play, pause and stop set
            // playbackState and report a track-state change, next and previous report a track
            // change without moving trackIndex, and other events change nothing.
            switch (event) {
                case MEDIA_CONTROL_PLAY:
                    playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                    AOAPLogger.info(TAG, "MEDIA_CONTROL_PLAY");
                    notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                    break;
                case MEDIA_CONTROL_PAUSE:
                    playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                    AOAPLogger.info(TAG, "MEDIA_CONTROL_PAUSE");
                    notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                    break;
                case MEDIA_CONTROL_STOP:
                    playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                    AOAPLogger.info(TAG, "MEDIA_CONTROL_STOP");
                    notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                    break;
                case MEDIA_CONTROL_NEXT_TRACK:
                    notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                    break;
                case MEDIA_CONTROL_PREV_TRACK:
                    notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                    break;
            }
        } else {
            AOAPLogger.error(TAG, "onEvent(); AOAP not connected");
            return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
        }

        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public void removeCallback(IMediaControlCallback callback) {
        this.callbacks.remove(callback);
    }

    void close() {
        AOAPLogger.info(TAG, "close()");
    }

    private MediaState buildMediaState() {
        // The anonymous subclass's initializer reads the fields once at build time, so each
        // callback gets a snapshot that later events don't alter.
        return new MediaState() {

            {
                mTrackPlaybackPosition = playbackPosition;
                mTrackIndex = trackIndex;
                mCategoryItem = playlist;
                mPlaybackState = playbackState;
                mControlEvent = controlEvent;
                mTrack = currentTrack;
                // With no current track the state reads as empty: position 0, index -1 and
                // stopped, whatever the fields hold.
                if (mTrack == null) {
                    mTrackPlaybackPosition = 0;
                    mTrackIndex = -1;
                    mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };
    }

    void disconnect() {
        // Plugin.setEventCallback calls this, so the first state sent is the not-connected
        // placeholder.
        updateConnectionState(false);
    }

    private void notifyCallbacks(MEDIA_CONTROL_ORIGIN origin,
                                 MEDIA_STATE_CHANGED_EVENT event,
                                 MediaState mediaState) {
        for (IMediaControlCallback callback : callbacks)
            callback.onMediaStateChanged(origin, event, mediaState);
    }

    public void updateConnectionState(boolean connected) {
        if (connected) {
            // Both branches stop playback. Connected gives the default title, artist and album;
            // disconnected sets artist and album to "not connected" while the title falls back to
            // the default. All callbacks then get an ALL change with hardware origin.
            currentTrack = new AOAPMediaDB.Track(this.trackId, null, null, null, 0);
            playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
        } else {
            currentTrack = new AOAPMediaDB.Track(this.trackId, null, "not connected", "not connected", 0);
            playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
        }

        notifyStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW,
                MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
    }

    private void notifyStateChanged(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event) {
        // getMediaState ignores origin, so every notification carries a newly built snapshot.
        notifyCallbacks(origin, event, getMediaState(origin));
    }
}
