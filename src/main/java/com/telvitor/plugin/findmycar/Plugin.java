/*
 * Registers the "Where is My Car" feature with the host's plugin system through fixed identity
 * strings, a drawable icon and a per-plugin preferences object. The host calls activate2 to launch
 * FindMyCarActivity. The lifecycle and event hooks do nothing, and the optional lookups return
 * null or an empty list.
 */
package com.telvitor.plugin.findmycar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Size;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Plugin with no media features. It supplies identity, icon and preferences, and activating it
 * (its tile on the home screen) opens FindMyCarActivity. The media accessors throw.
 */
public class Plugin implements IPlugin {
    /**
     * Context used by activate2 to start the activity; it need not be an Activity, which is why
     * the intent carries FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;

    public Plugin(Context context) {
        this.context = context;
    }

    @Override
    public PluginID getID() { return PluginID.FINDMYCAR; }

    @Override
    public String getName() { return "Where is My Car"; }

    @Override
    public String getPackage() { return "com.telvitor.plugin.findmycar"; }

    @Override
    public String getDescription() { return ""; }

    @Override
    public int getIcon() { return R.drawable.ic_plugin_findmycar; }

    @Override
    public Bitmap renderIcon(Size size) {
        // No rendered bitmap is offered; the icon exists only as the resource id from getIcon.
        return null;
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE permitChangeBy) {
        // Builds a new PluginPreferences on every call, keyed by this plugin's ID and the given
        // change-permission type, so callers never share an instance through this method.
        return new PluginPreferences(getID(), permitChangeBy);
    }

    /**
     * The three media accessors always throw: the plugin has no player.
     */
    @Override
    public IStreamCache getStreamCache() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public IMediaDB getMediaDB() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public IMediaControl getMediaControl() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public void activate2(IPluginArgs args, Bundle extras) {
        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on a plain Context
        // rather than an Activity; args and extras are ignored.
        context.startActivity(new Intent(context, FindMyCarActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE deactivationType) { }

    @Override
    public void deinit() { }

    @Override
    public IPluginUser getUser() {
        // No plugin user is exposed.
        return null;
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        // No player: the launcher opens no player view for it.
        return EnumSet.of(PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_NOPLAYER_UI);
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY key) {
        // No properties are exposed for any key.
        return null;
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        // A fresh empty list, so the plugin adds nothing to the navigation drawer and callers may
        // modify the result.
        return new ArrayList<>();
    }

    @Override
    public void setEventCallback(IPluginEventCallback callback) { }

    @Override
    public void onManagerEvent(MANAGER_EVENT event, Context appContext, Bundle extras) { }
}
