/*
 * Connects the app's media-control interface to the AirPlay manager. Commands from the app go to
 * the manager as ordinals, and the local playback state changes and is broadcast to callbacks. The
 * inner service listener takes updates from the manager and turns them into the same onEvent path
 * with HW origin, or into direct field updates. Each notification carries a fresh MediaState
 * snapshot built by createMediaState. The current Track is pushed into the category's single
 * Playlist, so that database object and this control always expose the same track.
 * setConnected(true) registers the listener with the manager.
 */
package com.telvitor.plugin.airplay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.airplay.AirPlayMediaDB.Playlist;
import com.telvitor.plugin.airplay.AirPlayMediaDB.Track;
import com.telvitor.vline.VLineManager;
import com.telvitor.vlineservice.apple.IAirPlayServiceListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AirPlayMediaControl implements IMediaControl {

    private final Context context;
    private final Category category;
    private final CategoryItem categoryItem;
    private final AirPlayServiceListener serviceListener;
    private int trackIndex;
    private long position;
    private MEDIA_CONTROL_EVENT controlEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
    private MEDIA_PLAYBACK_STATE playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
    private PLAYER_MODE_RANDOM randomMode = PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF;
    private PLAYER_MODE_REPEAT repeatMode = PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF;
    private Track currentTrack;
    private String title;
    private String album;
    private String artist;
    /**
     * A copy-on-write set lets callbacks be added or removed while notifyCallbacks iterates, and
     * registering the same callback twice keeps one entry.
     */
    private final Set<IMediaControlCallback> callbacks = new CopyOnWriteArraySet<>();
    /**
     * Pre-incremented for every track-info update, so those tracks get uids 1, 2, 3 and so on,
     * while the connect and disconnect placeholder tracks use uid 0.
     */
    private int trackCounter = 0;

    /**
     * The category is expected to come from AirPlayMediaDB. Its item 0 must be a Playlist, or the
     * cast throws ClassCastException.
     */
    AirPlayMediaControl(Context context, Category category) {
        this.context = context;
        this.category = category;
        trackIndex = 0;

        serviceListener = new AirPlayServiceListener();

        Playlist playlist = null;
        try {
            playlist = (Playlist) category.getItem(0);
        } catch (MediaDBException e) {
            Log.e("AirPlayMediaControl", e.toString());
        }
        categoryItem = playlist;
        // Initial track with uid 0, default strings and duration 1, which the Playlist then
        // reports as its only track.
        currentTrack = new Track(0, null, null, null, 1);
        ((Playlist) categoryItem).setTrack(currentTrack);
    }

    @Override
    public void addCallback(IMediaControlCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public MediaState getMediaState(MEDIA_CONTROL_ORIGIN origin) {
        return createMediaState();
    }

    /**
     * Returns NO_SERVICE without touching any state when there is no manager instance or AirPlay
     * is not connected. This also applies to HW-origin calls from the service listener.
     */
    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event) {

        VLineManager vLineManager = VLineManager.getInstance();
        if (vLineManager == null || !vLineManager.getAirPlayManager().isAirPlayConnected()) {
            AirPlayLogger.error("AirPlayMediaControl", "onEvent(); IAP not connected");
            return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
        }

        // HW-origin events come from the service listener and already reflect the device's state,
        // so only events from other origins are forwarded to the manager.
        if (origin != MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW) {
            vLineManager.getAirPlayManager().onEvent(origin.ordinal(), event.ordinal());
        }

        // Stop, play and pause set playbackState and announce a track-state change. Next and
        // previous leave playbackState as it is and only announce a track change. Other events are
        // forwarded but change nothing locally.
        switch (event) {
            case MEDIA_CONTROL_STOP:
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                AirPlayLogger.debug("AirPlayMediaControl", "MEDIA_CONTROL_STOP");
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_PLAY:
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                AirPlayLogger.debug("AirPlayMediaControl", "MEDIA_CONTROL_PLAY");
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_PAUSE:
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                AirPlayLogger.debug("AirPlayMediaControl", "MEDIA_CONTROL_PAUSE");
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_NEXT_TRACK:
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                break;
            case MEDIA_CONTROL_PREV_TRACK:
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                break;
            default:
                break;
        }

        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * Logs the call and returns NO_ERROR without acting on the category type, files, index or seek
     * position.
     */
    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, IMediaDB.CATEGORY_TYPE categoryType, MediaPathItem[] files, int index, int seekToMS) {
        AirPlayLogger.error("AirPlayMediaControl", "onEvent(origin=" + origin.ordinal() + "; event=" + event.ordinal() + "; seekToMS=" + seekToMS + ");");
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public void removeCallback(IMediaControlCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Forwards the event for any origin, including HW. It never changes local state or notifies
     * callbacks, and the value appears only in the log. It returns NO_ERROR even when AirPlay is
     * not connected, unlike the two-argument overload.
     */
    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, int value) {

        VLineManager vLineManager = VLineManager.getInstance();

        if (vLineManager != null && vLineManager.getAirPlayManager().isAirPlayConnected()) {
            AirPlayLogger.error("AirPlayMediaControl", "onEvent(origin=" + origin.ordinal() + "; event=" + event.ordinal() + "; arg1=" + value + ");");
            vLineManager.getAirPlayManager().onEvent(origin.ordinal(), event.ordinal());
            switch (event) {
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
        }

        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * Any random mode other than off sets 0x08, and any repeat mode other than off sets 0x10. For
     * example, random ALL with repeat SINGLE gives 0x18.
     */
    private int getPlayerModeFlags() {
        int flags = 0;

        if (randomMode != PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF)
            flags |= 0x08;

        if (repeatMode != PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF)
            flags |= 0x10;

        return flags;
    }

    /**
     * The anonymous subclass's instance initializer copies the current fields into a new snapshot,
     * so later field changes do not alter states already handed to callbacks.
     */
    private MediaState createMediaState() {
        return new MediaState() {
            {
                mTrackPlaybackPosition = 0;
                mTrackPlaybackPosition = position;
                mTrackIndex = trackIndex;
                mCategoryItem = categoryItem;
                mPlaybackState = playbackState;
                mControlEvent = controlEvent;
                mTrack = currentTrack;
                mCategory = category;
                mPlayerModeFlags = getPlayerModeFlags();

                // With no track, the snapshot reports position 0, index -1 and STOP, whatever the
                // fields hold.
                if (mTrack == null) {
                    mTrackPlaybackPosition = 0;
                    mTrackIndex = -1;
                    mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };
    }

    void disconnect() {
        setConnected(false);
    }

    void close() {
        AirPlayLogger.debug("AirPlayMediaControl", "close()");
    }

    /**
     * Both branches replace the playlist's track, set STOP and notify ALL with HW origin.
     * Callbacks therefore always get a full refresh on a connection change.
     */
    public void setConnected(boolean connected) {
        if (connected) {
            VLineManager vlineManager = VLineManager.getInstance();
            if(vlineManager!=null){
                // Removing before adding keeps one registration of the listener when the app
                // connects more than once.
                vlineManager.getAirPlayManager().removeCallback(serviceListener);
                vlineManager.getAirPlayManager().addCallback(serviceListener);
            }

            currentTrack = new Track(0, null, null, null, 1);
            ((Playlist) categoryItem).setTrack(currentTrack);
            playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
        } else {
            // The disconnected track shows "not connected" as artist and album and has duration 0.
            currentTrack = new Track(0, null, "not connected", "not connected", 0);
            ((Playlist) categoryItem).setTrack(currentTrack);
            playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
        }
        notifyStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
    }

    /**
     * getMediaState ignores the origin. One snapshot is built per notification, and every callback
     * receives that same instance.
     */
    private void notifyStateChanged(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event) {
        notifyCallbacks(origin, event, getMediaState(origin));
    }

    private void notifyCallbacks(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event, MediaState mediaState) {
        for (IMediaControlCallback callback : callbacks) {
            callback.onMediaStateChanged(origin, event, mediaState);
        }
    }

    /**
     * Binder stub the manager calls with session, playback, position and track-info updates. Each
     * method updates this control's fields and notifies callbacks where shown.
     */
    private final class AirPlayServiceListener extends IAirPlayServiceListener.Stub {

        private PluginPreferences preferences = new PluginPreferences(PluginID.AIRPLAY);

        @Override
        public void onStatusChanged(int videoSession, int audioSession) {

            AirPlayLogger.debug("AirPlayMediaControl", "onSessionsChanged: video=" + videoSession +
                    "; audio=" + audioSession + ";");

            // The session values are stored before the broadcast, so receivers of the extra-less
            // intent can read the new values from the plugin preferences.
            preferences.applyInt("videoSession", videoSession);
            preferences.applyInt("audioSession", audioSession);
            final Intent intent = new Intent("airplay.intent.onSessionsChanged");
            context.sendBroadcast(intent);
        }

        @Override
        public void onPlaybackChanged(int playbackEvent, int random, int repeat) {

            AirPlayLogger.debug("AirPlayMediaControl", "onMediaStateChanged: playbackState=" + playbackEvent +
                    "; randomState=" + random + "; repeatState=" + repeat + ";");

            // Random is 0 for off and anything else for ALL. Repeat is 0 for off, 1 for SINGLE and
            // any other value for SELECTION, so repeat=2 gives SELECTION.
            randomMode = random == 0 ? PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF
                    : PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_ALL;

            repeatMode = repeat == 0 ? PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF
                    : repeat == 1 ? PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SINGLE
                    : PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SELECTION;

            // The incoming value is compared with the ordinal of the current state, and onEvent
            // runs only on a difference, with values 0, 1 and 2 mapped as marked. Other values are
            // ignored. Mode changes alone trigger no notification and show up in the next
            // snapshot.
            if (playbackState.ordinal() != playbackEvent) {
                switch (playbackEvent) {
                    case 0: // Stop
                        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
                        break;
                    case 1: // Play
                        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                        break;
                    case 2: // Pause
                        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                        break;
                }
            }
        }

        /**
         * The log reads current as the track position and total as the track length. The duration
         * is updated in place on the current Track object.
         */
        @Override
        public void onVolumeChanged(int current, int total) {
            AirPlayLogger.debug("AirPlayMediaControl", "onTrackPositionChanged: trackPosition=" + current
                    + "; trackLength=" + total + ";");

            if (currentTrack.getDuration2() != total) {
                currentTrack.setDuration(total);
            }

            // A negative current skips the position update and notification. For example,
            // current=-1 with total=200000 changes only the duration.
            if (current >= 0) {
                position = current;
                notifyStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
            }
        }

        @Override
        public void onTrackInfoChanged(String title, String album, String artist) {

            AirPlayLogger.debug("AirPlayMediaControl", "onTrackChanged: title=" + title + "; album=" + album +
                    "; artist=" + artist + ";");

            // Nulls become empty strings here because the Track constructor replaces only null
            // with its default text, so empty strings keep those fields blank.
            final String trackTitle = (title == null) ? "" : title;
            final String albumTitle = (album == null) ? "" : album;
            final String artistName = (artist == null) ? "" : artist;

            AirPlayMediaControl.this.title = trackTitle;
            AirPlayMediaControl.this.album = albumTitle;
            AirPlayMediaControl.this.artist = artistName;
            // Each update creates a new Track, the first with uid 1, and with duration 0 until the
            // next onVolumeChanged sets it. It is pushed into the playlist before the ALL
            // notification, so the database returns the new track to callbacks.
            currentTrack = new Track(++trackCounter, trackTitle, artistName, albumTitle, 0);
            ((Playlist) categoryItem).setTrack(currentTrack);
            notifyStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
        }
    }
}
