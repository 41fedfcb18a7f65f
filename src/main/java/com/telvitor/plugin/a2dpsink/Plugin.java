/*
 * Plugs the A2DP sink into the host as a player-only media source, wiring together a stream cache,
 * the single-track media library and a media control built on that library's playlists category.
 * Once setEventCallback stores the callback, a broadcast receiver listens for service and A2DP
 * sink connection changes and for the plugin's own package action. Sink status is forwarded to the
 * host as ready-status events, and the package action opens the media panel. activate2 and
 * deactivate2 connect and disconnect A2DP, and deinit closes the control, releases the cache and
 * removes the receiver.
 */
package com.telvitor.plugin.a2dpsink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Size;
import com.telvitor.utils.Utils;
import com.telvitor.vline.VLineManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin {

    public static final String TAG = Plugin.class.getSimpleName();
    private final Context context;
    private final A2dpsinkCache cache;
    private final A2dpsinkMediaDB mediaDB;
    private final A2dpsinkMediaControl mediaControl;
    /**
     * Set once the Bluetooth manager first reports a connection; after that checkA2dpConnection
     * returns at once, so later service broadcasts do not report status again.
     */
    private boolean connected;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (A2dpsinkLogger.debug) {
                A2dpsinkLogger.log(TAG, "mA2DPSinkReceiver " + action + " " + intent.getBooleanExtra("CONNECTION_STATUS", false));
            }

            if (action != null) {
                // A service connection change only triggers a poll of the current state, whereas
                // the sink broadcast below carries the status in its extra.
                if (action.equals("com.telvitor.vlineservice.action.ON_SERVICE_CONNECTION_STATUS_CHANGED")) {
                    checkA2dpConnection();
                } else if (action.equals("com.telvitor.vlineservice.action.ON_A2DPSINK_CONNECTION_STATUS_CHANGED")) {
                    // This local shadows the field, so sink broadcasts report status without
                    // touching the flag that checkA2dpConnection relies on.
                    boolean connected = intent.getBooleanExtra("CONNECTION_STATUS", false);
                    notifyReadyStatus(connected);
                } else if (getPackage().equals(action)) {
                    showPanel();
                }
            }
        }
    };

    public Plugin(Context context) {
        this.context = context;
        cache = new A2dpsinkCache();
        mediaDB = new A2dpsinkMediaDB();
        Category category = null;
        try {
            // Playlists is the type the library accepts, so this lookup succeeds; if it threw, the
            // empty catch would pass a null category to the media control.
            category = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (MediaDBException e) {
        }
        mediaControl = new A2dpsinkMediaControl(context, category);
    }

    private void checkA2dpConnection() {
        if (connected) {
            return;
        }
        VLineManager manager = VLineManager.getInstance();
        // While the manager is missing or Bluetooth is down, nothing is reported and the flag
        // stays false, so a later service broadcast retries the check.
        if (manager != null && manager.getBluetoothManager().isConnected()) {
            notifyReadyStatus(manager.getBluetoothManager().a2dpsinkIsConnected());
            connected = true;
        }
    }

    private void showPanel() {
        MediaPanel.startPanelIgnoreAnimation(context, false);
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }

    @Override
    public String getDescription() {
        return "InstanceID";
    }

    @Override
    public IStreamCache getStreamCache() {
        return cache;
    }

    @Override
    public void deinit() {
        super.deinit();
        mediaControl.close();
        cache.release();
        // Android throws if this receiver is not registered, so deinit relies on setEventCallback
        // having run first. It is removed from the context it was registered on.
        context.unregisterReceiver(receiver);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_a2dpsink;
    }

    @Override
    public String getName() {
        return "A2DP Stream";
    }

    @Override
    public Set<IPlugin.PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_PERSONAL_UI,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_ONLY_PLAYER_UI);
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        return new ArrayList<>();
    }

    @Override
    public PluginID getID() {
        return PluginID.A2DPSINK;
    }

    @Override
    public IMediaControl getMediaControl() {
        return mediaControl;
    }

    @Override
    public IMediaDB getMediaDB() {
        return mediaDB;
    }

    @Override
    public IPlugin.IPluginUser getUser() throws IPlugin.NotSupportedException {
        throw new IPlugin.NotSupportedException();
    }

    @Override
    public void setEventCallback(IPlugin.IPluginEventCallback ipluginEventCallback) {
        // The callback is stored before the receiver is registered and the connection polled,
        // because notifyReadyStatus drops events while no callback is set.
        super.setEventCallback(ipluginEventCallback);
        mediaControl.reset();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvitor.vlineservice.action.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        intentFilter.addAction("com.telvitor.vlineservice.action.ON_A2DPSINK_CONNECTION_STATUS_CHANGED");
        intentFilter.addAction(getPackage());
        Utils.registerReceiver(context, receiver, intentFilter);
        // Polls once right away so a sink that connected before registration is reported without
        // waiting for a broadcast.
        checkA2dpConnection();
    }

    @Override
    public void activate2(IPlugin.IPluginArgs iPluginArgs, Bundle savedInstanceState) {
        super.activate2(iPluginArgs, savedInstanceState);
        A2dpsinkMediaControl.connectA2dp();
    }

    @Override
    public void deactivate2(IPlugin.PLUGIN_DEACTIVATE_TYPE deactivateType) {
        super.deactivate2(deactivateType);
        // Playback is paused through the media control before the A2DP link is dropped.
        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        A2dpsinkMediaControl.disconnectA2dp();
    }

    @Override
    public String getProperty(IPlugin.PLUGIN_PROPERTY property) throws IPlugin.NotSupportedException {
        // Only the own-audio-track property is answered, with the string "true"; every other
        // property throws NotSupportedException.
        if (!property.equals(IPlugin.PLUGIN_PROPERTY.PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK)) {
            throw new IPlugin.NotSupportedException();
        }
        return String.valueOf(true);
    }

    @Override
    public PluginPreferences getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
            return new PluginPreferences(PluginID.A2DPSINK, type);
    }

    private void notifyReadyStatus(boolean connected) {
        // Before setEventCallback has run there is no callback, and the status is dropped rather
        // than queued.
        IPlugin.IPluginEventCallback callback = getCallback();
        if (callback != null) {
            Bundle args = new Bundle();
            args.putBoolean("EVENT_ARG_READY_STATUS", connected);
            callback.onEventDispatched(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_READY_STATUS_CHANGED, args);
        }
    }

    @Override
    public String getPackage() {
        // This value is also added as a broadcast action in setEventCallback, so changing it
        // changes which intent opens the panel.
        return "com.telvitor.plugin.a2dpsink";
    }
}
