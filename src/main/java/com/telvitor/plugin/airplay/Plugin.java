/*
 * Connects the AirPlay source to the plugin host. The constructor builds a stream cache, a media
 * database and a media control that is given the database's GUI playlist category.
 * setEventCallback registers a broadcast receiver. That receiver retries the AirPlay start on
 * service connection changes and opens the AirPlayBackground activity when a broadcast's action
 * equals the plugin package. Activation starts AirPlay through the VBase manager and marks the
 * media control connected, while deactivation pauses playback and stops AirPlay. deinit closes the
 * control, resets the cache and unregisters the receiver, so it depends on setEventCallback having
 * run first.
 */
package com.telvitor.plugin.airplay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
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
import com.telvitor.plugin.airplay.ui.activity.AirPlayBackground;
import com.telvitor.utils.Size;
import com.telvitor.vline.VLineManager;
import com.telvitor.vline.VLineVBaseManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin {

    private final Context context;
    private final AirPlayMediaControl mediaControl;
    private final AirPlayCache cache;
    private final AirPlayMediaDB mediaDB;

    // broadcast receiver que escucha si los servicios estan conectados o desconectados
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                // The VBase and AirPlay connection-status broadcasts both lead to the same start
                // attempt.
                if (action.equals("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED")) {
                    onServiceConnectionChanged();
                }
                if (action.equals("com.telvitor.vlineservice.apple.airplay.ON_SERVICE_CONNECTION_STATUS_CHANGED")) {
                    onServiceConnectionChanged();
                }
                // The plugin package name doubles as an action string, so any broadcast with that
                // action brings up the AirPlay background screen.
                if (action.equals(getPackage())) {
                    openAirPlayBackground();
                }
            }
        }
    };

    public Plugin(Context context) {
        this.context = context;
        cache = new AirPlayCache();
        mediaDB = new AirPlayMediaDB();
        Category categoryPlaylist = null;
        // If the playlist lookup throws, the exception is dropped and the media control is built
        // with a null category.
        try {
            categoryPlaylist = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (MediaDBException e) { }
        mediaControl = new AirPlayMediaControl(context, categoryPlaylist);
    }

    /* inicia el servicio nuevamente
        y coloca al mediaControl en conectado
     */
    private void startAirPlayIfAvailable(){
        VLineManager mManager = VLineManager.getInstance();
        // Nothing happens unless the plugin is activated and a VLineManager instance exists, so
        // connection changes while deactivated are ignored.
        if (isActivated2() && mManager != null) {
            VLineVBaseManager manager = mManager.getVBaseManager();
            // Start is only requested when AirPlay is not already running, so repeated connection
            // broadcasts do not restart it.
            if (!manager.isAirPlayStarted()){
                manager.startAirPlay(true);
            }
            // The control is marked connected whether AirPlay was just started or was already
            // running.
            mediaControl.setConnected(true);
        }
    }
    /* se llama startAirPlayIfAvailable cada vez que la conexión cambia */
    private void onServiceConnectionChanged(){
        startAirPlayIfAvailable();
    }

    /**
     * Uses the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed to launch an
     * activity from outside an activity.
     */
    private static void openAirPlayBackground() {
        final Intent myIntent = new Intent(App.get(), AirPlayBackground.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.get().startActivity(myIntent);
    }

    @Override
    public IStreamCache getStreamCache() {
        return cache;
    }

    @Override
    public void deinit() {
        super.deinit();
        mediaControl.close();
        cache.reset();
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // which happens when setEventCallback was not called before deinit.
        context.unregisterReceiver(connectionReceiver);
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public int getIcon() {
        return R.drawable.plugin_airplay;
    }

    @Override
    public Bitmap renderIcon(Size arg0) {
        // No bitmap is rendered; the drawable from getIcon is the only icon this plugin supplies.
        return null;
    }

    @Override
    public String getName() {
        return "AirPlay";
    }

    @Override
    public Set<IPlugin.PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_NOPLAYER_UI,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_PERSONAL_UI,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST);
    }


    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        return new ArrayList<>();
    }

    @Override
    public PluginID getID() {
        return PluginID.AIRPLAY;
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
    public String getProperty(IPlugin.PLUGIN_PROPERTY arg0) throws IPlugin.NotSupportedException {
        // Properties and the user are not supported; callers always get NotSupportedException from
        // getProperty and getUser.
        throw new IPlugin.NotSupportedException();
    }

    @Override
    public String getPackage() {
        return PluginID.AIRPLAY.mPackage;
    }

    @Override
    public IPlugin.IPluginUser getUser() throws IPlugin.NotSupportedException {
        throw new IPlugin.NotSupportedException();
    }

    @Override
    public PluginPreferences getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        // Builds a new preferences object on each call, keyed by the AirPlay ID and the requested
        // type.
        return new PluginPreferences(getID(), type);
    }

    @Override
    public void setEventCallback(IPlugin.IPluginEventCallback arg0) {
        super.setEventCallback(arg0);
        // The media control starts out disconnected here and only becomes connected through
        // startAirPlayIfAvailable.
        mediaControl.disconnect();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        filter.addAction("com.telvitor.vlineservice.apple.airplay.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        filter.addAction(getPackage());
        context.registerReceiver(connectionReceiver, filter);
    }

    @Override
    public void activate2(IPlugin.IPluginArgs arg0, Bundle arg1) {
        super.activate2(arg0, arg1);
        // The activation check inside startAirPlayIfAvailable runs only after super.activate2 has
        // finished.
        startAirPlayIfAvailable();
    }

    @Override
    public void deactivate2(IPlugin.PLUGIN_DEACTIVATE_TYPE arg0) {
        super.deactivate2(arg0);
        // Playback is paused through the GUI origin first, then AirPlay is stopped without
        // checking whether it was started.
        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        VLineManager mManager = VLineManager.getInstance();
        if (mManager != null) {
            mManager.getVBaseManager().startAirPlay(false);
        }
    }
}
