/*
 * Implements the controller on the KitKat android.media.RemoteController API, registered with
 * AudioManager and tied to the given notification service. The constructor registers the platform
 * controller, asks for 512x512 artwork and turns on playback-position sync through non-public
 * platform members reached by reflection; any failure surfaces as a RuntimeException. init makes
 * this object the notification service's client-update listener, after which platform callbacks
 * are turned into PlayerInfo, PlayState and Metadata and passed to the listener. Transport
 * commands other than seekTo are sent as down/up media key pairs, and close unregisters the
 * controller and detaches the listener.
 */
package com.telvitor.plugin.a2dpsink2;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.KeyEvent;

import com.telvitor.notificationservice.INotificationService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.KITKAT)
class RemoteControllerApi19 implements IRemoteController, android.media.RemoteController.OnClientUpdateListener {
    public static final int VERSION = Build.VERSION_CODES.KITKAT;
    private static final String TAG = RemoteControllerApi19.class.getSimpleName();
    private final android.media.RemoteController remoteController;
    private final Context context;
    private final AudioManager audioManager;
    private final IRemoteController.IRemoteControllerListener listener;
    private final INotificationService notificationService;
    /**
     * Last state from onClientPlaybackStateUpdate; null until the first one arrives, and its
     * position is refreshed on read by getCurrentPlayState.
     */
    private PlayState lastPlayState;

    RemoteControllerApi19(Context context, IRemoteController.IRemoteControllerListener listener, INotificationService notificationService) {
        if (RemoteControllerLogger.debugEnabled)
            RemoteControllerLogger.logInfo(TAG, "RemoteControllerImplApi19()");

        this.context = context;
        this.listener = listener;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.notificationService = notificationService;
        this.remoteController = new android.media.RemoteController(this.context, notificationService);
        // A false return becomes a RuntimeException, which RemoteController.init catches to fall
        // back to RemoteControllerApi8.
        if (!audioManager.registerRemoteController(remoteController))
            throw new RuntimeException("Failed to register RemoteController");

        remoteController.setArtworkConfiguration(512, 512);
        setPlaybackPositionSync(remoteController, android.media.RemoteController.POSITION_SYNCHRONIZATION_CHECK);
    }

    /**
     * Codes 1 to 9 are kept, so 3 stays STATE_PLAYING and 8 STATE_BUFFERING; anything else, such
     * as 0 or 10, becomes STATE_UNKNOWN (-1).
     */
    private static int mapPlaybackState(int state) {
        int mppState;
        switch (state) {
            // RemoteControlClient play states 1..9 are passed through unchanged
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                mppState = state;
                break;

            default:
                mppState = PlayState.STATE_UNKNOWN;
        }
        return mppState;
    }

    /**
     * A null argument falls back to the cached state with a fresh position; nothing is sent if no
     * state has been seen yet.
     */
    private void dispatchPlayState(PlayState playState) {
        if (listener != null) {
            if (playState != null) {
                listener.onPlayStateUpdate(playState);
            } else {
                playState = getCurrentPlayState();
                if (playState != null) {
                    listener.onPlayStateUpdate(playState);
                }
            }
        }
    }

    public PlayState getCurrentPlayState() {
        if (lastPlayState != null) {
            // Mutates the cached object, so an instance already handed to the listener also sees
            // the new position.
            lastPlayState.position = remoteController.getEstimatedMediaPosition();
        }
        return lastPlayState;
    }

    @Override
    public void close() {
        if (RemoteControllerLogger.debugEnabled)
            RemoteControllerLogger.logInfo(TAG, "close()");

        audioManager.unregisterRemoteController(remoteController);
        notificationService.setClientUpdateListener(null);
    }

    @Override
    public void init() {
        if (RemoteControllerLogger.debugEnabled)
            RemoteControllerLogger.logInfo(TAG, "init()");
        // Until this runs, client updates are not routed here; RemoteController calls init on a
        // new controller before closing the old one.
        notificationService.setClientUpdateListener(this);
    }

    public boolean next() {
        return sendKeyPress(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @Override
    public void onClientChange(boolean clearing) {
        if (listener != null) {
            Field field = null;
            try {
                // The creator package of the current client's PendingIntent is read from a private
                // field; if the field is missing or unreadable, pi stays null and the listener is
                // told no player is present.
                field = remoteController.getClass().getDeclaredField("mClientPendingIntentCurrent");
            } catch (NoSuchFieldException ignored) {
            }
            PendingIntent pendingIntent = null;
            if (field != null) {
                field.setAccessible(true);
                try {
                    pendingIntent = (PendingIntent) field.get(remoteController);
                } catch (IllegalAccessException ignored) {
                }
            }

            PlayerInfo pi = null;
            if (pendingIntent != null) {
                pi = new PlayerInfo();
                pi.packageName = pendingIntent.getCreatorPackage();
                Utils.getPlayerId(pendingIntent.getCreatorPackage());
            }

            if (RemoteControllerLogger.debugEnabled)
                RemoteControllerLogger.logDebug(TAG, "onClientChange packageName: " + (pi != null ? pi.packageName : null));

            listener.onPlayerInfoUpdate(pi);
        }
    }

    @Override
    public void onClientMetadataUpdate(android.media.RemoteController.MetadataEditor editor) {
        if (listener != null) {
            Metadata md = new Metadata();

            // Fetching the artwork bitmap can run out of memory; the text fields are then replaced
            // with placeholders, while duration and albumArt keep whatever was read before the
            // error.
            try {
                md.album = editor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
                md.artist = editor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
                md.title = editor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
                md.genres = editor.getString(MediaMetadataRetriever.METADATA_KEY_GENRE, "");
                md.duration = editor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
                md.albumArt = editor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                md.album = "!!Unknown album!!";
                md.artist = "!!Unknown artist!!";
                md.title = "!!Unknown track!!";
                md.genres = "!!Unknown genres!!";
            }
            if (RemoteControllerLogger.debugEnabled)
                RemoteControllerLogger.logDebug(TAG, "onClientMetadataUpdate: "
                        + "artist" + md.artist
                        + ", album " + md.album
                        + ", title " + md.title
                        + ", genres" + md.genres);

            listener.onMetadataUpdate(md);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        // Passing -1 as the position leaves PlayState.position at its default of -1.
        onClientPlaybackStateUpdate(state, -1, -1, -1);
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
    }

    public boolean pause() {
        // If the dedicated key is not accepted, PLAY_PAUSE is tried; the || stops at the first
        // success, and play below works the same way.
        return sendKeyPress(KeyEvent.KEYCODE_MEDIA_PAUSE) ||
                sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public boolean play() {
        return sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY) ||
                sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public boolean previous() {
        return sendKeyPress(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public boolean seekTo(long pos) {
        return remoteController.seekTo(pos);
    }

    public boolean stop() {
        return sendKeyPress(KeyEvent.KEYCODE_MEDIA_STOP);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        PlayState mppState = new PlayState();

        mppState.state = mapPlaybackState(state);
        if (currentPosMs != -1)
            mppState.position = currentPosMs;

        lastPlayState = mppState;
        dispatchPlayState(mppState);
    }

    private boolean sendKeyPress(int keyCode) {
        // Both events are always sent, and the press counts only if the down and the up were each
        // accepted. Example: down true and up false returns false, so pause then also tries
        // PLAY_PAUSE.
        boolean onDown = remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        boolean onUp = remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return onDown && onUp;
    }

    private void setPlaybackPositionSync(android.media.RemoteController remoteController, int synchronization) {
        // Only NONE and CHECK are accepted; any other mode throws IllegalArgumentException before
        // any reflection is attempted.
        if (synchronization != android.media.RemoteController.POSITION_SYNCHRONIZATION_NONE
                && synchronization != android.media.RemoteController.POSITION_SYNCHRONIZATION_CHECK)
            throw new IllegalArgumentException("Unknown synchronization mode " + synchronization);
        Class<?> RemoteControlDisplayClass;
        try {
            // Each reflective step (the display interface, the AudioManager method, the mRcd
            // field) turns its checked failure into a RuntimeException whose message names the
            // member involved.
            RemoteControlDisplayClass = Class.forName("android.media.IRemoteControlDisplay");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Class IRemoteControlDisplay doesn't exist, can't access it with reflection");
        }

        Method mth;
        try {
            mth = AudioManager.class.getDeclaredMethod("remoteControlDisplayWantsPlaybackPositionSync", RemoteControlDisplayClass, boolean.class);
            mth.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync() doesn't exist, can't access it with reflection");
        }

        Object f;
        try {
            Field field = android.media.RemoteController.class.getDeclaredField("mRcd");
            field.setAccessible(true);
            f = field.get(remoteController);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Field mRcd doesn't exist, can't access it with reflection");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Field mRcd can't be accessed - access denied");
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Field mRcd can't be accessed - invalid argument");
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // The controller's display object is cast to the looked-up interface and the method is
            // invoked with true.
            mth.invoke(audioManager, RemoteControlDisplayClass.cast(f), true);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - access denied");
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - invalid arguments");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - invalid invocation target");
        }
    }

    @Override
    public int getVersion() {
        // Always 19, so RemoteController.init skips rebuilding while KitKat remains the target.
        return VERSION;
    }
}
