/*
 * Connects the Android Auto plugin to the host by turning VLine status broadcasts into ready-state
 * events, panel requests and settings screens. setEventCallback stores the callback, registers the
 * receiver and runs a one-time connection check. After that, broadcasts drive notifyReadyState,
 * showPanelWhenReady and applyAAutoUiState, which share the ready, aoapConnected and
 * settingsClosed flags. deinit unregisters the receiver. Playback and the media database are
 * handled by the VLine media classes built in the constructor.
 */
package com.telvitor.plugin.aauto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.aauto.ui.activity.PluginPreferencesActivity;
import com.telvitor.plugin.vlinemedia.VLineMediaCache;
import com.telvitor.plugin.vlinemedia.VLineMediaControl;
import com.telvitor.plugin.vlinemedia.VLineMediaDB;
import com.telvitor.plugin.vlinemedia.VLineMediaLogger;
import com.telvitor.utils.Size;
import com.telvitor.vline.VLineManager;
import com.telvitor.vlineservice.media.IMediaService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin {

    private static final PluginID pluginId = PluginID.AAUTO;
    private final Context context;
    private final VLineMediaCache cache;
    private final VLineMediaDB mediaDb;
    private final VLineMediaControl mediaControl;
    private final VLineMediaLogger logger;
    /**
     * Holds the raw value last passed to notifyReadyState, not combined with whether Android Auto
     * is enabled, except that a key-6 status clears it afterwards.
     */
    private boolean ready;
    /**
     * Makes refreshConnectionStatus run only once per plugin instance.
     */
    private boolean initialized;
    private boolean aoapConnected = false;
    /**
     * Starts true and is cleared whenever the settings screen is opened, so another screen is not
     * opened until the close broadcast sets it back.
     */
    private boolean settingsClosed = true;
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.telvitor.vline.intent.ON_AOAP_STATUS")) {
                    // Both extras default to 0 when missing, so a status with no key falls through
                    // every key branch.
                    int key = intent.getIntExtra("com.telvitor.vline.STATUS_KEY", 0);
                    int value = intent.getIntExtra("com.telvitor.vline.STATUS_VALUE", 0);
                    if (logger.enabled)
                        logger.logDebug("AAuto.Plugin", "mPluginReceiver: key= " + key + "; value=" + value);
                    // Key 1 with value 0 also clears aoapConnected, so a later key-2 status opens
                    // no settings screen until key 6 with value 1 sets it again.
                    if (key == 1) {
                        if (value == 0) {
                            aoapConnected = false;
                        }
                        notifyReadyState(value == 1);
                    } else if (key == 3) {
                        showPanelWhenReady(value == 1);
                    } else if (key == 6) {
                        if (value == 1) {
                            aoapConnected = true;
                        }
                        notifyReadyState(value == 1);
                        // Cleared after the notification, so mediaControl was updated with the
                        // reported value but applyAAutoUiState still sees false.
                        ready = false;
                    }
                    // Example: after key 6 with value 1, a key-2 status with value 1 opens
                    // settings once; later key-2 statuses are ignored until the close broadcast
                    // arrives.
                    if (aoapConnected && settingsClosed && key == 2 && value == 1) {
                        startSettingsActivity(Plugin.this.context);
                        settingsClosed = false;
                    }
                } else if (action.equals("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED")) {
                    // Only has an effect before the first check, because of the initialized guard.
                    refreshConnectionStatus();
                } else if (action.equals("com.telvitor.vlineservice.media.ON_SERVICE_CONNECTION_STATUS_CHANGED")) {
                    //nothing to be done
                } else if (action.equals("onclose_settings_action")) {
                    settingsClosed = true;
                } else if (action.equals(getPackage())) {
                    // A broadcast whose action is the plugin package name asks for the Android
                    // Auto UI, or for settings if it is not ready.
                    applyAAutoUiState();
                }
            }
        }
    };

    public Plugin(Context context) {
        this.context = context;
        logger = new VLineMediaLogger("AAuto", false);
        cache = new VLineMediaCache();
        mediaDb = new VLineMediaDB("AAuto", "streaming", "streaming");
        // mediaControl is handed the same database and logger the plugin exposes.
        mediaControl = new VLineMediaControl(this.context, mediaDb, this.logger, 1);
    }

    private void refreshConnectionStatus() {
        if (initialized) return;
        boolean connected = false;
        final IMediaService service = mediaControl.getMediaService();
        try {
            if (service != null)
                connected = service.isPlaying();
        } catch (RemoteException e) {
        } finally {
            notifyReadyState(connected);
        }
        // Set even when the service was missing, so later calls never retry.
        initialized = true;
    }

    private static boolean isAAutoEnabled() {
        VLineManager vLine = VLineManager.getInstance();
        // False when no VLineManager instance exists.
        return vLine != null && vLine.getVBaseManager().getAAutoEnabled();
    }

    private void applyAAutoUiState() {
        // Example: if ready is true but Android Auto is disabled, the settings screen opens
        // instead of the UI state being set.
        if (ready && isAAutoEnabled()) {
            VLineManager vLine = VLineManager.getInstance();
            if (vLine != null)
                vLine.getVBaseManager().setAAutoUIState(true);
        } else {
            startSettingsActivity(context);
            settingsClosed = false;
        }
    }

    @Override
    public void deinit() {
        super.deinit();
        mediaControl.logClose();
        cache.release();
        // Requires that setEventCallback registered the receiver first.
        context.unregisterReceiver(statusReceiver);
    }

    @Override
    public Set<IPlugin.PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(
            IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE,
            IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST,
            IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_ONLY_PLAYER_UI,
            IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_PERSONAL_UI
        );
    }

    @Override
    public String getDescription() {
        return "";
    }


    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity fragmentActivity) {
        return new ArrayList<>();
    }


    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_aauto;
    }

    @Override
    public PluginID getID() {
        return pluginId;
    }

    @Override
    public IMediaControl getMediaControl() {
        return mediaControl;
    }

    @Override
    public IMediaDB getMediaDB() {
        return mediaDb;
    }

    @Override
    public String getName() {
        return "Android Auto";
    }

    @Override
    public String getPackage() {
        return "com.telvitor.plugin.aauto";
    }

    private static void startSettingsActivity(Context context) {
        Intent intent = new Intent(context, PluginPreferencesActivity.class);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public IStreamCache getStreamCache() {
        return cache;
    }

    @Override
    public void setEventCallback(IPluginEventCallback callback) {
        // The callback is stored before the connection check so that notifyReadyState can dispatch
        // through it.
        super.setEventCallback(callback);
        mediaControl.disconnect();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvitor.vline.intent.ON_AOAP_STATUS");
        filter.addAction("onclose_settings_action");
        filter.addAction("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        filter.addAction("com.telvitor.vlineservice.media.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        filter.addAction(getPackage());
        context.registerReceiver(statusReceiver, filter);
        // Reports the initial ready state from the media service's playing state.
        refreshConnectionStatus();
    }

    private void notifyReadyState(boolean ready) {
        IPlugin.IPluginEventCallback callback = getCallback();
        if (callback != null) {
            Bundle bundle = new Bundle();
            // The host receives ready only when Android Auto is also enabled, while the field
            // below keeps the raw value.
            bundle.putBoolean("EVENT_ARG_READY_STATUS", ready && isAAutoEnabled());
            callback.onEventDispatched(PLUGIN_EVENT.PLUGIN_EVENT_READY_STATUS_CHANGED, bundle);
        }
        this.ready = ready;
        // The media control is told the raw state regardless of whether Android Auto is enabled or
        // a callback exists.
        mediaControl.updateTrack(this.ready);

        VLineManager vLine = VLineManager.getInstance();
        if (this.ready && vLine != null) {
            vLine.getVBaseManager().getAAutoAutoStartup();
        }
    }

    @Override
    public void activate2(IPluginArgs pluginArgs, Bundle arguments) {
        super.activate2(pluginArgs, arguments);
        if (logger.enabled)
            logger.logDebug("AAuto.Plugin", "activate()");
    }

    @Override
    public void deactivate2(final PLUGIN_DEACTIVATE_TYPE pluginDeactivateType) {
        super.deactivate2(pluginDeactivateType);
        if (logger.enabled)
            logger.logDebug("AAuto.Plugin", "deactivate()");
        // Deactivation sends a pause as if it came from the GUI.
        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
    }

    @Override
    public String getProperty(IPlugin.PLUGIN_PROPERTY pluginProperty)
            throws IPlugin.NotSupportedException {
        // Only this property is answered; every other property throws.
        if (pluginProperty.equals(PLUGIN_PROPERTY.PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK)) {
            return "true";
        }
        throw new IPlugin.NotSupportedException();
    }

    @Override
    public IPluginUser getUser() throws NotSupportedException {
        throw new IPlugin.NotSupportedException();
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE type) {
        return new PluginPreferences(getID(), type);
    }

    private void showPanelWhenReady(boolean ready) {
        // The panel opens and audio focus is requested only when the plugin is not already
        // activated.
        if (ready && !isActivated2()) {
            MediaPanel.startPanelIgnoreAnimation(context, false);
            requestAudioFocus2();
        }
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }
}
