/*
 * Adapts an external media session, reached through the vline media service, to the host plugin
 * interface, and hands playback, media database and stream cache to the VLineMedia objects built
 * in the constructor. setEventCallback installs the callback, registers statusReceiver and probes
 * the media service. After that, broadcasts drive the state: ON_IAP_STATUS sets ready through
 * setReadyStatus, ON_CARPLAY_STATUS requests or closes audio focus, a media-service connection
 * change re-runs the probe, and an intent whose action is the package name opens the media panel.
 * deinit unregisters the receiver, so setEventCallback must have run before it.
 */
package com.telvitor.plugin.apple_iap;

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
import com.telvitor.plugin.vlinemedia.VLineMediaCache;
import com.telvitor.plugin.vlinemedia.VLineMediaControl;
import com.telvitor.plugin.vlinemedia.VLineMediaDB;
import com.telvitor.plugin.vlinemedia.VLineMediaLogger;
import com.telvitor.utils.Size;
import com.telvitor.vlineservice.media.IMediaService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin {

    private final Context context;

    private final VLineMediaControl mediaControl;
    private final VLineMediaDB db;
    private final VLineMediaLogger logger;
    private final VLineMediaCache cache;
    private static final PluginID pluginId = PluginID.APPLE_IAP;

    /**
     * Set when a status broadcast requests focus, or kept set while focus is already requested;
     * updateAudioFocus(false) closes focus only while this is true.
     */
    private boolean audioFocusRequested;
    /**
     * Last value given to setReadyStatus, which also passes it on to mediaControl.updateTrack.
     */
    private boolean ready;
    /**
     * Becomes true only after checkServiceReady has found a non-null media service, which turns
     * later probes into no-ops.
     */
    private boolean serviceChecked;

    public Plugin(Context context) {
        this.context = context;
        logger = new VLineMediaLogger("iTunes", false);
        cache = new VLineMediaCache();
        db = new VLineMediaDB("iTunes", "streaming", "streaming");
        // Built last because it takes the db and logger created just above.
        mediaControl = new VLineMediaControl(this.context, this.db, this.logger, 2);
    }

    /**
     * Runs until a call finds the media service; once serviceChecked is set, later
     * connection-status broadcasts return here at once.
     */
    private void checkServiceReady() {
        if (serviceChecked) {
            return;
        }

        // Stays false when no service is bound or the remote call throws RemoteException, so ready
        // is reported as false in both cases.
        boolean result = false;
        IMediaService mediaService = mediaControl.getMediaService();
        try {
            if (mediaService != null) {
                result = mediaService.isPlaying();
            }

        } catch (RemoteException ignored) {
        } finally {
            // Placed in finally so that ready status is reported on every probe, including one
            // whose remote call failed.
            setReadyStatus(result);
        }
        // Set after reporting. With no service, the probe runs again on the next connection-status
        // broadcast. With a service whose isPlaying returned false, ready stays false until an
        // ON_IAP_STATUS broadcast changes it.
        serviceChecked = mediaService != null;
    }

    private void showMediaPanel() {
        MediaPanel.startPanelIgnoreAnimation(this.context, false);
        // Asks for audio focus directly, without reading or setting audioFocusRequested.
        requestAudioFocus2();
    }

    @Override
    public String getName() {
        return "Apple iTunes";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getPackage() {
        return "com.telvitor.plugin.apple_iap";
    }

    @Override
    public int getIcon() {
        return R.drawable.plugin_apple_iap;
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
        return db;
    }

    @Override
    public IStreamCache getStreamCache() {
        return cache;
    }

    @Override
    public void deinit() {
        super.deinit();

        if (this.logger.enabled) {
            this.logger.logDebug("iTunes.Plugin", "deinit()");
        }
        this.mediaControl.logClose();
        this.cache.release();

        // unregisterReceiver throws IllegalArgumentException when statusReceiver was never
        // registered, which happens when setEventCallback never ran.
        this.context.unregisterReceiver(this.statusReceiver);
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY prop) throws NotSupportedException {
        // Only the own-audio-track property is answered, with the string "true"; every other
        // property throws NotSupportedException.
        if (prop.equals(PLUGIN_PROPERTY.PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK)) {
            return "true";
        }
        throw new NotSupportedException();
    }

    @Override
    public IPluginUser getUser() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE type) {
        // Builds a new preferences object on each call, keyed by this plugin's ID and the
        // requested type.
        return new PluginPreferences(getID(), type);
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_ONLY_PLAYER_UI,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_PERSONAL_UI
        );
    }

    @Override
    public void activate2(IPluginArgs args, Bundle savedInstanceState) {
        super.activate2(args, savedInstanceState);
        if (this.logger.enabled) {
            this.logger.logDebug("iTunes.Plugin", "activate()");
        }
    }

    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE deactivateType) {
        super.deactivate2(deactivateType);
        if (this.logger.enabled) {
            this.logger.logDebug("iTunes.Plugin", "deactivate()");
        }
        // After the base deactivation, playback is paused through a GUI-origin event.
        this.mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE
        );
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        return new ArrayList<>();
    }

    @Override
    public void setEventCallback(IPluginEventCallback callback) {
        // The base class receives the callback first, so setReadyStatus inside checkServiceReady
        // below can reach it through getCallback().
        super.setEventCallback(callback);

        if (this.logger.enabled) {
            this.logger.logDebug("iTunes.Plugin", "init()");
        }

        this.mediaControl.disconnect();

        IntentFilter ff = new IntentFilter();
        ff.addAction("com.telvitor.vline.intent.ON_IAP_STATUS");
        ff.addAction("com.telvitor.vline.intent.ON_CARPLAY_STATUS");
        ff.addAction("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        ff.addAction("com.telvitor.vlineservice.media.ON_SERVICE_CONNECTION_STATUS_CHANGED");
        // The plugin's package name also serves as an action; receiving it opens the media panel.
        ff.addAction(getPackage());
        this.context.registerReceiver(this.statusReceiver, ff);

        // Probes the service at once; if the service is not bound yet, a later media
        // ON_SERVICE_CONNECTION_STATUS_CHANGED broadcast retries.
        this.checkServiceReady();
    }

    /**
     * With value true, focus is requested when the plugin is not activated or focus was already
     * requested. When the plugin is activated and focus was not yet requested, only the flag is
     * cleared, so nothing is requested and the flag stays false. With value false, focus is closed
     * through a CLOSE_AUDIO_FOCUS event only if the flag is set, and the flag is cleared even when
     * no callback is installed.
     */
    private void updateAudioFocus(boolean value) {
        if (value) {
            if (!isActivated2() || audioFocusRequested) {
                audioFocusRequested = true;
                if (logger.enabled) {
                    logger.logDebug("iTunes.Plugin", "requestAudioFocus()");
                }
                requestAudioFocus2();
                if (logger.enabled) {
                    logger.logDebug("iTunes.Plugin", "AudioFocus requested.");
                }
            } else {
                audioFocusRequested = false;
            }
        } else {
            if (audioFocusRequested) {
                if (logger.enabled) {
                    logger.logDebug("iTunes.Plugin", "Closing AudioFocus...");
                }
                IPluginEventCallback cb = getCallback();
                if (cb != null) {
                    cb.onEvent(PLUGIN_EVENT.PLUGIN_EVENT_CLOSE_AUDIO_FOCUS, new Bundle());
                }
                audioFocusRequested = false;
                if (logger.enabled) {
                    logger.logDebug("iTunes.Plugin", "AudioFocus closed.");
                }
            }
        }
    }

    private void setReadyStatus(boolean value) {
        // The callback is told before the field changes, and mediaControl.updateTrack then gets
        // the new value; with no callback installed, only the local state and the track update
        // happen.
        IPluginEventCallback cb = getCallback();
        if (cb != null) {
            Bundle b = new Bundle();
            b.putBoolean("EVENT_ARG_READY_STATUS", value);
            cb.onEventDispatched(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_READY_STATUS_CHANGED, b);
        }
        ready = value;
        mediaControl.updateTrack(ready);
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action is tested by its own if, and a null action is ignored.
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.telvitor.vline.intent.ON_IAP_STATUS")) {
                    // Missing extras default to 0, which matches no handled key.
                    int key = intent.getIntExtra("com.telvitor.vline.STATUS_KEY", 0);
                    int value = intent.getIntExtra("com.telvitor.vline.STATUS_VALUE", 0);

                    if (Plugin.this.logger.enabled) {
                        Plugin.this.logger.logDebug("iTunes.Plugin", "mPluginReceiver: (ON_IAP_STATUS) key= " + key + "; value=" + value);
                    }

                    // Key 1 carries ready status: value 1 means ready, and any other value, for
                    // example 0 or 2, means not ready.
                    if (key == 1) {
                        setReadyStatus(value == 1);
                    }
                }
                if (action.equals("com.telvitor.vline.intent.ON_CARPLAY_STATUS")) {
                    int key = intent.getIntExtra("com.telvitor.vline.STATUS_KEY", 0);
                    int value = intent.getIntExtra("com.telvitor.vline.STATUS_VALUE", 0);

                    if (Plugin.this.logger.enabled) {
                        Plugin.this.logger.logDebug("iTunes.Plugin", "mPluginReceiver: (ON_CARPLAY_STATUS) key= " + key + "; value=" + value);
                    }

                    // Key 3 carries audio focus: value 1 requests it, and any other value closes
                    // it.
                    if (key == 3) {
                        updateAudioFocus(value == 1);
                    }
                }
                if (action.equals("com.telvitor.vlineservice.media.ON_SERVICE_CONNECTION_STATUS_CHANGED")) {
                    // Re-probes the service; the flag in checkServiceReady stops this once a
                    // service has been found.
                    checkServiceReady();
                }
                if (action.equals(getPackage())) {
                    showMediaPanel();
                }
            }
        }
    };
}
