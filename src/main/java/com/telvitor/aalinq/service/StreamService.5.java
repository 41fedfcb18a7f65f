package com.telvitor.aalinq.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.telvitor.config.Config;
import com.telvitor.connect.AALinQConnect;
import com.telvitor.dashlinq.routes.RouteManager;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.WeatherActivity;
import com.telvitor.dashlinq.utils.EqualizerHelper;
import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.dashlinq.utils.StreamServiceUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginManager;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ServiceUtils;
import com.telvitor.webapi.GROMConnectPurchaseTask;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public final class StreamService extends Service implements IStreamService {

    enum RestoreFlags {
        Restore,
    }

    private boolean mDashLinQMediaActive = false;

    /**
     * Service binder for bind service
     */
    private final IBinder mBinder = new StreamBinder();

    /**
     * Handler for delay action
     */
    private EventHandler mEventHandler = new EventHandler(Looper.getMainLooper());

    /**
     * Media Stream player on Android
     */
    private final StreamPlayer mStreamPlayer = new StreamPlayer();

    /**
     * Manager for all external routs
     */
    private final RouteManager mRouteManager = new RouteManager();

    /**
     * Callback for route manager
     */
    private final IRouteManager.IRouteManagerCallback mRouteManagerCallback = new RouteManagerCallback();

    /**
     * Manager for all plugins in GROM DashLinQ
     */
    private final PluginManager mPluginManager = new PluginManager();

    /**
     * Helper for playback for Android device
     */
    private final MediaPlaybackHelper mMediaPlaybackHelper = new MediaPlaybackHelper();

    /**
     * Unified DashLinQ control layer.
     * Surrogate pattern.
     */
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();

    /**
     * Relay library manager.
     */
    private final AALinQConnect mAALinQConnect = new AALinQConnect();

    /**
     * Custom callback for external AALinQ library.
     */
    private final AALinQConnect.IAALinQConnectCallback mAALinQConnectCallback = new AALinQConnectCallback();

    /**
     * Callback for player
     */
    private final StreamPlayerCallback mStreamPlayerCallback = new StreamPlayerCallback();

    private final MediaStream mMediaStream = new MediaStream();

    /**
     * Helper for equalizer controls
     */
    private final EqualizerHelper mEqualizerHelper = new EqualizerHelper();

    /**
     * Single calls are locked, but iterating this set still needs a synchronized block on the set
     * itself.
     */
    private final Set<IStreamService.IStreamServiceCallback> mServiceCallbacks =
            Collections.synchronizedSet(new HashSet<IStreamService.IStreamServiceCallback>());

    private SharedPreferences mPreferences;

    /**
     * Read without a lock from isUsbStreamingDisabled; volatile makes the reset in onDestroy
     * visible to other threads.
     */
    private volatile boolean mIsServiceInitialized;

    private boolean mIsFirstStart = true;

    private boolean mIsNeedCloseSystemDialog;

    private ConnectivityReceiver mConnectivityReceiver;

    /**
     * Null means no TTS is in progress.
     */
    private IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackStateBeforeTts = null;

    private EnumSet<RestoreFlags> mRestoreFlags = EnumSet.noneOf(RestoreFlags.class);
    final Object mMediaSync = new Object();//mutex for synchronizing media ui events arrived from different sources (voice dialog, gui)

    /**
     * TTS counts as active exactly while a pre-TTS playback state is saved; UI_EVENT_TTS_FINISHED
     * clears it, and that handler reads it both before and after the restore steps.
     */
    boolean isTttActive() {
        return mPlaybackStateBeforeTts != null;
    }

    @Override
    public boolean isUsbStreamingDisabled() {
        // Until the service is initialized, the stored default setting answers instead of the
        // connection.
        if (mIsServiceInitialized) {
            return mAALinQConnect.isUsbStreamingDisabled();
        }
        return StreamServiceUtils.isDefaultUsbStreamingDisabled(this);
    }

    public boolean isWaiting() {
        return mStreamPlayer.isWaiting();
    }

    @Override
    public IBinder onBind(Intent arg) {
        // Binding, rebinding and every start command all run initService.
        initService();
        return mBinder;
    }

    public void onCommand(String command) {
        // Null and unknown commands are ignored.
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
                // On V-Line, becoming noisy does not pause playback.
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

        mIsFirstStart = true;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mAALinQConnect.setCallback(mAALinQConnectCallback);

        // The connection starts with the USB streaming setting read at creation time.
        mAALinQConnect.init(this, mMediaStream,
                StreamServiceUtils.isUsbStreamingDisabled(this));
        // These two receivers are registered for the whole service lifetime and are always
        // unregistered in onDestroy.
        registerReceiver(mScreenModeReceiver, new IntentFilter("com.telvitor.vline.intent.action.GROM_MODE"));
        registerReceiver(mBluetoothReceiver, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));

        if (Config.isVLine()) {
            // Audio session 0 attaches the equalizer to the global output mix rather than to one
            // player.
            mEqualizerHelper.setAudioSessionId(0);
        }
    }

    @Override
    public void onDestroy() {
        Logger.li("StreamService", "The StreamService was destroyed.");

        stopForeground(true);

        mIsFirstStart = false;

        mAALinQConnect.deinit();

        // Receivers and helpers set up by initService are released only if it ran. Android throws
        // when unregistering a receiver that was never registered.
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

            // A null token removes every pending message and callback.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system restarts the service with a null intent.
        if (intent == null) return START_STICKY;

        String action = intent.getAction();
        String command = intent.getStringExtra("command");

        if (Logger.DEBUG) {
            Logger.i("StreamService", "### On start command: " + action + " / " + command);
        }

        // The accessory is opened before initService. Only an accessory connection, not ADB, sets
        // the ever-connected preference.
        if ("accessoryconnected".equals(command)) {
            mAALinQConnect.openAccessory(this);
            initService();
            startLauncher();
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("usb_accessory_ever_connected", true).apply();

            GROMConnectPurchaseTask.startTask(GROMConnectPurchaseTask.GROM_CONNECT.HW);
        } else if ("adbconnected".equals(command)) {
            mAALinQConnect.openADBConnect();
            initService();
            startLauncher();

            GROMConnectPurchaseTask.startTask(GROMConnectPurchaseTask.GROM_CONNECT.HW);
        } else {
            initService();
        }

        // Actions are handled after commands, so a single intent can trigger both.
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
            // Notes whether the toggle came from the notification.
            mIsNeedCloseSystemDialog = "notification".equals(intent.getStringExtra("source"));
            sendCommandIntoServiceHandler("togglepause");
        } else if (command != null) {
            sendCommandIntoServiceHandler(command);
        }

        // Foreground mode starts only when the intent asks for it.
        if (intent.getBooleanExtra("NEED_START_FOREGROUND", false)) {
            startForegroundAndNotification();
        }
        return START_STICKY;
    }

    @Override
    public void onUIEvent(UI_EVENT event, Context context, Bundle params) throws StreamServiceException {
        switch (event) {
            case UI_EVENT_ONCLICK_ITEM: {
                // A missing bundle or a non-button type still reaches the plugin manager.
                if(params == null)
                    break;

                Serializable serializable = params.getSerializable("EXTRA_ONCLICK_ITEM_TYPE");
                if (serializable == null || !(serializable instanceof UI_BUTTON))
                    break;

                UI_BUTTON uiButton = (UI_BUTTON) serializable;
                if (uiButton == UI_BUTTON.UI_BUTTON_RANDOM) {
                    // The new random mode is the opposite of the current GUI state and is sent as
                    // 1 or 0.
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
                    // REWIND moves forward and REPLAY moves back, by 30000 in the units of
                    // mTrackPlaybackPosition. From 100000 on a 120000 track, forward gives 130000,
                    // which clamps to 119999. Back from 10000 gives -20000, which clamps to 1.
                    boolean forward = uiButton == UI_BUTTON.UI_BUTTON_REWIND;
                    IMediaControl mediaControl = getMediaControl();
                    IMediaControl.MediaState mediaState = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    TrackCategoryItem track = mediaState.mTrack;
                    long seconds = (forward ? 30000 : -30000);
                    long newPosition = mediaState.mTrackPlaybackPosition + seconds;
                    // With no track the duration is 0, so any forward jump from position 0 or
                    // later clamps to -1.
                    long trackDuration = track != null ? track.getDuration() : 0;

                    long position;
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
                            // Any non-zero value counts as set. The toggle writes 1 or 0 and then
                            // pushes a full state change so every listener refreshes. Like does
                            // not push one.
                            boolean isRecord = !(track.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD) != 0);
                            try {
                                mediaControlWrapperMediaState.mTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD, isRecord ? 1 : 0);
                            } catch (MediaDBException e) {
                                // Only the message of the database error is kept.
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
                    // Missing extras give a null band array and a pre-amp of 0.
                    final float[] bands = params.getFloatArray("com.telvitor.StreamService.extra.BANDS");
                    final float preAmp = params.getFloat("com.telvitor.StreamService.extra.PREAMP");
                    mEqualizerHelper.update(bands, preAmp);
                    return;
                }
            } break;
            case UI_EVENT_REQUEST_RESTORE_CONTROL: {
                if (params != null) {
                    if (params.containsKey("EXTRA_COMPONENT_ID")) {
                        // mMediaSync serializes this with the TTS and media-state events, which
                        // may come from the voice dialog or the GUI.
                        synchronized (mMediaSync) {
                            Logger.d("StreamService", "UI event: " + event.name());

                            String componentId = params.getString("EXTRA_COMPONENT_ID");

                            // An empty id or a component without a grant ends handling here, and
                            // the plugin manager never sees the event.
                            if (TextUtils.isEmpty(componentId) || !isAudioMediaControlGranted(componentId)) {
                                return;
                            }
                            // The current track is stopped before the cache is switched to the
                            // focused plugin's. If the plugin does not support a cache, the
                            // previous one stays.
                            mStreamPlayer.stopTrack();
                            try {
                                if (mPluginManager.getFocusedPlugin() != null) {
                                    mStreamPlayer.setStreamCache(mPluginManager.getFocusedPlugin().getStreamCache());
                                }
                            } catch (IPlugin.NotSupportedException e) {
                            }

                            IMediaDB mediaDB = getMediaDB();

                            if (mediaDB != null)
                                mAALinQConnect.attach(mMediaControlWrapper, mediaDB, false);

                            // The order is: attach, restore wrapper state, resume playback, then
                            // drop the request.
                            mMediaControlWrapper.restoreState();

                            IMediaControl.MEDIA_PLAYBACK_STATE restoreState = getPlaybackStateBeforeControlGranted();
                            if(restoreState != null)
                                restorePlaybackState(restoreState);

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
                            // The same state is sent twice, first as a track change and then as a
                            // track-state change.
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

                    mStreamPlayer.stopTrack();
                }
            }
            break;
            case UI_EVENT_TTS_FINISHED: {
                synchronized (mMediaSync) {
                    Logger.d("StreamService", "UI event: " + event.name());

                    // Cover display is allowed again even when no TTS was active.
                    mAALinQConnect.applyIsDenyDisplayTrackCover(false);

                    // This break leaves the switch, not just the lock, so the event still goes on
                    // to the plugin manager.
                    if (!isTttActive())
                        break;

                    IMediaControl.MEDIA_PLAYBACK_STATE playbackStateBeforeTtt = getPlaybackStateBeforeTts();

                    // A resume is flagged only when playback was playing or paused before TTS and
                    // a stream cache was saved along with it.
                    if ((playbackStateBeforeTtt == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY || playbackStateBeforeTtt == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE)
                            && getStreamCacheBeforeTts() != null) {
                        mRestoreFlags.add(RestoreFlags.Restore);
                    }

                    if (!mStreamPlayer.isStop()) {
                        mStreamPlayer.stopTrack();
                    }

                    mStreamPlayer.setCallback(mStreamPlayerCallback);

                    if (mPluginManager.getFocusedPlugin() != null) {
                        IStreamCache cacheBeforeTtt = getStreamCacheBeforeTts();

                        // If no cache was saved, fall back to the focused plugin's cache. If the
                        // plugin cannot supply one, null is set.
                        if(cacheBeforeTtt == null) {
                            try {
                                cacheBeforeTtt = mPluginManager.getFocusedPlugin().getStreamCache();
                            } catch (IPlugin.NotSupportedException e) {
                            }
                        }
                        mStreamPlayer.setStreamCache(cacheBeforeTtt);
                    }

                    mMediaControlWrapper.restoreState();

                    // isTttActive() is still true here because the saved state is cleared only
                    // below. So playback is restored only when no component holds audio media
                    // control.
                    if (isTttActive() && !isAudioMediaControlGranted()) {
                        if (playbackStateBeforeTtt != null) {
                            restorePlaybackState(playbackStateBeforeTtt);
                        }
                    }

                    // Clearing both saved values ends the TTS-active state before the next queued
                    // control request is processed.
                    setPlaybackStateBeforeTts(null);
                    setStreamCacheBeforeTts(null);
                    processNextAudioMediaControlRequest();
                }
            }
            break;
            case UI_EVENT_REQUEST_PERMISSIONS: {
                sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_REQUEST_PERMISSIONS, params);
            }
            break;
            // A system permission change sends the same request-permissions event.
            case UI_EVENT_SYSTEM_PERMISSIONS_CHANGED: {
                sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_REQUEST_PERMISSIONS, params);
            }
            break;
        }
        // Every event that reaches this line is also passed to the plugin manager, including the
        // ones that stop at a break. Handlers that return early skip the plugin manager.
        mPluginManager.handleUiEvent(event, context, params);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.li("StreamService", "onUnbind: " + intent);
        stopSelf();
        // The default returns false, so later binds go to onBind, not onRebind.
        return super.onUnbind(intent);
    }

    public void pause() {
        Logger.d("StreamService", "pause()");
        if(Config.isVLine()){
            // On V-Line, pausing also marks DashLinQ media as inactive.
            mDashLinQMediaActive = false;
        }
        mStreamPlayer.pause();

        sendBroadcast(new Intent("com.telvitor.aalinq.musicservicecommand.togglepause"));
        sendBroadcastMediaState();
        sendBroadcastPlayState();
    }
}
