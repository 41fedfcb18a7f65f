/*
 * Connects the AOAP stream to the host's plugin interface by joining a no-data stream cache, the
 * one-playlist media database and a media control built on that playlist. setEventCallback
 * registers a broadcast receiver for service-connection and AOAP-status intents and checks status
 * once, and deinit unregisters that receiver, so the two calls must pair. Readiness comes either
 * from querying the line manager or from the status broadcast. It always passes through setReady,
 * which tells the host callback and updates the media control's placeholder track.
 */
package com.telvitor.plugin.aoap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Size;
import com.telvitor.vline.VLineManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin {
    private final Context context;
    private final AOAPCache cache;
    private final AOAPMediaDB mediaDB;
    private final AOAPMediaControl mediaControl;

    /**
     * Set once the line manager reports a connected service. After that, only status broadcasts
     * with key 1 change readiness.
     */
    private boolean initialized;
    private boolean ready;
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // CONNECTION_STATUS is only logged.
            int connectionStatus = intent.getIntExtra("CONNECTION_STATUS", 0);
            AOAPLogger.info("AOAP Plugin", "mAOAPReceiver " + action + " " + connectionStatus);
            if ("com.telvitor.vlineservice.aoap.action.ON_SERVICE_CONNECTION_STATUS_CHANGED".equals(action)) {
                // Re-queries status on a service connection change, but checkAOAPStatus returns at
                // once when initialized is set.
                checkAOAPStatus();
            } else if ("com.telvitor.vline.intent.ON_AOAP_STATUS".equals(action)) {
                int key = intent.getIntExtra("com.telvitor.vline.STATUS_KEY", 0);
                int value = intent.getIntExtra("com.telvitor.vline.STATUS_VALUE", 0);
                // Only status key 1 is handled: value 1 means ready and any other value means not
                // ready. This path skips the initialized flag.
                switch (key) {
                    case 1:
                        boolean b = value == 1;
                        Plugin.this.setReady(b);
                        break;
                }
            }

        }
    };

    public Plugin(Context c) {
        super();
        context = c;
        cache = new AOAPCache();
        mediaDB = new AOAPMediaDB();
        // The control gets the database's playlist, so both refer to the same instance.
        mediaControl = new AOAPMediaControl(context, mediaDB.getPlaylist());
    }

    private void checkAOAPStatus() {
        if (initialized) return;
        VLineManager lineManager = VLineManager.getInstance();
        // If the service is connected, readiness follows whether AOAP itself is connected and the
        // check is not repeated. With no manager or no service the plugin is not ready, and a
        // later service broadcast tries again.
        if (lineManager != null && lineManager.getAOAPManager().isConnected()) {
            setReady(lineManager.getAOAPManager().isAOAPConnected());
            initialized = true;
        } else
            setReady(false);
    }

    @Override
    public String getDescription() {
        return "InstanceID";
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_aoap;
    }

    @Override
    public String getName() {
        return "Android Stream";
    }

    @Override
    public String getPackage() {
        return "com.telvitor.plugin.aoap";
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST);
    }

    @Override
    public IStreamCache getStreamCache() {
        return cache;
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        return new ArrayList<>();
    }

    @Override
    public PluginID getID() {
        return PluginID.AOAP;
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
    public void setEventCallback(IPluginEventCallback cb) {
        super.setEventCallback(cb);
        // Resets the control to the not-connected placeholder before listening, so callbacks see a
        // defined state even if no status arrives.
        mediaControl.disconnect();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvitor.vlineservice.aoap.action.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        filter.addAction("com.telvitor.vline.intent.ON_AOAP_STATUS");
        context.registerReceiver(statusReceiver, filter);
        // Initial query, so readiness doesn't wait for the next broadcast.
        checkAOAPStatus();
    }

    @Override
    public void activate2(final IPlugin.IPluginArgs pIPluginArgs, Bundle i) {
        super.activate2(pIPluginArgs, i);
    }

    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE pPluginDeactivateType) {
        super.deactivate2(pPluginDeactivateType);
        // Leaving the plugin pauses playback, which also forwards PAUSE to the AOAP manager when
        // AOAP is connected.
        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY property) throws NotSupportedException {
        // Only HAS_ITS_OWN_AUDIO_TRACK gets an answer ("true"); every other property throws
        // NotSupportedException.
        switch (property) {
            case PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK: {
                return "true";
            }
        }
        throw new NotSupportedException();
    }

    @Override
    public void deinit() {
        super.deinit();
        mediaControl.close();
        cache.reset();
        // Android's unregisterReceiver throws IllegalArgumentException if setEventCallback never
        // registered the receiver.
        context.unregisterReceiver(statusReceiver);
    }

    @Override
    public IPluginUser getUser() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE pPluginPreferencesType) {
        return new PluginPreferences(PluginID.AOAP, pPluginPreferencesType);
    }

    private void setReady(boolean ready) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EVENT_ARG_READY_STATUS", ready);
        IPlugin.IPluginEventCallback callback = this.getCallback();
        // The host hears of the change only when a callback is set, but the field and the media
        // control update either way.
        if (callback != null) {
            callback.onEventDispatched(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_READY_STATUS_CHANGED,
                    bundle);
        }
        this.ready = ready;
        mediaControl.updateConnectionState(this.ready);
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }
}
