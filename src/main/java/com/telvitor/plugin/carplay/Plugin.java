/*
 * Tracks whether an iPhone-linked base connection is ready and reports it to the host through the
 * plugin event callback. It also opens the preferences activity when broadcast events call for it.
 * setEventCallback must run first: it stores the callback, registers the broadcast receiver and
 * runs the first connection check, and deinit later unregisters that receiver. The receiver and
 * the private helpers share the flags ready, connectionChecked, showSettingsOnStart and
 * carPlayActive, and these flags gate later calls. Media control, database, stream cache, property
 * and user accessors throw NotSupportedException.
 */
package com.telvitor.plugin.carplay;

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
import com.telvitor.plugin.carplay.ui.activity.PluginPreferencesActivity;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;
import com.telvitor.vline.VLineManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin {
    private final Context context;
    /**
     * Last enabled value given to updateReadyStatus, stored without the CarPlay-enabled check; a
     * key 6 broadcast forces it back to false.
     */
    private boolean ready;
    /**
     * Stays true until a service-connection broadcast clears it, so refreshConnection queries at
     * most once per connection change.
     */
    private boolean connectionChecked;
    /**
     * Re-armed by the settings-close broadcast and cleared whenever this class opens preferences,
     * so the key 2 event opens them once per close.
     */
    private boolean showSettingsOnStart = true;
    private boolean carPlayActive = false;

    public Plugin(Context context) {
        this.context = context;
    }

    /**
     * Queries the connection once until connectionChecked is cleared by the service-status
     * broadcast; other later calls return at once.
     */
    private void refreshConnection() {
        if (connectionChecked)
            return;

        VLineManager instance = VLineManager.getInstance();
        // A null manager, a lost base connection or no iPhone connection each yield false.
        boolean enabled = instance != null && instance.getVBaseManager().isConnected() && instance.getVBaseManager().getIPhoneConnection();

        updateReadyStatus(enabled);
        connectionChecked = true;
    }

    private static boolean isCarPlayEnabled() {
        VLineManager instance = VLineManager.getInstance();
        return instance != null && instance.getVBaseManager().getCarPlayEnabled();
    }

    /**
     * Runs when a broadcast carries this plugin's package as its action; without readiness and the
     * enabled flag, it shows preferences instead.
     */
    private void applyCarPlayState() {
        if (ready && isCarPlayEnabled()) {
            autoStart();

            VLineManager instance = VLineManager.getInstance();
            if (instance != null)
                instance.getVBaseManager().setCarPlayState(true);
        } else {
            openPreferences(context);
            showSettingsOnStart = false;
        }
    }

    @Override
    public void deinit() {
        super.deinit();
        // Pairs with the registration in setEventCallback, so deinit must follow that call.
        context.unregisterReceiver(receiver);
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST, PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_PERSONAL_UI);
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        return new ArrayList<>();
    }

    @Override
    public PluginID getID() {
        return PluginID.CARPLAY;
    }

    @Override
    public IMediaControl getMediaControl() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public IMediaDB getMediaDB() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public String getPackage() {
        return PluginID.CARPLAY.mPackage;
    }

    private static void openPreferences(Context context) {
        final Intent intent = new Intent(context, PluginPreferencesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public IStreamCache getStreamCache() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public void setEventCallback(IPluginEventCallback callback) {
        super.setEventCallback(callback);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("onclose_settings_action");
        intentFilter.addAction("com.telvitor.vline.intent.ON_CARPLAY_STATUS");
        intentFilter.addAction("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        // Lets any sender that broadcasts the package string trigger applyCarPlayState.
        intentFilter.addAction(getPackage());
        context.registerReceiver(receiver, intentFilter);

        // Runs after super stores the callback, so updateReadyStatus can find it and report the
        // first status.
        refreshConnection();
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY property) throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public IPluginUser getUser() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE type) {
        return new PluginPreferences(getID(), type);
    }

    private void updateReadyStatus(boolean enabled) {
        IPluginEventCallback callback = getCallback();
        if (callback != null) {
            final Bundle args = new Bundle();
            // The host sees readiness only if the enabled flag also holds; with a connection but
            // the flag off, the host gets false while ready still becomes true.
            args.putBoolean("EVENT_ARG_READY_STATUS", enabled && isCarPlayEnabled());
            callback.onEvent(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_READY_STATUS_CHANGED, args);
        }
        ready = enabled;


        VLineManager instance = VLineManager.getInstance();
        // Auto-start needs both readiness and the manager's auto-startup setting.
        if (ready && instance != null && instance.getVBaseManager().getCarPlayAutoStartup())
            autoStart();
    }

    private static void autoStart() {
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.telvitor.vline.intent.ON_CARPLAY_STATUS")) {
                    String key = "com.telvitor.vline.STATUS_KEY";
                    String value = "com.telvitor.vline.STATUS_VALUE";


                    // Missing extras default to 0, which matches none of the key checks below.
                    int integerExtra = intent.getIntExtra(key, 0);

                    int i = intent.getIntExtra(value, 0);
                    Logger.d("CarPlay.Plugin", "mCarPlayReceiver: key= " + integerExtra + "; value=" + i);
                    // Key 1 reports value 1 as ready; value 0 also marks the session inactive.
                    if (integerExtra == 1) {
                        if (i == 0) {
                            carPlayActive = false;
                        }
                        updateReadyStatus(i == 1);
                    }

                    // Key 6 reports value 1 as ready, then forces ready to false, so a later
                    // package broadcast opens preferences instead of starting.
                    if (integerExtra == 6) {
                        if (i == 1) {
                            carPlayActive = true;
                        }
                        updateReadyStatus(i == 1);
                        ready = false;
                    }

                    // For example, key 6 with value 1 sets carPlayActive; a following key 2 with
                    // value 1 then opens preferences once, until the settings-close broadcast
                    // re-arms it.
                    if (carPlayActive && showSettingsOnStart && integerExtra == 2
                            && i == 1) {
                        openPreferences(Plugin.this.context);
                        showSettingsOnStart = false;
                    }
                }
                if (action.equals("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED")) {
                    // Clearing the flag first makes refreshConnection query the manager again
                    // instead of returning at once.
                    connectionChecked = false;
                    refreshConnection();
                }
                if (action.equals("onclose_settings_action")) {
                    showSettingsOnStart = true;
                }
                // Compared with getPackage, the same string registered as an action in
                // setEventCallback.
                if (action.equals(getPackage())) {
                    applyCarPlayState();
                }
            }
        }
    };

    @Override
    public Bitmap renderIcon(Size size) {
        // No rendered bitmap; the drawable from getIcon is the only icon supplied.
        return null;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_carplay;
    }

    @Override
    public String getName() {
        return "Apple CarPlay";
    }
}
