/*
 * Mirrors an external media player. A RemoteControllerManager with an inner listener feeds player,
 * play-state and metadata updates into a media control that shares the plugin's media DB. When a
 * different external player is reported, the plugin loads that app's label and icon, stores its
 * package, and asks the host to activate it if it is not active yet. While active, it records in
 * instance preferences whether playback should resume. setEventCallback starts the controller and
 * position updates, deactivate2 pauses playback and stops them, and deinit closes the controller.
 */
package com.telvitor.plugin.remotectrl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.BitmapUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin {
    private static final String TAG = "Plugin";

    private final RemoteControllerMediaDB mediaDB;
    private final RemoteControllerManager remoteControllerManager;
    private final RemoteControllerMediaControl mediaControl;
    private final Context context;

    /**
     * Last package reported by onPlayerInfoUpdate. It is set even for the ignored DashLinQ and
     * Bluetooth packages. The play-state and metadata handlers drop updates while it is null or
     * equal to DashLinQ.
     */
    private String playerPackage;
    /**
     * Label of the current external player. While it is null, getName falls back to "Remote
     * Controller".
     */
    private String playerName;
    private Bitmap playerIcon;

    /**
     * Created lazily with instance-ID scope by the private getPreferences, and reused by every
     * save method.
     */
    private PluginPreferences preferences;

    public Plugin(Context context) {
        this.context = context;
        this.mediaDB = new RemoteControllerMediaDB();
        // The listener is an inner class, so its callbacks read and write this plugin's player
        // fields and media control directly.
        this.remoteControllerManager = new RemoteControllerManager(this.context, new RemoteControllerListener());
        this.mediaControl = new RemoteControllerMediaControl(remoteControllerManager, mediaDB);
    }

    private PluginPreferences getPreferences() {
        if (preferences == null) {
            preferences = getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
        }
        return preferences;
    }

    private void savePlayerPackage(String packageName) {
        // Writes happen only while the plugin is activated, so an inactive plugin never overwrites
        // the stored package or play flag.
        if (isActivated2()) {
            Logger.i("savePlayerPackage: " + packageName);
            getPreferences().applyString("package_name", packageName);
        }
    }

    private void saveNeedPlay() {
        if (isActivated2()) {
            Logger.i("save state saveNeedPlay");
            getPreferences().applyBoolean("play_state", true);
        }
    }

    private void saveNoNeedPlay() {
        if (isActivated2()) {
            Logger.i("save state saveNoNeedPlay");
            getPreferences().applyBoolean("play_state", false);
        }
    }

    @Override
    public String getDescription() {
        return "instanceID";
    }

    @Override
    public void deinit() {
        super.deinit();

        remoteControllerManager.close();
    }

    @Override
    public Set<IPlugin.PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST
        );
    }

    @Override
    public int getIcon() {
        return -1;
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        return new ArrayList<>();
    }

    @Override
    public PluginID getID() {
        return PluginID.REMOTECTRL;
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
    public String getName() {
        return playerName != null ? playerName : "Remote Controller";
    }

    private static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName) {
        // Returns null when the package is not installed. Both callers pass that null on:
        // updatePlayerIcon skips it, and the label lookup yields null.
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    private void updatePlayerIcon(PackageManager pm, ApplicationInfo info) {
        Bitmap b = null;
        if (info != null) {
            final Drawable icon = pm.getApplicationIcon(info);
            b = BitmapUtils.drawableToBitmap(icon);
        }
        // If no new bitmap could be made, the previous icon is kept.
        if (b != null) {
            playerIcon = b;
        }
    }

    @Override
    public IStreamCache getStreamCache() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public Bitmap renderIcon(Size sz) {
        // A recycled bitmap cannot be drawn, so it is dropped and null is returned. The next info
        // update for the same player reloads it.
        if (playerIcon != null && playerIcon.isRecycled()) {
            playerIcon = null;
        }
        return playerIcon;
    }

    @Override
    public void setEventCallback(IPlugin.IPluginEventCallback callback) {
        super.setEventCallback(callback);
        // Controller and position updates start when the host sets the callback, not on
        // activation. This lets player updates arrive, and request activation through that
        // callback, before activate2.
        mediaControl.startPositionUpdates();
        remoteControllerManager.init();
    }

    @Override
    public void activate2(IPlugin.IPluginArgs args, Bundle bundle) {
        super.activate2(args, bundle);
        mediaControl.onIdle();
    }

    @Override
    public void deactivate2(IPlugin.PLUGIN_DEACTIVATE_TYPE deactivateType) {
        super.deactivate2(deactivateType);

        // A pause is sent only when the GUI-origin state reports playing. Position updates are
        // stopped either way.
        if (mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        }

        mediaControl.stopPositionUpdates();
    }

    @Override
    public String getProperty(IPlugin.PLUGIN_PROPERTY prop) throws NotSupportedException {
        // Only the launch-package property is supported. It returns null until a player has been
        // reported.
        if (prop != IPlugin.PLUGIN_PROPERTY.PLUGIN_PROPERTY_STR_LAUNCH_PACKAGE) {
            throw new NotSupportedException();
        }
        return playerPackage;
    }

    @Override
    public IPlugin.IPluginUser getUser() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public PluginPreferences getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        // Builds a new object on every call. The private getPreferences keeps one instance for the
        // save methods.
        return new PluginPreferences(PluginID.REMOTECTRL, type);
    }

    @Override
    public String getPackage() {
        return "com.telvitor.plugin.remotectrl";
    }

    private final class RemoteControllerListener implements IRemoteController.IRemoteControllerListener {

        @Override
        public void onPlayerInfoUpdate(IRemoteController.PlayerInfo info) {
            if (RemoteControllerLogger.enabled) {
                RemoteControllerLogger.logDebug(TAG, "onPlayerInfoUpdate " + (info != null ? info.packageName : null));
            }

            if (info == null || info.packageName == null) {
                return;
            }

            // The previous value is kept to detect an unchanged player. playerPackage is
            // overwritten before the checks below, so even an ignored package becomes the current
            // one.
            final String prevPlayer = playerPackage;
            playerPackage = info.packageName;

            // For the host app itself or Bluetooth, position updates stop and name and icon are
            // cleared. getName then shows "Remote Controller", renderIcon returns null, and no
            // activation is requested.
            if (info.packageName.equals("com.telvitor.dashlinq") || info.packageName.equals("com.android.bluetooth")) {
                if (RemoteControllerLogger.enabled) {
                    RemoteControllerLogger.logDebug(TAG, "External player is DashLinQ or Bluetooth, ignore");
                }

                mediaControl.stopPositionUpdates();

                playerIcon = null;
                playerName = null;
                return;
            }

            // Same player as before: at most the icon is reloaded. The name, the saved package and
            // the activation request are all skipped.
            if ((prevPlayer != null) && prevPlayer.equals(playerPackage)) {

                if (playerIcon == null || playerIcon.isRecycled()) {
                    // Reload the icon if it was dropped or recycled
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo applicationInfo = getApplicationInfo(pm, info.packageName);
                    updatePlayerIcon(pm, applicationInfo);
                }

                if (RemoteControllerLogger.enabled) {
                    RemoteControllerLogger.logDebug(TAG, "External player not changed (" + info.packageName + ")");
                }
                return;
            }

            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = getApplicationInfo(pm, info.packageName);
            updatePlayerIcon(pm, applicationInfo);

            CharSequence label = applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : null;
            String playerName = label != null ? label.toString() : null;

            // If the label could not be read, the name keeps whatever value it had before.
            if (playerName != null) {
                Plugin.this.playerName = playerName;
            }

            savePlayerPackage(info.packageName);

            // An active plugin only logs. Otherwise activation is requested through the host
            // callback, and no request is made while no callback has been set.
            if (isActivated2()) {
                if (RemoteControllerLogger.enabled) {
                    RemoteControllerLogger.logDebug(TAG, "External player changed (" + info.packageName + "), DON'T set External Player plugin since it is already set...");
                }
            } else {
                if (RemoteControllerLogger.enabled) {
                    RemoteControllerLogger.logDebug(TAG, "External player changed (" + info.packageName + "), set External Player plugin to PlayerManager...");
                }
                final IPlugin.IPluginEventCallback cb = getCallback();
                if (cb != null) {
                    cb.onEventDispatched(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_ACTIVATE_REQUESTED, null);
                }
            }
        }

        @Override
        public void onPlayStateUpdate(IRemoteController.PlayState info) {
            if (RemoteControllerLogger.enabled) {
                RemoteControllerLogger.logDebug(TAG, "onPlayStateUpdate " + (info != null ? info : null));
            }

            // Only the DashLinQ package is filtered here. Updates while another package is
            // current, Bluetooth included, reach the media control.
            if (info == null || playerPackage == null || playerPackage.equals("com.telvitor.dashlinq")) {
                return;
            }
            mediaControl.onPlayStateUpdate(info);
            if (isActivated2()) {
                // Playing (3) and buffering (8) store true. Every other state stores false, e.g.
                // paused (2) or stopped (1).
                switch (info.state) {
                    case 3: // playing
                    case 8: // buffering
                        saveNeedPlay();
                        break;
                    default:
                        saveNoNeedPlay();
                        break;
                }
            }
        }

        @Override
        public void onMetadataUpdate(IRemoteController.Metadata metadata) {
            if (RemoteControllerLogger.enabled) {
                RemoteControllerLogger.logDebug(TAG, "onMetadataUpdate " + (metadata != null ? metadata.title : null));
            }

            // Uses the same filter as onPlayStateUpdate, so metadata from a null or DashLinQ
            // player is dropped.
            if (metadata == null || playerPackage == null || playerPackage.equals("com.telvitor.dashlinq")) {
                return;
            }
            mediaControl.onMetadataUpdate(metadata);
        }
    }
}
