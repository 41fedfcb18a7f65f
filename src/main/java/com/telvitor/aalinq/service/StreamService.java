package com.telvitor.aalinq.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import com.telvitor.connect.AALinQConnect;
import com.telvitor.dashlinq.routes.RouteManager;
import com.telvitor.dashlinq.utils.EqualizerHelper;
import com.telvitor.dashlinq.utils.EqualizerSettings;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT;
import com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginManager;
import com.telvitor.utils.Logger;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class StreamService extends Service implements IStreamService
{
    private class AALinQConnectCallback implements AALinQConnect.IAALinQConnectCallback {
        @Override
        public void onAccessoryConnected() {
            if (DEBUG) Logger.d(TAG, "AALinQConnectCallback.onAccessoryConnected()");
            // The hardware stream is connected before the route manager learns of the accessory,
            // and disconnected before it learns of the removal.
            mMediaStream.connectHardware();
            mRouteManager.onAccessoryConnected();
        }

        @Override
        public void onAccessoryDisconnected() {
            if (DEBUG) Logger.d(TAG, "AALinQConnectCallback.onAccessoryDisconnected()");
            mMediaStream.disconnectHardware();
            mRouteManager.onAccessoryDisconnected();
        }
    }

    class StreamBinder extends Binder {
        /**
         * Hands out the service instance itself, so only in-process clients can use this binder.
         */
        public StreamService getService() {
            return StreamService.this;
        }
    }

    public static final String TAG = "StreamService";

    /**
     * Holds the service weakly so the registered receiver does not keep it in memory; once
     * collected, broadcasts are ignored.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {

        private WeakReference<StreamService> mStreamService;

        ConnectivityReceiver(StreamService streamService) {
            mStreamService = new WeakReference<>(streamService);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTIVITY_ACTION is handled; null intents and other actions are dropped.
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                StreamService streamService = mStreamService.get();
                if (streamService != null) {
                    streamService.onInternetStatusChanged();
                }
            }
        }
    }

    public static final String SERVICECMD = "com.telvitor.aalinq.musicservicecommand";
    public static final String ACTION_START_MAIN_ACTIVITY = "com.telvitor.ACTION_START_MAIN_ACTIVITY";
    public static final String ACTION_START_WEATHER_ACTIVITY = "com.telvitor.ACTION_START_WEATHER_ACTIVITY";
    /**
     * Built from SERVICECMD, e.g. "com.telvitor.aalinq.musicservicecommand.audio_becoming_noisy".
     */
    public static final String ACTION_AUDIO_BECOMING_NOISY = SERVICECMD + ".audio_becoming_noisy";
    @Deprecated
    public static final String TOGGLEPAUSE_ACTION = SERVICECMD + ".togglepause";
    public static final String ACTIVATE_ACTION = SERVICECMD + ".activate";
    public static final String BROADCAST_STATE_ACTION = SERVICECMD + ".broadcaststate";
    public static final String UPDATE_WIDGET = "com.telvitor.aalinq.update.widget.and.notification";
    public static final String ACTION_UPDATE_MEDIA_SESSION = "telvitor.action.UPDATE_MEDIA_SESSION";
    public static final String ACTIVATE_MEDIA_SESSION_FOR_PLUGIN = "com.telvitor.action.ACTIVATE_MEDIA_SESSION_FOR_PLUGIN";

    public static final String PLAYBACK_COMPLETE = "com.telvitor.aalinq.playbackcomplete";

    // Command names.
    public static final String CMDNAME = "command";
    public static final String CMDPARAM = "name";
    public static final String CMDSTOP = "stop";
    public static final String CMDPAUSE = "pause";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDNEXT = "next";
    public static final String CMDNEXTLIST = "nextlist";
    public static final String CMDPREVIOUS = "previous";
    public static final String CMDPREVIOUSLIST = "previouslist";
    public static final String CMDFASTFORWARD = "fastforward";
    public static final String CMDREWIND = "rewind";
    public static final String CMDSTOPSEEK = "stopseek";
    public static final String CMDRESUME_IF_PAUSED = "resumeifpaused";

    public static final String SOURCE_WIDGET = "widget";
    public static final String SOURCE_NOTIFICATION = "notification";
    public static final String EXTRA_SOURCE = "source";

    public static final String CMD_ADB_CONNECTED = "adbconnected";
    public static final String CMD_ACCESSORY_CONNECTED = "accessoryconnected";
    private static final String ACTION_GROM_MODE = "com.telvitor.vline.intent.action.GROM_MODE";
    private static final String EXTRA_GROM_MODE_STATUS = "extra_mode_status";
    private static final int GROM_MODE_STATUS_OFF = 0;
    private static final int GROM_MODE_STATUS_ON = 1;

    public static final int PLAYBACKSERVICE_STATUS = 1;

    private static final int AUDIO_SESSION_OUTPUT_MIX = 0;

    /**
     * Message codes must stay distinct, since the service handler tells the messages apart by
     * these values.
     */
    private static final int MSG_SERVICE_HANDLER_COMMAND = 16;
    private static final int MSG_SERVICE_HANDLER_UPDATE_NOTIFICATION = 17;
    private static final int MSG_SERVICE_HANDLER_UPDATE_WIDGET = 18;
    private static final int MSG_SERVICE_HANDLER_STREAM_PLAYER_STATE_CHANGED = 19;
    private static final int MSG_SERVICE_HANDLER_UPDATE_SESSION = 20;
    private static final int MSG_HANDLER_DELAY = 500;

    public static final String EXTRA_NEED_START_FOREGROUND = "NEED_START_FOREGROUND";
    private static final boolean DEBUG = Logger.DEBUG;

    private volatile boolean mIsServiceInitialized;
    private volatile boolean mIsAutoStartPlayOnSwitchPlugin;
    private boolean mIsNeedCloseSystemDialog;
    private long mTemporaryControlSavedTrackPosition;

    // Current track info used for the media session
    private String mTrackTitle;
    private String mTrackAlbumName;
    private String mTrackArtistName;

    private boolean mIsRecevierRegistered = false;

    private MediaSessionCompat mMediaSession;
    private ComponentName mMediaButtonReceiver;
    private MediaMetadata mLastMediaMetadata = null;
    private boolean mDashLinQMediaActive = false;

    private LoadMoreTracksTask mLoadMoreTracksTask = null;
    private LoadTracksTask mLoadTracksTask = null;

    private final IBinder mBinder = new StreamBinder();

    /**
     * Both handlers run on the main looper, so commands and state updates are processed on the
     * main thread whatever thread posts them.
     */
    private EventHandler mEventHandler = new EventHandler(Looper.getMainLooper());
    private final Handler mServiceHandler = new Handler(Looper.getMainLooper(), new StreamServiceHandlerCallback());

    // Set to true when playback was paused because of a transient audio focus loss
    private boolean mPausedByTransientLossOfFocus = false;

    private long mStartSeekPos = 0;
    private long mStartSeekTime = 0;

    // stream player
    private final StreamPlayer mStreamPlayer = new StreamPlayer();
    private final RouteManager mRouteManager = new RouteManager();

    private final IRouteManager.IRouteManagerCallback mRouteManagerCallback = new RouteManagerCallback();
    private final PluginManager mPluginManager = new PluginManager();
    private final IPluginManager.IPluginManagerCallback mPluginManagerCallback = new PluginManagerCallback();
    private final MediaPlaybackHelper mMediaPlaybackHelper = new MediaPlaybackHelper();
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();
    private final AALinQConnect mAALinQConnect = new AALinQConnect();
    private final AALinQConnect.IAALinQConnectCallback mAALinQConnectCallback = new AALinQConnectCallback();
    private final StreamPlayerCallback mStreamPlayerCallback = new StreamPlayerCallback();

    private final MediaStream mMediaStream = new MediaStream();
    private final EqualizerHelper mEqualizerHelper = new EqualizerHelper();

    /**
     * Synchronized wrapper over a HashSet: registering the same callback twice keeps one entry,
     * and iterating still requires holding the set's lock.
     */
    private final Set<IStreamService.IStreamServiceCallback> mServiceCallbacks = Collections.synchronizedSet(new HashSet<IStreamService.IStreamServiceCallback>());

    private AudioManager mAudioManager;

    private ConnectivityManager mConnectivityManager;
    private ConnectivityReceiver mConnectivityReceiver;
    private boolean mIsFirstStart = true;

    private volatile IPlugin mCurrentFocusedPlugin;
    private SharedPreferences mPreferences;

    /**
     * Bound to the looper of the thread that constructs the service.
     */
    private final Handler mAutoStartHandler = new Handler();
    private volatile boolean mPendingForStartPlayback = false;
    private Handler mDelayHandlerPlayStateSaver = new Handler();

    private volatile boolean isVlineModeOff;
    private volatile boolean isAllowBluetoothStart;
    /**
     * Milliseconds per minute: 1000 * 60 = 60,000; HOURS_DIVIDE is then 60,000 * 60 = 3,600,000.
     */
    private static final int MINS_DIVIDE = 1000 * 60;
    private static final int HOURS_DIVIDE = MINS_DIVIDE * 60;
    private static final int SECONDS_IN_HOUR = 3600;
    private static final int SEEK_TIME_PERIOD = 250;
    private static final int REWIND_LENGTH = 30000;

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e("mBluetoothReceiver onReceive: isAllowBluetoothStart: " + isAllowBluetoothStart);
            // One-shot: the flag is cleared before anything else, so only the first broadcast
            // after arming can trigger auto play.
            if (isAllowBluetoothStart) {
                isAllowBluetoothStart = false;
                PluginID activePluginId = getActivePlugin();
                // Only A2DPSINK2 is nudged, and only when the GUI state is not already playing, to
                // avoid a second start.
                if (activePluginId != null && activePluginId == PluginID.A2DPSINK2) {
                    if (mMediaControlWrapper.getMediaState(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                        Logger.e("send broadcast to A2DPSINK2 plugin for start play");
                        sendBroadcast(new Intent("auto_play"));
                    }
                }
            }
        }
    };
    private Runnable mSaveStateRunnable =  new Runnable() {
        @Override
        public void run() {
            IPlugin focusedPlugin = mPluginManager.getFocusedPlugin();
            // The saved auto-play flag follows the GUI playback state at the moment the runnable
            // runs, not when it was posted.
            boolean isPlay = getMediaControl().getMediaState(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
            saveNeedAutoPlayOnStart(focusedPlugin, isPlay);
        }
    };

    private BroadcastReceiver mScreenModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast cancels any pending auto-start, including broadcasts without a valid
            // mode extra.
            mAutoStartHandler.removeCallbacksAndMessages(null);
            if (intent != null && intent.getAction() != null && intent.hasExtra(EXTRA_GROM_MODE_STATUS)) {
                int mode = intent.getIntExtra(EXTRA_GROM_MODE_STATUS, -1);
                Logger.e("mScreenModeReceiver came status mode:" + mode);
                switch (mode) {
                    case GROM_MODE_STATUS_OFF:
                        Logger.e("mScreenModeReceive: GROM_MODE_STATUS_OFF");
                        processGromModeOff();
                        break;
                    case GROM_MODE_STATUS_ON:
                        // ON is handled only after an OFF; clearing the flag makes repeated ON
                        // broadcasts do nothing.
                        if (isVlineModeOff) {
                            isVlineModeOff = false;
                            // Evaluated before the last active plugin is restored, so the answer
                            // reflects the state at the moment the mode switched on.
                            boolean needPlay = isStoppedPlayerByAction();
                            Logger.e("mScreenModeReceive: GROM_MODE_STATUS_ON");
                            mPluginManager.restoreLastActivePlugin();
                            sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_SCREEN_ON, null);
                            if (needPlay) {
                                IPlugin focusedPlugin = mPluginManager.getFocusedPlugin();
                                if (focusedPlugin != null) {
                                    if (focusedPlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE)) {
                                        // Bluetooth sink plugins are not started here; the flag
                                        // arms mBluetoothReceiver to start them on its next
                                        // broadcast.
                                        if (focusedPlugin.getID() != PluginID.A2DPSINK && focusedPlugin.getID() != PluginID.A2DPSINK2) {
                                            playIfNeed(false);
                                        } else {
                                            isAllowBluetoothStart = true;
                                        }
                                    } else {
                                        // Plugins that cannot be controlled through media control
                                        // are started by a delayed launch instead.
                                        launchPlayDelayedForPluginExists(focusedPlugin);
                                    }
                                }
                            }
                        }
                }
            }
        }
    };

    private boolean mIsNeedRequestAudioFocusAfterAudioFocusCanDuck = false;
    private boolean mIsAudioFocusLassTransientCanDuck = false;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        private EqualizerSettings mEqSettings = null;

        @Override
        public void onAudioFocusChange(final int focusChange) {
            if (Logger.DEBUG) Logger.d(TAG, "### AUDIO FOCUS ### focusChange= " + focusChange);
            boolean hasOwnAudioTrack = false;
            boolean playing = true;
            // Read once into a local so every check in this call sees the same plugin, even if the
            // volatile field changes meanwhile.
            final IPlugin focPlugin = mCurrentFocusedPlugin;
            if (focPlugin != null) {
                try {
                    // Only the exact string "true" counts; null, any other value or
                    // NotSupportedException leave the built-in stream player in charge of the
                    // audio.
                    String property = focPlugin.getProperty(IPlugin.PLUGIN_PROPERTY.PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK);
                    hasOwnAudioTrack = "true".equals(property);
                } catch (IPlugin.NotSupportedException e) {
                }
            }
            final StreamPlayer sp = mStreamPlayer;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Logger.d(TAG, "### AUDIO FOCUS LOSS TRANSIENT_CAN_DUCK###");
                    // Plugins with their own audio track get media control events; otherwise the
                    // shared MediaStream and StreamPlayer are ducked directly.
                    if ((focPlugin != null) && (hasOwnAudioTrack)) {
                        onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_DUCK);
                    } else {
                        mMediaStream.ducking(true);
                        sp.ducking(true);
                    }
                    // Remembered so the next GAIN undoes the ducking instead of resuming playback.
                    mIsAudioFocusLassTransientCanDuck = true;
                    mAALinQConnect.onAudiofocusChanged(focusChange, false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Logger.d(TAG, "### AUDIO FOCUS LOSS TRANSIENT###");
                    if ((focPlugin != null) && (hasOwnAudioTrack)) {
                        IMediaControl mediaControl = getMediaControl();
                        // The flag is set only if something was actually playing, so a later GAIN
                        // never starts playback the user had paused.
                        if (mediaControl.getMediaState(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY){
                            mPausedByTransientLossOfFocus = true;
                        }
                        onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                    } else {
                        if (isPlaying()){
                            mPausedByTransientLossOfFocus = true;
                        }
                        sp.pause();
                    }
                    mAALinQConnect.onAudiofocusChanged(focusChange, false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Logger.d(TAG, "### AUDIO FOCUS LOSS ###");
                    // A permanent loss clears the resume flag below, so the next GAIN will not
                    // restart playback on its own.
                    savePlayerFocused(false);
                    if ((focPlugin != null) && (hasOwnAudioTrack)) {
                        onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                    } else {
                        sp.pause();
                        // Only the built-in player path releases the media session; a plugin with
                        // its own track is just paused.
                        setSessionState(false, 0);
                        activateMediaSession(false);
                    }
                    mPausedByTransientLossOfFocus = false;
                    mAALinQConnect.onAudiofocusChanged(focusChange, false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Logger.d(TAG, "### AUDIO FOCUS GAIN###");
                    savePlayerFocused(true);
                    boolean needSendResumeCon = false;
                    // The ducking branch takes precedence: if both flags are set, only unducking
                    // happens and mPausedByTransientLossOfFocus stays true.
                    if(mIsAudioFocusLassTransientCanDuck) {
                        mIsAudioFocusLassTransientCanDuck = false;
                        if ((focPlugin != null) && (hasOwnAudioTrack)) {
                            onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_UNDUCK);
                        } else {
                            mMediaStream.ducking(false);
                            sp.ducking(false);
                        }
                        // A focus request that was deferred while ducked is re-issued once, after
                        // volume is restored.
                        if(mIsNeedRequestAudioFocusAfterAudioFocusCanDuck) {
                            mIsNeedRequestAudioFocusAfterAudioFocusCanDuck = false;
                            requestAudioFocus();
                        }
                    } else if (mPausedByTransientLossOfFocus) {
                        if ((focPlugin != null) && (hasOwnAudioTrack)) {
                            onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                            // Resume is reported to the connection only when the built-in player
                            // restarted; a plugin's own track gives false.
                            playing = false;
                        } else {
                            sp.play();
                        }
                        mPausedByTransientLossOfFocus = false;
                        needSendResumeCon = playing;
                    }
                    mAALinQConnect.onAudiofocusChanged(focusChange, needSendResumeCon);
                    break;
                default:
                    Logger.d(TAG, "### UNKNOWN FOCUS UPDATE ###");
                    break;
            }
        }
    };

    MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String action = mediaButtonEvent.getAction();
            Logger.d(TAG, "action=" + action);
            KeyEvent event = (KeyEvent) mediaButtonEvent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return false;
            }
            int keycode = event.getKeyCode();
            int action1 = event.getAction();
            int repeatCount = event.getRepeatCount();

            Logger.d(TAG, "MediaSession.Callback mediaButtonEvent " + keycode + " action " + action1);

            String cmd = null;

            // Every key release is consumed; only releasing rewind or fast-forward yields a
            // command, ending the seek started on key down.
            if (action1 == KeyEvent.ACTION_UP) {
                // rewind or fast-forward released: stop seeking
                if (keycode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                        keycode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    cmd = CMDSTOPSEEK;
                }
                if (cmd != null) {
                    sendCommandIntoServiceHandler(cmd);
                }
                return true;
            }

            switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // Play, pause, play/pause and headset hook all map to a toggle, so a plain
                    // PLAY key pauses when already playing.
                    cmd = CMDTOGGLEPAUSE;
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    cmd = CMDSTOP;
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    cmd = CMDNEXT;
                    break;

                case KeyEvent.KEYCODE_PROG_RED:
                    cmd = CMDNEXTLIST;
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    cmd = CMDPREVIOUS;
                    break;

                case KeyEvent.KEYCODE_PROG_GREEN:
                    cmd = CMDPREVIOUSLIST;
                    break;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // Only the first key-down of a held key starts seeking; auto-repeat events are
                    // swallowed until the release stops it.
                    if (repeatCount == 0) {
                        cmd = CMDFASTFORWARD;
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (repeatCount == 0) {
                        cmd = CMDREWIND;
                    }
                    break;

                default:
                    break;
            }

            if (cmd != null) {
                sendCommandIntoServiceHandler(cmd);
            }
            // Unmapped keys are still reported as handled; only an intent without a KeyEvent
            // returns false.
            return true;
        }

        @Override
        public void onSeekTo(long pos) {
            // The position in milliseconds is narrowed to int, so it must stay below 2,147,483,647
            // (about 24.8 days).
            onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, (int)pos);
        }
    };

    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.DEBUG)
                Logger.d(TAG, "onReceive, " + Logger.intentToString(intent));

            IMediaDB mediaDB = null;
            try {
                // Before the service is initialized getMediaDB throws, the receiver returns, and
                // the broadcast is lost.
                mediaDB = getMediaDB();
            } catch (IStreamService.NotInitializedException e) {
                e.printStackTrace();
            }

            if ((intent == null) || (mediaDB == null)) {
                return;
            }
            intent.getExtras();
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case UPDATE_WIDGET:
                // The deprecated toggle action is handled like a widget refresh: the notification
                // update is posted 500 ms later, the session refreshes immediately.
                case TOGGLEPAUSE_ACTION:
                    if (Logger.DEBUG) {
                        Logger.v(TAG, "update widget, notification, look screen");
                    }
                    sendIntoServiceHandler(MSG_SERVICE_HANDLER_UPDATE_NOTIFICATION, MSG_HANDLER_DELAY);
                    updateSession();
                    break;
                case ACTION_UPDATE_MEDIA_SESSION:
                    updateSession();
                    sendBroadcastMediaState();
                    sendBroadcastPlayState();
                    break;
                default:
                    break;
            }
        }
    };
}
