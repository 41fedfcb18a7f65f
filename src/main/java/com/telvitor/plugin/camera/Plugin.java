/*
 * Plugs the camera/AV input into the host plugin framework, wiring a stream cache, the fixed media
 * DB and a media control that plays the DB's single playlist. The selected input is an int stored
 * under cam_index in PluginPreferences; activation arguments and broadcast extras can overwrite
 * it, and applyCameraIndex turns it into play or pause with the matching audio-focus request. A
 * broadcast receiver, registered in setEventCallback and unregistered in deinit, reacts to request
 * and close actions and to an action equal to the package name, which also starts the
 * CameraBackground activity. Activation marks the media control connected, and deactivation stops
 * it.
 */
package com.telvitor.plugin.camera;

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
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.camera.ui.activity.CameraBackground;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;
import com.telvitor.vline.VLineManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin {

    private final Context context;
    private final CameraCache cache;
    private final CameraMediaDB mediaDb;
    private final CameraMediaControl mediaControl;
    private PluginPreferences preferences;

    private BroadcastReceiver commandReceiver;

    public Plugin(Context context) {

        // Created before the fields below are set, but it only reads preferences and mediaControl
        // once setEventCallback has registered it, after the constructor has finished.
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;

                // The service connection status action is registered too, but it falls to default,
                // does not equal the package name and is ignored.
                switch (action) {
                    case "close_action":
                    case "request_action":
                        applyCameraIndex();
                        break;

                    default:
                        // A package-name action may carry a new index, which is stored first so
                        // the launch below reads it: extra "2" launches with index 2, while "7"
                        // keeps the old index.
                        if (getPackage().equals(action)) {
                            String additionalInfo = intent.getStringExtra("EXTRA_PLUGIN_INFO");
                            if (additionalInfo != null)
                                Plugin.this.applyCameraFromExtra(additionalInfo);
                            launchCamera(preferences.getInt("cam_index", 0));
                        }
                        break;
                }
            }
        };

        this.context = context;
        cache = new CameraCache();
        mediaDb = new CameraMediaDB();
        // The control gets the DB's own playlist, so both share one track.
        mediaControl = new CameraMediaControl(this.context, mediaDb.getPlaylist());
        preferences = new PluginPreferences(PluginID.CAMERA);
    }

    @Override
    public IStreamCache getStreamCache() {
        return cache;
    }

    @Override
    public void deinit() {
        super.deinit();

        mediaControl.logClose();
        cache.release();

        // setEventCallback must have registered the receiver first, because Android's
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        context.unregisterReceiver(commandReceiver);
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_NOPLAYER_UI, PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_PERSONAL_UI, PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE);
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        return new ArrayList<>();
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public PluginID getID() {
        return PluginID.CAMERA;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_camera;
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
        return "AV IN";
    }

    @Override
    public String getPackage() {
        return PluginID.CAMERA.mPackage;
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY plugin_property) throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public IPlugin.IPluginUser getUser() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE plugin_preferences_type) {
        // Builds a new preferences object on each call, scoped by type and separate from the
        // preferences field that holds cam_index.
        return new PluginPreferences(getID(), plugin_preferences_type);
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }

    private static void startCameraActivity(int index) {
        Intent intent = new Intent(App.get(),
                CameraBackground.class);
        intent.putExtra("cam_index", index);
        // App.get() is not an Activity, so Android requires the new-task flag to start an activity
        // from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.get().startActivity(intent);
    }

    static void launchCamera(int index) {
        startCameraActivity(index);
    }

    @Override
    public void onManagerEvent(MANAGER_EVENT manager_event, Context context, Bundle bundle) {

    }

    @Override
    public void setEventCallback(IPluginEventCallback iPluginEventCallback) {
        super.setEventCallback(iPluginEventCallback);

        // The media control starts disconnected here; activate2 connects it again.
        mediaControl.disconnect();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        intentFilter.addAction(getPackage());
        intentFilter.addAction("request_action");
        intentFilter.addAction("close_action");

        context.registerReceiver(commandReceiver, intentFilter);
    }

    @Override
    public void activate2(IPluginArgs args, Bundle args2) {
        super.activate2(args, args2);

        // Activation info, if present and a valid index, replaces the stored selection before it
        // is applied as the audio stream id.
        if (args2 != null) {
            String additionalInfo = args2.getString("EVENT_ARG_ADDITIONAL_INFO");
            if (additionalInfo != null)
                applyCameraFromExtra(additionalInfo);
        }

        mediaControl.setConnected(true);
        mediaControl.setAudioStreamId(preferences.getInt("cam_index", 0));
    }

    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE type) {
        super.deactivate2(type);

        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
    }

    private void applyCameraFromExtra(String additionalInfo) {
        try {
            // Accepts only 0, 1 or 2: "1" is stored, "5" is ignored, and a non-numeric string
            // throws NumberFormatException, which the catch swallows, so the old index stays.
            int index = Integer.valueOf(additionalInfo);

            if (index == 0 || index == 1 || index == 2) {
                preferences.commitInt("cam_index", index);
                Logger.e("refreshCameraByExtra submitted additional info: " + index);
            }
        } catch (Throwable e) {/*do nothing*/}
    }

    private void applyCameraIndex() {
        // Without the VLine manager nothing is applied, not even the audio stream id.
        if (VLineManager.getInstance() == null)
            return;

        int index = preferences.getInt("cam_index", 0);
        mediaControl.setAudioStreamId(index);

        // Index 0 always plays, 1 or -1 always pauses, 2 plays only when cam_audio is true, and
        // any other value pauses.
        switch (index) {
            case -1:
            case 1:
                pausePlayback();
                break;
            case 0:
                startPlayback();
                break;
            case 2:
                if (preferences.getBoolean("cam_audio", false))
                    startPlayback();
                else
                    pausePlayback();
                break;
            default:
                pausePlayback();
        }
    }

    private void startPlayback() {
        Logger.e("applyPlayState: " + Logger.getParentMethod());
        // Audio focus is requested before the play event reaches the media control.
        requestAudioFocus2();
        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
    }

    private void pausePlayback() {
        Logger.e("applyPauseState: " + Logger.getParentMethod());
        IPlugin.IPluginEventCallback callback = getCallback();
        // With no callback set, neither is audio focus released nor pause sent, so playback state
        // stays unchanged.
        if (callback != null) {
            Bundle data = new Bundle();
            callback.onEvent(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_CLOSE_AUDIO_FOCUS, data);
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        }
    }

    /**
     * String forms of the index values 0 and 1.
     */
    public final static String indexZero = String.valueOf(0);
    public final static String indexOne = String.valueOf(1);
}
