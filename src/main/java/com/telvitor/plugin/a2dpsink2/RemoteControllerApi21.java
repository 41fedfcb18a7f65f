/*
 * Follows the media session that MediaSessionManager reports as the chosen player, passes its
 * player, playback and metadata changes to an IRemoteControllerListener, and sends transport
 * commands back to that session. init registers for active-session changes and picks a controller.
 * Every later session change repeats that choice through findActiveController and
 * switchController, which moves this object's MediaController.Callback registration to the new
 * controller. Each choice then pushes a full snapshot through notifyListener, while
 * onPlaybackStateChanged and onMetadataChanged push single updates. close detaches the listener,
 * the session listener and the callback, after which the callbacks report nothing.
 */
package com.telvitor.plugin.a2dpsink2;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;

import java.util.List;

import static com.telvitor.plugin.a2dpsink2.RemoteControllerLogger.debugEnabled;
import static com.telvitor.plugin.a2dpsink2.RemoteControllerLogger.logDebug;
import static com.telvitor.plugin.a2dpsink2.RemoteControllerLogger.logInfo;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class RemoteControllerApi21 extends MediaController.Callback implements IRemoteController, MediaSessionManager.OnActiveSessionsChangedListener {

    private static final String logTag = RemoteControllerApi21.class.getSimpleName();
    /**
     * Notification listener component handed to every getActiveSessions and
     * addOnActiveSessionsChangedListener call.
     */
    private final ComponentName componentName;
    private final MediaSessionManager sessionManager;
    /**
     * Cleared by close; every reporting path checks it for null, so callbacks that arrive later
     * are dropped.
     */
    private IRemoteControllerListener listener;
    /**
     * The session currently followed, or null when none qualifies; it is replaced only through
     * switchController, so the callback registration moves with it.
     */
    private MediaController mediaController;

    RemoteControllerApi21(Context context, IRemoteControllerListener listener, ComponentName componentName) {
        if (debugEnabled) {
            logInfo(logTag, "RemoteControllerImplApi21()");
        }
        this.listener = listener;
        this.componentName = componentName;
        sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
    }

    /**
     * Returns null for a null controller, for missing playback info, or when the session's audio
     * usage is anything other than USAGE_MEDIA. Only the package name is filled in.
     */
    private static IRemoteController.PlayerInfo toPlayerInfo(MediaController controller) {
        IRemoteController.PlayerInfo playerInfo = null;
        if (controller != null) {
            MediaController.PlaybackInfo playbackInfo = controller.getPlaybackInfo();
            if (playbackInfo == null) {
                return null;
            }
            AudioAttributes audioAttributes = playbackInfo.getAudioAttributes();
            int usage = audioAttributes.getUsage();
            if (usage != AudioAttributes.USAGE_MEDIA) {
                if (debugEnabled) {
                    logDebug(logTag, "controller " + controller.getPackageName() + " has not MEDIA usage: " + usage);
                }
                return null;
            }
            playerInfo = new IRemoteController.PlayerInfo();
            playerInfo.packageName = controller.getPackageName();
            controller.getSessionActivity();
            Utils.getPlayerId(playerInfo.packageName);
        }
        return playerInfo;
    }

    // Maps a session playback state to the controller's own play state codes.
    private static int mapPlaybackState(int playbackState) {
        int rc;
        switch (playbackState) {
            case PlaybackState.STATE_STOPPED:
                rc = 1;
                break;
            case PlaybackState.STATE_PAUSED:
                rc = 2;
                break;
            case PlaybackState.STATE_PLAYING:
                rc = 3;
                break;
            case PlaybackState.STATE_FAST_FORWARDING:
                rc = 4;
                break;
            case PlaybackState.STATE_REWINDING:
                rc = 5;
                break;
            case PlaybackState.STATE_BUFFERING:
                rc = 8;
                break;
            case PlaybackState.STATE_ERROR:
                rc = 9;
                break;
            case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
                rc = 7;
                break;
            case PlaybackState.STATE_SKIPPING_TO_NEXT:
                rc = 6;
                break;
            // Any state not listed, such as STATE_NONE or STATE_CONNECTING, becomes -1.
            default:
                rc = -1;
        }
        return rc;
    }

    /**
     * A null input gives null. Otherwise the result holds the mapped state code and the position
     * the session last reported; for example, STATE_PAUSED at 42000 ms yields state 2 and position
     * 42000.
     */
    private static IRemoteController.PlayState toPlayState(PlaybackState playbackState) {
        IRemoteController.PlayState playState = null;
        if (playbackState != null) {
            playState = new IRemoteController.PlayState();
            playState.state = mapPlaybackState(playbackState.getState());
            playState.position = playbackState.getPosition();
        }
        return playState;
    }

    /**
     * Prefers METADATA_KEY_ART and reads METADATA_KEY_ALBUM_ART only when the first bitmap is
     * absent.
     */
    private static IRemoteController.Metadata toMetadata(MediaMetadata metadata) {
        IRemoteController.Metadata m = null;
        if (metadata != null) {
            m = new IRemoteController.Metadata();
            try {
                m.album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
                m.artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                m.title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                m.genres = metadata.getString(MediaMetadata.METADATA_KEY_GENRE);
                m.duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                m.albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
                if (m.albumArt == null) {
                    m.albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                }
            } catch (OutOfMemoryError error) {
                // If reading runs out of memory, the text fields are overwritten with placeholder
                // strings, while the duration and any art read before the failure keep whatever
                // values they had.
                error.printStackTrace();
                m.album = "!!Unknown album!!";
                m.artist = "!!Unknown artist!!";
                m.title = "!!Unknown track!!";
                m.genres = "!!Unknown genres!!";
            }
        }
        return m;
    }

    /**
     * From Android M the session manager calls this object directly. On older releases the shared
     * singleton wrapper is registered instead, and this object becomes its delegate.
     */
    private void registerSessionListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sessionManager.addOnActiveSessionsChangedListener(this, componentName);
        } else {
            OnActiveSessionsChangedListener.getInstance().setDelegate(this);
            sessionManager.addOnActiveSessionsChangedListener(OnActiveSessionsChangedListener.getInstance(), componentName);
        }
    }

    private void unregisterSessionListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sessionManager.removeOnActiveSessionsChangedListener(this);
        } else {
            // On older releases the wrapper stays registered with the session manager; only its
            // delegate is cleared, so its later callbacks stop there.
            OnActiveSessionsChangedListener.getInstance().clearDelegate();
        }
    }

    @Override
    public void close() {
        if (debugEnabled) {
            logInfo(logTag, "close()");
        }
        // Cleared first; from here on notifyListener and both callbacks return without reporting
        // anything.
        listener = null;
        unregisterSessionListener();

        if (mediaController != null) {
            mediaController.unregisterCallback(this);
        }
        mediaController = null;
    }

    /**
     * These getters read the followed controller afresh on each call and return null when no
     * controller is followed.
     */
    public PlayerInfo getPlayerInfo() {
        return mediaController != null ? toPlayerInfo(mediaController) : null;
    }

    public PlayState getPlayState() {
        return mediaController != null ? toPlayState(mediaController.getPlaybackState()) : null;
    }

    public Metadata getMetadata() {
        return mediaController != null ? toMetadata(mediaController.getMetadata()) : null;
    }

    @Override
    public void init() {
        if (debugEnabled) {
            logInfo(logTag, "init()");
        }
        registerSessionListener();
        // This list is fetched only to test whether it is empty; findActiveController queries the
        // sessions again to make the actual choice. With no active session at all, no controller
        // is chosen and the listener gets no initial snapshot.
        List<MediaController> controllers = sessionManager.getActiveSessions(componentName);
        if (controllers.size() > 0) {
            switchController(findActiveController());
            notifyListener();
        }
    }

    @Override
    public boolean next() {
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> list) {
        // Ignores the supplied list and rescans. The switch may set the followed controller to
        // null, and the listener is then sent a null player info.
        switchController(findActiveController());
        notifyListener();
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        if (null != listener) {
            listener.onMetadataUpdate(toMetadata(metadata));
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        // A null state argument falls back to the controller's current playback state; if that is
        // also null, nothing is reported.
        if (state == null) {
            if (mediaController != null) {
                state = mediaController.getPlaybackState();
            }
        }
        if (state != null) {
            if (null != listener) {
                listener.onPlayStateUpdate(toPlayState(state));
            }
        }
    }

    @Override
    public boolean pause() {
        // The combined PLAY_PAUSE key is sent only when the dedicated key was not handled on both
        // its down and its up dispatch.
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE) || sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    @Override
    public boolean play() {
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY) || sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    @Override
    public boolean previous() {
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    @Override
    public boolean seekTo(long position) {
        // The seek goes through the transport controls rather than a key event, and true is
        // returned even when no controller is followed.
        if (mediaController != null) {
            mediaController.getTransportControls().seekTo(position);
        }
        return true;
    }

    @Override
    public boolean stop() {
        return sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
    }

    // Both the down and the up event are always dispatched.
    private boolean sendMediaKey(int keyCode) {
        boolean rc = false;
        if (mediaController != null) {
            boolean down = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            boolean up = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            // Success requires both dispatches to be handled; with no controller the result is
            // false.
            rc = down && up;
        }
        return rc;
    }

    /**
     * The listener is read into a local once, so all three updates go to the same listener. Player
     * info is sent even when null, while a null play state or null metadata is skipped.
     */
    private void notifyListener() {
        IRemoteControllerListener l = listener;
        if (l != null) {
            l.onPlayerInfoUpdate(getPlayerInfo());
            IRemoteController.PlayState playState = getPlayState();
            if (playState != null) {
                l.onPlayStateUpdate(playState);
            }
            IRemoteController.Metadata metadata = getMetadata();
            if (metadata != null) {
                l.onMetadataUpdate(metadata);
            }
        }
    }

    /**
     * Unregistering before the swap keeps this object registered on at most one controller, so
     * callbacks from a session that is no longer chosen stop arriving. Passing null only detaches.
     */
    private void switchController(MediaController controller) {
        if (mediaController != null) {
            mediaController.unregisterCallback(this);
        }
        mediaController = controller;
        if (mediaController != null) {
            mediaController.registerCallback(this);
        }
    }

    /**
     * Walks the active sessions in the order the session manager returns them and keeps the first
     * one whose package Utils.getPlayerId maps to 3; returns null if none does.
     */
    private MediaController findActiveController() {
        MediaController rc = null;
        List<MediaController> controllers = sessionManager.getActiveSessions(componentName);
        if (controllers.size() > 0) {
            for (int i = 0; i < controllers.size(); i++) {
                if (debugEnabled) {
                    logDebug(logTag, "MediaController_ " + i + ": " + controllers.get(i).getPackageName());
                }
                if (3 == Utils.getPlayerId(controllers.get(i).getPackageName())) {
                    rc = controllers.get(i);
                    break;
                }
            }
        }
        return rc;
    }

    @Override
    public int getVersion() {
        // Reports the API level this implementation targets, not the level of the running device.
        return Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Process-wide wrapper used before Android M. One instance is registered with the session
     * manager and forwards each change to whichever delegate is set, or drops the change while
     * none is set.
     */
    private static class OnActiveSessionsChangedListener implements MediaSessionManager.OnActiveSessionsChangedListener {
        private static OnActiveSessionsChangedListener instance;
        private MediaSessionManager.OnActiveSessionsChangedListener delegate;

        private void clearDelegate() {
            delegate = null;
        }

        @Override
        public void onActiveSessionsChanged(List<MediaController> list) {
            if (delegate != null) {
                delegate.onActiveSessionsChanged(list);
            }
        }

        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        synchronized static OnActiveSessionsChangedListener getInstance() {
            if (instance == null) {
                instance = new OnActiveSessionsChangedListener();
            }
            return instance;
        }

        void setDelegate(MediaSessionManager.OnActiveSessionsChangedListener delegate) {
            this.delegate = delegate;
        }
    }
}
