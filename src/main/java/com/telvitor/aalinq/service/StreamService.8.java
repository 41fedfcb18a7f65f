package com.telvitor.aalinq.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import com.telvitor.config.Config;
import com.telvitor.connect.AALinQConnect;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.routes.RouteManager;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.StreamServiceUtils;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaPathItem;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginManager;
import com.telvitor.utils.Logger;
import com.telvitor.vline.VLineManager;

/**
 * Service that owns the player, media control wrapper, AALinQ connection and route manager, and
 * rewires them each time the plugin manager activates or deactivates the focused plugin.
 */
public final class StreamService extends Service implements IStreamService {
    private static final boolean DEBUG = Logger.DEBUG;
    private final MediaPlaybackHelper mMediaPlaybackHelper = new MediaPlaybackHelper();
    private final StreamPlayer mStreamPlayer = new StreamPlayer();
    /**
     * On VLine, this is set from the A2DPSINK2 play_state on the first start and cleared when
     * another plugin is activated later.
     */
    private volatile boolean isAllowBluetoothStart;
    private final RouteManager mRouteManager = new RouteManager();
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();
    private final AALinQConnect mAALinQConnect = new AALinQConnect();
    private final MediaStream mMediaStream = new MediaStream();
    private final Handler mAutoStartHandler = new Handler();
    private final PluginManager mPluginManager = new PluginManager();
    /**
     * Set on deactivation (non-VLine, no hardware connection) to whether the player was playing.
     * It is consumed and cleared by the next successful activation.
     */
    private volatile boolean mIsAutoStartPlayOnSwitchPlugin;
    private volatile IPlugin mCurrentFocusedPlugin;
    /**
     * Stays true until an activation completes without NotSupportedException.
     */
    private boolean mIsFirstStart = true;

    private final class PluginManagerCallback implements IPluginManager.IPluginManagerCallback {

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

        @Override
        public void onPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT event, String pluginId, Bundle args) {
            switch (event) {
                case PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACTIVATE_FOCUSED_PLUGIN:
                    // Drops any processGromModeOff still queued from an earlier activation before
                    // the new plugin is handled.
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

                    // Read before mIsFirstStart is cleared below. The auto-play preference only
                    // counts on the first start.
                    boolean needAutoStartPlay = mIsFirstStart ? plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).isNeedAutoPlayOnStart() : false;
                    // On VLine, once the first start is over, activating any plugin other than
                    // A2DPSINK2 withdraws the Bluetooth start permission.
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
                    // A null stream cache is set when the plugin does not support one. This
                    // replaces the cache of the previous plugin.
                    mStreamPlayer.setStreamCache(streamCache);

                    try {
                        // Get current media db
                        final IMediaDB mediaDB = plugin.getMediaDB();

                        // Get current media control of plugin
                        final IMediaControl nativeMediaControl;
                        // Check if native media control is supported
                        if (plugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE)) {
                            nativeMediaControl = plugin.getMediaControl();
                        } else {
                            nativeMediaControl = null;
                        }

                        // Set current media control (could be null)
                        IMediaControl mediaControl = nativeMediaControl;
                        // Order matters here. The wrapper gets its control first, then the helper
                        // and AALinQConnect are attached and the state is restored. Only after
                        // that is the UI told the plugin is active.
                        mMediaControlWrapper.setControllable(mediaControl, streamCache != null);
                        // Set current plugin to MediaPlaybackHelper
                        mMediaPlaybackHelper.init();
                        // Init AALinQConnect again (attach current native media control)
                        mAALinQConnect.attach(mMediaControlWrapper, mediaDB, false);
                        // Restore stopped player state
                        mMediaControlWrapper.restoreState();
                        // Notify UI that plugin is activated and UI can use new plugin
                        sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_PLUGIN_STATE_ACTIVATE, args);
                        // Resumes playback only if the previous plugin was playing when it was
                        // deactivated, and only when not on VLine and not on a hardware
                        // connection. Play is sent only if a track is loaded and not already
                        // playing.
                        if (mIsAutoStartPlayOnSwitchPlugin && !vLine && !mAALinQConnect.isHWConnection()) {
                            IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                            if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                                if (mediaState.mTrack != null) {
                                    mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                                }
                            }
                        } else if (plugin.getID() == PluginID.REMOTECTRL && vLine) { // only for RemoteControl plugin
                            Logger.i("detected REMOTECTRL: mIsFirstStart -" + mIsFirstStart);
                            if (!mIsFirstStart) {
                                // do nothing
                            } else {
                                final PluginPreferences preferences = plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                                final boolean isNeedPlay = preferences.getBoolean("play_state", false);
                                final String playerPackage = preferences.getString("package_name", null);
                                Logger.i("isNeedPlay: " + isNeedPlay + ", playerPackage: " + playerPackage);

                                // A restart needs both the saved play flag and a player package.
                                // Otherwise nothing is started.
                                if (isNeedPlay && playerPackage != null) {
                                    IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                                    Logger.i("mediaState.mTrack: " + ((mediaState.mTrack == null) ? "null" : "available"));
                                    if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                                        // This runs in two delayed stages: 700 ms to launch the
                                        // saved player activity, then 1000 ms more before sending
                                        // play. The second stage checks again that REMOTECTRL is
                                        // still the active plugin, since focus may have moved in
                                        // the meantime.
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
                                                            // The home event is sent whether or not play was
                                                            // sent.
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
                            if (!mIsFirstStart) { //do nothing on switch between plugins
                            } else {
                                final PluginPreferences preferences = plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                                // On the first start, the Bluetooth start permission comes from
                                // the saved play_state, which defaults to false.
                                StreamService.this.isAllowBluetoothStart = preferences.getBoolean("play_state", false);
                                Logger.e("A2DPSINK2 isAllowBluetoothStart:" + StreamService.this.isAllowBluetoothStart);
                            }
                        } else {
                            // On first start play current track if may auto play on start is true
                            if (vLine && mIsFirstStart && needAutoStartPlay) {
                                // Reached only for plugins other than REMOTECTRL and A2DPSINK2 on
                                // VLine. playIfNeed receives whether the plugin uses the internet.
                                playIfNeed(plugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET));
                            }
                        }
                        // check menu state (GROM or car mode)

                        if (vLine) {
                            // On VLine, every activation clears the stopped-by-action mark.
                            savePlayerStoppedByAction(false);
                        }

                        // Car mode on the first VLine start. Pending posts are cleared and
                        // processGromModeOff is posted, so it runs after this handler returns. A
                        // later activation cancels it at the top of this case if it has not run
                        // yet.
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
                        // Both flags are cleared only on this success path. The early returns for
                        // a missing plugin or NotSupportedException leave mIsFirstStart true, so
                        // the next activation is still treated as the first start. Those returns
                        // also skip forwarding the event to mAALinQConnect below.
                        mIsFirstStart = false;
                        mIsAutoStartPlayOnSwitchPlugin = false;
                    } catch (IPlugin.NotSupportedException e) {
                        Logger.e("StreamService", "Plugin " + plugin.getPackage() + " does not return IMediaDB or IMediaControl");
                        e.printStackTrace();
                        return;
                    }
                    break;
                case PLUGIN_MANAGER_EVENT_PLUGIN_STATE_DEACTIVATE_FOCUSED_PLUGIN:
                    // The playing state must be read before stopTrack below, or it would always be
                    // false.
                    if (!Config.isVLine()) {
                        if (!mAALinQConnect.isHWConnection()) {
                            // Remember whether playback should resume on the next activated plugin
                            mIsAutoStartPlayOnSwitchPlugin = mStreamPlayer.isPlaying();
                        }
                    }

                    // Teardown runs in the reverse order of activation. The UI is notified last so
                    // it never uses a half-detached plugin.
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
                    // A null args or a false flag restores the previous state. A plugin change
                    // instead sets track 0 of the songs category at position 0.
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
                    // Only a finished directory change restores state. With null args the cast is
                    // not reached.
                    if (args != null &&
                            (IPlugin.CACHE_STATE) args.getSerializable("arg0") == IPlugin.CACHE_STATE.CACHE_STATE_CHANGE_DIRECTORY_FINISH) {
                        mMediaControlWrapper.restoreState();
                    }
                    sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_PLUGIN_CACHE_STATUS_CHANGED, args);
                    break;
                default:
                    break;
            }

            // Every event that does not return early is forwarded, including those with no case
            // above.
            mAALinQConnect.onPluginEvent(event);
        }
    }

    private class AALinQConnectCallback implements AALinQConnect.IAALinQConnectCallback {
        @Override
        public void onAccessoryConnected() {

            if (DEBUG) {
                Logger.d("StreamService", "AALinQConnectCallback.onAccessoryConnected()");
            }

            // Connect media source to Accessory
            mMediaStream.connectHardware();

            mRouteManager.onAccessoryConnected();
        }

        @Override
        public void onAccessoryDisconnected() {

            if (DEBUG) {
                Logger.d("StreamService", "AALinQConnectCallback.onAccessoryDisconnected()");
            }
            // Disconnect media source from Accessory
            mMediaStream.disconnectHardware();

            mRouteManager.onAccessoryDisconnected();
        }
    }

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
                    // No stream route is selected, but the event is still broadcast and the
                    // transition logic below still runs.
                    break;
                case ROUTE_USB:
                    mMediaStream.selectUSBRoute();

                    // Pushes the current playback position to the accessory when USB becomes the
                    // route.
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

            // Car position is remembered only on a change into ROUTE_NONE, and the first NONE
            // report is ignored because mPrevRouteState starts as NONE. The skip flag is read
            // before it is updated. For example, USB→NONE remembers and sets the skip, so the next
            // change into NONE is skipped. BT→NONE clears the skip again.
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

            // Updated on every report, including repeats of the same route.
            mPrevRouteState = state;
        }
    }

}
