/*
 * Connects a phone that streams audio to this device over Bluetooth A2DP sink to the player's
 * IMediaControl interface. The Bluetooth service sends broadcasts about connection, track
 * metadata, play status and position, and the receiver turns them into HW-origin onEvent calls.
 * Those calls update only the local StreamService. GUI-origin calls are instead forwarded to the
 * phone through VLineManager's Bluetooth manager. Each change is reported to the one registered
 * callback as a freshly built MediaState. The instance is a singleton: getInstance builds it,
 * registers it on the event bus and connects the stream service, and invalidate tears it down.
 */
package com.telvitor.plugin.a2dpsink.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.telvitor.aalinq.service.StreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;
import com.telvitor.vline.VLineManager;

import static com.telvitor.connect.interfaces.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE;
import static com.telvitor.connect.interfaces.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY;
import static com.telvitor.connect.interfaces.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK;
import static com.telvitor.connect.interfaces.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK;
import static com.telvitor.connect.interfaces.IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
import static com.telvitor.connect.interfaces.IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL;
import static com.telvitor.connect.interfaces.IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION;
import static com.telvitor.connect.interfaces.IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK;
import static com.telvitor.connect.interfaces.IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE;
import static com.telvitor.connect.interfaces.IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
import static com.telvitor.connect.interfaces.IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;

public class A2DPSinkMediaControl implements IMediaControl {
    public static final String TAG = A2DPSinkMediaControl.class.getSimpleName();

    /**
     * Built by getInstance and cleared by invalidate, both synchronized on the class, so
     * getInstance creates a new instance only when none is held.
     */
    private static A2DPSinkMediaControl mediaControlSingleton = null;

    /**
     * Null until the stream service is handed over; while it is null, most commands return
     * NO_SERVICE or skip their local step.
     */
    private StreamService mStreamService = null;

    private IMediaDB mMediaDB;
    private CategoryItem mCategoryInstance;

    /**
     * Never reassigned in this class, so every MediaState carries STOP as its control event.
     */
    private MEDIA_CONTROL_EVENT mPrevControlNavigationEvent = MEDIA_CONTROL_STOP;

    /**
     * Last metadata seen from the phone. Because these start as null and a missing extra becomes
     * an empty string, never null, the first track broadcast always counts as a change.
     */
    private String mTrackTitle;
    private String mTrackAlbum;
    private String mTrackArtist;

    /**
     * Copied into each MediaState's trackIndex, except when there is no current track, in which
     * case -1 is reported instead.
     */
    private int mCurrentTrackIndex = 0;

    /**
     * Position reported while no stream service is bound, and the start position passed to the
     * initial SET_TRACK.
     */
    private int mSeekTo = 0;

    /**
     * Read and written only under the instance lock, by setUpdateListener, reportChange and the
     * event-bus handler.
     */
    private IMediaStateChangedCallback mUICallback;
    /**
     * Set in the constructor so the command handlers can write its playbackState before the next
     * rebuild; every getMediaState call replaces it.
     */
    private MediaState mLastMediaState = null;

    private BroadcastReceiver mA2DPSinkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only a disconnect acts here. It pauses with HW origin, so the local stream pauses
            // and no pause command is sent to the phone.
            if (action.equals("com.telvitor.vlineservice.action.ON_A2DPSINK_CONNECTION_STATUS_CHANGED")) {
                boolean connected = intent.getBooleanExtra("CONNECTION_STATUS", false);

                if (!connected) {
                    onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_PAUSE);
                }
            } else if (action.equals("com.telvitor.vlineservice.action.ON_A2DPSINK_TRACK_CHANGED")) {
                String title = intent.getStringExtra("TRACK_TITLE");
                Logger.d(TAG, String.format("ON_A2DPSINK_TRACK_CHANGED: %s", title));
                if (title == null) {
                    title = "";
                }

                String album = intent.getStringExtra("TRACK_ALBUM");
                if (album == null) {
                    album = "";
                }

                String artist = intent.getStringExtra("TRACK_ARTIST");
                if (artist == null) {
                    artist = "";
                }

                // Duration defaults to 0 when absent and is not part of the change test below, so
                // a broadcast that differs only in duration is dropped.
                long duration = intent.getLongExtra("TRACK_DURATION", 0);

                // TextUtils.equals treats two nulls as equal; here it filters out repeated
                // broadcasts that carry the same title, album and artist.
                if (!TextUtils.equals(mTrackTitle, title)
                        || !TextUtils.equals(mTrackAlbum, album)
                        || !TextUtils.equals(mTrackArtist, artist)) {
                    mTrackTitle = title;
                    mTrackAlbum = album;
                    mTrackArtist = artist;

                    // The new track is handed to the stream service starting at position 0;
                    // without a service, only the cached strings and the report change.
                    TrackImpl track = TrackImpl.createInstance();
                    track.setTitle(title);
                    track.setAlbumName(album);
                    track.setArtistName(artist);
                    track.setDuration(duration);
                    reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_ALL);

                    if (mStreamService != null) {
                        mStreamService.setTrack(track, 0);
                    }
                }

            } else if (action.equals("com.telvitor.vlineservice.action.ON_A2DPSINK_PLAYSTATUS_CHANGED")) {
                // -1 marks a missing extra and, like any value outside 0 to 2, matches no case, so
                // nothing happens.
                int status = intent.getIntExtra("PLAY_STATUS", -1);
                Logger.d(TAG, String.format("ON_A2DPSINK_PLAY_STATUS_CHANGED: %d", status));

                // 0 = stopped, 1 = playing, 2 = paused
                switch (status) {
                    case 0:
                        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_STOP);
                        break;

                    case 1:
                        onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_PLAY);
                        break;

                    case 2:
                        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_PAUSE);
                        break;
                }

            } else if (action.equals("com.telvitor.vlineservice.action.ON_A2DPSINK_PLAY_POS_CHANGED")) {
                int pos = intent.getIntExtra("SONG_POS", -1);
                Logger.d(TAG, String.format("ON_A2DPSINK_PLAY_POS_CHANGED: %d", pos));
                // A missing extra gives -1 and is skipped. A valid position becomes an HW seek,
                // which moves the local stream and reports the position without sending a seek to
                // the phone.
                if (pos >= 0) {
                    onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_SEEK, pos);
                }
            }
        }
    };


    /**
     * Takes the media database and the shared playlist first, because getMediaState needs
     * mCategoryInstance. No service is bound yet, so the first state has no track and reads as
     * stopped at position 0.
     */
    protected A2DPSinkMediaControl() {
        mMediaDB = App.getPlayerManager().getMediaDB();
        mCategoryInstance = PlaylistImpl.getInstance();

        mLastMediaState = getMediaState();

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.telvitor.vlineservice.action.ON_A2DPSINK_CONNECTION_STATUS_CHANGED");
        filter.addAction("com.telvitor.vlineservice.action.ON_A2DPSINK_TRACK_CHANGED");
        filter.addAction("com.telvitor.vlineservice.action.ON_A2DPSINK_PLAYSTATUS_CHANGED");
        filter.addAction("com.telvitor.vlineservice.action.ON_A2DPSINK_PLAY_POS_CHANGED");

        App.get().getApplicationContext().registerReceiver(mA2DPSinkReceiver, filter);
    }

    /**
     * Returns null and builds nothing while MediaDBInterface has no instance, so callers must
     * check the result. The new instance is registered on the event bus before the service
     * connection starts.
     */
    public static synchronized A2DPSinkMediaControl getInstance() {
        if (mediaControlSingleton == null && MediaDBInterface.getInstance() != null) {
            mediaControlSingleton = new A2DPSinkMediaControl();
            EventBusManager.registerEventListener(mediaControlSingleton);
            mediaControlSingleton.initStreamPlayerControl();
        }
        return mediaControlSingleton;
    }

    /**
     * Calls close before dropping the reference, so the receiver is unregistered and the phone
     * link released; the next getInstance then builds a fresh instance with a new receiver.
     */
    public static synchronized void invalidate() {
        if (mediaControlSingleton != null) {
            mediaControlSingleton.close();

            EventBusManager.unregisterEventListener(mediaControlSingleton);
            mediaControlSingleton = null;
        }
    }

    /**
     * Builds the state before taking the lock, so the service calls inside getMediaState run
     * outside it. Nothing is reported while the media database is not ready.
     */
    private void reportChange(MEDIA_CONTROL_ORIGIN implOrGui, MEDIA_STATE_CHANGED_EVENT changeType) {
        if (mMediaDB.isReady()) {
            MediaState mediaState = getMediaState();
            synchronized (this) {
                if (mUICallback != null) {
                    mUICallback.onMediaStateChanged(implOrGui, changeType, mediaState);
                }
            }
        }
    }

    /**
     * With a service bound, it pauses the phone only if it is playing, then abandons the A2DP sink
     * link and stops the local track before reporting. The receiver is unregistered in every case,
     * so the instance stops hearing the Bluetooth broadcasts.
     */
    public void close() {
        Logger.d(TAG, "close()");
        if (mStreamService != null) {
            if (VLineManager.getInstance() != null) {
                if (getMediaState().playbackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                    VLineManager.getInstance().getBluetoothManager().a2dpsinkPause();
                }

                VLineManager.getInstance().getBluetoothManager().a2dpsinkAbandon();
            }

            mStreamService.stopTrack();

            reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_TRACK_STATE);
        }

        App.get().getApplicationContext().unregisterReceiver(mA2DPSinkReceiver);
    }

    @Override
    public synchronized void addTracks(int ids[]) throws MediaDBException {
    }

    @Override
    public MediaState getMediaState() {
        // Without a service, currentTrack stays null, so buildMediaState turns this into stopped
        // at position 0.
        long pos = mSeekTo;
        Track currentTrack = null;
        if (mStreamService != null) {
            currentTrack = mStreamService.getCurrentTrack();
            pos = mStreamService.getPosition();
        }

        // Each call rebuilds and caches the state, replacing any playbackState the command
        // handlers wrote earlier.
        mLastMediaState = buildMediaState(currentTrack, pos);
        return mLastMediaState;
    }

    /**
     * Play if the service is playing, pause if it is neither playing nor stopped, otherwise stop;
     * with no service the result is always stop.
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

        if (Logger.DEBUG) {
        }
        return playbackState;
    }

    private MediaState buildMediaState(final Track currentTrack, final long pos) {
        // An anonymous subclass whose initializer fills the fields. A null track overrides
        // position, index and playback state: a position of 42000 with no track is reported as 0
        // with index -1 and STOP.
        mLastMediaState = new MediaState() {
            {
                position = pos;
                trackIndex = mCurrentTrackIndex;
                categoryInstance = mCategoryInstance;
                playbackState = getPlaybackStateWithService();
                сontrolEvent = mPrevControlNavigationEvent;

                track = currentTrack;
                if (mStreamService != null) {
                    isWaiting = mStreamService.isWaiting();
                    waitingProgress = mStreamService.getWaitingProgress();
                    waitingMessage = mStreamService.getWaitingMessage();
                }
                if (track == null) {
                    // stop!
                    position = 0;
                    trackIndex = -1;
                    playbackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };
        return mLastMediaState;
    }

    @Override
    public void setUpdateListener(IMediaStateChangedCallback updateCallback) {
        synchronized (this) {
            mUICallback = updateCallback;
        }
    }

    /**
     * The listener is set before connecting, so a service that binds later still reaches
     * initStreamPlayerControl; a service that is already available is used at once.
     */
    public void initStreamPlayerControl() {
        // and connect to the service
        StreamServiceConnection conn = StreamServiceConnection.getInstance();
        conn.setConnectListener(new StreamServiceConnection.OnConnectListener() {
            @Override
            public void onConnect(StreamService service) {
                initStreamPlayerControl(service);
            }

            @Override
            public void onDisconnect() {

            }
        });

        StreamService service = conn.connectStreamPlayerService();
        if (service != null) {
            initStreamPlayerControl(service);
        }
    }

    public void initStreamPlayerControl(StreamService streamService) {
        // Assigned before SET_TRACK runs, so that handler's wait loop finds the service at once
        // and never sleeps.
        mStreamService = streamService;

        // Hands the stream service a fresh track starting at mSeekTo.
        onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_SET_TRACK, mCategoryInstance, 0, mSeekTo);
    }

    /* player commands */
    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN implOrGui, MEDIA_CONTROL_EVENT event) {
        PLAYER_CONTROL_ERROR error;

        // Without a service, nothing reaches the phone and NO_SERVICE is returned.
        if (mStreamService == null) {
            error = PLAYER_CONTROL_ERROR_NO_SERVICE;
        } else {
            switch (event) {
                case MEDIA_CONTROL_PLAY:
                    // Only GUI-origin commands are sent to the phone. HW-origin ones come from the
                    // phone's own status and only update the local stream, so the phone's change
                    // is not sent back to it.
                    mLastMediaState.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                    if (implOrGui == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI && VLineManager.getInstance() != null) {
                        VLineManager.getInstance().getBluetoothManager().a2dpsinkPlay();
                    }
                    mStreamService.play();
                    Logger.d(TAG, "MEDIA_CONTROL_PLAY");
                    reportChange(implOrGui, MEDIA_STATE_CHANGED_TRACK_STATE);
                    break;

                case MEDIA_CONTROL_PAUSE:
                    mLastMediaState.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                    if (implOrGui == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI && VLineManager.getInstance() != null) {
                        VLineManager.getInstance().getBluetoothManager().a2dpsinkPause();
                    }
                    mStreamService.pause();
                    Logger.d(TAG, "MEDIA_CONTROL_PAUSE");
                    reportChange(implOrGui, MEDIA_STATE_CHANGED_TRACK_STATE);
                    break;

                case MEDIA_CONTROL_STOP:
                    mLastMediaState.playbackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                    if (implOrGui == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI && VLineManager.getInstance() != null) {
                        VLineManager.getInstance().getBluetoothManager().a2dpsinkStop();
                    }
                    mStreamService.stop();
                    Logger.d(TAG, "MEDIA_CONTROL_STOP");
                    reportChange(implOrGui, MEDIA_STATE_CHANGED_TRACK_STATE);
                    break;

                // Track skips go to the phone whatever the origin, and the local stream is left
                // alone; the new track comes in through the receiver's track-changed branch.
                case MEDIA_CONTROL_NEXT_TRACK:
                    if (VLineManager.getInstance() != null) {
                        VLineManager.getInstance().getBluetoothManager().a2dpsinkNextTrack();
                    }
                    reportChange(implOrGui, MEDIA_STATE_CHANGED_TRACK);
                    break;

                case MEDIA_CONTROL_PREV_TRACK:
                    if (VLineManager.getInstance() != null) {
                        VLineManager.getInstance().getBluetoothManager().a2dpsinkPrevTrack();
                    }
                    reportChange(implOrGui, MEDIA_STATE_CHANGED_TRACK);
                    break;

                // Seek and set-track are handled by the other overloads; here they, and any other
                // unlisted event, do nothing and return NO_ERROR.
                default:
                    break;
            }
            error = PLAYER_CONTROL_ERROR_NO_ERROR;
        }

        return error;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN implOrGui, MEDIA_CONTROL_EVENT event, int value) {
        PLAYER_CONTROL_ERROR error = PLAYER_CONTROL_ERROR_NO_ERROR;

        switch (event) {
            case MEDIA_CONTROL_SEEK:
                // GUI seeks are sent to the phone as a short fast-forward or rewind step
                if (implOrGui == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI && mStreamService != null) {
                    // A target equal to the current position counts as a rewind. Each step is a
                    // press followed by a release, and no change is reported here; the new
                    // position is left to the phone's position broadcasts.
                    if (value > mStreamService.getPosition()) {
                        Logger.d(TAG, "MEDIA_CONTROL_SEEK > ");
                        if (VLineManager.getInstance() != null) {
                            VLineManager.getInstance().getBluetoothManager().a2dpsinkFastForward(true);
                            VLineManager.getInstance().getBluetoothManager().a2dpsinkFastForward(false);
                        }
                    } else {
                        Logger.d(TAG, "MEDIA_CONTROL_SEEK < ");
                        if (VLineManager.getInstance() != null) {
                            VLineManager.getInstance().getBluetoothManager().a2dpsinkRewind(true);
                            VLineManager.getInstance().getBluetoothManager().a2dpsinkRewind(false);
                        }
                    }
                } else if (implOrGui == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW && mStreamService != null) {
                    // A position reported by the phone moves only the local stream, and a position
                    // change is then reported.
                    mStreamService.seekToMS(value);
                    reportChange(implOrGui, MEDIA_STATE_CHANGED_POSITION);
                }
                break;

            default:
                break;
        }
        return error;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN implOrGui,
                                        MEDIA_CONTROL_EVENT event, CategoryItem categoryInstance, int track, int value) {
        PLAYER_CONTROL_ERROR error;
        switch (event) {
            case MEDIA_CONTROL_SET_TRACK:
                // Stored before the wait, so the category is kept even when the service never
                // arrives.
                mCategoryInstance = categoryInstance;

                // wait up to one second for the service
                int count = 0;
                // Polls every 10 ms until 1000 ms have passed, so at most 100 sleeps, blocking the
                // calling thread meanwhile.
                while (mStreamService == null && count < 1000) {
                    if (count == 0) {
                        Logger.d(TAG, "mStreamService is null, waiting...");
                    }
                    try {
                        Thread.sleep(10);
                        count += 10;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mStreamService == null) {
                    Logger.e(TAG, "mStreamService is still null, aborting setPlayingNowAndPlayTrack...");
                    error = PLAYER_CONTROL_ERROR_NO_SERVICE;
                    break;
                }

                reportChange(implOrGui, MEDIA_STATE_CHANGED_ALL);

                TrackImpl currentTrack = TrackImpl.createInstance();
                // value is the start position given to the stream service for the fresh track.
                mStreamService.setTrack(currentTrack, value);
            // SET_TRACK has no break, so a successful set falls through here and returns NO_ERROR,
            // while the abort path keeps NO_SERVICE.
            default:
                error = PLAYER_CONTROL_ERROR_NO_ERROR;
                break;
        }

        return error;
    }

    public void onConnect(IMediaStateChangedCallback listener) {

    }

    public void onDisconnect() {

    }


    /* Event-Bus receiver */
    public void onEvent(EventBusManager.ProgressEvent pE) {
        Logger.d(TAG, "adopted Event <- " + pE.toString());
        // Answers every progress event from the event bus with a GUI-origin position report.
        // Unlike reportChange, it does not check that the media database is ready.
        MediaState mediaState = getMediaState();
        synchronized (this) {
            if (mUICallback != null) {
                mUICallback.onMediaStateChanged(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        MEDIA_STATE_CHANGED_POSITION, mediaState);
            }
        }
    }
}
