/*
 * Bridges the host's media-control interface to a remote media service, found through VLineManager
 * by index. User commands go to the service over binder calls. The inner MediaServiceListener
 * receives position, play-state and track reports, updates the local track, state and mode fields,
 * and feeds play-state changes back through onEvent with the HW origin. Every change reaches the
 * registered callbacks as a fresh MediaState snapshot. updateTrack(true) must run for the listener
 * to be registered, and disconnect removes it and installs the disconnected track.
 */
package com.telvitor.plugin.vlinemedia;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.vline.VLineManager;
import com.telvitor.vlineservice.media.IMediaService;
import com.telvitor.vlineservice.media.IMediaServiceListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VLineMediaControl implements IMediaControl {

    private final Category category;
    private final VLineMediaDB.Playlist playlist;
    private final MediaServiceListener serviceListener;
    private MEDIA_CONTROL_EVENT controlEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;

    private VLineMediaLogger logger;
    private MEDIA_PLAYBACK_STATE playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
    private PLAYER_MODE_RANDOM randomMode = PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF;
    private PLAYER_MODE_REPEAT repeatMode = PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF;
    /**
     * Holds the last raw play-state code from the service. -1 means none has been seen yet, so the
     * first report of any code is acted on.
     */
    private int lastServiceState = -1;
    private long trackPosition;
    /**
     * Stays 0 here; createMediaState reports -1 in its place only when track is null.
     */
    private int trackIndex;
    private VLineMediaDB.Track track;
    private VLineMediaDB db;
    /**
     * Copy-on-write, so a callback may add or remove callbacks while notifyCallbacks iterates
     * without a ConcurrentModificationException.
     */
    private final Set<IMediaControlCallback> callbacks = new CopyOnWriteArraySet<IMediaControlCallback>();
    /**
     * Supplies ids for tracks built from service reports. It is pre-incremented, so the first such
     * track gets id 1, while tracks made by the db use 0.
     */
    private int trackCounter = 0;
    /**
     * Selects which media service VLineManager returns in getMediaService.
     */
    private int mediaServiceIndex = 0;

    /**
     * Starts with the db's default track and, when the playlists category and its item 0 can be
     * fetched, points that playlist at the track. A failed lookup leaves category or playlist
     * null, and later code checks for that before use.
     */
    public VLineMediaControl(Context context, VLineMediaDB db, VLineMediaLogger logger, int mediaServiceIndex) {

        this.db = db;
        trackIndex = 0;
        this.logger = logger;

        this.mediaServiceIndex = mediaServiceIndex;
        serviceListener = new MediaServiceListener();

        track = db.createTrack();

        Category category = null;
        try {
            category = db.getCategory(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (MediaDBException e) {
        }
        this.category = category;
        VLineMediaDB.Playlist playlist = null;
        if (this.category != null) {
            try {
                // The cast holds for VLineMediaDB, whose playlists category returns its one
                // Playlist for any index.
                playlist = (VLineMediaDB.Playlist) this.category.getItem(0);
            } catch (MediaDBException e) {
                Log.e("VLineMediaControl", e.toString());
            }
        }
        this.playlist = playlist;

        if (this.playlist != null) {
            this.playlist.setTrack(track);
        }
    }

    @Override
    public void addCallback(IMediaControlCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public MediaState getMediaState(MEDIA_CONTROL_ORIGIN origin) {
        // The origin is not used; every caller gets a snapshot of the same current fields.
        return createMediaState();
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event) {

        // Commands are accepted only while the service says it is playing. Otherwise, or if the
        // binder call throws, NO_SERVICE is returned and no field or callback changes. The same
        // check applies to the play-state reports that MediaServiceListener feeds in with the HW
        // origin.
        IMediaService service = getMediaService();
        try {
            if (service != null && service.isPlaying()) {

                // HW-origin events come from the service's own reports, so they are not sent back
                // to it. Other origins are passed to it as enum ordinals.
                if (origin != MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW) {
                    service.lookupValue(origin.ordinal(), event.ordinal());
                }
            } else {
                logger.logError("VLineMediaControl", "onEvent(); MediaService not connected");
                return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
            }
        } catch (RemoteException ex) {
            logger.logError("VLineMediaControl", "onEvent(); MediaService ex:" + ex);
            return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
        }

        switch (event) {
            case MEDIA_CONTROL_PLAY:
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                if (logger.enabled)
                    logger.logDebug("VLineMediaControl", "MEDIA_CONTROL_PLAY");
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_PAUSE:
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                if (logger.enabled)
                    logger.logDebug("VLineMediaControl", "MEDIA_CONTROL_PAUSE");
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            // Next and previous change no local field; the new metadata arrives later through
            // onTrackChanged, which replaces the track and notifies ALL.
            case MEDIA_CONTROL_NEXT_TRACK:
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                break;
            case MEDIA_CONTROL_PREV_TRACK:
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                break;
            case MEDIA_CONTROL_STOP:
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                if (logger.enabled)
                    logger.logDebug("VLineMediaControl", "MEDIA_CONTROL_STOP");
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
        }
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, IMediaDB.CATEGORY_TYPE searchType, MediaPathItem[] path, int categoryType, int seekToMS) {
        // Only logs the request: no service call or state change happens, and NO_ERROR is always
        // returned.
        if (logger.enabled)
            logger.logDebug("VLineMediaControl", "onEvent(origin=" + origin.ordinal() + "; event=" + event.ordinal() + "; seekToMS=" + seekToMS + ");");
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, int arg1) {
        // Unlike the two-argument form, a missing or idle service still yields NO_ERROR. arg1 is
        // only logged and is never sent to the service.
        IMediaService service = getMediaService();
        try {
            if (service != null && service.isPlaying()) {

                if (logger.enabled)
                    logger.logDebug("VLineMediaControl", "onEvent(origin=" + origin.ordinal() + "; event=" + event.ordinal() + "; arg1=" + arg1 + ");");

                service.lookupValue(origin.ordinal(), event.ordinal());
            }
        } catch (RemoteException e) {
            return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
        }
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public void removeCallback(IMediaControlCallback callback) {
        callbacks.remove(callback);
    }

    private MediaState createMediaState() {

        // An anonymous subclass fills its fields in an instance initializer. Each call therefore
        // copies the current values into a new object that later field changes don't alter.
        return new MediaState() {
            {
                mTrackPlaybackPosition = trackPosition;
                mTrackIndex = trackIndex;
                mCategoryItem = playlist;
                mPlaybackState = playbackState;
                mControlEvent = controlEvent;
                mTrack = track;
                mCategory = category;
                mPlayerModeFlags = getPlayerModeFlags();

                if (mTrack == null) {
                    mTrackPlaybackPosition = 0;
                    mTrackIndex = -1;
                    mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };
    }

    /**
     * randomMode and repeatMode are OFF until the first onMediaStateChanged, so no bit is set
     * until then. Example: random ALL with repeat OFF gives 0x08.
     */
    private int getPlayerModeFlags() {

        int mode = 0;
        // 0x08: random mode on
        if (randomMode != PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF)
            mode |= 0x08;

        // 0x10: repeat mode on
        if (repeatMode != PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF)
            mode |= 0x10;

        return mode;
    }

    public IMediaService getMediaService() {

        // Returns null when no VLineManager instance exists, and each caller in this class checks
        // for null before use.
        VLineManager vlm = VLineManager.getInstance();
        return vlm != null ? vlm.getVLineMediaServiceManager().getMediaService(mediaServiceIndex) : null;
    }

    public void disconnect() {
        updateTrack(false);
    }

    public void logClose() {
        if (logger.enabled)
            logger.logDebug("VLineMediaControl", "close()");
    }

    private void notifyCallbacks(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event, MediaState mediaState) {

        // Each callback receives the same MediaState instance, in the order the callbacks were
        // added.
        for (IMediaControlCallback callback : callbacks) {
            callback.onMediaStateChanged(origin, event, mediaState);
        }
    }

    /**
     * Both branches replace the track, point the playlist at it and reset to STOP. When connected
     * the service's reports are listened to and the db's default track is used until one comes;
     * otherwise the listener is removed and the disconnected track is used.
     */
    public void updateTrack(boolean connected) {
        if (connected) {
            IMediaService service = getMediaService();
            if (service != null) {
                try {
                    // A failing binder call is ignored, so the track and state still reset and
                    // callbacks are still notified.
                    service.addListener(serviceListener);
                } catch (RemoteException ignored) {
                }
            }
            track = db.createTrack();
            if (playlist != null) {
                playlist.setTrack(track);
            }
            playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
        } else {
            IMediaService service = getMediaService();
            if (service != null) {
                try {
                    service.removeListener(serviceListener);
                } catch (RemoteException ignored) {
                }
            }
            track = db.createDisconnectedTrack();
            if (playlist != null) {
                playlist.setTrack(track);
            }
            playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
        }

        // Sent with the HW origin and the ALL event, because the track, the state and the
        // playlist's content have all been replaced.
        notifyStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
    }

    private void notifyStateChanged(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event) {
        // Builds a fresh snapshot for each notification, so callbacks see the state as of this
        // change.
        notifyCallbacks(origin, event, getMediaState(origin));
    }

    /**
     * Binder stub the remote service calls into; it is registered and removed only in updateTrack.
     */
    private final class MediaServiceListener extends IMediaServiceListener.Stub {

        @Override
        public void onTrackPositionChanged(int trackPosition, int trackLength) throws RemoteException {
            if (logger.enabled)
                logger.logDebug("VLineMediaControl", "onTrackPositionChanged: trackPosition=" + trackPosition + "; trackLength=" + trackLength + ";");

            // The duration is refreshed even when the position is negative. For example, (-1,
            // 200000) sets the duration to 200000 but sends no notification.
            if (track.getDuration() != trackLength) {
                track.setDuration(trackLength);
            }

            if (trackPosition >= 0) {
                VLineMediaControl.this.trackPosition = trackPosition;

                notifyStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
            }
        }

        @Override
        public void onMediaStateChanged(int playbackState, int randomState, int repeatState) throws RemoteException {
            if (logger.enabled)
                logger.logDebug("VLineMediaControl", "onMediaStateChanged: playbackState=" + playbackState + "; randomState=" + randomState + "; repeatState=" + repeatState + ";");

            // Random is on for any nonzero code. Repeat maps 0 to OFF, 1 to SINGLE and any other
            // value to SELECTION, so random 1 with repeat 2 makes getPlayerModeFlags return 0x18.
            // The modes are stored even when no notification follows.
            randomMode = randomState == 0 ? PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF : PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_ALL;
            repeatMode = repeatState == 0 ? PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF : repeatState == 1 ? PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SINGLE : PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SELECTION;

            // Only a change of code is dispatched, so repeated reports of the same state are
            // dropped. Codes 2, 1 and 0 map to pause, play and stop; any other code is recorded
            // without an event.
            if (lastServiceState != playbackState) {

                lastServiceState = playbackState;
                switch (playbackState) {
                    case 2:
                        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                        break;
                    case 1:
                        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                        break;
                    case 0:
                        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
                        break;
                }
            }
        }

        @Override
        public void onTrackChanged(String title, String album, String artist, byte[] cover) throws RemoteException {
            if (logger.enabled)
                logger.logDebug("VLineMediaControl", "onTrackChanged: title=" + title + "; album=" + album + "; artist=" + artist + "; albumArt=" + (cover == null ? "[null]" : cover.length));

            // Nulls become empty strings here, so the track shows empty text rather than Track's
            // "-" placeholder.
            if (title == null)
                title = "";

            if (album == null)
                album = "";

            if (artist == null)
                artist = "";

            // Reset so that the next play-state report is dispatched even if its code matches the
            // one before the track change.
            lastServiceState = -1;
            // The new track keeps the previous track's duration until onTrackPositionChanged
            // reports the new length.
            track = new VLineMediaDB.Track(++trackCounter, title, artist, album, track.getDuration(), cover);
            if (playlist != null) {
                playlist.setTrack(track);
            }

            notifyStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
        }
    }
}
