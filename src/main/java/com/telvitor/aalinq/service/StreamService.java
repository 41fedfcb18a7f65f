/*
 * Runs playback as an Android service that owns the stream player, media session, audio focus,
 * plugin and route managers and the accessory link, and sends transport requests through one
 * IMediaControl wrapper. Media keys, widget and notification intents become command strings queued
 * on a main-thread handler, which call MediaControlWrapper.onEvent; that either forwards to the
 * focused plugin's own control or drives StreamPlayer with MediaPlaybackHelper. Player callbacks
 * return through handlers to onCallbackEvent, which informs the accessory link, service callbacks
 * and plugin preferences. initService must run, via bind or start, before the managers are handed
 * out; TTS and temporary-control hand-offs share mMediaSync and a request queue.
 */
package com.telvitor.aalinq.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.config.Config;
import com.telvitor.connect.AALinQConnect;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.receiver.MediaButtonIntentReceiver;
import com.telvitor.dashlinq.routes.RouteManager;
import com.telvitor.dashlinq.service.LocationService;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.WeatherActivity;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.ui.dialogs.CustomMenuActivity;
import com.telvitor.dashlinq.ui.fragment.BaseFragment;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.dashlinq.utils.EqualizerHelper;
import com.telvitor.dashlinq.utils.EqualizerSettings;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.dashlinq.utils.StreamServiceUtils;
import com.telvitor.dashlinq.utils.cover.CoverHelper;
import com.telvitor.dashlinq.utils.cover.CustomNotificationTarget;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.cover.ImageSize;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT;
import com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginManager;
import com.telvitor.plugin.generic.ui.dialogs.AddToPlaylistActivity;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.NotificationManagerUtils;
import com.telvitor.utils.ServiceUtils;
import com.telvitor.utils.Size;
import com.telvitor.utils.ViewUtils;
import com.telvitor.vline.VLineManager;
import com.telvitor.vline.VLineVBaseManager;
import com.telvitor.webapi.GROMConnectPurchaseTask;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * StreamService is responsible for stream music and handle request from the UI
 */
@SuppressWarnings({"FieldCanBeLocal"})
@ParametersAreNonnullByDefault
public final class StreamService extends Service implements IStreamService
{
    // Receives accessory connect and disconnect from mAALinQConnect, registered in onCreate. Each
    // event is passed to the shared MediaStream first, so its hardware side is switched, and then
    // to the route manager, which may report a route change back through RouteManagerCallback.
    private class AALinQConnectCallback implements AALinQConnect.IAALinQConnectCallback {
        @Override
        public void onAccessoryConnected() {
            if (DEBUG) Logger.d(TAG, "AALinQConnectCallback.onAccessoryConnected()");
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

    // Handed to clients by onBind after initService has run, so a client in the same process gets
    // the live service object and can call its public methods directly.
    class StreamBinder extends Binder {
        public StreamService getService() {
            return StreamService.this;
        }
    }

    public static final String TAG = "StreamService";

    // Holds the service through a WeakReference, so the registered receiver does not keep the
    // service object reachable. It is registered in initService and unregistered in onDestroy;
    // once the service has been collected, broadcasts are dropped.
    private static class ConnectivityReceiver extends BroadcastReceiver {

        private WeakReference<StreamService> mStreamService;

        ConnectivityReceiver(StreamService streamService) {
            mStreamService = new WeakReference<>(streamService);
        }

        /**
         * Only CONNECTIVITY_ACTION is acted on; the service then re-reads the active network
         * itself in onInternetStatusChanged instead of trusting the intent extras.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                StreamService streamService = mStreamService.get();
                if (streamService != null) {
                    streamService.onInternetStatusChanged();
                }
            }
        }
    }

    // Prefix for the service's command actions; registerWidgetReceiver and onCommand repeat the
    // resulting values as string literals, so a change here must be made there too.
    public static final String SERVICECMD = "com.telvitor.aalinq.musicservicecommand";
    public static final String ACTION_START_MAIN_ACTIVITY = "com.telvitor.ACTION_START_MAIN_ACTIVITY";
    public static final String ACTION_START_WEATHER_ACTIVITY = "com.telvitor.ACTION_START_WEATHER_ACTIVITY";
    /**
     * Built from SERVICECMD, e.g. "com.telvitor.aalinq.musicservicecommand.audio_becoming_noisy".
     */
    public static final String ACTION_AUDIO_BECOMING_NOISY = SERVICECMD + ".audio_becoming_noisy";
    // Still matched in mIntentReceiver and onStartCommand, and broadcast by play, pause, stop and
    // sendBroadcastTogglePauseAction to make listeners refresh their play state.
    @Deprecated
    public static final String TOGGLEPAUSE_ACTION = SERVICECMD + ".togglepause";
    // onCommand matches this value, ACTIVATE_MEDIA_SESSION_FOR_PLUGIN, BROADCAST_STATE_ACTION and
    // ACTION_AUDIO_BECOMING_NOISY by their literal strings.
    public static final String ACTIVATE_ACTION = SERVICECMD + ".activate";
    public static final String BROADCAST_STATE_ACTION = SERVICECMD + ".broadcaststate";
    // Broadcast by setTrack and by the progress handler when the track text changes;
    // mIntentReceiver answers it with a delayed notification refresh and an immediate media
    // session update.
    public static final String UPDATE_WIDGET = "com.telvitor.aalinq.update.widget.and.notification";
    // On receipt mIntentReceiver refreshes the session and re-broadcasts both the metadata and the
    // play-state intents.
    public static final String ACTION_UPDATE_MEDIA_SESSION = "telvitor.action.UPDATE_MEDIA_SESSION";
    public static final String ACTIVATE_MEDIA_SESSION_FOR_PLUGIN = "com.telvitor.action.ACTIVATE_MEDIA_SESSION_FOR_PLUGIN";

    public static final String PLAYBACK_COMPLETE = "com.telvitor.aalinq.playbackcomplete";

    // Command names.
    public static final String CMDNAME = "command";
    public static final String CMDPARAM = "name";
    // Command values carried in the "command" extra or produced by media keys;
    // StreamServiceHandlerCallback dispatches them by the same literal strings, and an unknown
    // value is only logged there.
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

    // Values of the "source" extra; onStartCommand checks for "notification" to decide whether the
    // system dialogs are closed when playback stops.
    public static final String SOURCE_WIDGET = "widget";
    public static final String SOURCE_NOTIFICATION = "notification";
    public static final String EXTRA_SOURCE = "source";

    // Command values that make onStartCommand open the ADB or USB accessory link before
    // initialising the service and starting the launcher.
    public static final String CMD_ADB_CONNECTED = "adbconnected";
    public static final String CMD_ACCESSORY_CONNECTED = "accessoryconnected";
    // Action of the GROM mode broadcast that mScreenModeReceiver is registered for in onCreate.
    private static final String ACTION_GROM_MODE = "com.telvitor.vline.intent.action.GROM_MODE";
    // Integer extra read with a default of -1, which matches neither status, so a broadcast
    // without a valid value only clears the pending autostart.
    private static final String EXTRA_GROM_MODE_STATUS = "extra_mode_status";
    private static final int GROM_MODE_STATUS_OFF = 0;
    private static final int GROM_MODE_STATUS_ON = 1;

    public static final int PLAYBACKSERVICE_STATUS = 1;

    // Audio session 0 is the global output mix, so on VLine the equalizer in onCreate applies to
    // all output instead of to one player's session.
    private static final int AUDIO_SESSION_OUTPUT_MIX = 0;

    // Message ids for mServiceHandler; 16, 17, 19 and 20 are the same numbers as the constants
    // that StreamServiceHandlerCallback switches on.
    private static final int MSG_SERVICE_HANDLER_COMMAND = 16;
    private static final int MSG_SERVICE_HANDLER_UPDATE_NOTIFICATION = 17;
    private static final int MSG_SERVICE_HANDLER_UPDATE_WIDGET = 18;
    private static final int MSG_SERVICE_HANDLER_STREAM_PLAYER_STATE_CHANGED = 19;
    private static final int MSG_SERVICE_HANDLER_UPDATE_SESSION = 20;
    // Delay in ms before a notification refresh requested by mIntentReceiver runs; a newer request
    // within this time replaces the pending one.
    private static final int MSG_HANDLER_DELAY = 500;

    // Extra checked in onStartCommand by its literal name; when true, the service calls
    // startForegroundAndNotification after handling the command.
    public static final String EXTRA_NEED_START_FOREGROUND = "NEED_START_FOREGROUND";
    private static final boolean DEBUG = Logger.DEBUG;

    // Set once by initService and cleared in onDestroy. It makes initService idempotent, guards
    // getPluginManager and getRouteManager, decides which teardown onDestroy runs, and blocks
    // saveNeedAutoPlayOnStart before initialisation.
    private volatile boolean mIsServiceInitialized;
    // Set when a plugin is deactivated outside VLine and without a hardware link, to whether the
    // player was playing; the next activation reads it to resume playback and then resets it.
    private volatile boolean mIsAutoStartPlayOnSwitchPlugin;
    // True when the last toggle came from the notification; updateNotification uses it once to
    // broadcast ACTION_CLOSE_SYSTEM_DIALOGS when playback stops, then clears it.
    private boolean mIsNeedCloseSystemDialog;
    // Playback position saved when temporary control is granted; the next SET_TRACK from the
    // hardware side with a seek of 0 starts at this position and resets it to 0.
    private long mTemporaryControlSavedTrackPosition;

    // Current track info used for the media session
    private String mTrackTitle;
    // Compared with the player's current track on each progress tick; a change in any of the three
    // strings sends one widget-and-notification broadcast and updates all three.
    private String mTrackAlbumName;
    private String mTrackArtistName;

    // Lets registerWidgetReceiver unregister mIntentReceiver before registering it again, so a
    // second call does not leave two registrations.
    private boolean mIsRecevierRegistered = false;

    // Created in createMediaSession during initService; null before that, which is why
    // setSessionState catches exceptions and the other users check for null.
    private MediaSessionCompat mMediaSession;
    // Component passed to the media session as its media-button receiver; initService builds it
    // before createMediaSession uses it.
    private ComponentName mMediaButtonReceiver;
    // Last metadata pushed to the session; updateSessionMeta returns early when a new
    // MediaMetadata equals it, so repeated calls for the same track skip the cover load.
    private MediaMetadata mLastMediaMetadata = null;
    // Only changed on VLine: play sets it, pause, stop and the stop command clear it.
    // getMediaState reports it as mNeedAutoplay through isNeedAutoplay.
    private boolean mDashLinQMediaActive = false;

    // At most one loader of each kind is kept; starting a new one cancels the running one, and
    // getMediaState reports waiting while either is running.
    private LoadMoreTracksTask mLoadMoreTracksTask = null;
    private LoadTracksTask mLoadTracksTask = null;

    private final IBinder mBinder = new StreamBinder();

    // Main-looper handler for track completion, progress, track updates and the repeating seek
    // steps; on Android O and later it also receives the audio focus callbacks.
    private EventHandler mEventHandler = new EventHandler(Looper.getMainLooper());
    // Main-looper handler that runs commands and notification, session and state updates one at a
    // time through StreamServiceHandlerCallback.
    private final Handler mServiceHandler = new Handler(Looper.getMainLooper(), new StreamServiceHandlerCallback());

    // Set to true when playback was paused because of a transient audio focus loss
    private boolean mPausedByTransientLossOfFocus = false;

    // Anchor for scanForward and scanBackward: the position and wall-clock time from which each
    // seek step measures its offset.
    private long mStartSeekPos = 0;
    private long mStartSeekTime = 0;

    // stream player
    private final StreamPlayer mStreamPlayer = new StreamPlayer();
    // Told about accessory changes by AALinQConnectCallback; initService registers
    // mRouteManagerCallback on it and initialises it with the shared preferences.
    private final RouteManager mRouteManager = new RouteManager();

    private final IRouteManager.IRouteManagerCallback mRouteManagerCallback = new RouteManagerCallback();
    // Drives plugin activation; its events reach PluginManagerCallback, which sets
    // mCurrentFocusedPlugin and rewires player, media control and accessory link.
    private final PluginManager mPluginManager = new PluginManager();
    private final IPluginManager.IPluginManagerCallback mPluginManagerCallback = new PluginManagerCallback();
    private final MediaPlaybackHelper mMediaPlaybackHelper = new MediaPlaybackHelper();
    // Every transport request passes through this wrapper, which chooses between the plugin's own
    // control and local playback.
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();
    private final AALinQConnect mAALinQConnect = new AALinQConnect();
    private final AALinQConnect.IAALinQConnectCallback mAALinQConnectCallback = new AALinQConnectCallback();
    private final StreamPlayerCallback mStreamPlayerCallback = new StreamPlayerCallback();

    // Shared by AALinQConnect (initialised in onCreate) and StreamPlayer (initialised in
    // initService); route and ducking changes are applied to it directly.
    private final MediaStream mMediaStream = new MediaStream();
    private final EqualizerHelper mEqualizerHelper = new EqualizerHelper();

    // Listeners added through addCallback; sendStreamServiceEvent iterates it for every service
    // and media-state event, and onDestroy empties it.
    private final Set<IStreamService.IStreamServiceCallback> mServiceCallbacks = Collections.synchronizedSet(new HashSet<IStreamService.IStreamServiceCallback>());

    // Assigned in initService; abandonAudioFocus does nothing while it is still null.
    private AudioManager mAudioManager;

    // Null before initService, in which case isInternetAvailable reports false.
    private ConnectivityManager mConnectivityManager;
    private ConnectivityReceiver mConnectivityReceiver;
    // True from onCreate until the first successful plugin activation; several autoplay rules in
    // PluginManagerCallback apply only on that first activation.
    private boolean mIsFirstStart = true;

    // Set when a plugin is activated and cleared on deactivation; the focus listener,
    // getActivePlugin and state saving read this field instead of asking the plugin manager.
    private volatile IPlugin mCurrentFocusedPlugin;
    // Default shared preferences, assigned in onCreate; holds the isPlayerFocused and
    // isStoppedPlayerByAction flags that survive a restart.
    private SharedPreferences mPreferences;

    // Holds the pending delayed playback start. Each new scheduling and each GROM mode broadcast
    // first removes all its callbacks, so at most one autostart waits at a time.
    private final Handler mAutoStartHandler = new Handler();
    // Set when PLAY was sent for an internet plugin while offline; onInternetStatusChanged retries
    // playback when the network returns and this is still set.
    private volatile boolean mPendingForStartPlayback = false;
    // Debounces saving of the autoplay flag; see saveNeedAutoPlayOnStartDelayed.
    private Handler mDelayHandlerPlayStateSaver = new Handler();

    // isVlineModeOff is true from processGromModeOff until the next GROM ON broadcast;
    // isAllowBluetoothStart is a one-shot permission for the next Bluetooth connection to start
    // A2DPSINK2 playback.
    private volatile boolean isVlineModeOff;
    private volatile boolean isAllowBluetoothStart;
    // Milliseconds per minute (60000) and per hour (3600000), used to split positions for the
    // VBase display.
    private static final int MINS_DIVIDE = 1000 * 60;
    private static final int HOURS_DIVIDE = MINS_DIVIDE * 60;
    private static final int SECONDS_IN_HOUR = 3600;
    // Interval in ms between seek steps, giving four steps per second while a seek key is held.
    private static final int SEEK_TIME_PERIOD = 250;
    // Jump length in ms for the replay and rewind buttons in onUIEvent, that is 30 seconds.
    private static final int REWIND_LENGTH = 30000;

    // Registered for Bluetooth ACL_CONNECTED in onCreate. The flag is cleared before anything
    // else, so only the first connection after it was set can act; playback is started only for
    // A2DPSINK2 and only when not already playing.
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e("mBluetoothReceiver onReceive: isAllowBluetoothStart: " + isAllowBluetoothStart);
            if (isAllowBluetoothStart) {
                isAllowBluetoothStart = false;
                PluginID activePluginId = getActivePlugin();
                if (activePluginId != null && activePluginId == PluginID.A2DPSINK2) {
                    if (mMediaControlWrapper.getMediaState(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                        Logger.e("send broadcast to A2DPSINK2 plugin for start play");
                        sendBroadcast(new Intent("auto_play"));
                    }
                }
            }
        }
    };
    // Runs 1.5 s after the last scheduling and reads the focused plugin and GUI play state at that
    // moment, so a burst of state changes stores only the final state.
    private Runnable mSaveStateRunnable =  new Runnable() {
        @Override
        public void run() {
            IPlugin focusedPlugin = mPluginManager.getFocusedPlugin();
            boolean isPlay = getMediaControl().getMediaState(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
            saveNeedAutoPlayOnStart(focusedPlugin, isPlay);
        }
    };

    // Handles the GROM mode broadcast. OFF deactivates the plugin through processGromModeOff. ON
    // acts only after a previous OFF: it restores the last plugin, tells listeners the screen is
    // on and, if playback was running at OFF, schedules it to resume.
    private BroadcastReceiver mScreenModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any pending autostart is dropped first, so a mode change cancels a delayed start
            // scheduled for the previous mode.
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
                        if (isVlineModeOff) {
                            isVlineModeOff = false;
                            // Read before restoreLastActivePlugin, because on VLine the activation
                            // handler stores false for this flag.
                            boolean needPlay = isStoppedPlayerByAction();
                            Logger.e("mScreenModeReceive: GROM_MODE_STATUS_ON");
                            mPluginManager.restoreLastActivePlugin();
                            sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_SCREEN_ON, null);
                            if (needPlay) {
                                IPlugin focusedPlugin = mPluginManager.getFocusedPlugin();
                                if (focusedPlugin != null) {
                                    if (focusedPlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE)) {
                                        // Controllable non-Bluetooth plugins start playing at
                                        // once; the two Bluetooth sink plugins wait for the next
                                        // ACL connection through isAllowBluetoothStart; other
                                        // plugins start after one second if still focused.
                                        if (focusedPlugin.getID() != PluginID.A2DPSINK && focusedPlugin.getID() != PluginID.A2DPSINK2) {
                                            playIfNeed(false);
                                        } else {
                                            isAllowBluetoothStart = true;
                                        }
                                    } else {
                                        launchPlayDelayedForPluginExists(focusedPlugin);
                                    }
                                }
                            }
                        }
                }
            }
        }
    };

    // mIsAudioFocusLassTransientCanDuck is set by a duck loss and cleared by the next gain; while
    // it is set requestAudioFocus only sets mIsNeedRequestAudioFocusAfterAudioFocusCanDuck, and
    // the gain handler then makes the real request.
    private boolean mIsNeedRequestAudioFocusAfterAudioFocusCanDuck = false;
    private boolean mIsAudioFocusLassTransientCanDuck = false;
    // Plugins whose PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK is "true" get focus changes as media
    // control events; otherwise the service ducks or pauses its own stream and player. Each
    // handled change is reported to the accessory link.
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        private EqualizerSettings mEqSettings = null;

        @Override
        public void onAudioFocusChange(final int focusChange) {
            if (Logger.DEBUG) Logger.d(TAG, "### AUDIO FOCUS ### focusChange= " + focusChange);
            // A plugin without the property, or one that throws NotSupportedException, is treated
            // as not having its own track.
            boolean hasOwnAudioTrack = false;
            boolean playing = true;
            final IPlugin focPlugin = mCurrentFocusedPlugin;
            if (focPlugin != null) {
                try {
                    String property = focPlugin.getProperty(IPlugin.PLUGIN_PROPERTY.PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK);
                    hasOwnAudioTrack = "true".equals(property);
                } catch (IPlugin.NotSupportedException e) {
                }
            }
            final StreamPlayer sp = mStreamPlayer;
            switch (focusChange) {
                // On Android O and later setWillPauseWhenDucked makes the system send this case to
                // the listener instead of lowering the volume itself.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Logger.d(TAG, "### AUDIO FOCUS LOSS TRANSIENT_CAN_DUCK###");
                    if ((focPlugin != null) && (hasOwnAudioTrack)) {
                        onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_DUCK);
                    } else {
                        mMediaStream.ducking(true);
                        sp.ducking(true);
                    }
                    // Remembered so the next AUDIOFOCUS_GAIN undoes the ducking instead of
                    // resuming a pause.
                    mIsAudioFocusLassTransientCanDuck = true;
                    mAALinQConnect.onAudiofocusChanged(focusChange, false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Logger.d(TAG, "### AUDIO FOCUS LOSS TRANSIENT###");
                    if ((focPlugin != null) && (hasOwnAudioTrack)) {
                        IMediaControl mediaControl = getMediaControl();
                        // The flag is set only if playback was running, so a gain after the loss
                        // does not start playback the user had paused.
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
                    // Stored so that activate() does nothing on the next start while another app
                    // holds focus.
                    savePlayerFocused(false);
                    if ((focPlugin != null) && (hasOwnAudioTrack)) {
                        onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                    } else {
                        sp.pause();
                        // The session is marked paused and inactive, so media buttons stop being
                        // routed to it.
                        setSessionState(false, 0);
                        activateMediaSession(false);
                    }
                    // A permanent loss cancels any resume planned after an earlier transient loss.
                    mPausedByTransientLossOfFocus = false;
                    mAALinQConnect.onAudiofocusChanged(focusChange, false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Logger.d(TAG, "### AUDIO FOCUS GAIN###");
                    savePlayerFocused(true);
                    // Tells the accessory link whether playback was resumed here. It becomes true
                    // only when the local player resumed: for a plugin with its own track, playing
                    // is set to false first.
                    boolean needSendResumeCon = false;
                    // Undoing a duck takes precedence over resuming: when both flags could apply
                    // only the duck is undone.
                    if(mIsAudioFocusLassTransientCanDuck) {
                        mIsAudioFocusLassTransientCanDuck = false;
                        if ((focPlugin != null) && (hasOwnAudioTrack)) {
                            onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_UNDUCK);
                        } else {
                            mMediaStream.ducking(false);
                            sp.ducking(false);
                        }
                        // Carries out an audio focus request that requestAudioFocus deferred
                        // during the duck.
                        if(mIsNeedRequestAudioFocusAfterAudioFocusCanDuck) {
                            mIsNeedRequestAudioFocusAfterAudioFocusCanDuck = false;
                            requestAudioFocus();
                        }
                    } else if (mPausedByTransientLossOfFocus) {
                        if ((focPlugin != null) && (hasOwnAudioTrack)) {
                            onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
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

    // Receives media keys and seek requests from the session set up in createMediaSession;
    // commands are queued on mServiceHandler instead of being run here.
    MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        // Returns true for every event that has a key event, so the session does not pass handled
        // keys on to other handlers.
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

            // Key-up events only end fast-forward and rewind; commands come from key-down, so a
            // press does not act twice.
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
                    // Play, pause, play/pause and the headset hook all toggle; the handler decides
                    // from the current GUI state whether to play or pause.
                    cmd = CMDTOGGLEPAUSE;
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    cmd = CMDSTOP;
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    cmd = CMDNEXT;
                    break;

                // The red and green program keys switch to the next or previous category item
                // instead of the next or previous track.
                case KeyEvent.KEYCODE_PROG_RED:
                    cmd = CMDNEXTLIST;
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    cmd = CMDPREVIOUS;
                    break;

                case KeyEvent.KEYCODE_PROG_GREEN:
                    cmd = CMDPREVIOUSLIST;
                    break;

                // Only the first key-down starts seeking. Auto-repeated downs are ignored, because
                // each start would reset the seek anchor and queue a second stepping message.
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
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

            // sendCommandIntoServiceHandler drops a command still waiting in the queue, so only
            // the newest command runs.
            if (cmd != null) {
                sendCommandIntoServiceHandler(cmd);
            }
            return true;
        }

        // The long position is narrowed to int milliseconds before it reaches the seek event.
        @Override
        public void onSeekTo(long pos) {
            onEventMediaControl(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, (int)pos);
        }
    };

    // Registered in registerWidgetReceiver. Broadcasts are ignored while no media DB is available,
    // that is before initialisation or with no focused plugin.
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.DEBUG)
                Logger.d(TAG, "onReceive, " + Logger.intentToString(intent));

            IMediaDB mediaDB = null;
            try {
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
                case TOGGLEPAUSE_ACTION:
                    if (Logger.DEBUG) {
                        Logger.v(TAG, "update widget, notification, look screen");
                    }
                    // The notification refresh is delayed by 500 ms and replaces a pending one, so
                    // a burst of broadcasts rebuilds it once; the session is updated right away.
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

    // Tag given to MediaSessionCompat in createMediaSession.
    private static final String SESSION_KEY = "StreamServiceSession";

    // Last values sent to VBase by the trySendToVBase* methods. The hashes come from Math.abs, so
    // the starting value -1 makes sure the first send goes out.
    private int mHashCurrentTrack = -1;
    private int mHashCurrentTrackTitle = -1;
    private int mHashCurrentTrackTime = -1;

    // stops media autostart when GROM mode is turned off
    private BroadcastReceiver mVLineServiceReceiver = new BroadcastReceiver() {
        // Reacts to the VBase connection status broadcast; when VBase reports the GROM media state
        // as off, pending autostarts are dropped and the plugin is deactivated as for a GROM OFF
        // broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED".equals(intent.getAction())
                    && VLineManager.getInstance() != null) {
                final boolean mediaState = VLineManager.getInstance().getVBaseManager().getMediaState();
                Logger.d(TAG, "VLineServiceReceiver: GROM mode = " + mediaState);
                if (!mediaState) {
                    mAutoStartHandler.removeCallbacksAndMessages(null);
                    processGromModeOff();
                }
            }
        }
    };

    // Queue of temporary-control requests. The head is granted once its stored playback state is
    // non-null; that state is the main stream's state from before the grant, replayed when control
    // is returned.
    private final Queue<AudioMediaControlRequest> mAudioMediaRequests = new ConcurrentLinkedQueue<>();
    // A non-null value means TTS is active (isTttActive); set at the first TTS start and cleared
    // when TTS finishes.
    private IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackStateBeforeTts = null;
    // Stream cache of the focused plugin saved at TTS start, put back on the player when TTS
    // finishes.
    private IStreamCache mStreamCacheBeforeTts = null;

    // Restore is set when TTS finishes over a paused or playing stream; restoreState then calls
    // setTrack with the saved position, setTrack passes false to the player because of it, and
    // setTrack clears it.
    enum RestoreFlags {
        Restore
    }

    private EnumSet<RestoreFlags> mRestoreFlags = EnumSet.noneOf(RestoreFlags.class);


    // Does nothing before initService has assigned mAudioManager; called from onDestroy.
    private void abandonAudioFocus() {
        final AudioManager am = mAudioManager;
        if (am != null) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "abandonAudioFocus");
            }
            am.abandonAudioFocus(mAudioFocusListener);
        }
    }

    // Prepares the session for media buttons after a restart: only when the stored flag says the
    // player held audio focus and nothing is playing. The session ends in a paused state at
    // position 0 before the metadata broadcast.
    private void activate() {

        Logger.d(TAG, "activate(): isPlayerFocused: " + isPlayerFocused() + " isPlaying: " + isPlaying());

        if(isPlayerFocused() && !isPlaying()) {
            Logger.d(TAG, "activating session...");
            requestAudioFocus();
            activateMediaSession(true);
            setSessionState(true, 0l);
            setSessionState(false, 0l);
            sendBroadcastMediaState();
        }
    }

    // Same preparation as activate() without checking the stored focus flag; run for
    // ACTIVATE_MEDIA_SESSION_FOR_PLUGIN.
    private void activateForRestorePlugin() {

        if (Logger.DEBUG) Logger.d(TAG, "activate(): isPlaying: " + isPlaying());

        if(!isPlaying()) {
            if (Logger.DEBUG) Logger.d(TAG, "activating session...");
            requestAudioFocus();
            activateMediaSession(true);
            setSessionState(true, 0l);
            setSessionState(false, 0l);
            sendBroadcastMediaState();
        }
    }

    // Safe to call before createMediaSession: with no session it does nothing.
    private void activateMediaSession(boolean active) {
        MediaSessionCompat mediaSession = mMediaSession;
        if (mediaSession != null) {
            mediaSession.setActive(active);
        }
    }

    // Releases any earlier session first, so only one session exists; mMediaButtonReceiver must
    // already be set because it is passed to the new session.
    @SuppressWarnings("deprecation")
    private void createMediaSession() {
        releaseMediaSession();
        mMediaSession = new MediaSessionCompat(this, SESSION_KEY, mMediaButtonReceiver, null);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(mMediaSessionCallback);
    }

    // Toggles the disliked mark. Marking clears a liked mark and then takes the playback helper's
    // current index out of the current selection, skipping to another track if the disliked item
    // is playing. The last remaining track of a selection is refused with a toast.
    private void dislikeTrack(@Nullable final CategoryItem categoryItem, @Nullable final MediaPath mediaPath) throws StreamServiceException {
        if (categoryItem == null) {
            Logger.w(TAG, "not toggled favorite flag, CategoryItem is NULL");
            return;
        }
        long disliked = 0;
        try {
            final long val = categoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DISLIKED);
            // Any stored non-zero value counts as disliked: 0 becomes 1, anything else becomes 0.
            disliked = val == 0 ? 1 : 0;
            categoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DISLIKED, disliked);
            if (disliked == 1) {
                if (categoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED) == 1) {
                    categoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED, 0);
                }
            }
        } catch (MediaDBException e) {
            throw new IStreamService.StreamServiceException(e.getMessage());
        }
        // Removing the mark leaves the selection unchanged.
        if (disliked == 0) {
            return;
        }
        final CategoryItem currentCategoryItem = mMediaPlaybackHelper.getCurrentCategoryItem();
        if (currentCategoryItem != null) {
            int countTracks = 0;
            try {
                // If the count cannot be read it stays 0, so the last-track guard is skipped and
                // lastTrackIndex becomes -1.
                countTracks = currentCategoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
            } catch (MediaDBException e) {
                //
            }
            if (countTracks == 1) {
                IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                boolean passed = false;
                // The guard applies only when the single track is the item being disliked, matched
                // by media path when one is given, otherwise by item equality.
                if (mediaState.mTrack != null) {
                    passed = true;
                    if (mediaPath != null) {
                        if (!MediaPathUtils.equalsMediaPath(mediaPath, mediaState)) {
                            passed = false;
                        }
                    } else {
                        if (!mediaState.mTrack.itemEquals(categoryItem)) {
                            passed = false;
                        }
                    }

                }
                // the last track of the selection can not be removed
                if (passed) {
                    ViewUtils.showToast(this, R.string.cannot_remove_last_track_from_selection);
                    mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL,
                            mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    return;
                }
            }
            final IMediaDB.CATEGORY_TYPE categoryType = mMediaPlaybackHelper.getCategoryType(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            final MediaPathItem[] mediaPathItems = MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getPathCategoryItems());
            // index in tracks
            int trackIndex = mMediaPlaybackHelper.getTrackIndex();

            // With 5 tracks and the current index 4, the next index is 3; with index 2 it stays 2,
            // because after the removal the following track moves into that slot.
            final int lastTrackIndex = countTracks - 1;

            try {
                // next track after removed track
                int nextTrackIndex = trackIndex == lastTrackIndex ? trackIndex - 1 : trackIndex;
                // get all id tracks
                int[] tracks = currentCategoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                // A negative index means no position in the list, so the stored track list is left
                // as it is.
                if (trackIndex >= 0) {
                    // remove track from selection
                    try {
                        tracks = ArrayUtils.remove(tracks, trackIndex);
                        currentCategoryItem.setTracks(tracks);
                    } catch (MediaDBException e) {
                        //
                    }
                }
                // The player is moved only when the disliked item is playing and the helper's
                // track count changed, that is the removal reached the list being played.
                if (categoryItem.itemEquals(mMediaPlaybackHelper.getCurrentTrack())) {
                    if (countTracks != mMediaPlaybackHelper.getCurrentCategoryItemCountTracks()) {
                        mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                                categoryType, mediaPathItems, nextTrackIndex, 0);
                    }
                }
            } catch (MediaDBException e) {
                throw new StreamServiceException(e.getMessage());
            }
            // Sends the whole state so the UI redraws the marks and the list.
            mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL,
                    mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
        }
    }

    // Returns the ID of the focused plugin, or null when none is focused.
    private PluginID getActivePlugin() {
        final IPlugin plugin = mCurrentFocusedPlugin;
        if (plugin != null) {
            return plugin.getID();
        }
        return null;
    }

    // Returns the category of the current category item's type from the focused plugin's DB. No
    // current item throws INPUT_PARAMETER_IS_INVALID; a missing DB or a failed lookup gives null;
    // an uninitialised service throws NOT_INITIALIZED.
    @Nullable
    private Category getCategoryForCurrentCategoryItem(IMediaControl.MEDIA_CONTROL_ORIGIN origin)
            throws MediaDBException {
        final CategoryItem item = mMediaPlaybackHelper.getCurrentCategoryItem();
        if (item == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        try {
            IMediaDB mediaDB = getMediaDB();
            if (mediaDB == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
            }
            return mediaDB.getCategory(origin, item.getType());
        } catch (NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        } catch (MediaDBException e) {
            return null;
        }
    }

    // Notification content intent that brings Launcher to the front and clears the activities
    // above it.
    private PendingIntent getPendingIntentForStartLauncher() {
        Intent intent = new Intent(getApplicationContext(), Launcher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    // Launch intent of an installed package with animations off; null for a null package, a
    // package without a launcher entry or any failure.
    private Intent getPlayerIntent(String packageName) {
        Intent intent = null;
        if (packageName != null) {
            try {
                PackageManager pm = getApplicationContext().getPackageManager();
                intent = pm.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
            } catch (Throwable e) {
                intent = null;
            }
        }
        return intent;
    }

    // Converts the last error reported by the player to a control error; null when no error is
    // stored or its type has no counterpart here.
    private IMediaControl.PLAYER_CONTROL_ERROR getStreamPlayerError() {
        final IStreamCache.ERROR_TYPE errorType = mStreamPlayerCallback.mErrorType;
        if (errorType != null) {
            switch (errorType) {
                case LICENSE:
                    return IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_LICENSE;
                case NETWORK:
                    return IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_NETWORK;
                case NO_STREAM:
                    return IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_STREAM;
            }
        }
        return null;
    }

    // Runs once per service lifetime. Player and route manager get their callbacks before init,
    // the connectivity manager exists before the plugin manager is given the internet status, the
    // session exists before activate(), and the plugin manager is started last, after everything
    // its events use.
    private void initService() {

        if (mIsServiceInitialized) {
            return;
        }

        mIsServiceInitialized = true;

        // Needed by requestAudioFocus, which activate() below calls.
        this.mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The callback is set before init, so events raised during init are not lost.
        mStreamPlayer.setCallback(mStreamPlayerCallback);
        mStreamPlayer.init(mMediaStream);

        mRouteManager.addCallback(mRouteManagerCallback);
        mRouteManager.init(this, mPreferences);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectivityReceiver = new ConnectivityReceiver(StreamService.this);
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mPluginManager.registerCallback(mPluginManagerCallback);
        mPluginManager.initialize(this);
        // Works only because mConnectivityManager was assigned above; before that
        // isInternetAvailable returns false.
        mPluginManager.setInternetStatus(isInternetAvailable());

        mMediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        createMediaSession();

        registerWidgetReceiver(this);
        registerVLineServiceReceiver(this);

        activate();

        mPluginManager.start();
    }

    // Reads the value written by savePlayerFocused; false when never stored.
    private boolean isPlayerFocused() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPlayerFocused", false);
    }

    // Written by processGromModeOff as whether playback was running when GROM mode turned off;
    // false without preferences.
    private boolean isStoppedPlayerByAction() {
        final SharedPreferences preferences = mPreferences;
        if (preferences != null)
            return preferences.getBoolean("isStoppedPlayerByAction", false);
        return false;
    }

    // Starts playback one second later if the same plugin ID is still focused; playIfNeed then
    // waits another three seconds for plugins that use the internet.
    private void launchPlayDelayedForPluginExists(final IPlugin plugin) {
        mAutoStartHandler.removeCallbacksAndMessages(null);
        mAutoStartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IPlugin currentPlugin = mPluginManager.getFocusedPlugin();
                if (currentPlugin != null && currentPlugin.getID() == plugin.getID()) {
                    playIfNeed(currentPlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET));
                }
            }
        }, 1000);
    }

    // Loads further tracks of a category item in the background. A running load for the same item
    // and mode is kept; any other running load is cancelled and replaced.
    private void loadMoreTracks(@NonNull final IMediaControl.MEDIA_CONTROL_ORIGIN origin,
                                @NonNull final CategoryItem categoryItem, final boolean playNextTrack) {
        if (mLoadMoreTracksTask != null &&
                !mLoadMoreTracksTask.isCancelled() &&
                mLoadMoreTracksTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (mLoadMoreTracksTask.getCategoryItem().itemEquals(categoryItem) && mLoadMoreTracksTask.isPlayNextTrack() == playNextTrack) {
                return;
            } else {
                mLoadMoreTracksTask.cancel(false);
            }
        }
        mLoadMoreTracksTask = new LoadMoreTracksTask(origin, categoryItem, playNextTrack);
        mLoadMoreTracksTask.execute();
    }

    // Prefetches the next batch when the current track is the last loaded one, for example index
    // 19 of 20. The batch is loaded only when getMoreTracks reports NO_CACHE_DATA, and it does not
    // start playback.
    private void maybeLoadMoreTracks() {
        final int trackIndex = mMediaPlaybackHelper.getTrackIndex();
        final int count = mMediaPlaybackHelper.getTracksCountForCurrentCategoryItem();
        final IMediaControl.MEDIA_CONTROL_ORIGIN origin = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
        // Without loaded tracks there is nothing to extend, and count - 1 would be -1.
        if (count == 0) {
            return;
        }
        // current song is not the last one in the list
        if (trackIndex != count - 1) {
            return;
        }
        final CategoryItem categoryItem = mMediaPlaybackHelper.getCurrentCategoryItem();
        if (categoryItem == null) {
            return;
        }
        try {
            categoryItem.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA) {
                if (Logger.DEBUG) {
                    Logger.d(TAG, "Load more tracks for item: " + categoryItem.getID());
                }
                loadMoreTracks(origin, categoryItem, false);
            }
        }
    }

    private void onCommandFastForward() {
        startFastForward();
    }

    private void onCommandNext() {
        onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
    }

    private void onCommandNextList() {
        onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM);
    }

    // The pause event is sent only when the local player is playing; the toggle broadcast goes out
    // in every case so widgets refresh.
    private void onCommandPause() {
        if (mStreamPlayer.isPlaying()) {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        }
        sendBroadcastTogglePauseAction();
    }

    // A2DPSINK always steps back a track. Other plugins step back only within the first 5000 ms;
    // later the current track restarts at 1 ms. At 3200 ms the previous track plays; at 12000 ms
    // the same track starts again.
    private void onCommandPrevious() {
        if (StreamServiceConnection.get().getPlugin() == PluginID.A2DPSINK) {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
        } else {
            if (mStreamPlayer.getPosition() < 5000) {
                onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
            } else {
                mStreamPlayer.seekToMS(1);
                play();
            }
        }
    }

    private void onCommandPreviousList() {
        onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_CATEGORY_ITEM);
    }

    // Sends PLAY only when the local player is not playing, so a repeated resume does not reach a
    // playing stream.
    private void onCommandResumeIfPaused() {
        if (!mStreamPlayer.isPlaying()) {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        }
        sendBroadcastTogglePauseAction();
    }

    private void onCommandRewind() {
        startRewind();
    }

    // Pauses and seeks to the start instead of stopping the track, so the track stays loaded and
    // can be played again at once.
    private void onCommandStop() {
        Logger.d(TAG, "stop() 2");
        if (Config.isVLine()) mDashLinQMediaActive = false;
        mStreamPlayer.pause();
        mStreamPlayer.seekToMS(0);
        sendBroadcastTogglePauseAction();
    }

    // Cancels both seek directions, since a key-up does not say which one was running.
    private void onCommandStopSeek() {
        stopRewind();
        stopFastForward();
    }

    // Lock for the TTS and temporary-control handlers, which change the player, its stream cache
    // and the request queue together.
    final Object mMediaSync = new Object();

    // delay before the play state is saved for autoplay on startup
    private static final long SAVE_STATE_FOR_AUTOPLAY_ON_STARTUP_DELAY = 1000 + 500;

    // Equal to the handler's command strings, so notification buttons run the same commands as
    // media keys.
    private static final String NOTIFICATION_ACTION_TOGGLE_PAUSE = "togglepause";
    private static final String NOTIFICATION_ACTION_NEXT = "next";
    private static final String NOTIFICATION_ACTION_PREV = "previous";

    // Decides from the GUI media state, which comes from the plugin's own control when there is
    // one, instead of from the local player.
    private void onCommandTogglePause() {
        if (mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        } else {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        }
        sendBroadcastTogglePauseAction();
    }

    private void onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_CONTROL_EVENT event) {
        getMediaControl().onEvent(origin, event);
    }

    // Passes the connectivity state to the plugin manager and UI listeners. When the network
    // returns while the player is in an error state and the focused plugin uses the internet, the
    // saved state is restored and a pending start is retried.
    private void onInternetStatusChanged() {
        final boolean isInternetAvailable = isInternetAvailable();
        mPluginManager.setInternetStatus(isInternetAvailable);
        final Bundle data = new Bundle();
        data.putBoolean("com.telvitor.StreamService.extra.INTERNET", isInternetAvailable);
        sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_INTERNET_STATUS_CHANGED, data);
        final IPlugin focusedPlugin = mPluginManager.getFocusedPlugin();
        // restore an internet plugin that is in the error state once the internet is back
        if (focusedPlugin != null && isInternetAvailable) {
            if (mStreamPlayerCallback.mIsErrorState) {
                if (focusedPlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET)) {
                    mMediaControlWrapper.restoreState();
                    if (mPendingForStartPlayback) {
                        playIfNeed(false);
                    }
                }
            }
        }
    }


    // Starts playback if the focused plugin is not playing. With delay it calls itself again after
    // 3 s, replacing other pending starts. If PLAY went to an internet plugin while offline,
    // mPendingForStartPlayback stays set so onInternetStatusChanged can retry.
    private void playIfNeed(boolean delay) {
        mAutoStartHandler.removeCallbacksAndMessages(null);
        if (delay) {
            mAutoStartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playIfNeed(false);
                }
            }, 3000);
        } else {
            if (getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                final IPlugin focusedPlugin = mPluginManager.getFocusedPlugin();
                if (focusedPlugin != null) {
                    getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                    // PLAY has already been sent; the flag only records that it has to be repeated
                    // once the network is back.
                    if (focusedPlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET) && !isInternetAvailable()) {
                        mPendingForStartPlayback = true;
                        return;
                    }
                }
            }
            mPendingForStartPlayback = false;
        }
    }

    /**
     * Deactivating active plugin
     */
    private void processGromModeOff() {
        // Runs once per GROM OFF period; a second call while isVlineModeOff is set only logs.
        if (!isVlineModeOff) {
            Logger.e("processGromModeOff: deactivate active plugin");
            final IPlugin activePlugin = mPluginManager.getFocusedPlugin();
            final boolean isPlaying = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
            // Must run before isVlineModeOff is set, because saveNeedAutoPlayOnStart ignores calls
            // while that flag is true.
            saveNeedAutoPlayOnStart(activePlugin, isPlaying);
            isVlineModeOff = true;
            mPluginManager.deactivateActivePlugin();
            sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_SCREEN_OFF, null);
            if (activePlugin != null) {
                // Records whether playback was running, which the GROM ON handler reads to decide
                // whether to resume.
                savePlayerStoppedByAction(isPlaying);
                // Listeners of a controllable plugin receive a STOP state here, since the plugin's
                // own control has just been deactivated.
                if (activePlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE)) {
                    IMediaControl.MediaState mediaState = new IMediaControl.MediaState();
                    mediaState.mPlaybackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                    sendStreamServiceEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL, mediaState);
                }
            }
        } else {
            Logger.e("processGromModeOff: in the GROM_MODE_STATUS_OFF already");
        }
    }

    /**
     * Register receiver from service connect status
     */
    private void registerVLineServiceReceiver(Context context) {
        // Only VLine builds register this receiver; unregisterVLineServiceReceiver applies the
        // same check.
        if (Config.isVLine()) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED");
            context.registerReceiver(mVLineServiceReceiver, intentFilter);
        }
    }

    /**
     * Register receiver from widget
     */
    private void registerWidgetReceiver(Context context) {
        // The literals equal SERVICECMD, TOGGLEPAUSE_ACTION and UPDATE_WIDGET.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvitor.aalinq.musicservicecommand");
        filter.addAction("com.telvitor.aalinq.musicservicecommand.togglepause");
        filter.addAction("com.telvitor.aalinq.update.widget.and.notification");
        filter.addAction(ACTION_UPDATE_MEDIA_SESSION);

        // A receiver may be registered only once, so an existing registration is removed first.
        if (mIsRecevierRegistered)
            context.unregisterReceiver(mIntentReceiver);

        context.registerReceiver(mIntentReceiver, filter);
        mIsRecevierRegistered = true;
    }

    // Called before a new session is created and from onDestroy.
    private void releaseMediaSession() {
        if (mMediaSession != null) {
            mMediaSession.release();
        }
    }

    // Starts LocationService in the foreground to store the parking position, only with location
    // permission and location services on; any exception is logged and dropped.
    private void rememberCarPosition() {
        try {
            if (LocationService.hasLocationPermission(this) && LocationService.isLocationServicesEnabled(this)) {
                final Intent intent = new Intent(this, LocationService.class);
                intent.putExtra("rememberCarPosition", true);
                ContextCompat.startForegroundService(this, intent);
            }
        } catch (final Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * request audio focus
     */
    private boolean requestAudioFocus() {
        // While focus is lost with ducking, the request is postponed to the next AUDIOFOCUS_GAIN
        // and false is returned.
        if (mIsAudioFocusLassTransientCanDuck) {
            // focus is transiently lost with ducking: remember to request it later
            mIsNeedRequestAudioFocusAfterAudioFocusCanDuck = true;
            return false;
        }

        if (Logger.DEBUG) {
            Logger.v(TAG, "requestAudioFocus, STREAM_MUSIC, AUDIOFOCUS_GAIN");
        }
        final int requestAudioFocusResult;
        // Before Android O the stream-type request is used; from O on an AudioFocusRequest is
        // built, which needs the listener handler and attributes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestAudioFocusResult =
                    mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Accepting a delayed gain means the request can be answered with
            // AUDIOFOCUS_REQUEST_DELAYED; then false is returned and the focus flag is saved only
            // when the GAIN callback arrives.
            final AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(mAudioFocusListener, mEventHandler)
                    .build();
            requestAudioFocusResult = mAudioManager.requestAudioFocus(audioFocusRequest);
        }
        // Only an immediate grant stores the focus flag used by activate().
        if (requestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (Logger.DEBUG) {
                Logger.v(TAG, "AUDIOFOCUS_REQUEST_GRANTED");
            }
            savePlayerFocused(true);
            return true;
        }

        return false;
    }

    // Stores in the plugin's instance preferences whether playback should start at the next
    // launch, only on VLine, after initialisation, with a plugin and outside GROM OFF.
    private void saveNeedAutoPlayOnStart(IPlugin plugin, boolean isPlaying) {
        if (plugin != null && !isVlineModeOff && mIsServiceInitialized && Config.isVLine()) {
            plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).
                    applyNeedAutoPlayOnStart(isPlaying);
            Logger.e("saveNeedAutoPlayOnStart isNeedAutoPlay:" + isPlaying);
        }
    }

    // Each call restarts the 1.5 s timer, so PAUSE followed by PLAY within a second stores the
    // autoplay flag once, with the state read when the timer fires.
    private void saveNeedAutoPlayOnStartDelayed() {
        mDelayHandlerPlayStateSaver.removeCallbacksAndMessages(null);
        mDelayHandlerPlayStateSaver.postDelayed(mSaveStateRunnable, SAVE_STATE_FOR_AUTOPLAY_ON_STARTUP_DELAY);
    }

    // Written on audio focus gain and loss; isPlayerFocused reads it back after a restart.
    private void savePlayerFocused(boolean isFocused) {
        if (mPreferences != null) {
            final SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("isPlayerFocused", isFocused);
            editor.apply();
        }
    }

    // Read by isStoppedPlayerByAction; the GROM OFF handler and plugin activation on VLine write
    // it.
    private void savePlayerStoppedByAction(boolean isStopped) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean("isStoppedPlayerByAction", isStopped).apply();
        }
    }

    // Seek backward with a speed that grows with the time held;
    // past the start of the track, move to the previous track and continue from its end
    private void scanBackward() {
        final IMediaControl mediaControl = getMediaControl();
        // The offset is measured from the anchor, not from the last step, so each step seeks to an
        // absolute position and missed steps do not add error.
        long delta = System.currentTimeMillis() - mStartSeekTime;
        long sPrevScanSpeed;
        // Held 2000 ms gives 20000 ms back; held 8000 ms gives 50000 + 3000 * 40 = 170000 ms. Both
        // formulas give 50000 at 5000 ms, so the speed rises without a jump.
        if (delta < 5000) {
            sPrevScanSpeed = delta * 10;
        } else {
            long d1 = 50000;
            long d2 = (delta - 5000) * 40;
            sPrevScanSpeed = d1 + d2;
        }
        long newpos = mStartSeekPos - sPrevScanSpeed;
        if (newpos < 0) {
            // move to previous track
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
            final TrackCategoryItem track = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;
            final long duration = track != null ? track.getDuration() : 0;
            mStartSeekTime = System.currentTimeMillis();
            // With a start of 10000, an offset of 20000 and a previous track of 180000 ms, the new
            // anchor is 170000 and the anchor time is now; this step does not seek, the next one
            // does.
            mStartSeekPos = duration + newpos;
            return;
        }

        Logger.d(TAG, "seekTo: position=" + newpos);
        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, (int) newpos);
    }

    // Seek to the next track if the seek speed is about to move past the end of the current track
    // Otherwise, seek to the new position
    private void scanForward() {

        final IMediaControl mediaControl = getMediaControl();

        long delta = System.currentTimeMillis() - mStartSeekTime;
        long sForwardScanSpeed;
        // The same growing offset as scanBackward: ten times the held time up to 5 s, then 40 ms
        // more per ms held.
        if (delta < 5000) {
            sForwardScanSpeed = delta * 10;
        } else {
            long d1 = 50000;
            long d2 = (delta - 5000) * 40;
            sForwardScanSpeed = d1 + d2;
        }

        final TrackCategoryItem track = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;

        // With no track the duration is 0, so every step moves on to the next track.
        long duration = track != null ? track.getDuration() : 0;

        long newpos = mStartSeekPos + sForwardScanSpeed;
        // Start 60000 and 3000 ms held give 90000; with a duration of 80000 the player goes to the
        // next track and seeking continues from its start.
        if (newpos >= duration) {
            // move to next track
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
            mStartSeekPos = 0;
            mStartSeekTime = System.currentTimeMillis();
            return;
        }
        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, (int) newpos);
    }

    // Uses the local player's state for the playing flag.
    private void sendBroadcastMediaState() {
        final boolean isPlaying = isPlaying();
        sendBroadcastMediaState(isPlaying);
    }

    // Broadcasts the local player's playing flag and position; nothing is sent without a current
    // track.
    private void sendBroadcastPlayState() {
        final TrackCategoryItem track = getCurrentTrack();
        if (track == null) {
            return;
        }

        Intent intent = new Intent("com.telvitor.dashlinq.player.playstatechanged");
        final boolean isPlaying = isPlaying();
        intent.putExtra("playing", isPlaying);
        intent.putExtra("position", getPosition());
        sendBroadcast(intent);
    }

    private void sendBroadcastTogglePauseAction() {

        getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

        // Received by mIntentReceiver, which schedules a notification refresh and updates the
        // session.
        final Intent intent = new Intent("com.telvitor.aalinq.musicservicecommand.togglepause");

        sendBroadcast(intent);
    }

    // Failures of sendBroadcast are logged instead of thrown, so the cover callback in
    // sendBroadcastMediaState cannot fail with them.
    private void sendBroadcastWithService(Intent intent) {
        try {
            sendBroadcast(intent);
        } catch (final Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    // Removing the waiting command first means that pressing next twice before the handler runs
    // gives one next.
    private void sendCommandIntoServiceHandler(String command) {
        mServiceHandler.removeMessages(MSG_SERVICE_HANDLER_COMMAND);
        mServiceHandler.obtainMessage(MSG_SERVICE_HANDLER_COMMAND, command).sendToTarget();
    }

    // Forwards the state of a plugin's own control to VBase, only while it is playing, VBase is
    // connected and a track is set; each part is sent only when its hash changed.
    private void sendInfoToVBase(IMediaControl.MediaState request) {
        if (request.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
            if (VLineManager.getInstance() != null) {
                final TrackCategoryItem item = request.mTrack;
                if (item != null) {
                    final VLineVBaseManager vBaseManager = VLineManager.getInstance().getVBaseManager();
                    if (vBaseManager.isConnected()) {
                        trySendToVBaseTrackTitlesInfo(vBaseManager, item.getTitle(), item.getArtistName(), item.getAlbumName(), item.getGenreName());
                        {
                            trySendToVBaseCurrentTrack(vBaseManager, item, request);
                        }
                        {
                            // A negative position is sent as 0.
                            final long track_time = request.mTrackPlaybackPosition < 0 ? 0 : request.mTrackPlaybackPosition;
                            int duration = (int) item.getDuration();
                            trySendToVBaseTrackTime(vBaseManager, (int) track_time, duration);
                        }
                    }
                }
            }
        }
    }

    // Drops a pending message with the same id, so several requests before the handler runs give
    // one update.
    private void sendIntoServiceHandler(int id) {
        mServiceHandler.removeMessages(id);
        mServiceHandler.obtainMessage(id).sendToTarget();
    }

    // Passes a service event and its optional bundle to every registered listener.
    private void sendStreamServiceEvent(SERVICE_EVENT event, Bundle eventData) {
        for (IStreamServiceCallback cb : mServiceCallbacks) {
            cb.onEvent(event, eventData);
        }
    }


    // Publishes a playing or paused state with a fixed set of transport actions. The
    // elapsedRealtime timestamp and speed 1.0 let controllers move the position forward on their
    // own while playing.
    private void setSessionState(boolean isPlaying, long pos) {
        int newState = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

        final PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        long playbackActions = PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_PLAY_PAUSE;

        playbackStateBuilder.setActions(playbackActions);
        playbackStateBuilder.setState(newState, pos, 1.0f, SystemClock.elapsedRealtime());
        final PlaybackStateCompat state = playbackStateBuilder.build();

        // Exceptions, such as the session not existing yet, are swallowed so a state update cannot
        // break the caller.
        try {
            mMediaSession.setPlaybackState(state);
        } catch (Exception ignored) {
        }
    }

    // True only when the item cannot say its track count yet, which means its tracks must be
    // loaded; an outdated count is used as it is.
    private static boolean shouldLoadTracksForCategoryItem(CategoryItem categoryItem) {
        try {
            // an unknown track count means the tracks still have to be loaded
            categoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
        } catch (UnknownCountException e) {
            return true;
        } catch (OutdatedCountException ignored) {
        }
        return false;
    }

    private void startFastForward() {
        // Seeking is anchored to the position and time captured here. MSG_FAST_FORWARD is posted to
        // the event handler after 250 ms.
        mStartSeekPos = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrackPlaybackPosition;
        mStartSeekTime = System.currentTimeMillis();

        Message msg = mEventHandler.obtainMessage(EventHandler.MSG_FAST_FORWARD);
        mEventHandler.sendMessageDelayed(msg, SEEK_TIME_PERIOD);
    }

    // From Android O a started foreground service must call startForeground, so a placeholder
    // notification is shown when there is no track to show; earlier versions get none.
    private void startForegroundAndEmptyNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceUtils.startForegroundAndNotification(this, getString(com.telvitor.dashlinq.R.string.widget_initial_text), getPendingIntentForStartLauncher());
        }
    }

    // Builds the foreground notification with title, artist, cover and previous, play and next
    // buttons. Without a track or content intent the placeholder is used instead.
    private void startForegroundAndNotification() {
        final TrackCategoryItem track = mStreamPlayer.getCurrentTrack();
        if (track == null) {
            startForegroundAndEmptyNotification();
            return;
        }

        final PendingIntent resultPendingIntent = getPendingIntentForStartLauncher();
        if (resultPendingIntent == null) {
            startForegroundAndEmptyNotification();
            return;
        }

        final String songName = track.getTitle();

        final String artistName = track.getArtistName();

        NotificationCompat.Builder notificationBuilder = NotificationManagerUtils.createNotificationCompatBuilder(StreamService.this);
        notificationBuilder.setSmallIcon(com.telvitor.vline.R.drawable.ic_logo_icon_white);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(0L);

        // Building notification
        final Notification notification = notificationBuilder.build();
        // A custom layout is assigned after build, so the cover target and the text setters below
        // fill this RemoteViews.
        notification.contentView = new RemoteViews(getPackageName(), com.telvitor.dashlinq.R.layout.album_notifywidget);

        // The target receives the same id that startForeground uses below. If loadBitmap returns
        // false, the unknown album art is set directly.
        if (!CoverHelper.loadBitmap(GlideApp.with(getApplicationContext()), track, ImageSize.TRACK_SMALL_COVER.getSize().getWidth(), DownsampleStrategy.CENTER_OUTSIDE, false,
                com.telvitor.dashlinq.R.drawable.albumart_mp_unknown, new CustomNotificationTarget(getApplicationContext(), com.telvitor.dashlinq.R.id.cover_art, notification.contentView, notification,
                        ServiceUtils.FOREGROUND_NOTIFICATION_ID))) {
            notification.contentView.setImageViewResource(com.telvitor.dashlinq.R.id.cover_art, com.telvitor.dashlinq.R.drawable.albumart_mp_unknown);
        }

        notification.contentView.setTextViewText(com.telvitor.utils.R.id.title, songName);
        notification.contentView.setTextViewText(com.telvitor.dashlinq.R.id.artist, artistName);
        // The play button always shows the pause icon.
        notification.contentView.setImageViewResource(com.telvitor.dashlinq.R.id.control_play, android.R.drawable.ic_media_pause);
        // The button intents carry the "notification" source, so a toggle from the notification
        // also closes the system dialogs once playback stops.
        notification.contentView.setOnClickPendingIntent(com.telvitor.dashlinq.R.id.control_play, StreamServiceUtils.getIntentCommand(this, "notification", NOTIFICATION_ACTION_TOGGLE_PAUSE));
        notification.contentView.setOnClickPendingIntent(com.telvitor.dashlinq.R.id.control_next, StreamServiceUtils.getIntentCommand(this, "notification", NOTIFICATION_ACTION_NEXT));
        notification.contentView.setOnClickPendingIntent(com.telvitor.dashlinq.R.id.control_prev, StreamServiceUtils.getIntentCommand(this, "notification", NOTIFICATION_ACTION_PREV));

        startForeground(ServiceUtils.FOREGROUND_NOTIFICATION_ID, notification);
    }

    // The null argument is passed on unchanged to SplashActivity.startLauncher.
    private void startLauncher() {

        if (Logger.DEBUG)
            Logger.d(TAG, "start Launcher...");

        SplashActivity.startLauncher(null);
    }

    private void startRewind() {
        mStartSeekPos = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrackPlaybackPosition;
        mStartSeekTime = System.currentTimeMillis();
        // Rewind steps run from MSG_REWIND every 250 ms, measured from the position and time saved
        // here. stopRewind cancels them by removing that message.
        Message msg = mEventHandler.obtainMessage(EventHandler.MSG_REWIND);
        mEventHandler.sendMessageDelayed(msg, SEEK_TIME_PERIOD);
    }

    private void stopFastForward() {
        // Fast-forward steps are MSG_FAST_FORWARD messages. Removing pending ones ends the
        // sequence.
        mEventHandler.removeMessages(EventHandler.MSG_FAST_FORWARD);
    }

    // Cancels the pending rewind step, which ends the chain of repeating MSG_REWIND messages.
    private void stopRewind() {
        mEventHandler.removeMessages(EventHandler.MSG_REWIND);
    }

    // Toggles the favorite mark. Adding only sets the property. Removing can shrink the playing
    // selection, so it uses the same last-track guard as dislikeTrack and moves the player when
    // the removed item is playing.
    private void toggleFavoriteFlagForTrack(CategoryItem trackCategoryItem, MediaPath playlistMediaPath) throws StreamServiceException {

        if (trackCategoryItem == null) {
            Logger.w("StreamService", "not toggled favorite flag, CategoryItem is NULL");
            return;
        }

        // A stored 0 becomes 1, any other value becomes 0.
        long newFavorite = (trackCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE) == 0) ? 1 : 0;
        if (newFavorite == 1) {
            try {
                trackCategoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, newFavorite);
            } catch (MediaDBException e) {
                Logger.e("StreamService", e.getMessage(), e);
            }
        } else {
            // If the count cannot be read it stays 0, which skips the guard below.
            int curCategoryItemCountTracks = 0;
            CategoryItem currentCategoryItem = mMediaPlaybackHelper.getCurrentCategoryItem();
            try {
                curCategoryItemCountTracks = currentCategoryItem != null ? currentCategoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) : 0;
            } catch (MediaDBException e) {
                // do nothing :-[
            }

            if (curCategoryItemCountTracks == 1) {
                // don't stop playing on the gui if only one track left
                IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

                boolean delete = true;
                if (mediaState.mTrack != null) {
                    // The action is refused only when the one remaining track is the item being
                    // changed, compared by playlist path when given, else by item equality.
                    delete = playlistMediaPath != null ? !MediaPathUtils.equalsMediaPath(playlistMediaPath, mediaState) : !mediaState.mTrack.itemEquals(trackCategoryItem);
                }

                if (!delete) {
                    ViewUtils.showToast(this, R.string.cannot_remove_last_track_from_selection);
                    mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL, mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    return;
                }
            }


            IMediaDB.CATEGORY_TYPE categoryType = mMediaPlaybackHelper.getCategoryType(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            MediaPathItem[] pathCategoryItems = MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getPathCategoryItems());
            int trackIndex = mMediaPlaybackHelper.getTrackIndex();
            // With 4 tracks and index 3 the player goes to index 2, because the last slot
            // disappears; other indexes stay, since the next track moves into them.
            if (trackIndex == curCategoryItemCountTracks - 1) {
                trackIndex -= 1;
            }

            try {
                // The count is read before the property change so a change of the selection size
                // can be detected after it.
                int initCount = mMediaPlaybackHelper.getCurrentCategoryItemCountTracks();
                trackCategoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, newFavorite);
                CategoryItem currentTrack = mMediaPlaybackHelper.getCurrentTrack();
                if (trackCategoryItem.itemEquals(currentTrack)) {
                    if (initCount != mMediaPlaybackHelper.getCurrentCategoryItemCountTracks()) {
                        mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, categoryType, pathCategoryItems, trackIndex, 0);
                    }
                }
            } catch (MediaDBException e) {
                throw new StreamServiceException(e.getMessage());
            }
            // Listeners receive the whole state so the favorite mark and the list are redrawn.
            mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL, mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
        }
    }

    // Sends the track number with album and artist IDs to VBase. The artist ID is the first folder
    // item's ID (0 on any failure); the album ID is the current category item's ID or, without
    // one, the artist ID.
    private void trySendToVBaseCurrentTrack(VLineVBaseManager vBaseManager, TrackCategoryItem track, IMediaControl.MediaState mediaState) {
        int artist = 0;

        try {
            artist = track.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, 0).getID();
        } catch (Exception e) {
            /* not matter */
        }

        int album = artist;
        if (mediaState.mCategoryItem != null) {
            album = mediaState.mCategoryItem.getID();
        }

        // Track 3, album 12, artist 5 give 30000 + 1200 + 5 = 31205; the message goes out only
        // when this value differs from the last one sent.
        int hash = Math.abs(track.getTrackNum() * 10000 + album * 100 + artist);
        if (hash != mHashCurrentTrack) {
            vBaseManager.sendCurrentTrack(track.getTrackNum(), album, artist);
            mHashCurrentTrack = hash;
        }
    }

    // Sends position and duration as hours, minutes and seconds, at most once per whole second of
    // position.
    private void trySendToVBaseTrackTime(VLineVBaseManager vBaseManager, int milliSecondsTime, int milliSecondsTotal) {
        int totalSeconds = milliSecondsTime / 1000;
        int hash = Math.abs(totalSeconds);
        if (hash != mHashCurrentTrackTime) {
            // For 3725000 ms: hours 1, minutes 62 - 60 = 2, seconds 3725 - 120 - 3600 = 5, shown
            // as 1:02:05; the total is split the same way.
            int hours = milliSecondsTime / HOURS_DIVIDE;
            int minutes = milliSecondsTime / MINS_DIVIDE;

            int hoursTotal = milliSecondsTotal / HOURS_DIVIDE;
            int minutesTotal = milliSecondsTotal / MINS_DIVIDE;

            minutes = minutes - hours * 60;
            minutesTotal = minutesTotal - hoursTotal * 60;

            int seconds = totalSeconds - minutes * 60 - hours * SECONDS_IN_HOUR;
            int secondsTotal = milliSecondsTotal / 1000 - minutesTotal * 60 - hoursTotal * SECONDS_IN_HOUR;

            vBaseManager.sendCurrentTrackTime(seconds, minutes, hours, secondsTotal, minutesTotal, hoursTotal);
            mHashCurrentTrackTime = hash;
        }
    }

    // The four strings' hash codes are summed, so the title message is sent again only when that
    // sum changes.
    private void trySendToVBaseTrackTitlesInfo(VLineVBaseManager vBaseManager, String track, String artist, String genre, String album) {
        int titles_hash = Math.abs(track.hashCode() + artist.hashCode() + genre.hashCode() + album.hashCode());
        if (titles_hash != mHashCurrentTrackTitle) {
            vBaseManager.sendCurrentTrackTitle(track, artist, genre, album);
            mHashCurrentTrackTitle = titles_hash;
        }
    }

    private void unregisterVLineServiceReceiver(Context context) {
        if (Config.isVLine()) {
            context.unregisterReceiver(mVLineServiceReceiver);
        }
    }

    // Keeps the foreground notification in step with playback; a TTS track playing on the player
    // does not count as playing.
    private void updateNotification() {
        boolean isPlaying = (mStreamPlayer.isPlaying() && !isTttActive());

        if (Logger.DEBUG) {
            Logger.v("StreamService", "updateNotification: playing= " + isPlaying);
        }

        if (!isPlaying) {
            // remove Notification
            if (!mPausedByTransientLossOfFocus) {
                // After a transient focus loss the notification stays, so the service remains in
                // the foreground until playback resumes.
                stopForeground(true);
            }
            // ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade after a pause started from
            // the notification.
            if (mIsNeedCloseSystemDialog) {
                mIsNeedCloseSystemDialog = false;

                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
            return;
        }

        // Rebuilds the notification for the current track while playing.
        startForegroundAndNotification();
    }

    private void updateNotificationAndWidgets() {
        // The widget message is queued before the notification message, so they are handled in
        // that order.
        sendIntoServiceHandler(MSG_SERVICE_HANDLER_UPDATE_WIDGET);
        sendIntoServiceHandler(MSG_SERVICE_HANDLER_UPDATE_NOTIFICATION);
    }

    private void updateSession() {
        updateSessionState();
        updateSessionMeta();
    }

    // Pushes title, album, artist, duration and cover of the player's track to the session,
    // skipping a track already pushed. The cover is tried once synchronously; otherwise it loads
    // on the main thread and is applied only if the same track is still current.
    private void updateSessionMeta() {
        if (mMediaSession == null) {
            return;
        }

        final TrackCategoryItem track = mStreamPlayer.getCurrentTrack();
        if (track == null) {
            return;
        }

        final MediaMetadata newMetadata = new MediaMetadata(track.getID(), track.getTitle(),
                track.getAlbumName(), track.getArtistName(), track.getDuration());

        // mLastMediaMetadata is updated before the cover arrives, so a second call for the same
        // track does not start a second load.
        if (newMetadata.equals(mLastMediaMetadata)) {
            return;
        }
        mLastMediaMetadata = newMetadata;

        Bitmap bitmap = CoverHelper.loadBitmap(GlideApp.with(this), track, ImageSize.PLAYER_COVER.getSize().getWidth(), DownsampleStrategy.CENTER_OUTSIDE, false, 10L);
        if (bitmap != null) {
            updateSessionMeta(newMetadata, bitmap);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final boolean started = CoverHelper.loadBitmap(GlideApp.with(getApplicationContext()), track, ImageSize.PLAYER_COVER.getSize().getWidth(), DownsampleStrategy.CENTER_OUTSIDE, false, new SimpleTarget<Bitmap>() {

                        private void onFinish(Bitmap bitmap) {
                            CategoryItem trackCI = mStreamPlayer.getCurrentTrack();
                            // The cover result is dropped if another track started during the
                            // load.
                            if (trackCI != null && newMetadata.getId() == trackCI.getID()) {
                                updateSessionMeta(newMetadata, bitmap);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            onFinish(null);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            onFinish(resource);
                        }

                    });
                    // When no load starts, the metadata is pushed at once with the placeholder
                    // cover.
                    if (!started) {
                        updateSessionMeta(newMetadata, null);
                    }
                }
            });
        }
    }

    // Uses the local player's state and position.
    private void updateSessionState() {
        setSessionState(isPlaying(), getPosition());
    }

    // Returns the head of the temporary-control queue without removing it, or null when empty.
    AudioMediaControlRequest getNextRequest() {
        return mAudioMediaRequests.peek();
    }

    // The head holds control once its stored playback state is non-null; a queued request still
    // waiting has null.
    boolean isAudioMediaControlGranted() {
        return !mAudioMediaRequests.isEmpty() && mAudioMediaRequests.peek().getPlaybackState() != null;
    }

    // The main stream's state from before the grant, or null when nothing is queued.
    IMediaControl.MEDIA_PLAYBACK_STATE getPlaybackStateBeforeControlGranted() {
        if (mAudioMediaRequests.isEmpty()) {
            return null;
        } else {
            return mAudioMediaRequests.peek().getPlaybackState();
        }
    }

    // Component IDs are compared ignoring case, here and in all other queue lookups.
    boolean isRequestFirstInQueue(String componentId) {
        if (!mAudioMediaRequests.isEmpty()) {
            AudioMediaControlRequest mostPrioizied = mAudioMediaRequests.peek();
            return mostPrioizied.getComponentId().equalsIgnoreCase(componentId);
        }
        return false;
    }


    boolean isRequestsQueueEmpty() {
        return mAudioMediaRequests.isEmpty();
    }

    // A null state queues the request; a non-null state marks it granted and stores the state to
    // restore.
    void addAudioMediaRequest(String value, IMediaControl mediaControl, IMediaDB mediaDB, IMediaControl.MEDIA_PLAYBACK_STATE state) {
        mAudioMediaRequests.add(new AudioMediaControlRequest(value, mediaControl, mediaDB, state));
    }

    // Checks the whole queue, so a component is not queued twice.
    boolean isAudioMediaControlRequested(String value) {
        for (AudioMediaControlRequest mediaControlRequest : mAudioMediaRequests) {
            if (mediaControlRequest.getComponentId().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addCallback(IStreamServiceCallback callback) {
        mServiceCallbacks.add(callback);
    }

    // Icon of the focused plugin rendered at the plugin's default size; null without a focused
    // plugin.
    @Override
    public Bitmap getCurrentPluginIconBitmap() {
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (focusedPlugin != null) {
            return focusedPlugin.renderIcon((Size) null);
        }
        return null;
    }

    // -1 means no focused plugin.
    @Override
    public int getCurrentPluginIconRes() {
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (focusedPlugin != null) {
            return focusedPlugin.getIcon();
        }
        return -1;
    }

    @Override
    public String getCurrentPluginName() {
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (
                focusedPlugin != null
            ) {
            return focusedPlugin.getName();
        }
        return null;
    }

    @Override
    public String getCurrentPluginPkg() {
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (
                focusedPlugin != null
            ) {
            return focusedPlugin.getPackage();
        }
        return null;
    }

    // Returns the focused plugin's ID, the same as getActivePlugin.
    @Deprecated
    public PluginID getPlugin() {
        return getActivePlugin();
    }

    @Override
    public IMediaControl getMediaControl() {
        return mMediaControlWrapper;
    }


    // Returns the focused plugin's DB. Before initialisation getPluginManager throws
    // NotInitializedException, which is passed on; a plugin without a DB gives null after printing
    // the trace.
    @Override
    public IMediaDB getMediaDB() throws NotInitializedException {
        IPlugin focusedPlugin = null;
        try {
            focusedPlugin = getPluginManager().getFocusedPlugin();
            if (focusedPlugin != null) {
                return focusedPlugin.getMediaDB();
            }
        } catch (IPlugin.NotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Track held by the local player, which may differ from the GUI state when a plugin uses its
    // own control.
    public TrackCategoryItem getCurrentTrack() {
        return mStreamPlayer.getCurrentTrack();
    }

    // Drawer entries of the focused plugin, or null with none. The account entry's description is
    // set on the enum constant itself, so it is shared by every list that holds that constant.
    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (focusedPlugin != null) {
            List<NavigationDrawerView.DRAWER_ITEM> drawerItems = focusedPlugin.getDrawerItem(activity);
            if (drawerItems.contains(NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS)) {

                try {
                    IPlugin.IPluginUser user = focusedPlugin.getUser();

                    // A plugin without user support gets a null description.
                    NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS.setDescription(user == null ? getString(R.string.not_logged) : user.getName());
                } catch (IPlugin.NotSupportedException e) {
                    NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS.setDescription(null);
                }

            }
            return drawerItems;
        }
        return null;
    }

    /**
     * The long-click menu of an item in the older browse screens (CustomMenuActivity): PLAY, the
     * actions the item's capabilities offer (as the browse screens' menu builds them), for
     * playlists restart, resume, rename and delete, for songs the jumps to their album, artist
     * (unless only the folder jump is wanted) and folder, and the cover update for an item with
     * no cover.
     */
    @Override
    public List<CustomMenuActivity.MENU_ITEM> getItemsForType(IMediaDB.CATEGORY_TYPE type, CategoryItem item, CategoryItem parentItem, boolean isJumpOnlyFolder) {
        final List<CustomMenuActivity.MENU_ITEM> items = new ArrayList<>();
        // PLAY is always first; the capability loop then adds items whose label depends on the
        // current property value.
        items.add(CustomMenuActivity.MENU_ITEM.PLAY);
        try {
            for (IMediaDB.CATEGORY_ITEM_CAPABILITY capability : item.getSupportedCapabilities()) {
                switch (capability) {
                    case CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST:
                        items.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                        break;
                    case CATEGORY_ITEM_CAPABILITY_FAVORITE:
                        // A value above 0 means the item is already marked, so the remove variant
                        // is offered; the same rule applies to follow, save and download below.
                        items.add(item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE) > 0
                                ? CustomMenuActivity.MENU_ITEM.DELETE_FROM_FAVORITES : CustomMenuActivity.MENU_ITEM.ADD_TO_FAVORITES);
                        break;
                    case CATEGORY_ITEM_CAPABILITY_FOLLOW:
                        items.add(item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW) > 0
                                ? CustomMenuActivity.MENU_ITEM.UNFOLLOW : CustomMenuActivity.MENU_ITEM.FOLLOW);
                        break;
                    case CATEGORY_ITEM_CAPABILITY_SAVE:
                        items.add(item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE) > 0
                                ? CustomMenuActivity.MENU_ITEM.REMOVE : CustomMenuActivity.MENU_ITEM.SAVE);
                        break;
                    case CATEGORY_ITEM_CAPABILITY_DOWNLOAD:
                        items.add(item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD) > 0
                                ? CustomMenuActivity.MENU_ITEM.UNPIN_LOCAL_TRACK : CustomMenuActivity.MENU_ITEM.DOWNLOAD_REMOTE_TRACK);
                        break;
                    case CATEGORY_ITEM_CAPABILITY_DELETE:
                        items.add(CustomMenuActivity.MENU_ITEM.DELETE);
                        break;
                }
            }
        } catch (MediaDBException e) {
            // A failure while reading capabilities keeps the items added so far.
            Logger.e(TAG, e.getMessage(), e);
        }

        switch (type) {
            case CATEGORY_TYPE_PLAYLISTS:
                items.add(CustomMenuActivity.MENU_ITEM.PLAY_FROM_BEGINNING);
                items.add(CustomMenuActivity.MENU_ITEM.PLAY_FROM_LAST_POSITION);
                if (!CategoryItemUtils.isOnTheGoPlaylist(item)
                        && item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MUTABLE) > 0) {
                    items.add(CustomMenuActivity.MENU_ITEM.RENAME);
                    // DELETE may already come from the delete capability; this check keeps it from
                    // appearing twice.
                    if (!items.contains(CustomMenuActivity.MENU_ITEM.DELETE)) {
                        items.add(CustomMenuActivity.MENU_ITEM.DELETE);
                    }
                }
                break;
            case CATEGORY_TYPE_SONGS:
                if (!isJumpOnlyFolder) {
                    items.add(CustomMenuActivity.MENU_ITEM.JUMP_TO_ALBUM);
                    items.add(CustomMenuActivity.MENU_ITEM.JUMP_TO_ARTIST);
                }
                items.add(CustomMenuActivity.MENU_ITEM.JUMP_TO_FOLDER);
                // A song listed in a playlist the user may change can be taken out of it.
                if (parentItem != null && parentItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                        && (CategoryItemUtils.isOnTheGoPlaylist(parentItem)
                        || parentItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MUTABLE) > 0)
                        && !items.contains(CustomMenuActivity.MENU_ITEM.DELETE)) {
                    items.add(CustomMenuActivity.MENU_ITEM.DELETE);
                }
                break;
        }

        // Cover update is offered only for tracks, songs and albums that have no cover; a failure
        // to read the cover omits it.
        switch (item.getType()) {
            case CATEGORY_TYPE_TRACKS:
            case CATEGORY_TYPE_SONGS:
            case CATEGORY_TYPE_ALBUMS:
                try {
                    if (item.getCover() == null) {
                        items.add(CustomMenuActivity.MENU_ITEM.UPDATE_COVER_ART);
                    }
                } catch (MediaDBException ignored) {
                }
                break;
        }
        return items;
    }

    /**
     * Runs a long-click menu choice that the older browse screens hand on: adding to a playlist,
     * the follow, save and download marks, and deleting the item from the category it is listed
     * in. Returns false for a choice it does not run.
     */
    @Override
    public boolean onContextMenuItemClick(BaseFragment fragment, CustomMenuActivity.MENU_ITEM menuItem, Category category, CategoryItem item) throws MediaDBException {
        switch (menuItem) {
            case ADD_TO_PLAYLIST:
                fragment.startActivity(new Intent(fragment.getActivity(), AddToPlaylistActivity.class).putExtra("category_item", item));
                return true;
            case FOLLOW:
            case UNFOLLOW:
                // FOLLOW stores 1 and UNFOLLOW 0; the save and download pairs below work the same
                // way.
                item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW, menuItem == CustomMenuActivity.MENU_ITEM.FOLLOW ? 1 : 0);
                return true;
            case SAVE:
            case REMOVE:
                item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE, menuItem == CustomMenuActivity.MENU_ITEM.SAVE ? 1 : 0);
                return true;
            case DOWNLOAD_REMOTE_TRACK:
            case UNPIN_LOCAL_TRACK:
                item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD, menuItem == CustomMenuActivity.MENU_ITEM.DOWNLOAD_REMOTE_TRACK ? 1 : 0);
                return true;
            case DELETE:
                // Marks the item deleted, takes it out of the category it is shown in, and reloads
                // the fragment so the list redraws.
                item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DELETE, 1);
                category.removeItem(item.getID());
                fragment.reloadData();
                return true;
            default:
                return false;
        }
    }

    public long getDuration() {
        return mStreamPlayer.getDuration();
    }

    // Picks an intent that shows the player of a plugin. With a package name the focused plugin
    // wins over the active one when both match; without one the focused plugin is used, else the
    // active one.
    @Override
    public Intent getIntentByCurrentPlugin(Context context, String plugin) {


        //here's a way to guess which plugin needed if multiple plugins running and active at the same time
        IPlugin needed = null;
        if (plugin != null) {
            // Older package names are mapped to current ones before comparing.
            plugin = PluginsUtils.translateFromOldPackage(plugin);
            IPlugin active = mPluginManager.getActivePlugin();
            if (active != null && active.getPackage().equals(plugin))
                needed = active;

            IPlugin focused = mPluginManager.getFocusedPlugin();
            if (focused != null && focused.getPackage().equals(plugin))
                needed = focused;
        } else {
            needed = mPluginManager.getFocusedPlugin();
            if (needed == null)
                needed = mPluginManager.getActivePlugin();
        }

        if (needed != null) {

            // A plugin with its own UI gets an intent whose action is its package name, with a
            // marker extra.
            if (needed.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_PERSONAL_UI)) {
                Intent intent = new Intent();
                intent.setAction(needed.getPackage());
                intent.putExtra("EXTRA_BROADCAST_VALUE", "EXTRA_BROADCAST_VALUE");
                return intent;
            }

            if (needed.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_NOPLAYER_UI)) {
                return null; // <- this plugin doesn't have a player
            }

            PluginID id = needed.getID();
            needed.getPackage();

            // Only the remote control plugin opens an external app; every other plugin shows the
            // built-in player through SplashActivity.
            if (id != PluginID.REMOTECTRL) {
                return new Intent(context, SplashActivity.class);
            }

            String property = null;
            try {
                property = needed.getProperty(IPlugin.PLUGIN_PROPERTY.PLUGIN_PROPERTY_STR_LAUNCH_PACKAGE);
            } catch (IPlugin.NotSupportedException e) {
                e.printStackTrace();
                Logger.e("StreamService", "Remotectrl plugin doesn't have launch package for external player");
            }

            Intent intent = null;
            // Null when the remote control plugin names no launch package or that package has no
            // launch intent.
            if (property != null) {
                intent = getPackageManager().getLaunchIntentForPackage(property);
            }

            if (intent != null) {
                return intent;
            }
        }

        return null;
    }

    // Preferences of the focused plugin for the given type; null without a focused plugin or
    // before initialisation.
    @Override
    public PluginPreferences getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        IPlugin focusedPlugin = null;
        try {
            focusedPlugin = getPluginManager().getFocusedPlugin();
            if (focusedPlugin != null) {
                return focusedPlugin.getPreferences(type);
            }
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The focused plugin's global preferences.
     */
    @Override
    public PluginPreferences getPluginPreferences() {
        return getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    }

    // TTS bookkeeping read by the TTS finished handler; see mPlaybackStateBeforeTts and
    // mStreamCacheBeforeTts.
    IMediaControl.MEDIA_PLAYBACK_STATE getPlaybackStateBeforeTts() {
        return mPlaybackStateBeforeTts;
    }

    public long getPosition() {
        return mStreamPlayer.getPosition();
    }

    IStreamCache getStreamCacheBeforeTts() {
        return mStreamCacheBeforeTts;
    }


    // Reports whether mAALinQConnect holds a hardware connection.
    @Override
    public boolean isHWConnection() {
        return mAALinQConnect.isHWConnection();
    }

    // A plugin that is not found counts as not having only a player UI.
    @Override
    public boolean isHasPluginOnlyPlayerUi(String packageName) {
        try {
            return mPluginManager.getPlugin(packageName).getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_ONLY_PLAYER_UI);
        } catch (IPluginManager.PluginNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    // False before initService, without an active network, or while it is not connected.
    @Override
    public boolean isInternetAvailable() {
        if (mConnectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    // Returns mDashLinQMediaActive, which only changes on VLine.
    public boolean isNeedAutoplay() {
        return mDashLinQMediaActive;
    }


    public boolean isPlaying() {
        return mStreamPlayer.isPlaying();
    }

    public boolean isStop() {
        return mStreamPlayer.isStop();
    }//mutex for synchronizing media ui events arrived from different sources (voice dialog, gui)

    // TTS counts as active from its first start until TTS finished clears the saved state.
    boolean isTttActive() {
        return mPlaybackStateBeforeTts != null;
    }

    // Before initialisation the stored default decides; afterwards the connection object answers.
    @Override
    public boolean isUsbStreamingDisabled() {
        if (mIsServiceInitialized) {
            return mAALinQConnect.isUsbStreamingDisabled();
        }
        return StreamServiceUtils.isDefaultUsbStreamingDisabled(this);
    }

    // Waiting flag of the local player; getMediaState also counts running track loads as waiting.
    public boolean isWaiting() {
        return mStreamPlayer.isWaiting();
    }

    // Binding initialises the service, so a bound client can use it at once.
    @Override
    public IBinder onBind(Intent arg) {
        initService();
        return mBinder;
    }

    // Runs command actions directly instead of through the handler; the literals equal
    // ACTIVATE_ACTION, ACTIVATE_MEDIA_SESSION_FOR_PLUGIN, BROADCAST_STATE_ACTION and
    // ACTION_AUDIO_BECOMING_NOISY. Other strings are ignored.
    public void onCommand(String command) {
        if (command == null) return;

        if (Logger.DEBUG)
            Logger.d("StreamService", String.format("onCommand: %s", command));

        switch (command) {
            case "com.telvitor.aalinq.musicservicecommand.activate": {
                activate();
                break;
            }
            case "com.telvitor.action.ACTIVATE_MEDIA_SESSION_FOR_PLUGIN": {
                activateForRestorePlugin();
                break;
            }
            case "com.telvitor.aalinq.musicservicecommand.broadcaststate": {
                sendBroadcastMediaState();
                break;
            }
            case "com.telvitor.aalinq.musicservicecommand.audio_becoming_noisy": {
                // On VLine audio becoming noisy does not pause playback.
                if (!Config.isVLine())
                    mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Add stream service
        StreamServiceConnection.setService(this);

        // Reset here so autoplay rules tied to the first plugin activation apply again for each
        // new service instance.
        mIsFirstStart = true;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The callback is set before init, so events raised during init reach
        // AALinQConnectCallback.
        mAALinQConnect.setCallback(mAALinQConnectCallback);

        mAALinQConnect.init(this, mMediaStream,
                StreamServiceUtils.isUsbStreamingDisabled(this));
        // These two receivers are registered here rather than in initService, and onDestroy
        // unregisters them outside the initialisation check to match.
        registerReceiver(mScreenModeReceiver, new IntentFilter("com.telvitor.vline.intent.action.GROM_MODE"));
        registerReceiver(mBluetoothReceiver, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));

        // On VLine the equalizer is attached to the output mix; other builds attach it to a
        // session once a track starts.
        if (Config.isVLine()) {
            mEqualizerHelper.setAudioSessionId(AUDIO_SESSION_OUTPUT_MIX);
        }
    }

    @Override
    public void onDestroy() {
        Logger.li("StreamService", "The StreamService was destroyed.");

        // Removes the foreground notification even if the service was never initialised.
        stopForeground(true);

        mIsFirstStart = false;

        mAALinQConnect.deinit();

        // The teardown below mirrors initService and runs only if it ran.
        if (mIsServiceInitialized) {
            mIsServiceInitialized = false;

            mMediaControlWrapper.clear();

            mMediaPlaybackHelper.close();

            mStreamPlayer.closePlayer();

            abandonAudioFocus();

            releaseMediaSession();

            unregisterReceiver(mIntentReceiver);

            unregisterReceiver(mConnectivityReceiver);
            unregisterVLineServiceReceiver(this);

            Logger.d("StreamService", ServiceUtils.getServiceRunning(this));

            mRouteManager.removeCallback(mRouteManagerCallback);
            mRouteManager.release();

            mPluginManager.destroy();

            mServiceCallbacks.clear();

            // Drops pending seek steps, track completion and progress messages so none runs after
            // teardown.
            mEventHandler.removeCallbacksAndMessages(null);
        }
        unregisterReceiver(mScreenModeReceiver);
        unregisterReceiver(mBluetoothReceiver);

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

        initService();
    }

    // Every path returns START_STICKY. A null intent, as on a sticky restart, returns before
    // initialisation.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_STICKY;

        String action = intent.getAction();
        String command = intent.getStringExtra("command");

        if (Logger.DEBUG) {
            Logger.i("StreamService", "### On start command: " + action + " / " + command);
        }

        // The accessory is opened before initService, then the launcher starts and the fact that
        // an accessory was ever connected is stored.
        if ("accessoryconnected".equals(command)) {
            mAALinQConnect.openAccessory(this);
            initService();
            startLauncher();
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("usb_accessory_ever_connected", true).apply();

            GROMConnectPurchaseTask.startTask(GROMConnectPurchaseTask.GROM_CONNECT.HW);
        } else if ("adbconnected".equals(command)) {
            // Same sequence as the accessory case, opening the ADB link instead.
            mAALinQConnect.openADBConnect();
            initService();
            startLauncher();

            GROMConnectPurchaseTask.startTask(GROMConnectPurchaseTask.GROM_CONNECT.HW);
        } else {
            initService();
        }

        // Only one branch of this chain runs; a command in an intent that also has a
        // start-activity action is not dispatched.
        if ("com.telvitor.ACTION_START_MAIN_ACTIVITY".equals(action)) {
            Intent activityIntent = new Intent(this, Launcher.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("source", intent.getStringExtra("source"));
            ActivityUtils.startActivity(this, activityIntent);
        } else if ("com.telvitor.ACTION_START_WEATHER_ACTIVITY".equals(action)) {
            Intent activityIntent = new Intent(this, WeatherActivity.class);
            ActivityUtils.startActivity(this, activityIntent);
        } else if ("togglepause".equals(command)
                || "com.telvitor.aalinq.musicservicecommand.togglepause".equals(action)) {
            // Assigned on every toggle, so a later toggle from another source clears the flag.
            mIsNeedCloseSystemDialog = "notification".equals(intent.getStringExtra("source"));
            // The toggle goes through the handler like media keys, so it cannot overlap another
            // command.
            sendCommandIntoServiceHandler("togglepause");
        } else if (command != null) {
            sendCommandIntoServiceHandler(command);
        }

        // Runs after the command is queued; the notification shows the player's track at this
        // moment.
        if (intent.getBooleanExtra("NEED_START_FOREGROUND", false)) {
            startForegroundAndNotification();
        }
        return START_STICKY;
    }

    // Cases that return are handled only here; cases that break, or end their block, also pass the
    // event to the plugin manager at the end.
    @Override
    public void onUIEvent(UI_EVENT event, Context context, Bundle params) throws StreamServiceException {
        switch (event) {
            case UI_EVENT_ONCLICK_ITEM: {
                if(params == null)
                    break;

                // Only a UI_BUTTON value is handled; anything else falls through to the plugin
                // manager.
                Serializable serializable = params.getSerializable("EXTRA_ONCLICK_ITEM_TYPE");
                if (serializable == null || !(serializable instanceof UI_BUTTON))
                    break;

                UI_BUTTON uiButton = (UI_BUTTON) serializable;
                // Random and repeat are inverted from the current GUI state and sent as 1 for on,
                // 0 for off.
                if (uiButton == UI_BUTTON.UI_BUTTON_RANDOM) {
                    boolean isRandom = !MediaUtils.isRandom(mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_RANDOM, isRandom ? 1 : 0);
                    return;
                } else
                if (uiButton == UI_BUTTON.UI_BUTTON_REPEAT) {
                    boolean isRepeat = !MediaUtils.isRepeat(mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_REPEAT, isRepeat ? 1 : 0);
                    return;
                } else
                if (uiButton == UI_BUTTON.UI_BUTTON_REPLAY || uiButton == UI_BUTTON.UI_BUTTON_REWIND) {
                    // REWIND moves forward and REPLAY moves back, each by REWIND_LENGTH.
                    boolean forward = uiButton == UI_BUTTON.UI_BUTTON_REWIND;
                    IMediaControl mediaControl = getMediaControl();
                    IMediaControl.MediaState mediaState = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    TrackCategoryItem track = mediaState.mTrack;
                    long seconds = (forward ? REWIND_LENGTH : -REWIND_LENGTH);
                    long newPosition = mediaState.mTrackPlaybackPosition + seconds;
                    long trackDuration = track != null ? track.getDuration() : 0;

                    long position;
                    // At 10000 of 200000 ms, REPLAY gives -20000 and seeks to 1; at 185000, REWIND
                    // gives 215000 and seeks to 199999, one ms before the end so the end of the
                    // track is still handled.
                    if (forward && newPosition >= trackDuration)
                        position = trackDuration - 1; //rewind to end of track to finish processing correctly
                    else
                    if (!forward && newPosition < 0)
                        position = 1;
                    else
                        position = newPosition;

                    mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, (int) position);
                    return;
                } else
                if (!mMediaControlWrapper.mIsControllable) {
                    // The mark buttons act here only without a plugin control; with one they go to
                    // the plugin manager.
                    if (uiButton == UI_BUTTON.UI_BUTTON_FAVORITE) {
                        CategoryItem item = (CategoryItem) params.getSerializable("EXTRA_ONCLICK_CATEGORY_ITEM");
                        MediaPath path = (MediaPath) params.getSerializable("EXTRA_ONCLICK_MEDIA_PATH");
                        toggleFavoriteFlagForTrack(item, path);
                        return;
                    } else
                    if (uiButton == UI_BUTTON.UI_BUTTON_RECORD) {
                        IMediaControl.MediaState mediaControlWrapperMediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                        CategoryItem track = mediaControlWrapperMediaState.mTrack;
                        if (track != null) {
                            // A stored 0 turns recording on; any other value turns it off.
                            boolean isRecord = !(track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD) != 0);
                            try {
                                mediaControlWrapperMediaState.mTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD, isRecord ? 1 : 0);
                            } catch (MediaDBException e) {
                                throw new StreamServiceException(e.getMessage());
                            }
                            mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL, mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                        }
                        return;
                    } else
                    if (uiButton == UI_BUTTON.UI_BUTTON_LIKE) {
                        IMediaControl.MediaState mediaControlWrapperMediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                        CategoryItem track = mediaControlWrapperMediaState.mTrack;
                        if (track != null) {
                            // Like is a toggle: 0 becomes 1, any other value becomes 0; no state
                            // event is sent afterwards.
                            boolean isRecord = !(track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED) != 0);
                            try {
                                mediaControlWrapperMediaState.mTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED, isRecord ? 1 : 0);
                            } catch (MediaDBException e) {
                                throw new StreamServiceException(e.getMessage());
                            }
                        }
                        return;
                    } else
                    if (uiButton == UI_BUTTON.UI_BUTTON_DISLIKE) {
                        CategoryItem item = (CategoryItem) params.getSerializable("EXTRA_ONCLICK_CATEGORY_ITEM");
                        MediaPath path = (MediaPath) params.getSerializable("EXTRA_ONCLICK_MEDIA_PATH");
                        dislikeTrack(item, path);
                        return;
                    }
                }
            } break;
            case UI_EVENT_UPDATE_EQUALIZER: {
                if(params != null) {
                    final float[] bands = params.getFloatArray("com.telvitor.StreamService.extra.BANDS");
                    final float preAmp = params.getFloat("com.telvitor.StreamService.extra.PREAMP");
                    // Bands and pre-amplification are applied only when a bundle is given;
                    // otherwise the event goes on to the plugin manager.
                    mEqualizerHelper.update(bands, preAmp);
                    return;
                }
            } break;
            case UI_EVENT_REQUEST_RESTORE_CONTROL: {
                if (params != null) {
                    if (params.containsKey("EXTRA_COMPONENT_ID")) {
                        synchronized (mMediaSync) {
                            Logger.d("StreamService", "UI event: " + event.name());

                            String componentId = params.getString("EXTRA_COMPONENT_ID");

                            // Only the component holding the granted head of the queue can return
                            // control.
                            if (TextUtils.isEmpty(componentId) || !isAudioMediaControlGranted(componentId)) {
                                return;
                            }
                            // Stops the temporary track and puts the focused plugin's stream cache
                            // back on the player.
                            mStreamPlayer.stopTrack();
                            try {
                                if (mPluginManager.getFocusedPlugin() != null) {
                                    mStreamPlayer.setStreamCache(mPluginManager.getFocusedPlugin().getStreamCache());
                                }
                            } catch (IPlugin.NotSupportedException e) {
                            }

                            IMediaDB mediaDB = getMediaDB();

                            // The accessory link is attached to the wrapper again, without the
                            // temporary-control flag used when granting.
                            if (mediaDB != null)
                                mAALinQConnect.attach(mMediaControlWrapper, mediaDB, false);

                            mMediaControlWrapper.restoreState();

                            // The main stream's state from before the grant is replayed; only play
                            // and the fast seek states start playback.
                            IMediaControl.MEDIA_PLAYBACK_STATE restoreState = getPlaybackStateBeforeControlGranted();
                            if(restoreState != null)
                                restorePlaybackState(restoreState);

                            // Removing the head lets the next queued request be granted by a later
                            // call.
                            removeAudioMediaRequest(componentId);
                        }
                    }
                }
            }
            break;
            case UI_EVENT_MEDIA_STATE_CHANGED: {
                if (params != null) {
                    if (params.containsKey("com.telvitor.StreamService.extra.MEDIASTATE")) {
                        synchronized (mMediaSync) {
                            Logger.d("StreamService", "UI event: " + event.name());

                            IMediaControl.MediaState state = (IMediaControl.MediaState) params.getSerializable("com.telvitor.StreamService.extra.MEDIASTATE");
                            // The same state is reported twice, as a track change and as a track
                            // state change.
                            mAALinQConnect.onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK, state);
                            mAALinQConnect.onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE, state);
                        }
                    }
                }
            }
            break;
            case UI_EVENT_TTS_CANCEL: {
                synchronized (mMediaSync) {
                    Logger.d("StreamService", "UI event: " + event.name());

                    // Only stops the TTS track; the state saved at TTS start stays until TTS
                    // finished.
                    mStreamPlayer.stopTrack();
                }
            }
            break;
            case UI_EVENT_TTS_FINISHED: {
                synchronized (mMediaSync) {
                    Logger.d("StreamService", "UI event: " + event.name());

                    // The cover may be shown again, after TTS start turned it off.
                    mAALinQConnect.applyIsDenyDisplayTrackCover(false);

                    // break leaves the switch, so without active TTS the event still reaches the
                    // plugin manager.
                    if (!isTttActive())
                        break;

                    IMediaControl.MEDIA_PLAYBACK_STATE playbackStateBeforeTtt = getPlaybackStateBeforeTts();

                    // Restore is flagged only when there was a stream and it was playing or
                    // paused, so restoreState puts the old track back at its saved position.
                    if ((playbackStateBeforeTtt == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY || playbackStateBeforeTtt == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE)
                            && getStreamCacheBeforeTts() != null) {
                        mRestoreFlags.add(RestoreFlags.Restore);
                    }

                    if (!mStreamPlayer.isStop()) {
                        mStreamPlayer.stopTrack();
                    }

                    // TTS start removed the player callback; it is put back before the stream is
                    // restored.
                    mStreamPlayer.setCallback(mStreamPlayerCallback);

                    if (mPluginManager.getFocusedPlugin() != null) {
                        IStreamCache cacheBeforeTtt = getStreamCacheBeforeTts();

                        // Without a saved cache the focused plugin's current cache is used.
                        if(cacheBeforeTtt == null) {
                            try {
                                cacheBeforeTtt = mPluginManager.getFocusedPlugin().getStreamCache();
                            } catch (IPlugin.NotSupportedException e) {
                            }
                        }
                        mStreamPlayer.setStreamCache(cacheBeforeTtt);
                    }

                    mMediaControlWrapper.restoreState();

                    // isTttActive is still true here because the saved state is cleared below; a
                    // granted temporary control keeps the stream paused.
                    if (isTttActive() && !isAudioMediaControlGranted()) {
                        if (playbackStateBeforeTtt != null) {
                            restorePlaybackState(playbackStateBeforeTtt);
                        }
                    }

                    setPlaybackStateBeforeTts(null);
                    setStreamCacheBeforeTts(null);
                    // A request queued during TTS is granted now.
                    processNextAudioMediaControlRequest();
                }
            }
            break;
            case UI_EVENT_REQUEST_PERMISSIONS: {
                sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_REQUEST_PERMISSIONS, params);
            }
            break;
            // Permission changes reach listeners as a permissions request event.
            case UI_EVENT_SYSTEM_PERMISSIONS_CHANGED: {
                sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_REQUEST_PERMISSIONS, params);
            }
            break;
        }
        mPluginManager.handleUiEvent(event, context, params);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.li("StreamService", "onUnbind: " + intent);
        // Stops the started state as soon as a client unbinds, so the service ends once no client
        // remains bound.
        stopSelf();
        return super.onUnbind(intent);
    }

    // Pauses the local player and announces the toggle, metadata and play state.
    public void pause() {
        Logger.d("StreamService", "pause()");
        if(Config.isVLine()){
            mDashLinQMediaActive = false;
        }
        mStreamPlayer.pause();

        sendBroadcast(new Intent("com.telvitor.aalinq.musicservicecommand.togglepause"));
        sendBroadcastMediaState();
        sendBroadcastPlayState();
    }

    public void play() {
        Logger.d("StreamService", "play()");
        if (Config.isVLine()) {
            mDashLinQMediaActive = true;
        }

        // During a duck the request is postponed by requestAudioFocus, and playback starts anyway.
        requestAudioFocus();
        activateMediaSession(true);

        // The session is marked playing at position 0, not at the player's position.
        setSessionState(true, 0L);

        mStreamPlayer.play();
        sendBroadcast(new Intent("com.telvitor.aalinq.musicservicecommand.togglepause"));
        sendBroadcastMediaState();
    }

    public void stop() {
        Logger.d("StreamService", "stop()");

        if (Config.isVLine()) {
            mDashLinQMediaActive = false;
        }

        // Stops the track rather than pausing, then announces the new state.
        mStreamPlayer.stopTrack();
        sendBroadcast(new Intent("com.telvitor.aalinq.musicservicecommand.togglepause"));
        sendBroadcastMediaState();
        sendBroadcastPlayState();
    }

    public void stopTrack() {
        mStreamPlayer.stopTrack();
    }

    // The session state is refreshed so controllers show the new position.
    public void seekToMS(long positionMs) {
        mStreamPlayer.seekToMS(positionMs);
        updateSessionState();
    }

    // Loads a track into the local player, announces it and its metadata, and prefetches more
    // tracks when it is the last one loaded.
    public void setTrack(TrackCategoryItem item, long position) {
        // stop all loaders
        if (mLoadMoreTracksTask != null) {
            mLoadMoreTracksTask.cancel(false);
        }

        if (mLoadTracksTask != null) {
            mLoadTracksTask.cancel(false);
        }

        // A new track clears the last stream error, so getStreamPlayerError reports nothing until
        // a new one arrives.
        mStreamPlayerCallback.mErrorType = null;
        // The third argument is false only while restoring after TTS.
        mStreamPlayer.setTrack(item, position, !mRestoreFlags.contains(RestoreFlags.Restore));
        sendBroadcastMediaState();
        sendBroadcast(new Intent("com.telvitor.aalinq.update.widget.and.notification"));
        updateSessionMeta();
        // Restore applies to this one call only.
        mRestoreFlags.remove(RestoreFlags.Restore);
        maybeLoadMoreTracks();
    }

    @Override
    public void removeCallback(IStreamService.IStreamServiceCallback callback) {
        mServiceCallbacks.remove(callback);
    }

    // Stores the focused plugin's stream cache for TTS finished; a plugin without one leaves the
    // saved value unchanged.
    void saveSteamCacheBeforeTts() {
        IPlugin plugin = mPluginManager.getFocusedPlugin();
        if (plugin != null) {
            try {
                setStreamCacheBeforeTts(plugin.getStreamCache());
            } catch (IPlugin.NotSupportedException e) {
                if (Logger.DEBUG) {
                    Logger.d("StreamService", "StreamCache is not supported for plugin");
                }
            }
        }
    }

    void setPlaybackStateBeforeTts(IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackStateBeforeTts) {
        this.mPlaybackStateBeforeTts = mPlaybackStateBeforeTts;
    }

    void setStreamCacheBeforeTts(IStreamCache mStreamCacheBeforeTts) {
        this.mStreamCacheBeforeTts = mStreamCacheBeforeTts;
    }

    /**
     * Broadcasts the current track's metadata, with the album cover attached when it can be loaded.
     */
    private void sendBroadcastMediaState(boolean playing) {
        // Without a current track nothing is sent.
        final TrackCategoryItem track = getCurrentTrack();
        if (track == null) {
            return;
        }
        final Intent systemIntent = new Intent("com.telvitor.dashlinq.player.metachanged");
        systemIntent.putExtra("track", track.getTitle());
        systemIntent.putExtra("album", track.getAlbumName());
        systemIntent.putExtra("artist", track.getArtistName());
        systemIntent.putExtra("playing", playing);
        systemIntent.putExtra("duration", getDuration());
        systemIntent.putExtra("position", getPosition());
        // Posted to the main thread, where the cover target is started.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without a cover load started, the intent is sent right away
                if (!CoverHelper.loadBitmap(GlideApp.with(StreamService.this.getApplicationContext()), track,
                        Math.min(ImageSize.PLAYER_COVER.getSize().getWidth() / 4, 250), DownsampleStrategy.AT_MOST, false,
                        new SimpleTarget<Bitmap>() {
                    // The intent is sent after the load ends, with the cover when it loaded and
                    // without it when it failed.
                    private void onFinish(Bitmap bitmap) {
                        if (bitmap != null) {
                            try {
                                systemIntent.putExtra("albumCoverBitmap", bitmap);
                            } catch (Exception e) {
                                Logger.e("StreamService", e.getMessage());
                            }
                        }
                        StreamService.this.sendBroadcastWithService(systemIntent);
                    }

                    @Override
                    public void onLoadFailed(Drawable drawable) {
                        onFinish(null);
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        onFinish(bitmap);
                    }
                })) {
                    // When no cover load starts, the intent is sent at once without a cover.
                    StreamService.this.sendBroadcastWithService(systemIntent);
                }
            }
        });
    }

    // Throws until initService has run, so callers cannot reach the plugin manager before it is
    // initialised.
    @Override
    public PluginManager getPluginManager() throws NotInitializedException {
        if (!mIsServiceInitialized) {
            throw new NotInitializedException("Service is not initialized");
        }
        return mPluginManager;
    }

    // Same initialisation rule as getPluginManager.
    @Override
    public RouteManager getRouteManager() throws NotInitializedException {
        if (!mIsServiceInitialized) {
            throw new NotInitializedException("Service is not initialized");
        }
        return mRouteManager;
    }

    private void onEventMediaControl(final IMediaControl.MEDIA_CONTROL_ORIGIN origin,
            final IMediaControl.MEDIA_CONTROL_EVENT event, final int value) {
        getMediaControl().onEvent(origin, event, value);
    }

    // Replaces a pending message with the same id and schedules it after the delay, so only the
    // last of several requests runs.
    private void sendIntoServiceHandler(int action, int sendDelay) {
        mServiceHandler.removeMessages(action);
        mServiceHandler.sendEmptyMessageDelayed(action, sendDelay);
    }

    // Passes a media state change to every registered listener.
    private void sendStreamServiceEvent(final IMediaControl.MEDIA_CONTROL_ORIGIN origin,
            final IMediaControl.MEDIA_STATE_CHANGED_EVENT event, final IMediaControl.MediaState state) {
        for (IStreamServiceCallback callback : mServiceCallbacks) {
            callback.onMediaStateChanged(origin, event, state);
        }
    }

    // True only when the given component is at the head of the queue and that head has been
    // granted.
    boolean isAudioMediaControlGranted(final String pluginId) {
        return !mAudioMediaRequests.isEmpty() &&
                mAudioMediaRequests.peek().getComponentId().equalsIgnoreCase(pluginId) &&
                isAudioMediaControlGranted();
    }

    // Grants the head by giving it the state to restore; nothing happens on an empty queue.
    void setPlaybackStateForFirstRequest(IMediaControl.MEDIA_PLAYBACK_STATE state) {
        if (!isRequestsQueueEmpty()) {
            mAudioMediaRequests.peek().setPlaybackState(state);
        }
    }

    // Play, fast rewind and fast forward all resume with PLAY; pause and stop leave the stream as
    // it is.
    void restorePlaybackState(IMediaControl.MEDIA_PLAYBACK_STATE state) {
        Logger.d("StreamService", "Restore playback state: " + state.name());
        if (state == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY ||
                state == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_FAST_REWIND ||
                state == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_FAST_FORWARD) {
            mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        }
    }

    // Grants temporary playback control to a component. While control is granted or TTS runs, the
    // request only joins the queue. Otherwise the main state is saved, control goes to the head of
    // the queue (the requester when the queue was empty), the main stream pauses and the accessory
    // link is attached to that control.
    @Override
    public void onUIEvent(final UI_EVENT uiEvent, final Object plugin, final Object mediaDb, final Bundle extras) {
        Logger.d("StreamService", "UI event: " + uiEvent.name());
        if (uiEvent == UI_EVENT.UI_EVENT_REQUEST_TEMPORARY_CONTROL && extras != null && extras.containsKey("EXTRA_COMPONENT_ID") && plugin instanceof IMediaControl && mediaDb instanceof IMediaDB) {
            synchronized (mMediaSync) {
                final String componentId = extras.getString("EXTRA_COMPONENT_ID");
                IMediaControl iMediaControl = (IMediaControl) plugin;
                IMediaDB iMediaDB = (IMediaDB) mediaDb;
                // An empty ID returns without queuing anything.
                if (TextUtils.isEmpty(componentId)) return;

                // Если временное управление уже получено
                if (isAudioMediaControlGranted()) {
                    // Если запрос своевременно не добавлен в очередь
                    if (!isAudioMediaControlRequested(componentId)) {
                        // Добавить в конец
                        addAudioMediaRequest(componentId, iMediaControl, iMediaDB, null);
                    }
                    // The requester waits in the queue; the current holder keeps control.
                    return;
                }

                // Если выполняется воспроизведение через TTT
                if (isTttActive()) {
                    // Если запрос своевременно не добавлен в очередь
                    if (!isAudioMediaControlRequested(componentId)) {
                        addAudioMediaRequest(componentId, iMediaControl, iMediaDB, null);
                    }
                    // The request waits until TTS finished runs
                    // processNextAudioMediaControlRequest.
                    return;
                }

                // Получить состояние воспроизведения штатного потока
                final IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

                Logger.d("StreamService", "Saved mediastate: " + mediaState.toString());
                Logger.d("StreamService", "Is playing in save: " + mediaState.mPlaybackState.name());

                // Сохранить текущее состояние воспроизведения медиаконтента
                mMediaControlWrapper.saveMediaState(mediaState);
                // Saved so the next hardware SET_TRACK can resume the main stream at this
                // position.
                mTemporaryControlSavedTrackPosition = mediaState.mTrackPlaybackPosition;

                // An empty queue means the requester is granted at once, with the main state
                // stored on its entry.
                if (isRequestsQueueEmpty()) {
                    // Добавить в конец
                    addAudioMediaRequest(componentId, iMediaControl, iMediaDB, mediaState.mPlaybackState);
                } else {
                    // Если запрос не первый и своевременно не добавлен в очередь
                    if (!isRequestFirstInQueue(componentId) && !isAudioMediaControlRequested(componentId)) {
                        // Добавить в конец
                        addAudioMediaRequest(componentId, iMediaControl, iMediaDB, null);
                    }

                    // The head here is a queued request without a state, because a granted head
                    // would have returned earlier, so control goes to the head even if another
                    // component asked.
                    final AudioMediaControlRequest nextRequest = getNextRequest();

                    iMediaControl = nextRequest.getIMediaControl();
                    iMediaDB = nextRequest.getMediaDB();

                    setPlaybackStateForFirstRequest(mediaState.mPlaybackState);
                }

                // Приостановить логику воспроизведения штатного потока
                if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE && mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP) {
                    mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                }
                // The accessory link is attached to the granted control with the temporary flag
                // and receives its current track and state.
                mAALinQConnect.attach(iMediaControl, iMediaDB, true);
                mAALinQConnect.onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK, iMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                mAALinQConnect.onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE, iMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));

                // Tells listeners that temporary control was granted.
                sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_TEMPORARY_CONTROL_GRANTED, null);
            }
        }
    }

    // Handles TTS start and TTS track events under mMediaSync.
    @Override
    public void onUIEvent(UI_EVENT uiEvent, Object o, Bundle extras) {
        Logger.d("StreamService", "UI event: " + uiEvent.name());
        if (uiEvent == UI_EVENT.UI_EVENT_TTS_STARTED) {
            synchronized (mMediaSync) {
                // A start event without an IStreamCache is ignored.
                if (!(o instanceof IStreamCache)) return;
                // The accessory link stops showing the cover during TTS.
                mAALinQConnect.applyIsDenyDisplayTrackCover(true);

                final IStreamCache streamCache = (IStreamCache) o;

                // Only the first start saves state; a second start during TTS keeps the state
                // saved the first time.
                if (!isTttActive()) {
                    final IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    Logger.d("StreamService", "Saved mediastate: " + mediaState.toString());

                    saveSteamCacheBeforeTts();
                    setPlaybackStateBeforeTts(mediaState.mPlaybackState);

                    // Сохранить текущее состояние воспроизведения медиаконтента
                    mMediaControlWrapper.saveMediaState(mediaState);

                    // Приостановить логику воспроизведения штатного потока
                    if (!isAudioMediaControlGranted()) {
                        mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                    }
                    // The player callback is removed so TTS playback does not run the completion
                    // and error handling of StreamPlayerCallback.
                    mStreamPlayer.removeCallback();
                }
                // The TTS cache replaces the plugin's cache until TTS finished puts it back.
                mStreamPlayer.setStreamCache(streamCache, false);
            }
        } else if (uiEvent == UI_EVENT.UI_EVENT_TTS_SET_TRACK) {
            synchronized (mMediaSync) {
                if (!(o instanceof TrackCategoryItem))
                    return;
                TrackCategoryItem trackCategoryItem = (TrackCategoryItem) o;
                // The TTS track plays from 0 and the accessory link receives a new state with only
                // the playing flag set.
                mStreamPlayer.setTrack(trackCategoryItem, 0L, true);
                mStreamPlayer.play();
                IMediaControl.MEDIA_CONTROL_ORIGIN origin = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;

                IMediaControl.MediaState state = new IMediaControl.MediaState();
                state.mPlaybackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;

                mAALinQConnect.onMediaStateChanged(origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE, state);
                mAALinQConnect.onMediaStateChanged(origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_SEEK, state);
            }
        }
    }

    // Removes the head only when it belongs to the given component.
    void removeAudioMediaRequest(final String pluginId) {
        if (!mAudioMediaRequests.isEmpty() && mAudioMediaRequests.peek().getComponentId().equalsIgnoreCase(pluginId))
            mAudioMediaRequests.remove();
    }

    // Replays the head request through the temporary-control handler; the head has no state, so it
    // is granted there. The handler locks mMediaSync again, which is allowed because Java monitors
    // are reentrant.
    void processNextAudioMediaControlRequest() {
        if (isRequestsQueueEmpty()) {
            return;
        }

        final AudioMediaControlRequest audioMediaRequest = mAudioMediaRequests.peek();

        final Bundle extras = new Bundle();
        extras.putString("EXTRA_COMPONENT_ID", audioMediaRequest.getComponentId());

        onUIEvent(UI_EVENT.UI_EVENT_REQUEST_TEMPORARY_CONTROL, audioMediaRequest.getIMediaControl(),
                audioMediaRequest.getMediaDB(), extras);
    }

    // Sends the local player's track, position and duration to VBase while playing; each part goes
    // out only when its hash changed.
    private void sendInfoToVBase() {
        TrackCategoryItem currentTrack = mStreamPlayer.getCurrentTrack();
        if (currentTrack == null || !isPlaying()) return;
        if (VLineManager.getInstance() != null) {
            VLineVBaseManager vBaseManager = VLineManager.getInstance().getVBaseManager();
            if (vBaseManager.isConnected()) {
                trySendToVBaseTrackTitlesInfo(
                        vBaseManager,
                        currentTrack.getTitle(),
                        currentTrack.getArtistName(),
                        currentTrack.getAlbumName(),
                        currentTrack.getGenreName());
                trySendToVBaseCurrentTrack(
                        vBaseManager,
                        currentTrack,
                        getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                trySendToVBaseTrackTime(
                        vBaseManager,
                        (int) getPosition(),
                        (int) getDuration());
            }
        }
    }

    // First attempt, which may retry once with a smaller cover.
    private void updateSessionMeta(final MediaMetadata metadata, final Bitmap bmap) {
        if (Logger.DEBUG) {
            Logger.d("StreamService", "Updating session metadata: " + metadata.getId());
        }
        updateSessionMeta(metadata, bmap, true);
    }

    /**
     * On running out of memory, retries once with the cover at half size, then without a cover.
     */
    private void updateSessionMeta(final MediaMetadata metadata, final Bitmap bmap, boolean tryScale) {
        if (mMediaSession != null) {
            MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
            // A null or recycled bitmap is replaced with the placeholder cover.
            Bitmap currentBitmap = (bmap != null && !bmap.isRecycled()) ? bmap : BitmapFactory.decodeResource(getResources(), com.telvitor.dashlinq.R.drawable.albumart_mp_unknown);
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadata.getAlbum());
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.getArtist());
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.getTitle());
            metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, metadata.getDuration());
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentBitmap);

            MediaMetadataCompat mediaMetadata = metaBuilder.build();
            try {
                mMediaSession.setMetadata(mediaMetadata);
            } catch (OutOfMemoryError e) {
                // The first failure retries with the cover at half size, for example 1000 x 1000
                // becoming 500 x 500; if scaling fails too the retry uses the placeholder.
                if (tryScale) {
                    Bitmap scaledBitmap = null;
                    try {
                        scaledBitmap = Bitmap.createScaledBitmap(currentBitmap, currentBitmap.getWidth() / 2, currentBitmap.getHeight() / 2, false);
                    } catch (Throwable e1) {
                        /*NOP*/
                    }
                    currentBitmap.recycle();
                    updateSessionMeta(metadata, scaledBitmap, false);
                } else {
                    // The second failure sets the metadata without cover art.
                    metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
                    mMediaSession.setMetadata(metaBuilder.build());
                }
            }
        }
    }

    // Handler on the main looper; its message ids are separate from those of mServiceHandler
    // because they go to another handler.
    private final class EventHandler extends Handler {
        private static final int MSG_UPDATE_PROGRESS = 11;
        private static final int MSG_UPDATE_TRACK = 22;
        private static final int MSG_REWIND = 23;
        private static final int MSG_FAST_FORWARD = 24;
        private static final int MSG_TRACK_COMPLETED = 25;

        private EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A failed step to the next track sends FINISHED, so listeners learn that playback
                // reached the end.
                case MSG_TRACK_COMPLETED:
                    if (mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) !=
                            IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR) {
                        mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_FINISHED,
                                mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    }
                    break;

                // Each step posts the next one 250 ms later; stopFastForward ends the chain by
                // removing the pending message.
                case MSG_FAST_FORWARD:
                    scanForward();

                    msg = mEventHandler.obtainMessage(MSG_FAST_FORWARD);
                    mEventHandler.sendMessageDelayed(msg, SEEK_TIME_PERIOD);
                    break;

                case MSG_REWIND:
                    scanBackward();

                    msg = mEventHandler.obtainMessage(MSG_REWIND);
                    mEventHandler.sendMessageDelayed(msg, SEEK_TIME_PERIOD);
                    break;

                case MSG_UPDATE_PROGRESS:
                    onUpdateProgress();
                    break;

                // After a track change the session metadata, the metadata broadcast and the track
                // event are updated together.
                case MSG_UPDATE_TRACK:
                    updateSessionMeta();
                    sendBroadcastMediaState();

                    mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK,
                            mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    break;

                default:
                    Logger.e("StreamService", "Unknown event " + msg.what + " in handler");
            }
        }

        /**
         * On each progress tick VBase is updated on VLine, listeners get the position (stored
         * every 5 s in onCallbackEvent) and widgets are refreshed when the track text changes.
         */
        private void onUpdateProgress() {
            final TrackCategoryItem item = mStreamPlayer.getCurrentTrack();
            if (Config.isVLine()) {
                sendInfoToVBase();
            }

            mMediaControlWrapper
                    .onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION,
                            mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));

            // Refresh widgets and notification only when the track info changes
            if (item != null &&
                    (!item.getTitle().equals(mTrackTitle) ||
                            !item.getArtistName().equals(mTrackArtistName) ||
                            !item.getAlbumName().equals(mTrackAlbumName))) {
                final Intent update = new Intent("com.telvitor.aalinq.update.widget.and.notification");
                sendBroadcast(update);
                mTrackTitle = item.getTitle();
                mTrackArtistName = item.getArtistName();
                mTrackAlbumName = item.getAlbumName();
            }
        }
    }

    // Receives StreamPlayer events and turns them into handler messages; mErrorType and
    // mIsErrorState are read by getStreamPlayerError and onInternetStatusChanged.
    private class StreamPlayerCallback implements StreamPlayer.IStreamPlayerCallback {
        /**
         * Wait in ms before skipping a track after a license or no-stream error.
         */
        private static final long SKIP_STREAM_DELAY = 2000;
        /**
         * Wait in ms after a track completes before moving to the next one.
         */
        private static final long LOAD_STREAM_DELAY = 700;

        private IStreamCache.ERROR_TYPE mErrorType;
        private boolean mIsErrorState;

        /**
         * A new track clears the error state; when the item reports a duration of 0, setTrack is
         * called for it again at position 0.
         */
        @Override
        public void onUpdateTrack(TrackCategoryItem item) {
            mErrorType = null;
            mIsErrorState = false;
            final long duration =
                    item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION);
            if (duration == 0) {
                setTrack(item, 0);
            }

            // A pending update is replaced, so several track updates give one message.
            mEventHandler.removeMessages(EventHandler.MSG_UPDATE_TRACK);
            Message msg = mEventHandler.obtainMessage(EventHandler.MSG_UPDATE_TRACK);
            msg.sendToTarget();
        }

        @Override
        public void onUpdateProgress(int playerState, int currentProgress, long durationInMs, int bitSize, boolean isTrackError, boolean isQueueFailing, int volume, String streamErrorText) {
            // remove prev pending message to prevent
            // messages queue flooding
            mEventHandler.removeMessages(EventHandler.MSG_UPDATE_PROGRESS);
            Message msg = mEventHandler.obtainMessage(EventHandler.MSG_UPDATE_PROGRESS);
            msg.sendToTarget();
        }

        private void updateEqualizer() {
            if (Config.isVLine()) {
                return;
            }
            int sessionId = mMediaStream.getAudioSessionId();
            // The stream has a track of its own only in HW bulk mode; otherwise the player's sink plays.
            if (sessionId <= 0) {
                sessionId = mStreamPlayer.getAudioSessionId();
            }
            // Only a positive session id is passed on, so the helper keeps its previous session
            // while none is reported.
            if (sessionId > 0) {
                mEqualizerHelper.setAudioSessionId(sessionId);
            }
        }

        /**
         * Sends the state through mServiceHandler (message 19, MSG_MEDIACONTROL_CALLBACK) and
         * refreshes widgets and notification.
         */
        @Override
        public void onStateChanged() {
            if (DEBUG) {
                Logger.v("StreamService", "StreamPlayerCallback: onStateChanged");
            }

            sendIntoServiceHandler(StreamServiceHandlerCallback.MSG_MEDIACONTROL_CALLBACK);
            updateNotificationAndWidgets();
        }

        /**
         * Completion is delayed by 700 ms and replaces an earlier pending one; onTrackStarted
         * removes it if playback starts in the meantime.
         */
        @Override
        public void onTrackCompleted() {
            mErrorType = null;
            mIsErrorState = false;
            mEventHandler.removeMessages(EventHandler.MSG_TRACK_COMPLETED);
            mEventHandler.sendEmptyMessageDelayed(EventHandler.MSG_TRACK_COMPLETED, LOAD_STREAM_DELAY);
        }

        /**
         * Starting playback removes a pending completion or error skip, so a track that starts
         * after an error is not skipped.
         */
        @Override
        public void onTrackStarted() {
            mErrorType = null;
            mIsErrorState = false;
            mEventHandler.removeMessages(EventHandler.MSG_TRACK_COMPLETED);
            updateEqualizer();
        }

        /**
         * Unreadable audio data gets a localized message; every Throwable is reported as
         * ERROR_TYPE_OTHER.
         */
        @Override
        public void onError(final Throwable throwable) {
            final String message;
            if (throwable instanceof IStreamCache.UnableToOpenRecordAudioDataException) {
                message = getString(com.telvitor.dashlinq.R.string.unable_to_read_media);
            } else {
                message = throwable.getMessage();
            }
            onError(IStreamCache.ERROR_TYPE.ERROR_TYPE_OTHER, message);
        }

        /**
         * Stores the error and tells listeners its message. License and no-stream errors skip to
         * the next track after 2 s; an expired selection reloads the current category. Other types
         * wait for an outside action, such as the network returning.
         */
        @Override
        public void onError(IStreamCache.ERROR_TYPE errorCode, String errorMessage) {
            if (DEBUG) {
                Logger.e("message= " + errorMessage);
            }

            mErrorType = errorCode;
            mIsErrorState = true;

            final Bundle bundleData = new Bundle();
            bundleData.putString("com.telvitor.StreamService.extra.ERROR_MESSAGE", errorMessage);
            sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_ERROR_MESSAGE, bundleData);

            if (errorCode == IStreamCache.ERROR_TYPE.LICENSE ||
                    errorCode == IStreamCache.ERROR_TYPE.NO_STREAM) {
                mEventHandler.removeMessages(EventHandler.MSG_TRACK_COMPLETED);
                mEventHandler.sendEmptyMessageDelayed(EventHandler.MSG_TRACK_COMPLETED, SKIP_STREAM_DELAY);

            } else if (errorCode == IStreamCache.ERROR_TYPE.SELECTION_EXPIRED) {
                // Reload the tracks of the current category
                final IMediaControl.MediaState currentState =
                        getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                // Without a category and item in the current state there is nothing to reload.
                if (currentState.mCategory == null || currentState.mCategoryItem == null) {
                    return;
                }

                if (mLoadTracksTask != null &&
                        !mLoadTracksTask.isCancelled() &&
                        mLoadTracksTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // A load already running for the same item is kept; a load for another item is
                    // cancelled.
                    if (mLoadTracksTask.getCategoryItem().itemEquals(currentState.mCategoryItem)) {
                        return;
                    }

                    // Cancel current loading queue
                    mLoadTracksTask.cancel(false);
                }

                // The loader sets the first track of the reloaded selection and starts it if it
                // was not playing.
                mLoadTracksTask = new LoadTracksTask(
                        IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        currentState.mCategory.getType(),
                        MediaPathUtils.convertPathItems(currentState.mPathCategoryItem),
                        currentState.mCategoryItem);
                mLoadTracksTask.execute();
            }
        }
    }


    // One temporary-control request: the component, its media control and DB, and the main
    // stream's state saved at the grant, which is null while the request waits in the queue.
    static final class AudioMediaControlRequest {
        private final String mComponentId;
        private final IMediaControl mIMediaControl;
        private final IMediaDB mMediaDB;
        private IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackState;

        public String getComponentId() {
            return mComponentId;
        }

        public IMediaControl getIMediaControl() {
            return mIMediaControl;
        }

        public IMediaDB getMediaDB() {
            return mMediaDB;
        }

        public IMediaControl.MEDIA_PLAYBACK_STATE getPlaybackState() {
            return mPlaybackState;
        }

        public void setPlaybackState(IMediaControl.MEDIA_PLAYBACK_STATE state) {
            mPlaybackState = state;
        }

        private AudioMediaControlRequest(final String componentId, final IMediaControl mediaControl, final IMediaDB mediadb,
                                         final IMediaControl.MEDIA_PLAYBACK_STATE playbackState) {
            mComponentId = componentId;
            mIMediaControl = mediaControl;
            mMediaDB = mediadb;
            mPlaybackState = playbackState;
        }
    }

    // Value object compared in updateSessionMeta to skip repeated pushes; title, album and artist
    // are dereferenced in equals and hashCode, so they must be non-null.
    private static final class MediaMetadata {
        private int mId;
        private String mTitle;
        private String mAlbum;
        private String mArtist;
        private long mDuration;

        private MediaMetadata(final int id, final String title, final String album, final String artist, final long duration) {
            mId = id;
            mTitle = title;
            mAlbum = album;
            mArtist = artist;
            mDuration = duration;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MediaMetadata)) {
                return false;
            }

            final MediaMetadata that = (MediaMetadata) o;

            if (mId != that.mId) {
                return false;
            }
            if (mDuration != that.mDuration) {
                return false;
            }
            if (!mTitle.equals(that.mTitle)) {
                return false;
            }
            if (!mAlbum.equals(that.mAlbum)) {
                return false;
            }
            return mArtist.equals(that.mArtist);

        }

        @Override
        public int hashCode() {
            int result = mId;
            result = 31 * result + mTitle.hashCode();
            result = 31 * result + mAlbum.hashCode();
            result = 31 * result + mArtist.hashCode();
            // Folds both halves of the 64-bit duration into the int hash.
            result = 31 * result + (int) (mDuration ^ (mDuration >>> 32));
            return result;
        }

        public String getAlbum() {
            return mAlbum;
        }

        public String getArtist() {
            return mArtist;
        }

        public long getDuration() {
            return mDuration;
        }

        public int getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    // Runs the messages of mServiceHandler. It returns false for every message, so Handler's own
    // handleMessage, which does nothing here, is called after it.
    private final class StreamServiceHandlerCallback implements Handler.Callback {
        private static final int MSG_COMMAND = 16;
        private static final int MSG_UPDATE_NOTIFICATION = 17;
        private static final int MSG_MEDIACONTROL_CALLBACK = 19;
        private static final int MSG_UPDATE_SESSION = 20;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SESSION:
                    updateSession();
                    break;
                case MSG_UPDATE_NOTIFICATION:
                    updateNotification();
                    break;
                case MSG_MEDIACONTROL_CALLBACK:
                    final IMediaControl.MediaState state =
                            mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    if (DEBUG) {
                        Logger.v("StreamService", "Player state changed, mediaState= " + state);
                    }
                    mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE, state);
                    break;
                // A command message whose object is not a String is ignored.
                case MSG_COMMAND:
                    if (msg.obj instanceof String) {
                        String cmd = (String) msg.obj;
                        switch (cmd) {
                            case "resumeifpaused": {
                                onCommandResumeIfPaused();
                                break;
                            }
                            case "pause": {
                                onCommandPause();
                                break;
                            }
                            case "stopseek": {
                                onCommandStopSeek();
                                break;
                            }
                            case "stop": {
                                onCommandStop();
                                break;
                            }
                            case "togglepause": {
                                onCommandTogglePause();
                                break;
                            }
                            case "next": {
                                onCommandNext();
                                break;
                            }
                            case "previous": {
                                onCommandPrevious();
                                break;
                            }
                            case "rewind": {
                                onCommandRewind();
                                break;
                            }
                            case "fastforward": {
                                onCommandFastForward();
                                break;
                            }
                            case "nextlist": {
                                onCommandNextList();
                                break;
                            }
                            case "previouslist": {
                                onCommandPreviousList();
                                break;
                            }
                            default: {
                                Logger.w("StreamService", "Not supported command: " + cmd);
                                break;
                            }
                        }
                    }
                    break;
                default:
            }
            return false;
        }

    }

    // Turns plugin manager events into service events and sets up the player, control wrapper and
    // accessory link for the focused plugin.
    private final class PluginManagerCallback implements IPluginManager.IPluginManagerCallback {

        /**
         * Mount and unmount of external media are passed on to listeners; other events are
         * ignored.
         */
        @Override
        public void onPluginManagerEvent(IPluginManager.PLUGIN_MANAGER_EVENT event) {
            if (DEBUG) {
                Logger.d("StreamService", "onPluginManagerEvent: " + event);
            }

            switch (event) {
                case PLUGIN_MANAGER_EVENT_EXTERNAL_MEDIA_MOUNT:
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_EXTERNAL_MEDIA_MOUNT, null);
                    break;
                case PLUGIN_MANAGER_EVENT_EXTERNAL_MEDIA_UN_MOUNT:
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_EXTERNAL_MEDIA_UN_MOUNT, null);
                    break;
                default:
                    break;
            }
        }

        /**
         * Each handled event except a failed activation is also passed on to the accessory link at
         * the end.
         */
        @Override
        public void onPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT event, String pluginId, Bundle args) {
            switch (event) {
                case PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACTIVATE_FOCUSED_PLUGIN:
                    // A pending autostart belongs to the previous plugin, so it is dropped.
                    mAutoStartHandler.removeCallbacksAndMessages(null);

                    if (DEBUG) {
                        Logger.d("StreamService", "PLUGIN_ACTIVATE: " + pluginId);
                    }

                    IPlugin plugin;
                    try {
                        plugin = mPluginManager.getPlugin(pluginId);
                    } catch (IPluginManager.PluginNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }

                    boolean vLine = Config.isVLine();

                    // The stored autoplay flag is read only on the first activation.
                    boolean needAutoStartPlay = mIsFirstStart ? plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).isNeedAutoPlayOnStart() : false;
                    // On VLine, switching to any plugin other than A2DPSINK2 withdraws the
                    // Bluetooth autoplay permission.
                    if (!mIsFirstStart && Config.isVLine() && plugin.getID() != PluginID.A2DPSINK2) {
                        isAllowBluetoothStart = false;
                    }

                    mCurrentFocusedPlugin = plugin;

                    // Set current stream cache (could be null)
                    IStreamCache streamCache = null;
                    try {
                        streamCache = plugin.getStreamCache();
                    } catch (IPlugin.NotSupportedException e) {
                        if (Logger.DEBUG) {
                            Logger.d("StreamService", "StreamCache is not supported for plugin " + pluginId);
                        }
                    }
                    // A null cache is set too, so the player does not keep the previous plugin's
                    // stream.
                    mStreamPlayer.setStreamCache(streamCache);

                    try {
                        // Get current media db
                        final IMediaDB mediaDB = plugin.getMediaDB();

                        // Get current media control of plugin
                        final IMediaControl nativeMediaControl;
                        // Check if native media control is supported
                        if (plugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE)) {
                            // A plugin's own control is used only with the controllable
                            // capability; otherwise the wrapper drives local playback.
                            nativeMediaControl = plugin.getMediaControl();
                        } else {
                            nativeMediaControl = null;
                        }

                        // Set current media control (could be null)
                        IMediaControl mediaControl = nativeMediaControl;
                        // The wrapper keeps only this control; the helper, accessory link and
                        // saved state are then rebuilt in this order.
                        mMediaControlWrapper.setControllable(mediaControl, streamCache != null);
                        // Set current plugin to MediaPlaybackHelper
                        mMediaPlaybackHelper.init();
                        // Init AALinQConnect again (attach current native media control)
                        mAALinQConnect.attach(mMediaControlWrapper, mediaDB, false);
                        // Restore stopped player state
                        mMediaControlWrapper.restoreState();
                        // Notify UI that plugin is activated and UI can use new plugin
                        sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_PLUGIN_STATE_ACTIVATE, args);
                        // Outside VLine and without a hardware link, playback that ran before a
                        // plugin switch continues on the new plugin if it has a track.
                        if (mIsAutoStartPlayOnSwitchPlugin && !vLine && !mAALinQConnect.isHWConnection()) {
                            IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                            if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                                if (mediaState.mTrack != null) {
                                    mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                                }
                            }
                        } else if (plugin.getID() == PluginID.REMOTECTRL && vLine) { // only for RemoteControl plugin
                            // On VLine's first start the remote control plugin launches the stored
                            // external player, then sends PLAY if that player is not playing after
                            // one more second.
                            Logger.i("detected REMOTECTRL: mIsFirstStart -" + mIsFirstStart);
                            if (!mIsFirstStart) {
                                // do nothing
                            } else {
                                final PluginPreferences preferences = plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                                final boolean isNeedPlay = preferences.getBoolean("play_state", false);
                                final String playerPackage = preferences.getString("package_name", null);
                                Logger.i("isNeedPlay: " + isNeedPlay + ", playerPackage: " + playerPackage);

                                if (isNeedPlay && playerPackage != null) {
                                    IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                                    Logger.i("mediaState.mTrack: " + ((mediaState.mTrack == null) ? "null" : "available"));
                                    if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                                        // The player launches 700 ms after activation and the PLAY
                                        // check follows 1000 ms after the launch.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                Intent intentIn = getPlayerIntent(playerPackage);
                                                if (intentIn != null) {
                                                    startActivity(intentIn);
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            PluginID id = getActivePlugin();
                                                            // The check is skipped if another plugin is active
                                                            // by then; the home event is sent in every case.
                                                            if (id != null && id == PluginID.REMOTECTRL) {
                                                                IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                                                                if (DEBUG) {
                                                                    Logger.i("mediaState.mTrack: " + ((mediaState.mTrack == null) ? "null" : "available"));
                                                                }
                                                                if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                                                                    if (DEBUG) {
                                                                        Logger.w("start play external player: " + playerPackage);
                                                                    }
                                                                    mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                                                                }
                                                            }
                                                            App.get().sendHomeEvent();
                                                        }
                                                    }, 1000);

                                                } else {
                                                    if (DEBUG) {
                                                        Logger.w("missing intent for start external player: " + playerPackage);
                                                    }
                                                }
                                            }
                                        }, 700);
                                    } else {
                                        Logger.i("Missing audio info");
                                    }
                                }

                            }
                        } else if (plugin.getID() == PluginID.A2DPSINK2 && vLine) {
                            // Bluetooth playback on first start is only permitted here;
                            // mBluetoothReceiver starts it when a device connects.
                            if (!mIsFirstStart) { //do nothing on switch between plugins
                            } else {
                                final PluginPreferences preferences = plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                                StreamService.this.isAllowBluetoothStart = preferences.getBoolean("play_state", false);
                                Logger.e("A2DPSINK2 isAllowBluetoothStart:" + StreamService.this.isAllowBluetoothStart);
                            }
                        } else {
                            // On first start play current track if may auto play on start is true
                            if (vLine && mIsFirstStart && needAutoStartPlay) {
                                // Internet plugins start after 3 s, others at once.
                                playIfNeed(plugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET));
                            }
                        }
                        // check menu state (GROM or car mode)

                        if (vLine) {
                            // A new activation clears the flag recorded at GROM OFF.
                            savePlayerStoppedByAction(false);
                        }

                        // On the first VLine start with GROM mode off, autostarts are dropped and
                        // the plugin is deactivated in a posted task, after this handler returns.
                        if (vLine && mIsFirstStart && VLineManager.getInstance() != null) {
                            boolean gromMode = VLineManager.getInstance().getVBaseManager().getMediaState(); // this method returns GROM state
                            Logger.d("StreamService", "getMediaState: GROM mode = " + gromMode);
                            if (!gromMode) { // disable play in car mode
                                mAutoStartHandler.removeCallbacksAndMessages(null);
                                mAutoStartHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        processGromModeOff();
                                    }
                                });
                            }
                        }
                        // Reached only on success; when the plugin lacks a DB or control these
                        // flags stay set and the accessory link is not told.
                        mIsFirstStart = false;
                        mIsAutoStartPlayOnSwitchPlugin = false;
                    } catch (IPlugin.NotSupportedException e) {
                        Logger.e("StreamService", "Plugin " + plugin.getPackage() + " does not return IMediaDB or IMediaControl");
                        e.printStackTrace();
                        return;
                    }
                    break;
                // Clears everything tied to the old plugin before listeners are told.
                case PLUGIN_MANAGER_EVENT_PLUGIN_STATE_DEACTIVATE_FOCUSED_PLUGIN:
                    // Outside VLine and without a hardware link, remembers whether playback should
                    // continue on the next plugin.
                    if (!Config.isVLine()) {
                        if (!mAALinQConnect.isHWConnection()) {
                            // Remember whether playback should resume on the next activated plugin
                            mIsAutoStartPlayOnSwitchPlugin = mStreamPlayer.isPlaying();
                        }
                    }

                    // The foreground notification of the old plugin is removed and open system
                    // dialogs are closed.
                    stopForeground(true);
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                    mCurrentFocusedPlugin = null;
                    // Stop player
                    mStreamPlayer.stopTrack();
                    // Clean current stream and media control attached to player
                    mStreamPlayer.setStreamCache(null);
                    // Clean current media control
                    mMediaControlWrapper.setControllable(null, false);
                    // Clean current plugin from MediaPlaybackHelper
                    mMediaPlaybackHelper.close();
                    // Notify UI that plugin is deactivated so UI cant use old plugin
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_PLUGIN_STATE_DEACTIVATE, args);
                    break;
                case PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED:
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED, args);
                    break;
                case PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED:
                    // When the sync reports a changed plugin, playback restarts at the first track
                    // of all songs; otherwise the saved state is restored.
                    boolean isPlugInChanged = args != null && args.getBoolean("extra_arg1", false);
                    if (isPlugInChanged) {
                        mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, new MediaPathItem[]{
                                new MediaPathItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0),}, 0/* track num */, 0);
                    } else {
                        mMediaControlWrapper.restoreState();
                    }
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED, args);
                    break;
                case PLUGIN_MANAGER_EVENT_UPDATE_UI:
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_UPDATE_UI, args);
                    break;
                case PLUGIN_MANAGER_EVENT_UPDATE_ITEM:
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_UPDATE_ITEM, args);
                    break;
                case PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACCOUNT_CHANGED:
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_PLUGIN_STATE_ACCOUNT_CHANGED, args);
                    break;
                case PLUGIN_MANAGER_EVENT_ERROR_MESSAGE:
                    Bundle bundle = StreamServiceUtils.convertPluginManagerErrorToServiceError(args);
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_ERROR_MESSAGE, bundle);
                    break;
                case PLUGIN_MANAGER_EVENT_PLUGIN_CACHE_STATUS_CHANGED:
                    // Only the end of a cache directory change restores the saved state.
                    if (args != null &&
                            (IPlugin.CACHE_STATE) args.getSerializable("arg0") == IPlugin.CACHE_STATE.CACHE_STATE_CHANGE_DIRECTORY_FINISH) {
                        mMediaControlWrapper.restoreState();
                    }
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_PLUGIN_CACHE_STATUS_CHANGED, args);
                    break;
                default:
                    break;
            }

            mAALinQConnect.onPluginEvent(event);
        }
    }

    // Applies the audio route to the media stream and reports route changes. When the route
    // becomes NONE, the car position is stored unless the previous USB disconnect set the skip
    // flag.
    private final class RouteManagerCallback implements IRouteManager.IRouteManagerCallback {
        private IRouteManager.ROUTE mPrevRouteState = IRouteManager.ROUTE.ROUTE_NONE;
        private boolean mSkipRememberCarPosition = false;

        @Override
        public void onRouteChanged(IRouteManager.ROUTE state) {

            if (DEBUG) {
                Logger.d("StreamService", "onRouteChangedEvent: " + state + ", mPrevRouteState= " + mPrevRouteState);
            }

            switch (state) {
                case ROUTE_NONE:
                    break;
                case ROUTE_USB:
                    // After switching to USB the accessory link receives the current position.
                    mMediaStream.selectUSBRoute();

                    IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    mAALinQConnect.onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION, mediaState);
                    break;
                case ROUTE_BLUETOOTH:
                    mMediaStream.selectBluetoothRoute();
                    break;
            }

            Bundle args = new Bundle();
            args.putSerializable("com.telvitor.StreamService.extra.ROUTE", state);
            sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED, args);

            // For example: USB to NONE stores the position and sets the skip flag; a later USB to
            // NONE stores nothing; BT to NONE clears the flag without storing, and the next BT to
            // NONE stores again.
            if (state != mPrevRouteState) {
                if (state == IRouteManager.ROUTE.ROUTE_NONE) {
                    if (!mSkipRememberCarPosition) {
                        if (DEBUG) {
                            Logger.d("StreamService", "remember car position");
                        }
                        rememberCarPosition();
                    }
                    switch (mPrevRouteState) {
                        case ROUTE_USB:
                            mSkipRememberCarPosition = true;
                            break;
                        case ROUTE_BLUETOOTH:
                            mSkipRememberCarPosition = false;
                            break;
                    }
                }
            }

            mPrevRouteState = state;
        }
    }

    // Loads further tracks of a category item in the background. With mPlayNextTrack it moves on
    // to the next track when done; otherwise it only refreshes the UI.
    private final class LoadMoreTracksTask extends AsyncTask<Void, Void, int[]> {
        private final IMediaControl.MEDIA_CONTROL_ORIGIN mMediaControlOrigin;
        private final CategoryItem mCategoryItem;
        private final boolean mPlayNextTrack;
        private Exception mException;

        private LoadMoreTracksTask(final IMediaControl.MEDIA_CONTROL_ORIGIN mediaControlOrigin,
                                   final CategoryItem categoryItem,
                                   final boolean playNextTrack) {
            mMediaControlOrigin = mediaControlOrigin;
            mCategoryItem = categoryItem;
            mPlayNextTrack = playNextTrack;
        }

        /**
         * Listeners get a state update at the start; getMediaState reports waiting while this task
         * runs and plays next.
         */
        @Override
        protected void onPreExecute() {
            mMediaControlWrapper.onCallbackEvent(
                    mMediaControlOrigin,
                    IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE,
                    mMediaControlWrapper.getMediaState(mMediaControlOrigin));
        }

        public CategoryItem getCategoryItem() {
            return mCategoryItem;
        }

        public boolean isPlayNextTrack() {
            return mPlayNextTrack;
        }

        /**
         * A failure is kept in mException and reported as an empty result.
         */
        @Override
        protected int[] doInBackground(Void... params) {
            try {
                return mCategoryItem.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            } catch (MediaDBException e) {
                Logger.e("StreamService", "Get more tracks failed: " + e.getMessage());
                mException = e;
                return new int[0];
            }
        }

        /**
         * A cancelled task changes nothing.
         */
        @Override
        protected void onPostExecute(int[] result) {
            if (isCancelled()) {
                return;
            }

            Logger.d("StreamService", "Load more tracks finished: " + result.length);

            if (!mPlayNextTrack) {
                IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(mMediaControlOrigin);
                if (mediaState.mCategoryItem != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE", mediaState.mCategoryItem.getType());
                    sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_UPDATE_UI, bundle);
                }
                return;
            }

            // Bit 0x10 of the player flags is the repeat bit that restoreState also reads.
            boolean isRepeatCurrent = (mMediaPlaybackHelper.getPlayerModeFlags() & 0x10) == 16;

            // Without new tracks and without repeat, or after a failure, playback stops; otherwise
            // the helper supplies the next track.
            if (result.length == 0 && (!isRepeatCurrent || mException != null)) {
                stopTrack();
                cancel(false);

                mMediaControlWrapper.onCallbackEvent(
                        mMediaControlOrigin,
                        IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE,
                        mMediaControlWrapper.getMediaState(mMediaControlOrigin));
            } else {
                try {
                    setTrack(mMediaPlaybackHelper.getNextTrack(getCategoryForCurrentCategoryItem(mMediaControlOrigin)), 0L);
                    mMediaControlWrapper.onCallbackEvent(
                            mMediaControlOrigin,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK,
                            mMediaControlWrapper.getMediaState(mMediaControlOrigin));
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    // Loads all tracks of a category item in the background, then sets its first track and starts
    // playback if it was not playing.
    private final class LoadTracksTask extends AsyncTask<Void, Void, int[]> {

        private IMediaControl.MEDIA_CONTROL_ORIGIN mMediaControlOrigin;
        private IMediaDB.CATEGORY_TYPE mCategoryType;
        private CategoryItem mCategoryItem;
        private MediaPathItem[] mItemPath;

        LoadTracksTask(IMediaControl.MEDIA_CONTROL_ORIGIN mediaControlOrigin, IMediaDB.CATEGORY_TYPE categoryType, MediaPathItem[] itemPath, CategoryItem categoryItem) {
            mMediaControlOrigin = mediaControlOrigin;
            mCategoryType = categoryType;
            mItemPath = itemPath;
            mCategoryItem = categoryItem;
        }

        public CategoryItem getCategoryItem() {
            return mCategoryItem;
        }

        @Override
        protected void onPreExecute() {
            Logger.d("StreamService", "Start loading tracks for categoryItem: " + mCategoryItem);

            mMediaControlWrapper.onCallbackEvent(
                    mMediaControlOrigin,
                    IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE,
                    mMediaControlWrapper.getMediaState(mMediaControlOrigin));
        }

        /**
         * A failure is reported as an empty result, which stops the track.
         */
        @Override
        protected int[] doInBackground(Void... params) {
            try {
                return mCategoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            } catch (MediaDBException e) {
                Logger.e("StreamService", "Load tracks failed: " + e.getMessage());
                return new int[0];
            }
        }

        @Override
        protected void onPostExecute(int[] result) {
            if (isCancelled()) {
                return;
            }

            if (result.length != 0) {
                Logger.d("StreamService", "Load tracks finished: " + result.length);

                // The state is read before the track is set, so the play check below uses the
                // state from before the load.
                IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(mMediaControlOrigin);
                if (mediaState.mCategoryItem != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE", mediaState.mCategoryItem.getType());
                    sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_UPDATE_UI, bundle);
                }

                mMediaControlWrapper.onEvent(
                        mMediaControlOrigin,
                        IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                        mCategoryType,
                        mItemPath,
                        0,
                        0);
                if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                    mMediaControlWrapper.onEvent(
                            mMediaControlOrigin,
                            IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                }
            } else {
                // Without tracks the player stops and listeners see the new state.
                stopTrack();
                cancel(false);
                mMediaControlWrapper.onCallbackEvent(
                        mMediaControlOrigin,
                        IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE,
                        mMediaControlWrapper.getMediaState(mMediaControlOrigin));
            }
        }
    }

    // IMediaControl facade over the focused plugin's control. Without one it plays through
    // StreamPlayer and MediaPlaybackHelper and stores the state in the plugin's preferences; every
    // event also schedules the autoplay save.
    private final class MediaControlWrapper implements IMediaControl {

        private final IMediaControlCallback mControllableMediaControlCallback = new MediaControlCallback();
        /**
         * Plugin control in use, or null for local playback; set by setControllable.
         */
        private IMediaControl mControllableMediaControl;
        /**
         * Origin and time of the last local seek, used to ignore a GUI seek shortly after a
         * hardware seek.
         */
        private IMediaControl.MEDIA_CONTROL_ORIGIN mLastMediaControlSeekOrigin;
        private long mLastMediaControlSeekTime;
        /**
         * True when the plugin with its own control also has a stream cache, so its play and track
         * changes are mirrored to the local player.
         */
        private boolean mControllableHasStreamCache;
        private boolean mIsControllable = false;
        /**
         * Second of the last stored playback position, which keeps a position from being stored
         * twice in the same second.
         */
        private long mTimeSavedMediaState = 0;
        /**
         * Last play flag that scheduled an autoplay save; null means the next track state change
         * saves in any case.
         */
        private Boolean mIsPlayedLastSavedState;

        private void clear() {
            mControllableMediaControl = null;
        }

        /**
         * Passes a state change to the accessory link and listeners, stores the position every 5 s
         * or at once after a seek, and schedules the autoplay save when the play state changes.
         */
        private void onCallbackEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event, MediaState mediaStateGUI) {
            mAALinQConnect.onMediaStateChanged(origin, event, mediaStateGUI);
            StreamService.this.sendStreamServiceEvent(origin, event, mediaStateGUI);

            long trackPlaybackPosition = mediaStateGUI.mTrackPlaybackPosition;

            // Position updates are persisted every 5 seconds; seeks are persisted right away
            if (event == MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION ||
                    event == MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_PLAYBACK_UPDATE) {
                long timeSecond = trackPlaybackPosition / 1000L;
                // Positions of 14900, 15200, 15700 and 20100 ms store at 15 and 20 seconds only;
                // the first 5 s are never stored by this rule.
                if (timeSecond != 0 && timeSecond % 5 == 0 && timeSecond != mTimeSavedMediaState) {
                    mTimeSavedMediaState = timeSecond;
                    saveMediaStateTrackPlaybackPosition(trackPlaybackPosition);
                }
            } else if (event == MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_SEEK) {
                // A seek stores at once and marks its second, so the next tick in that second is
                // not stored again.
                mTimeSavedMediaState = trackPlaybackPosition / 1000L;
                saveMediaStateTrackPlaybackPosition(trackPlaybackPosition);
            }

            switch (event) {
                case MEDIA_STATE_CHANGED_ALL:
                    saveNeedAutoPlayOnStartDelayed();
                    mIsPlayedLastSavedState = null;
                    break;
                case MEDIA_STATE_CHANGED_TRACK_STATE: {
                    // Only a change between playing and not playing schedules a save, so repeated
                    // identical states do not.
                    if (mIsPlayedLastSavedState == null || (mIsPlayedLastSavedState != (mediaStateGUI.mPlaybackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY))) {
                        mIsPlayedLastSavedState = mediaStateGUI.mPlaybackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                        saveNeedAutoPlayOnStartDelayed();
                    } else {
                        Logger.e("ignore same state: " + (mediaStateGUI.mPlaybackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY));
                    }
                }
                break;
                default:
                    mIsPlayedLastSavedState = null;
                    break;
            }

        }

        /**
         * Restarts the current category item at its first track.
         */
        private void repeatCurrentCategoryItem(MEDIA_CONTROL_ORIGIN origin) {
            MediaPathItem[] mediaPathItems = MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getPathCategoryItems());
            onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mMediaPlaybackHelper.getCategoryType(origin), mediaPathItems, 0, 0);
        }

        /**
         * Restores the plugin's saved path, track, position and modes; on any failure it falls
         * back to the first playlists item, filled with all songs when empty. The remote control
         * plugin has no saved state.
         */
        private void restoreState() {
            final IPlugin plugin = mCurrentFocusedPlugin;
            if (plugin == null || plugin.getID() == PluginID.REMOTECTRL) {
                return;
            }

            IMediaDB.OPERATION_PRIORITY op = IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;

            try {
                PluginPreferences pluginPreferences = plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                IMediaDB.CATEGORY_TYPE rootCategoryType = pluginPreferences.getMediaStateRootCategoryType();
                IMediaDB.CATEGORY_TYPE itemCategoryType = pluginPreferences.getMediaStateCategoryItemType();
                List<PluginPreferences.CategoryItemData> path = pluginPreferences.getMediaPath();
                boolean mediaStateNeedAutoPlay = pluginPreferences.isMediaStateNeedAutoPlay();

                IMediaDB mediaDB = plugin.getMediaDB();
                if (mediaDB != null) {
                    if (rootCategoryType != null && itemCategoryType != null && path != null) {
                        Category rootCategory = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, rootCategoryType);
                        ArrayList<CategoryItem> pathCategoryItems = new ArrayList<>();
                        CategoryItem savedCategoryItem = null;
                        // The path is rebuilt from the root category, each entry looked up in the
                        // one before.
                        for (int i = 0; i < path.size(); i++) {
                            PluginPreferences.CategoryItemData catItemPath = path.get(i);
                            savedCategoryItem = (i == 0) ? rootCategory.getItem(catItemPath.mID) : savedCategoryItem.getCategoryItem(catItemPath.mType, catItemPath.mID);
                            pathCategoryItems.add(savedCategoryItem);
                        }
                        // An empty path falls back to the item stored by its ID.
                        if (savedCategoryItem == null) {
                            savedCategoryItem = rootCategory.getItem(pluginPreferences.getMediaStateCategoryItemID());
                        }

                        int trackIndex = pluginPreferences.getMediaStateTrackIndex();
                        int[] realtimeTracks = savedCategoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, op);
                        // The saved track may no longer be in the list; fall back to the default playlist then
                        if (trackIndex >= realtimeTracks.length) {
                            throw new MediaDBException("Track not found");
                        }
                        // Its result is not used; an exception from it sends control to the
                        // fallback below.
                        savedCategoryItem.getTrack(realtimeTracks[trackIndex]);

                        // The random order is restored only for local playback.
                        if (mControllableMediaControl == null) {
                            mMediaPlaybackHelper.setRandomStack(pluginPreferences.getMediaStateRandomStack());
                        }

                        // Repeat (0x10) and random (8) are passed as raw values; the SET_REPEAT
                        // and SET_RANDOM handlers treat any non-zero value as on.
                        final int flags = pluginPreferences.getMediaStatePlaybackFlags();
                        final int repeatFlag = flags & 0x10;
                        final int randomFlag = flags & 8;

                        int itemsCount = pathCategoryItems.size();

                        // After TTS, with Restore set, the helper's track is set again at the
                        // saved position instead of running SET_TRACK.
                        if (!mRestoreFlags.contains(RestoreFlags.Restore)) {
                            this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, rootCategory.getType(), MediaPathUtils.convertPathItems(pathCategoryItems.toArray(new CategoryItem[itemsCount])), trackIndex, (int) pluginPreferences.getMediaStateTrackPlaybackPosition());
                        } else {
                            Logger.d("StreamService", "Restore last IStreamCache");
                            StreamService.this.setTrack(mMediaPlaybackHelper.getCurrentTrack(), pluginPreferences.getMediaStateTrackPlaybackPosition());
                        }

                        this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_REPEAT, repeatFlag);
                        this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_RANDOM, randomFlag);

                        // On VLine the saved autoplay flag starts playback.
                        if (Config.isVLine() && mediaStateNeedAutoPlay) {
                            this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                        }

                        return;
                    }
                }
            } catch (MediaDBException | IPlugin.NotSupportedException e) {
                Logger.e(e.getMessage());
            }

            try {
                final IMediaDB mediaDB = plugin.getMediaDB();
                if (mediaDB != null) {
                    Category playlistsCategory = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                    // Item 0 of the playlists category is filled with all songs' tracks when
                    // empty, then played from its first track.
                    CategoryItem allPlaylists = playlistsCategory.getItem(0);

                    if (allPlaylists.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, op).length == 0) {
                        Category songCategory = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                        final int allTracksID = 0;
                        CategoryItem allTracks = songCategory.getItem(allTracksID);
                        allPlaylists.setTracks(allTracks.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, op));
                    }
                    this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, playlistsCategory.getType(),
                            MediaPathUtils.convertPathItems(allPlaylists), 0, 0);
                }
            } catch (IPlugin.NotSupportedException | MediaDBException e) {
                Logger.e(e.getMessage());
            }
        }

        /**
         * Stores the state in the plugin's instance preferences and, for playlists, the last index
         * and position on the playlist item; any failure is logged.
         */
        private void saveMediaState(MediaState state) {
            final IPlugin plugin = mCurrentFocusedPlugin;
            if (plugin == null || plugin.getID() == PluginID.REMOTECTRL) {
                return;
            }

            try {
                PluginPreferences preferences = plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                preferences.saveMediaState(state);
                // The random order is stored only for local playback.
                if (mControllableMediaControl == null) {
                    plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).saveMediaStateRandomStack(mMediaPlaybackHelper.getRandomStack());
                }

                final CategoryItem categoryItem = state.mCategoryItem;

                if (categoryItem != null && (categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS ||
                        categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS)) {
                    final int trackIndex = state.mTrackIndex;
                    final long trackPlaybackPosition = state.mTrackPlaybackPosition;
                    categoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX, trackIndex);
                    categoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED, trackPlaybackPosition);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        /**
         * Transport and navigation events schedule the debounced autoplay save.
         */
        private void saveMediaStateByMediaControlEvent(MEDIA_CONTROL_EVENT event) {
            switch (event) {
                case MEDIA_CONTROL_PLAY:
                case MEDIA_CONTROL_PAUSE:
                case MEDIA_CONTROL_STOP:
                case MEDIA_CONTROL_SET_TRACK:
                case MEDIA_CONTROL_NEXT_TRACK:
                case MEDIA_CONTROL_PREV_TRACK:
                case MEDIA_CONTROL_NEXT_CATEGORY_ITEM:
                case MEDIA_CONTROL_PREV_CATEGORY_ITEM:
                case MEDIA_CONTROL_SET_TRACK_PLAYING_NOW:
                    saveNeedAutoPlayOnStartDelayed();
                    break;
            }
        }

        /**
         * Stores only the position; the remote control plugin is skipped.
         */
        private void saveMediaStateTrackPlaybackPosition(long trackPlaybackPosition) {
            final IPlugin plugin = mCurrentFocusedPlugin;
            if (plugin == null || plugin.getID() == PluginID.REMOTECTRL) {
                return;
            }

            plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).setMediaStateTrackPlaybackPosition(trackPlaybackPosition);
        }


        /**
         * Moves the wrapper's callback from the old control to the new one and records whether a
         * control and a stream cache are present.
         */
        private void setControllable(IMediaControl mediaControl, boolean hasStreamCache) {
            IMediaControl prev = mControllableMediaControl;
            if (null != prev) {
                prev.removeCallback(mControllableMediaControlCallback);
            }

            if (null != mediaControl)
                mediaControl.addCallback(mControllableMediaControlCallback);

            mControllableMediaControl = mediaControl;
            mControllableHasStreamCache = hasStreamCache;
            mIsControllable = (null != mControllableMediaControl);
        }

        /**
         * The wrapper cannot take callbacks, and both methods throw for every call.
         */
        @Override
        public void addCallback(IMediaControlCallback mediaControlCallback) {
            throw new RuntimeException("addCallback not supported");
        }

        @Override
        public void removeCallback(IMediaControlCallback mediaControlCallback) {
            throw new RuntimeException("addCallback not supported");
        }

        /**
         * With a plugin control its state is returned; otherwise a new state is built on every
         * call from the player, the helper and the running loaders.
         */
        @Override
        public MediaState getMediaState(MEDIA_CONTROL_ORIGIN origin) {
            IMediaControl mediaControl = mControllableMediaControl;
            if (null == mediaControl) {
                MediaState mediaState = new MediaState();
                if (isPlaying()) {
                    mediaState.mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                } else if (isStop()) {
                    mediaState.mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                } else {
                    mediaState.mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                }
                mediaState.mTrackPlaybackPosition = mStreamPlayer.getPosition();
                // Waiting also covers a running full track load and a more-tracks load that will
                // play next.
                mediaState.mIsWaiting = mStreamPlayer.isWaiting() ||
                        (null != mLoadMoreTracksTask && !mLoadMoreTracksTask.isCancelled() && mLoadMoreTracksTask.getStatus() != AsyncTask.Status.FINISHED && mLoadMoreTracksTask.isPlayNextTrack()) ||
                        (null != mLoadTracksTask && !mLoadTracksTask.isCancelled() && mLoadTracksTask.getStatus() != AsyncTask.Status.FINISHED);
                mediaState.mWaitingMessage = mStreamPlayer.getWaitingMessage();
                mediaState.mWaitingProgress = mStreamPlayer.getWaitingProgress();
                mediaState.mCachingProgress = mStreamPlayer.getCachingProgress();
                mediaState.mTrack = mMediaPlaybackHelper.getCurrentTrack();
                mediaState.mCategory = mMediaPlaybackHelper.getCategory(origin);
                mediaState.mTrackIndex = mMediaPlaybackHelper.getTrackIndex();
                mediaState.mControlEvent = mMediaPlaybackHelper.getPrevControlNavigationEvent();
                mediaState.mPathCategoryItem = mMediaPlaybackHelper.getPathCategoryItems();
                mediaState.mCategoryItem = mMediaPlaybackHelper.getCurrentCategoryItem();
                mediaState.mNeedAutoplay = isNeedAutoplay();
                mediaState.mPlayerModeFlags = mMediaPlaybackHelper.getPlayerModeFlags();
                return mediaState;
            } else {
                return mediaControl.getMediaState(origin);
            }
        }

        /**
         * Runs a transport event locally or passes it to the plugin control, stores the resulting
         * state on success, and schedules the autoplay save in every case.
         */
        @Override
        public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event) {
            try {
                PLAYER_CONTROL_ERROR err = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
                final IMediaControl mediaControl = mControllableMediaControl;
                if (null == mediaControl) {
                    switch (event) {
                        // When there is no next category item (NOT_FOUND) the current one
                        // restarts; other failures return CATEGORY_INSTANCE_NOT_FOUND.
                        case MEDIA_CONTROL_NEXT_CATEGORY_ITEM:
                            try {
                                onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mMediaPlaybackHelper.getCategoryType(origin),
                                        MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getNextCategoryItem(getCategoryForCurrentCategoryItem(origin))), 0, 0);
                            } catch (MediaDBException e) {
                                if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND) {
                                    repeatCurrentCategoryItem(origin);
                                } else {
                                    e.printStackTrace();
                                    err = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_INSTANCE_NOT_FOUND;
                                }
                            }
                            break;
                        case MEDIA_CONTROL_PREV_CATEGORY_ITEM:
                            try {
                                onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mMediaPlaybackHelper.getCategoryType(origin),
                                        com.telvitor.dashlinq.utils.MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getPrevCategoryItem(getCategoryForCurrentCategoryItem(origin))), 0, 0);
                            } catch (MediaDBException e) {
                                if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND) {
                                    repeatCurrentCategoryItem(origin);
                                } else {
                                    e.printStackTrace();
                                    err = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_INSTANCE_NOT_FOUND;
                                }
                            }
                            break;
                        case MEDIA_CONTROL_PLAY:
                            play();
                            break;
                        case MEDIA_CONTROL_PAUSE:
                            pause();
                            break;
                        case MEDIA_CONTROL_STOP:
                            stopTrack();
                            break;
                        // When the next track is not loaded (NO_CACHE_DATA), more tracks load and
                        // play next, and no error is returned; other failures stop the track.
                        case MEDIA_CONTROL_NEXT_TRACK: {
                            try {
                                setTrack(mMediaPlaybackHelper.getNextTrack(getCategoryForCurrentCategoryItem(origin)), 0);
                            } catch (MediaDBException e) {
                                if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA) {
                                    CategoryItem item = mMediaPlaybackHelper.getCurrentCategoryItem();
                                    if (null != item) {
                                        if (Logger.DEBUG)
                                            Logger.d("StreamService", "Load more tracks for item: " + item.getID());
                                        loadMoreTracks(origin, item, true);
                                    }
                                } else {
                                    e.printStackTrace();
                                    stopTrack();
                                    err = IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                                }
                            } finally {
                                // The track event is sent whether or not the step worked.
                                onCallbackEvent(origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK, getMediaState(origin));
                            }
                        }
                        break;
                        case MEDIA_CONTROL_PREV_TRACK:
                            try {
                                setTrack(mMediaPlaybackHelper.getPrevTrack(getCategoryForCurrentCategoryItem(origin)), 0);
                            } catch (MediaDBException e) {
                                e.printStackTrace();
                                stopTrack();
                                err = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                            } finally {
                                onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK, getMediaState(origin));
                            }
                            break;
                    }

                    IPlugin currentFocusedPlugin = mCurrentFocusedPlugin;
                    if (null != currentFocusedPlugin && currentFocusedPlugin.getID() != PluginID.REMOTECTRL) {
                        switch (event) {
                            case MEDIA_CONTROL_PLAY:
                            case MEDIA_CONTROL_PAUSE:
                            case MEDIA_CONTROL_STOP:
                                // Play, pause and stop store the new play state; the navigation
                                // events below reset the stored position to 0.
                                currentFocusedPlugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).
                                        savePlaybackState(getMediaState(origin).mPlaybackState);
                                break;

                            case MEDIA_CONTROL_NEXT_TRACK:
                            case MEDIA_CONTROL_PREV_TRACK:
                            case MEDIA_CONTROL_NEXT_CATEGORY_ITEM:
                            case MEDIA_CONTROL_PREV_CATEGORY_ITEM:
                                saveMediaStateTrackPlaybackPosition(0);
                                break;

                        }
                    }
                } else {
                    err = mediaControl.onEvent(origin, event);
                }

                // Only a successful event stores the full state.
                if (err == PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR) {
                    MediaState mediaState = getMediaState(origin);
                    saveMediaState(mediaState);
                }

                return err;
            } finally {
                saveMediaStateByMediaControlEvent(event);
            }
        }

        /**
         * Handles seek, random and repeat locally, or passes them to the plugin control; other
         * events return no error without doing anything locally.
         */
        @Override
        public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, int param1) {
            try {
                final IMediaControl mediaControl = mControllableMediaControl;
                if (null == mediaControl) {
                    switch (event) {
                        case MEDIA_CONTROL_SEEK:
                            // A GUI seek arriving within a second of a hardware seek is ignored
                            if ((mLastMediaControlSeekOrigin != MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW || origin != MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI ||
                                    (mLastMediaControlSeekTime + 1000) <= System.currentTimeMillis())) {
                                // For example, a hardware seek at time t blocks a GUI seek at t +
                                // 400 ms but accepts one at t + 1000 ms.
                                mLastMediaControlSeekTime = System.currentTimeMillis();
                                mLastMediaControlSeekOrigin = origin;
                                seekToMS(param1);
                                MediaState mediaState = getMediaState(origin);
                                onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_SEEK, mediaState);
                            }
                            break;
                        case MEDIA_CONTROL_SET_RANDOM:
                            // 0 turns random off and any other value selects selection mode;
                            // repeat below follows the same rule.
                            PLAYER_MODE_RANDOM prmRandom = param1 == 0 ? PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF : PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_SELECTION;
                            mMediaPlaybackHelper.setRandomMode(prmRandom);
                            MediaState mediaState = getMediaState(origin);
                            saveMediaState(mediaState);
                            onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE, mediaState);
                            break;
                        case MEDIA_CONTROL_SET_REPEAT:
                            PLAYER_MODE_REPEAT prmRepeat = param1 == 0 ? PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF : PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SELECTION;
                            mMediaPlaybackHelper.setRepeatMode(prmRepeat);
                            mediaState = getMediaState(origin);
                            saveMediaState(mediaState);
                            onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE, mediaState);
                            break;
                    }

                    return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
                } else {
                    return mediaControl.onEvent(origin, event, param1);
                }
            } finally {
                saveMediaStateByMediaControlEvent(event);
            }
        }


        /**
         * Receives state changes from the plugin's own control and mirrors them on the local
         * player when the plugin has a stream cache.
         */
        private final class MediaControlCallback implements IMediaControlCallback {

            /**
             * Starts at STOP, so the first play or pause state refreshes widgets and notification.
             */
            private MEDIA_PLAYBACK_STATE mPrevPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;

            @Override
            public void onMediaStateChanged(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event, @Nonnull MediaState state) {
                switch (event) {
                    case MEDIA_STATE_CHANGED_TRACK_STATE:
                        // With a stream cache the plugin decides and the local player plays the
                        // audio.
                        if (mControllableHasStreamCache) {
                            switch (state.mPlaybackState) {
                                case MEDIA_PLAYBACK_PLAY:
                                    play();
                                    break;
                                case MEDIA_PLAYBACK_PAUSE:
                                    pause();
                                    break;
                                case MEDIA_PLAYBACK_STOP:
                                    stop();
                                    break;
                                default:
                                    // Do nothing
                                    break;
                            }
                        }

                        // Widgets and notification are refreshed only when the play state changes.
                        if (mPrevPlaybackState != state.mPlaybackState) {
                            mPrevPlaybackState = state.mPlaybackState;

                            switch (state.mPlaybackState) {
                                case MEDIA_PLAYBACK_PLAY:
                                case MEDIA_PLAYBACK_PAUSE:
                                case MEDIA_PLAYBACK_STOP:
                                    updateNotificationAndWidgets();
                                    break;
                                default:
                                    // Do nothing
                                    break;
                            }
                        }
                        break;
                    case MEDIA_STATE_CHANGED_TRACK:
                        if (mControllableHasStreamCache) {
                            final TrackCategoryItem track = state.mTrack;
                            final long playBackPosition = state.mTrackPlaybackPosition;
                            if (track != null) {
                                setTrack(track, playBackPosition);
                            }
                        }

                        // A track change refreshes widgets and notification whether or not a cache
                        // is present.
                        updateNotificationAndWidgets();
                        break;
                    case MEDIA_STATE_CHANGED_SEEK:
                    default:
                        // Do nothing
                        break;
                }

                // Every event, including seek, also goes to listeners and VBase.
                onCallbackEvent(origin, event, state);
                sendInfoToVBase(state);
            }
        }


        /**
         * Sets the current track from a root category type and item path. Tracks that are not
         * loaded yet start a loader and return NO_CACHE_DATA; otherwise the helper sets the track,
         * the player loads it and the state is stored.
         */
        @Override
        public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, @Nullable IMediaDB.CATEGORY_TYPE rootCategoryType, @Nullable MediaPathItem[] items, int itemIndex, int seekToMS) {
            PLAYER_CONTROL_ERROR res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
            try {
                if (mControllableMediaControl == null) {
                    if (event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK) {
                        if (DEBUG) {
                            Logger.d("origin= " + origin + ", event= " + event + ", rootCategoryType= " + rootCategoryType + ", Item= " +
                                    ((items != null) ? TextUtils.join(", ", items) : "null") +
                                    ", itemIndex= " + itemIndex + ", seekToMS= " + seekToMS);
                        }
                        // A missing root type or path is rejected before any loader is touched.
                        if (rootCategoryType == null) {
                            res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_NOT_FOUND;
                            Logger.e("category is NULL");
                        } else if (items == null || items.length == 0) {
                            res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_INSTANCE_NOT_FOUND;
                            Logger.e("categoryItem is NULL");
                        } else {
                            // A pending more-tracks load belongs to the old selection and is
                            // cancelled.
                            if (mLoadMoreTracksTask != null) {
                                mLoadMoreTracksTask.cancel(false);
                            }
                            IMediaDB mediaDB = null;
                            try {
                                mediaDB = getMediaDB();
                                final MediaPath path = new MediaPath(rootCategoryType, items);
                                final Category category = MediaPathUtils.getRootCategory(origin, path, mediaDB);
                                final CategoryItem[] pathItems = MediaPathUtils.getPath(origin, path, mediaDB);
                                // The last path item is the one that supplies the tracks.
                                final CategoryItem categoryItem = pathItems.length > 0 ? pathItems[pathItems.length - 1] : null;

                                if (categoryItem != null) {
                                    // When the item's track count is unknown, its tracks are
                                    // loaded first and the loader sets the track.
                                    boolean loadTracks = shouldLoadTracksForCategoryItem(categoryItem);
                                    if (loadTracks) {
                                        // Load all category data in background
                                        if (mLoadTracksTask == null || mLoadTracksTask.isCancelled() || (mLoadTracksTask.getStatus() == AsyncTask.Status.FINISHED)) {
                                            mLoadTracksTask = new LoadTracksTask(origin, rootCategoryType, items, categoryItem);
                                            mLoadTracksTask.execute();
                                        } else if (!mLoadTracksTask.getCategoryItem().itemEquals(categoryItem)) {
                                            mLoadTracksTask.cancel(false);
                                            mLoadTracksTask = new LoadTracksTask(origin, rootCategoryType, items, categoryItem);
                                            mLoadTracksTask.execute();
                                        }
                                        // The result tells the caller that the track will be set
                                        // later, not that it failed.
                                        res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_CACHE_DATA;
                                    } else {
                                        // Any earlier full load is cancelled because this
                                        // selection's tracks are already available.
                                        if (mLoadTracksTask != null) {
                                            mLoadTracksTask.cancel(false);
                                        }
                                        CategoryItem playlistCategoryItem = null;
                                        // Item 0 of the playlists category is passed on to the
                                        // helper; a failure passes null.
                                        try {
                                            playlistCategoryItem = mediaDB.getCategory(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(0);
                                        } catch (MediaDBException ignored) {
                                        }

                                        try {
                                            mMediaPlaybackHelper.setCurrentTrack(origin, mediaDB, category, pathItems, itemIndex, playlistCategoryItem);
                                            final TrackCategoryItem track = mMediaPlaybackHelper.getCurrentTrack();
                                            if (track != null) {
                                                boolean isFromBT = false;

                                                // Check temporary saved playback position for hardware control
                                                if (seekToMS == 0 && mTemporaryControlSavedTrackPosition > 0 && origin == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW) {
                                                    // For example, a saved 42000 ms is used and reset
                                                    // when the hardware side sets a track with seek 0,
                                                    // so only the first such request resumes there.
                                                    isFromBT = true;
                                                    seekToMS = (int) mTemporaryControlSavedTrackPosition;
                                                    mTemporaryControlSavedTrackPosition = 0;
                                                }

                                                final long seekPosition = seekToMS;
                                                setTrack(track, seekPosition);
                                                // The category is marked active after the track is
                                                // loaded.
                                                category.setActive();

                                                // Update real trackInfo
                                                track.setLastTimeListened(Calendar.getInstance().getTimeInMillis());
                                                // Listeners see the track change; a resumed position
                                                // is then reported as a GUI seek.
                                                final MediaState mediaState = getMediaState(origin);
                                                onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK, mediaState);
                                                // Report the restored position as a seek
                                                if (isFromBT) {
                                                    mediaState.mTrackPlaybackPosition = seekPosition;
                                                    onCallbackEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_SEEK, mediaState);
                                                }

                                                // Stores the state and the start position for a
                                                // later restoreState.
                                                saveMediaState(mediaState);
                                                saveMediaStateTrackPlaybackPosition(seekPosition);

                                            } else {
                                                res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                                                Logger.e("Track is NULL");
                                            }
                                        } catch (MediaDBException e) {
                                            // Invalid input is only warned about; missing cache
                                            // data is reported as NO_CACHE_DATA, other failures as
                                            // NO_TRACK_IN_CATEGORY.
                                            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID) {
                                                Logger.w(e.getMessage());
                                            } else {
                                                Logger.e("StreamService", e.getMessage(), e);
                                            }
                                            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA) {
                                                res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_CACHE_DATA;
                                            } else {
                                                res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                                            }
                                        }
                                    }
                                } else {
                                    res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                                }
                            } catch (MediaDBException | NotInitializedException e) {
                                // Failures to find the path or DB, or an uninitialised service,
                                // count as a missing category.
                                res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_NOT_FOUND;
                            }
                        }
                    }
                } else {
                    // A plugin with its own control handles every event of this kind itself.
                    res = mControllableMediaControl.onEvent(origin, event, rootCategoryType, items, itemIndex, seekToMS);
                }
            } finally {
                saveMediaStateByMediaControlEvent(event);
            }

            return res;
        }
    }
}
