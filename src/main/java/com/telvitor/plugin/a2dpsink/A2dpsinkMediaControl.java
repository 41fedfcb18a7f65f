/*
 * Links a Bluetooth A2DP sink, reached through the VLine service, to the media control interface.
 * User commands go out to the Bluetooth manager. Service broadcasts come back through a receiver
 * that updates the held track, play state and position. Both paths end in notifyStateChanged,
 * which builds a fresh MediaState snapshot from the fields and hands it to every registered
 * callback. The flag notService separates the paths, so a state reported by the phone is recorded
 * without being sent back. The constructor registers the receiver, and close must unregister it.
 */
package com.telvitor.plugin.a2dpsink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.vline.VLineBluetoothManager;
import com.telvitor.vline.VLineManager;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class A2dpsinkMediaControl implements IMediaControl {

    public final static String logTag;

    static {
        logTag = "A2dpsinkMediaControl";
    }

    private final Context context;
    /**
     * CopyOnWriteArraySet lets callbacks be added or removed, even from inside a callback, while
     * notifyCallbacks iterates. A callback added twice is kept once.
     */
    private final Set<IMediaControlCallback> callbacks = new CopyOnWriteArraySet<>();
    private final A2dpsinkMediaDB.Playlist playlist;
    private final Category category;
    /**
     * Starts stopped until a play command or a PLAYING broadcast arrives.
     */
    private MEDIA_PLAYBACK_STATE playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
    private MEDIA_CONTROL_EVENT controlEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
    /**
     * These hold the last metadata seen in a track-changed broadcast. They start null, so the
     * first broadcast always counts as a change, even with empty strings.
     */
    private String trackTitle;
    private String trackArtist;
    private String trackAlbum;

    private int trackIndex;
    /**
     * Gives each broadcast track a distinct id starting at 1. The placeholder track built in the
     * constructor uses 0.
     */
    private int trackCounter = 0;
    private A2dpsinkMediaDB.Track track;
    /**
     * Holds the last SONG_POS value received, in whatever unit that extra carries. Each new report
     * is compared with it to tell a jump from normal progress.
     */
    private long playbackPosition;

    /**
     * The receiver registered here stays live until close runs. A null category, or a failing
     * getItem, leaves playlist null, and every later use checks for that.
     */
    A2dpsinkMediaControl(Context context, Category category) {
        this.context = context;
        this.trackIndex = 0;
        this.category = category;

        // The placeholder gives snapshots track data before any track-changed broadcast arrives.
        track = new A2dpsinkMediaDB.Track(0, "No title", "No artist", "No album", 1);

        A2dpsinkMediaDB.Playlist playlist = null;
        if (category != null) {
            try {
                // Only item 0 of the category is used. Any item type other than the plugin's
                // playlist throws ClassCastException here.
                playlist = (A2dpsinkMediaDB.Playlist) category.getItem(0);
            } catch (MediaDBException e) {
                Log.e(logTag, e.toString());
            }
        }

        this.playlist = playlist;

        if (this.playlist != null) {
            this.playlist.setTrack(track);
        }

        // The receiver maps these four actions to command numbers 0 to 3.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvitor.vlineservice.action.ON_A2DPSINK_CONNECTION_STATUS_CHANGED");
        intentFilter.addAction("com.telvitor.vlineservice.action.ON_A2DPSINK_TRACK_CHANGED");
        intentFilter.addAction("com.telvitor.vlineservice.action.ON_A2DPSINK_PLAYSTATUS_CHANGED");
        intentFilter.addAction("com.telvitor.vlineservice.action.ON_A2DPSINK_PLAY_POS_CHANGED");
        this.context.registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    public void addCallback(IMediaControlCallback callback) {
        final Set<IMediaControlCallback> callbacks = this.callbacks;
        callbacks.add(callback);
    }

    @Override
    public MediaState getMediaState(MEDIA_CONTROL_ORIGIN media_control_origin) {
        // The origin is ignored, so every caller gets the same snapshot.
        return createMediaState();
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN media_control_origin, MEDIA_CONTROL_EVENT media_control_event) {
        // Outside commands pass notService false, so they are forwarded to the Bluetooth manager.
        return handleControlEvent(media_control_origin, media_control_event, false);
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN media_control_origin, MEDIA_CONTROL_EVENT media_control_event, IMediaDB.CATEGORY_TYPE category_type, MediaPathItem[] mediaPathItem, int i, int i1) {
        // Path-based playback requests are accepted but change nothing for this source.
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN media_control_origin, MEDIA_CONTROL_EVENT media_control_event, int i) {
        // Only SEEK is acted on. A GUI seek is dropped. A HW seek, raised by the receiver on a
        // position jump, only notifies callbacks. The value i is not used here.
        switch (media_control_event) {
            case MEDIA_CONTROL_SEEK: {
                if (MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI == media_control_origin)
                    break;
                else if (MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW == media_control_origin) {
                    notifyStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
                }
            }
            break;
            default:
                break;
        }

        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public void removeCallback(IMediaControlCallback callback) {
        callbacks.remove(callback);
    }

    private MediaState createMediaState() {
        // The anonymous subclass copies the fields in its initialiser. Later reassignments of
        // those fields therefore do not change a snapshot already handed out.
        return new MediaState() {
            {
                mTrackPlaybackPosition = playbackPosition;
                mTrackIndex = trackIndex;
                mCategoryItem = playlist;
                mPlaybackState = playbackState;
                mControlEvent = controlEvent;
                mTrack = track;
                mCategory = category;

                // With no track, the snapshot reports index -1, position 0 and stopped, whatever
                // the held fields say.
                if (mTrack == null) {
                    mTrackPlaybackPosition = 0;
                    mTrackIndex = -1;
                    mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };
    }

    /**
     * Static, so it needs no instance, and it does nothing when the VLine service is unavailable.
     * It is called before play and track skips so the sink is connected before the command is
     * sent.
     */
    public static void connectA2dp() {
        VLineManager service = VLineManager.getInstance();
        if (service == null)
            return;
        Log.d(logTag, "connectA2DP();");
        VLineBluetoothManager bt = service.getBluetoothManager();
        bt.a2dpsinkConnectClient();
    }

    public static void disconnectA2dp() {
        VLineManager service = VLineManager.getInstance();
        if (service == null)
            return;
        Log.d(logTag, "disconnectA2DP();");
        VLineBluetoothManager bt = service.getBluetoothManager();
        // Abandon is only requested while the sink reports a connection.
        if(bt.a2dpsinkIsConnected()) {
            bt.a2dpsinkAbandon();
        }
    }



    private void notifyCallbacks(MEDIA_CONTROL_ORIGIN media_control_origin, MEDIA_STATE_CHANGED_EVENT media_state_changed_event, MediaState mediaState) {
        for (IMediaControlCallback callback : callbacks)
            callback.onMediaStateChanged(media_control_origin, media_state_changed_event, mediaState);
    }

    private void notifyStateChanged(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event) {
        notifyCallbacks(origin, event, getMediaState(origin));
    }

    /**
     * With notService true, the event came from the service's own broadcast: the state is recorded
     * and callbacks are notified, but no command goes back. PREV and NEXT ignore the flag and
     * leave playbackState as it is. Any other event does nothing. The result is NO_ERROR in every
     * case, even when the service is missing.
     */
    private PLAYER_CONTROL_ERROR handleControlEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, boolean notService) {
        switch (event) {
            case MEDIA_CONTROL_PAUSE:
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                if (notService == false) {
                    VLineManager service = VLineManager.getInstance();
                    if (service != null)
                        service.getBluetoothManager().a2dpsinkPause();
                }
                if (A2dpsinkLogger.debug)
                    A2dpsinkLogger.log(logTag, "MEDIA_CONTROL_PAUSE");
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_PLAY:
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                if (notService == false) {
                    // Play connects first, so it can start playback on a sink that was not
                    // connected.
                    connectA2dp();
                    VLineManager service = VLineManager.getInstance();
                    if (service != null)
                        service.getBluetoothManager().a2dpsinkPlay();
                }
                if (A2dpsinkLogger.debug)
                    A2dpsinkLogger.log(logTag, "MEDIA_CONTROL_PLAY");
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case MEDIA_CONTROL_PREV_TRACK:
                connectA2dp();
                VLineManager service = VLineManager.getInstance();
                if (service != null)
                    service.getBluetoothManager().a2dpsinkPrevTrack();
                // Callbacks see the track held now. The snapshot's track changes only when a
                // track-changed broadcast replaces it.
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                break;
            case MEDIA_CONTROL_NEXT_TRACK:
                connectA2dp();
                // Reuses the service variable declared in the PREV case, since all cases of a
                // switch share one scope.
                service = VLineManager.getInstance();
                if (service != null)
                    service.getBluetoothManager().a2dpsinkNextTrack();
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
                break;
            case MEDIA_CONTROL_STOP:
                playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                if (notService == false) {
                    VLineManager bt = VLineManager.getInstance();
                    if (bt != null)
                        bt.getBluetoothManager().a2dpsinkStop();
                }
                if (A2dpsinkLogger.debug)
                    A2dpsinkLogger.log(logTag, "MEDIA_CONTROL_STOP");
                notifyStateChanged(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            default:
                break;
        }

        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    void reset() {
    }

    /**
     * Call this once only: unregisterReceiver throws IllegalArgumentException for a receiver that
     * is not registered.
     */
    void close() {
        if (A2dpsinkLogger.debug)
            A2dpsinkLogger.log(logTag, "close()");
        context.unregisterReceiver(statusReceiver);
    }

    /**
     * Although declared after the constructor, this is set before the constructor body runs,
     * because field initialisers run first. So registerReceiver never sees null.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            // Each action is first turned into a number, so an unknown action stays -1 and falls
            // through both switches.
            int a2dpCommand = -1;
            switch (action) {
                case "com.telvitor.vlineservice.action.ON_A2DPSINK_CONNECTION_STATUS_CHANGED":
                    a2dpCommand = 0;
                    break;
                case "com.telvitor.vlineservice.action.ON_A2DPSINK_TRACK_CHANGED":
                    a2dpCommand = 1;
                    break;
                case "com.telvitor.vlineservice.action.ON_A2DPSINK_PLAYSTATUS_CHANGED":
                    a2dpCommand = 2;
                    break;
                case "com.telvitor.vlineservice.action.ON_A2DPSINK_PLAY_POS_CHANGED":
                    a2dpCommand = 3;
                    break;
            }

            switch (a2dpCommand) {
                case 0: { // ON_A2DPSINK_CONNECTION_STATUS_CHANGED
                    // Only a disconnect is acted on. It becomes a HW pause with notService true,
                    // so no pause is sent back to the service. A connect changes nothing.
                    if (intent.getBooleanExtra("CONNECTION_STATUS",
                            false) == false) {
                        handleControlEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW,
                                MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE, true);
                    }
                }
                break;
                case 1: { // ON_A2DPSINK_TRACK_CHANGED
                    String title = intent.getStringExtra("TRACK_TITLE");
                    if (A2dpsinkLogger.debug)
                        A2dpsinkLogger.log(logTag, String.format
                                ("ON_A2DPSINK_TRACK_CHANGED: %s",
                                        title));
                    // Missing extras become empty strings, so the comparison and the stored fields
                    // hold no null after the first broadcast.
                    if (title == null)
                        title = "";
                    String album = intent.getStringExtra("TRACK_ALBUM");
                    if (album == null)
                        album = "";
                    String artist = intent.getStringExtra("TRACK_ARTIST");
                    if (artist == null)
                        artist = "";
                    // Duration plays no part in the change test, so a broadcast that changes only
                    // the duration is dropped.
                    long duration = intent.getLongExtra("TRACK_DURATION", 0);

                    // Example: held title "A" with album "X", and a new broadcast of title "A"
                    // with album "B", counts as a change. Repeating the same three strings is
                    // ignored, so duplicate broadcasts raise no notifications.
                    if (TextUtils.equals(trackTitle, title) == false ||
                            TextUtils.equals(trackAlbum, album) == false ||
                            TextUtils.equals(trackArtist, artist) == false) {

                        trackTitle = title;
                        trackAlbum = album;
                        trackArtist = artist;
                        // Pre-increment gives the first broadcast track id 1, the next 2, and so
                        // on.
                        track = new A2dpsinkMediaDB.Track(++trackCounter, trackTitle,
                                trackArtist, trackAlbum, duration);
                        if (playlist != null)
                            playlist.setTrack(track);
                        // ALL is reported because title, artist, album and id can change together.
                        notifyStateChanged(MEDIA_CONTROL_ORIGIN
                                        .MEDIA_CONTROL_ORIGIN_HW,
                                MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
                    }
                }
                break;
                case 2: { // ON_A2DPSINK_PLAYSTATUS_CHANGED
                    // A missing extra (-1) or any other value is ignored.
                    int command = intent.getIntExtra("PLAY_STATUS", -1);
                    if (A2dpsinkLogger.debug)
                        A2dpsinkLogger.log(logTag, String.format(Locale.ENGLISH, "ON_A2DPSINK_PLAY_STATUS_CHANGED: %d", command));
                    // Each status maps to the matching control event with notService true. The
                    // state is mirrored without a command echoed back to the phone.
                    switch (command) {
                        case VLineBluetoothManager.PLAYSTATUS_STOPPED:
                            handleControlEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP, true);
                            break;
                        case VLineBluetoothManager.PLAYSTATUS_PLAYING:
                            handleControlEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY, true);
                            break;
                        case VLineBluetoothManager.PLAYSTATUS_PAUSED:
                            handleControlEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE, true);
                            break;
                    }
                }
                break;
                case 3: { // ON_A2DPSINK_PLAY_POS_CHANGED
                    // A missing extra gives -1, which the check below skips.
                    int playPos = intent.getIntExtra("SONG_POS", -1);
                    if (A2dpsinkLogger.debug)
                        A2dpsinkLogger.log(logTag, String.format(Locale.ENGLISH, "ON_A2DPSINK_PLAY_POS_CHANGED: %d", playPos));
                    if (playPos >= 0) {
                        // A difference of more than 2000 from the last position counts as a seek;
                        // anything else counts as progress. Example: last 10000 and new 13000
                        // gives 3000, so a HW seek is raised. New 11000 gives 1000, a plain
                        // position update. The first report is compared with the initial 0.
                        if (Math.abs(playPos - playbackPosition) > 2000) {
                            onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, playPos);
                            playbackPosition = playPos;
                        } else {
                            playbackPosition = playPos;
                            notifyStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
                        }
                    }
                }
                break;
            }
        }
    };
}
