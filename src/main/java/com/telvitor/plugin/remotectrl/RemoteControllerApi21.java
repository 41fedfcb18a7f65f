/*
 * Follows whichever media session is active on Lollipop and later, and exposes it through
 * IRemoteController. init subscribes to active-session changes, adopts the currently active
 * controller and starts a 3-second polling loop. Session-change callbacks, polling and this
 * object's MediaController.Callback methods keep one controller in mediaController and report it
 * through notifyListenerState. setMediaController moves the callback registration so updates come
 * only from that controller. play() can retry on a delay while no session exists, governed by
 * delayedStartAllowed. close() clears the listener, which stops polling, and drops all pending
 * handler work.
 */
package com.telvitor.plugin.remotectrl;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;

import com.telvitor.utils.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class RemoteControllerApi21 extends MediaController.Callback implements IRemoteController,
        MediaSessionManager.OnActiveSessionsChangedListener {

    private static final String TAG = RemoteControllerApi21.class.getSimpleName();
    private final MediaSessionManager sessionManager;
    private final ComponentName componentName;
    private MediaController mediaController;
    private IRemoteControllerListener listener;
    /**
     * Created with the constructing thread's Looper, so the polling loop and play retries run on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set by play() when no session exists; any other transport command clears it, and pending
     * retries check it before running, so clearing it cancels them.
     */
    private AtomicBoolean delayedStartAllowed = new AtomicBoolean(false);

    RemoteControllerApi21(Context context, IRemoteControllerListener listener, ComponentName componentName) {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "RemoteControllerImplApi21()");
        this.listener = listener;
        this.componentName = componentName;
        this.sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
    }

    /**
     * Without the required access, getActiveSessions throws SecurityException, which is treated
     * the same as having no active session (null).
     */
    private MediaController fetchActiveController() {
        try {
            List<MediaController> mediaControllerList =
                    sessionManager.getActiveSessions(componentName);
            return pickActiveController(mediaControllerList);
        } catch (SecurityException e) {

        }
        return null;
    }

    @Override
    public int getVersion() {
        return 21;
    }

    private void registerSessionListener() {
        try {
            // From M on, this object is registered directly; before M, registration goes through
            // the shared forwarder, and unregistering only clears the forwarder's target while
            // leaving it registered with the manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sessionManager.addOnActiveSessionsChangedListener(this,
                        componentName);
            } else {
                MediaSessionManager.OnActiveSessionsChangedListener listener =
                        OnActiveSessionsChangedListener.getInstance();
                // The forwarder holds one target, so this replaces any target set by an earlier
                // instance.
                OnActiveSessionsChangedListener.getInstance().setListener(this);
                sessionManager.addOnActiveSessionsChangedListener(listener,
                        componentName);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * PlayerInfo is always sent, even when null, so the listener learns that a player is gone.
     * State and metadata are sent only when non-null.
     */
    private void notifyListenerState() {
        if (listener != null) {
            PlayerInfo info = getPlayerInfo();
            listener.onPlayerInfoUpdate(info);
            PlayState playState = getPlayState();
            if (playState != null)
                listener.onPlayStateUpdate(playState);
            Metadata metadata = getMetadata();
            if (metadata != null)
                listener.onMetadataUpdate(metadata);
        }
    }

    private void unregisterSessionListener() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sessionManager.removeOnActiveSessionsChangedListener(this);
            } else {
                OnActiveSessionsChangedListener.getInstance().clearListener();
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "close()");
        // The listener is cleared before anything else, so late callbacks send nothing and
        // sessionChecker stops rescheduling itself.
        this.listener = null;
        unregisterSessionListener();
        if (mediaController != null) {
            mediaController.unregisterCallback(this);
        }
        mediaController = null;
        // Removes every pending post, both the session check and any delayed play retry.
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public void init() {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "init()");
        registerSessionListener();
        try {
            MediaController activeController = fetchActiveController();
            if (activeController != null) {
                setMediaController(activeController);
                notifyListenerState();
            }
            // Polling starts whether or not a session was found, so a player that starts later is
            // still picked up.
            scheduleSessionCheck();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean next() {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "next()");
        // Clearing the flag makes any pending play retry do nothing when it runs.
        delayedStartAllowed.set(false);
        if (mediaController != null) {
            mediaController.getTransportControls().skipToNext();
            return true;
        }
        return false;
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllerList) {
        // replace current controller and register callback
        MediaController activeController = pickActiveController(controllerList);
        RemoteControllerLogger.logDebug(TAG, "onActiveSessionsChanged(): " + (controllerList == null ? "null" : controllerList.size()));
        if (RemoteControllerLogger.enabled && controllerList != null) {
            int i = 0;
            String logMsg = "";
            for (MediaController c : controllerList) {
                logMsg += i++ + ": " + describeController(c) + "\n";
            }
            RemoteControllerLogger.logDebug(TAG, logMsg);
        }
        setMediaController(activeController);
        notifyListenerState();
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        if (listener != null)
            listener.onMetadataUpdate(toMetadata(metadata));
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logDebug(TAG, "onPlaybackStateChanged mListener: " + listener);
        PlaybackState tmp = state;
        // A callback without a state falls back to the held controller's current state.
        if (tmp == null && mediaController != null)
            tmp = mediaController.getPlaybackState();
        // Every playback update re-queries the active sessions. With no held controller or a
        // different package, the new one is adopted with a full report and the method returns; for
        // the same package, its state is used only if none was found yet.
        MediaController newController = fetchActiveController();
        if (newController != null) {
            MediaController oldController = mediaController;
            if (oldController == null) {
                setMediaController(newController);
                notifyListenerState();
                RemoteControllerLogger.logInfo(TAG, "replaced from missing controller");
                return;
            }
            PlaybackState newState = newController.getPlaybackState();
            if (!newController.getPackageName().equals(oldController.getPackageName())) {
                RemoteControllerLogger.logInfo(TAG, "replaced with different controller " + newController.getPackageName());
                setMediaController(newController);
                notifyListenerState();
                return;
            }
            if (newState != null && tmp == null) {
                RemoteControllerLogger.logInfo(TAG, "replaced state");
                tmp = newState;
            }
        }
        if (tmp != null && listener != null)
            listener.onPlayStateUpdate(toPlayState(tmp));
    }

    @Override
    public boolean pause() {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "pause()");
        delayedStartAllowed.set(false);
        if (mediaController != null) {
            mediaController.getTransportControls().pause();
            return true;
        }
        return false;
    }


    @Override
    public boolean play() {
        return playInternal(1);
    }

    @Override
    public boolean previous() {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "previous(): "
                    + Logger.buildStackTraceString(Thread.currentThread().getStackTrace()));
        delayedStartAllowed.set(false);
        if (mediaController != null) {
            mediaController.getTransportControls().skipToPrevious();
            return true;
        }
        return false;
    }

    @Override
    public boolean seekTo(long pos) {
        MediaController currentController = mediaController;
        RemoteControllerLogger.logDebug(TAG, "seekTo(): " + pos + ". " + currentController);
        if (currentController != null) {
            currentController.getTransportControls().seekTo(pos);
        }
        // Returns true even when no controller is held and nothing is sent.
        return true;
    }

    @Override
    public boolean stop() {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "stop()");
        delayedStartAllowed.set(false);
        if (mediaController != null) {
            mediaController.getTransportControls().stop();
            return true;
        }
        return false;
    }

    private void scheduleSessionCheck() {
        // Removing before posting keeps at most one check pending, so repeated init calls do not
        // multiply the loop.
        handler.removeCallbacks(sessionChecker);
        handler.postDelayed(sessionChecker, 3000);
    }

    /**
     * Runs every 3000 ms while a listener exists. It adopts a new controller when none was held,
     * when the package changed, or when the fresh and held controllers of one package report
     * different playback states. It drops the held controller when no session remains.
     */
    private final Runnable sessionChecker = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                MediaController newController = fetchActiveController();
                MediaController oldController = mediaController;
                if (newController != null) {
                    if (oldController == null) {
                        if (RemoteControllerLogger.enabled)
                            RemoteControllerLogger.logDebug(TAG, "mCheckSessionHandler: old is null, new is not null");
                        setMediaController(newController);
                        notifyListenerState();
                    } else if (!newController.getPackageName().equals(oldController.getPackageName())) {
                        if (RemoteControllerLogger.enabled)
                            RemoteControllerLogger.logDebug(TAG, "mCheckSessionHandler: package changed");
                        setMediaController(newController);
                        notifyListenerState();
                    } else {
                        PlaybackState newState = newController.getPlaybackState();
                        PlaybackState oldState = oldController.getPlaybackState();
                        if (newState != null && oldState != null && newState.getState() != oldState.getState()) {
                            if (RemoteControllerLogger.enabled)
                                RemoteControllerLogger.logDebug(TAG, "mCheckSessionHandler: playback state changed");
                            setMediaController(newController);
                            notifyListenerState();
                        }
                    }
                } else {
                    if (oldController != null) {
                        if (RemoteControllerLogger.enabled)
                            RemoteControllerLogger.logDebug(TAG, "mCheckSessionHandler: old is null, new is null");
                        setMediaController(null);
                        notifyListenerState();
                    }
                }
                // Rescheduling happens only inside the listener check, so the loop ends once
                // close() has cleared the listener.
                scheduleSessionCheck();
            }
        }
    };

    public Metadata getMetadata() {
        if (mediaController != null) {
            return toMetadata(mediaController.getMetadata());
        }
        return null;
    }

    public PlayState getPlayState() {
        if (mediaController != null) {
            return toPlayState(mediaController.getPlaybackState());
        }
        return null;
    }

    public PlayerInfo getPlayerInfo() {
        if (mediaController != null) {
            return toPlayerInfo(mediaController);
        }
        return null;
    }

    /**
     * Example trace with no session: play() calls this with 1, the flag is set, and scheduleRetry
     * posts attempts 2, 3, 4 and 5 at 2500 ms intervals. After attempt 5 also fails, the flag is
     * cleared and retrying stops, roughly 10 s after the first call. A success at any attempt
     * sends play and clears the flag.
     */
    private boolean playInternal(final int idx) {
        MediaController currentMediaController = mediaController;
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "play(" + idx + "): mediaController=" + currentMediaController);
        if (currentMediaController == null && listener != null) { // try to fetch controller and wait for it
            MediaController newController = fetchActiveController();
            if (newController != null) {
                setMediaController(newController);
                currentMediaController = mediaController;
            } else if (!delayedStartAllowed.get()) {
                delayedStartAllowed.set(true);
            }
            if (RemoteControllerLogger.enabled)
                RemoteControllerLogger.logInfo(TAG, "play(): mediaControllerNew=" + currentMediaController + ". mIsAllowDelayedStart=" + delayedStartAllowed);
        }
        if (currentMediaController == null) {
            scheduleRetry(idx);
            return false;
        }
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logInfo(TAG, "play(" + idx + "): successful");
        currentMediaController.getTransportControls().play();
        delayedStartAllowed.set(false);
        return true;
    }

    /**
     * Buffering counts as active so a player still loading is preferred over idle ones.
     */
    private static boolean isPlaybackActive(MediaController controller) {
        PlaybackState playbackState = controller.getPlaybackState();
        return playbackState != null && (playbackState.getState() == PlaybackState.STATE_PLAYING ||
                playbackState.getState() == PlaybackState.STATE_BUFFERING);
    }

    private void scheduleRetry(final int tryCount) {
        if (delayedStartAllowed.get()) {
            // tryCount is the attempt just made; retries are posted only after attempts 1 to 4.
            if (tryCount <= 4) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (RemoteControllerLogger.enabled)
                            RemoteControllerLogger.logInfo(TAG, "try play delayed=" + delayedStartAllowed);
                        // Rechecks the flag because another transport command or a successful play
                        // may have cleared it during the delay.
                        if (delayedStartAllowed.get()) {
                            playInternal(tryCount + 1);
                        }
                    }
                }, 2500);
            } else {
                delayedStartAllowed.set(false);
            }
        }
    }

    /**
     * The old controller's callback is unregistered before the swap so this object never gets
     * updates from two sessions; null is accepted and just leaves nothing registered.
     */
    private void setMediaController(MediaController controller) {
        if (RemoteControllerLogger.enabled)
            RemoteControllerLogger.logDebug(TAG, "setMediaController(): " + describeController(controller));
        if (RemoteControllerLogger.enabled) {
            RemoteControllerLogger.logDebug(TAG, "setMediaController trace: "
                    + Logger.buildStackTraceString(Thread.currentThread().getStackTrace()));
        }
        MediaController oldController = mediaController;
        if (oldController != null) {
            oldController.unregisterCallback(this);
        }
        mediaController = controller;
        if (controller != null) {
            controller.registerCallback(this);
        }
    }

    private static String describeController(MediaController c) {
        if (c == null)
            return "null";
        String descr;
        PlaybackState playbackState = c.getPlaybackState();
        MediaMetadata metadata = c.getMetadata();
        descr = c.getPackageName() + " session=" + c.getSessionToken().hashCode() + " ";
        descr += (metadata == null ? "metadata=null" :
                metadata.getString(MediaMetadata.METADATA_KEY_ARTIST) + "-" +
                metadata.getString(MediaMetadata.METADATA_KEY_TITLE)) + " ";
        descr += playbackState == null ? "playbackState=null" : playbackState.toString();
        return descr;
    }

    /**
     * Null or empty lists give null. Otherwise the first playing or buffering entry wins, else the
     * first entry: [A paused, B playing] gives B, and [A paused, B paused] gives A.
     */
    private static MediaController pickActiveController(List<MediaController> controllerList) {
        MediaController activeMediaController = null;
        if (controllerList != null) {
            int size = controllerList.size();

            if (size > 0) {
                activeMediaController = controllerList.get(0);
                if (isPlaybackActive(activeMediaController))
                    return activeMediaController;
                for (int i = 0; i < size; i++) {
                    MediaController mediaController = controllerList.get(i);
                    if (isPlaybackActive(mediaController)) {
                        activeMediaController = mediaController;
                        break;
                    }
                }
            }
        }
        return activeMediaController;
    }

    ////////////////////////////// Converters /////////////////////////

    private static PlayState toPlayState(PlaybackState state) {
        // The position comes from state.getPosition(), the last position the session reported.
        if (state != null) {
            PlayState playState = new PlayState();
            playState.state = convertState(state.getState());
            playState.statePosition = state.getPosition();
            if (RemoteControllerLogger.enabled)
                RemoteControllerLogger.logDebug(TAG, "playstate: " + playState.state);
            return playState;
        }
        return null;
    }

    /**
     * Missing text keys give null and a missing duration gives 0. Artwork prefers METADATA_KEY_ART
     * and falls back to METADATA_KEY_ALBUM_ART; albumArtist is filled from the genre key.
     */
    private static Metadata toMetadata(MediaMetadata data) {
        if (data != null) {
            Metadata metadata = new Metadata();
            try {
                metadata.album = data.getString(MediaMetadata.METADATA_KEY_ALBUM);
                metadata.artist = data.getString(MediaMetadata.METADATA_KEY_ARTIST);
                metadata.title = data.getString(MediaMetadata.METADATA_KEY_TITLE);
                metadata.albumArtist = data.getString(MediaMetadata.METADATA_KEY_GENRE);
                metadata.duration = data.getLong(MediaMetadata.METADATA_KEY_DURATION);
                metadata.artwork = data.getBitmap(MediaMetadata.METADATA_KEY_ART);
                if (metadata.artwork == null) {
                    metadata.artwork = data.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                }
                if (RemoteControllerLogger.enabled)
                    RemoteControllerLogger.logDebug(TAG, "metadata: " + metadata.artist + " " + metadata.title);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                metadata.album = "!!Unknown album!!";
                metadata.artist = "!!Unknown artist!!";
                metadata.title = "!!Unknown track!!";
                metadata.albumArtist = "!!Unknown genres!!";
            }
            return metadata;
        }
        return null;
    }

    /**
     * Returns null when the controller has no playback info or its audio usage is not USAGE_MEDIA,
     * so such sessions are reported to the listener as no player.
     */
    private static PlayerInfo toPlayerInfo(MediaController data) {
        PlayerInfo playerInfo = null;
        if (data != null) {

            MediaController.PlaybackInfo playbackInfo = data.getPlaybackInfo();
            if (playbackInfo == null) {
                return playerInfo;
            }
            AudioAttributes audioAttributes = playbackInfo.getAudioAttributes();
            int audioUsage = audioAttributes.getUsage();
            if (audioUsage != AudioAttributes.USAGE_MEDIA) {
                if (RemoteControllerLogger.enabled)
                    RemoteControllerLogger.logDebug(TAG, "controller " + data.getPackageName() + " has not MEDIA usage: " + audioUsage);
                return playerInfo;
            }


            playerInfo = new PlayerInfo();
            playerInfo.packageName = data.getPackageName();
            data.getSessionActivity();
            Utils.getSourceIndex(playerInfo.packageName);
            if (RemoteControllerLogger.enabled)
                RemoteControllerLogger.logDebug(TAG, "PlayerInfo: " + playerInfo.packageName);
        }
        return playerInfo;
    }

    /**
     * Produces the same codes as RemoteControllerApi19, e.g. STATE_PLAYING gives 3; skipping to
     * next and previous map to 6 and 7 like the skipping-forwards and backwards states there.
     * Unknown states give -1.
     */
    private static int convertState(int state) {
        switch (state) {
            case PlaybackState.STATE_STOPPED:
                return 1;
            case PlaybackState.STATE_PAUSED:
                return 2;
            case PlaybackState.STATE_PLAYING:
                return 3;
            case PlaybackState.STATE_FAST_FORWARDING:
                return 4;
            case PlaybackState.STATE_REWINDING:
                return 5;
            case PlaybackState.STATE_BUFFERING:
                return 8;
            case PlaybackState.STATE_ERROR:
                return 9;
            case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
                return 7;
            case PlaybackState.STATE_SKIPPING_TO_NEXT:
                return 6;
        }
        return -1;
    }

    /**
     * A process-wide forwarder used before M: it stays registered with the session manager and
     * passes each callback to its current target, and does nothing while the target is null.
     */
    private static class OnActiveSessionsChangedListener implements
            MediaSessionManager.OnActiveSessionsChangedListener {
        private MediaSessionManager.OnActiveSessionsChangedListener listener;
        private static OnActiveSessionsChangedListener instance = null;

        private OnActiveSessionsChangedListener() {
        }

        private void clearListener() {
            this.listener = null;
        }

        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
            if (listener != null)
                listener.onActiveSessionsChanged(controllers);
        }

        /**
         * Synchronized so concurrent first calls create only one instance.
         */
        static synchronized OnActiveSessionsChangedListener getInstance() {
            if (instance == null)
                instance = new OnActiveSessionsChangedListener();
            return instance;
        }

        void setListener(MediaSessionManager.OnActiveSessionsChangedListener listener) {
            this.listener = listener;
        }
    }
}
