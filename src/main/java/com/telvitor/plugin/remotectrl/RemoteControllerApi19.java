/*
 * Connects the KitKat-era RemoteController to this plugin's IRemoteController and
 * IRemoteControllerListener. The constructor registers the controller with AudioManager, asks for
 * 512x512 artwork and turns on playback position sync through hidden framework members reached by
 * reflection. Client updates reach the RemoteController through the notification service, and init
 * points that service at this object; close undoes both steps. Player, metadata and playback-state
 * callbacks become PlayerInfo, Metadata and PlayState objects for the listener. Transport commands
 * go out as down/up media key pairs.
 */
package com.telvitor.plugin.remotectrl;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Build;
import android.view.KeyEvent;

import com.telvitor.notificationservice.INotificationService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.KITKAT)
class RemoteControllerApi19 implements IRemoteController,
        RemoteController.OnClientUpdateListener {
    private static final String TAG = RemoteControllerApi19.class.getSimpleName();
    private final Context context;
    private final AudioManager audioManager;
    private final INotificationService notificationService;
    private final IRemoteControllerListener listener;
    private final RemoteController remoteController;
    /**
     * Last state built by the four-argument playback callback; it stays null until the first
     * playback update arrives.
     */
    private PlayState playState;


    RemoteControllerApi19(Context context, IRemoteControllerListener listener, INotificationService notificationService) {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "RemoteControllerImplApi19()");
        this.context = context;
        this.listener = listener;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.notificationService = notificationService;
        // The notification service is passed as the RemoteController's update listener, so client
        // callbacks flow through it and only reach this object once init sets it as the client
        // update listener.
        remoteController = new RemoteController(this.context, notificationService);
        // Construction stops here with a RuntimeException if there is no AudioManager or
        // registration is refused, so no instance exists with an unregistered controller.
        if (audioManager == null || !audioManager.registerRemoteController(remoteController)) {
            throw new RuntimeException("Failed to register RemoteController");
        }
        remoteController.setArtworkConfiguration(512, 512);
        try {
            // Every reflection failure in setPositionSyncMode surfaces as a RuntimeException, and
            // the controller is unregistered before rethrowing so the failed instance leaves
            // nothing registered with AudioManager.
            setPositionSyncMode(remoteController, RemoteController.POSITION_SYNCHRONIZATION_CHECK);
        } catch (RuntimeException e) {
            audioManager.unregisterRemoteController(remoteController);
            throw e;
        }
    }

    /**
     * A null argument falls back to getPlayState, which is itself null before any playback update,
     * and in that case the listener is not called.
     */
    private void notifyListener(PlayState state) {
        if (listener != null) {
            if (state != null) {
                listener.onPlayStateUpdate(state);
            } else {
                state = getPlayState();
                if (state != null)
                    listener.onPlayStateUpdate(state);
            }
        }
    }

    /**
     * Each call overwrites the stored object's position with the controller's estimated position
     * and returns that same shared instance rather than a copy.
     */
    public PlayState getPlayState() {
        if (playState != null)
            playState.statePosition = remoteController.getEstimatedMediaPosition();
        return playState;
    }

    @Override
    public void close() {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "close()");
        // Unregisters from AudioManager first, then detaches this object from the notification
        // service so no further client callbacks are forwarded.
        audioManager.unregisterRemoteController(remoteController);
        notificationService.setClientUpdateListener(null);
    }

    @Override
    public void init() {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "init()");
        notificationService.setClientUpdateListener(this);
    }

    @Override
    public boolean next() {
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @Override
    public void onClientChange(boolean clearing) {
        if (listener != null) {
            PlayerInfo info = null;
            Field field = null;
            try {
                // The current client's PendingIntent is read from a private RemoteController
                // field; if the field is missing, unreadable or null, info stays null and the
                // listener is told there is no known player.
                field = remoteController.getClass().getDeclaredField("mClientPendingIntentCurrent");
            } catch (NoSuchFieldException e) {
            }
            if (field != null) {
                field.setAccessible(true);
                PendingIntent sender = null;
                try {
                    sender = (PendingIntent) field.get(remoteController);
                } catch (IllegalAccessException e) {
                }
                if (sender != null) {
                    info = new PlayerInfo();
                    // The package that created the client's PendingIntent identifies the player
                    // app.
                    info.packageName = sender.getCreatorPackage();
                    Utils.getSourceIndex(sender.getCreatorPackage());
                }
            }
            if (RemoteControllerLogger.enabled)
                RemoteControllerLogger.logDebug(TAG, "onClientChange packageName: " + (info != null ? info.packageName : null));
            listener.onPlayerInfoUpdate(info);
        }
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor mdEditor) {
        if (listener != null) {
            // Missing string keys default to an empty string, duration to 0 and artwork to null.
            Metadata data = new Metadata();
            try {
                data.album = mdEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
                data.artist = mdEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
                data.title = mdEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
                // albumArtist is filled from the genre key, which the debug log below labels as
                // genres.
                data.albumArtist = mdEditor.getString(MediaMetadataRetriever.METADATA_KEY_GENRE, "");
                data.duration = mdEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
                data.artwork = mdEditor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                data.album = "!!Unknown album!!";
                data.artist = "!!Unknown artist!!";
                data.title = "!!Unknown track!!";
                data.albumArtist = "!!Unknown genres!!";
            }
            if (RemoteControllerLogger.enabled)
                RemoteControllerLogger.logDebug(TAG,
                        "onClientMetadataUpdate: artist" + data.artist +
                                ", album " + data.album +
                                ", title " + data.title +
                                ", genres" + data.albumArtist);
            listener.onMetadataUpdate(data);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        // The -1 values mark time, position and speed as unknown, so the built PlayState keeps its
        // default position.
        onClientPlaybackStateUpdate(state, -1, -1, -1);
    }

    @Override
    public boolean pause() {
        // The dedicated pause key is tried first; the play/pause toggle is sent only when that
        // send is not accepted, because of the short-circuit OR.
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE) ||
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    @Override
    public boolean play() {
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY) ||
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    @Override
    public boolean previous() {
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    @Override
    public boolean seekTo(long milliseconds) {
        return remoteController.seekTo(milliseconds);
    }

    @Override
    public boolean stop() {
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        // A new PlayState replaces the stored one on every update; the position is copied only
        // when it is known, i.e. not -1.
        PlayState playState = new PlayState();
        playState.state = convertState(state);
        if (currentPosMs != -1) {
            playState.statePosition = currentPosMs;
        }
        this.playState = playState;
        notifyListener(playState);
    }

    /**
     * Both the down and up events are always sent, and the result is true only when both were
     * accepted.
     */
    private boolean sendMediaKey(int keyCode) {
        final KeyEvent ACTION_DOWN = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        final KeyEvent ACTION_UP = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        boolean res1 = remoteController.sendMediaKeyEvent(ACTION_DOWN);
        boolean res2 = remoteController.sendMediaKeyEvent(ACTION_UP);
        return res1 && res2;
    }

    /**
     * Only the mode is validated; each reflection step below wraps its checked failure in a
     * RuntimeException, which the constructor catches to unregister.
     */
    private void setPositionSyncMode(RemoteController controller, int mode) {

        // preliminary argument verification
        switch (mode) {
            case RemoteController.POSITION_SYNCHRONIZATION_NONE:
            case RemoteController.POSITION_SYNCHRONIZATION_CHECK:
                // mode OK
                break;
            default:
                throw new IllegalArgumentException("Unknown synchronization mode " + mode);
        }

        final Class clsRemoteControlDisplay;
        // extract the class of android.media.IRemoteControlDisplay
        try {
            clsRemoteControlDisplay = Class.forName("android.media.IRemoteControlDisplay");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                    "Class IRemoteControlDisplay doesn't exist, can't access it with reflection");
        }

        final Method m;
        // extract the method
        try {
            m = AudioManager.class.getDeclaredMethod(
                    "remoteControlDisplayWantsPlaybackPositionSync",
                    clsRemoteControlDisplay, boolean.class);
            m.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(
                    "Method remoteControlDisplayWantsPlaybackPositionSync() doesn't exist," +
                            " can't access it with reflection");
        }

        final Object remoteControlDisplay;
        // extract RemoteControlDisplay from the instance
        try {
            // The RemoteController's display object lives in the private field mRcd and is the
            // argument the hidden AudioManager method expects.
            final Field f = RemoteController.class.getDeclaredField("mRcd");
            f.setAccessible(true);
            remoteControlDisplay = f.get(controller);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Field mRcd doesn't exist, can't access it with reflection");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Field mRcd can't be accessed - access denied");
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Field mRcd can't be accessed - invalid argument");
        }

        final AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // invoke remoteControlDisplayWantsPlaybackPositionSync() method
        try {
            // The display object is cast to the hidden interface and passed with true to request
            // position synchronization.
            m.invoke(mgr, clsRemoteControlDisplay.cast(remoteControlDisplay), true);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(
                    "Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - " +
                            "access denied");
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync()" +
                    " invocation failure - invalid arguments");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync()" +
                    " invocation failure - invalid invocation target");
        }
    }

    /**
     * Maps RemoteControlClient states to the plugin's shared codes, e.g. PLAYSTATE_PLAYING gives 3
     * and PLAYSTATE_BUFFERING gives 8. These match the session-based mapping in
     * RemoteControllerApi21, and unknown states give -1.
     */
    private static int convertState(int state) {
        switch (state) {
            case RemoteControlClient.PLAYSTATE_STOPPED:
                return 1;
            case RemoteControlClient.PLAYSTATE_PAUSED:
                return 2;
            case RemoteControlClient.PLAYSTATE_PLAYING:
                return 3;
            case RemoteControlClient.PLAYSTATE_FAST_FORWARDING:
                return 4;
            case RemoteControlClient.PLAYSTATE_REWINDING:
                return 5;
            case RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS:
                return 6;
            case RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS:
                return 7;
            case RemoteControlClient.PLAYSTATE_BUFFERING:
                return 8;
            case RemoteControlClient.PLAYSTATE_ERROR:
                return 9;
        }
        return -1;
    }

    @Override
    public int getVersion() {
        return 19;
    }
}
