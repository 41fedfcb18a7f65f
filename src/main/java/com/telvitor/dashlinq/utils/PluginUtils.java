/*
 * Asks the stream service, reached through StreamServiceConnection.getService, about the current
 * plugin. Each query catches NotInitializedException and returns an empty value (-1 or null), so
 * callers can run before the service is bound. setCurrentPluginIcon builds on getPluginIcon with a
 * chain of fallbacks down to the default icon. sendEvent passes events on only when a callback is
 * present.
 */
package com.telvitor.dashlinq.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ImageView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.plugin.IPlugin;

/**
 * The current (focused) plugin as the UI sees it through the stream service.
 */
public class PluginUtils {

    /**
     * The player icon shown when the current plugin gives none: the default plugin's (local music).
     */
    public static int getDefaultPlayerIcon() {
        return R.drawable.ic_plugin_local;
    }

    /**
     * The current plugin's icon resource (-1 when none) and rendered bitmap (null when none). Both
     * are empty while the service is not connected.
     */
    public static Pair<Integer, Bitmap> getPluginIcon() {
        try {
            IStreamService service = StreamServiceConnection.getService();
            // The disconnected case returns the same empty markers, -1 and null, as a plugin
            // without an icon, so setCurrentPluginIcon handles both alike.
            return new Pair<>(service.getCurrentPluginIconRes(), service.getCurrentPluginIconBitmap());
        } catch (IStreamService.NotInitializedException e) {
            return new Pair<>(-1, null);
        }
    }

    /**
     * Shows the current plugin's bitmap, else its icon resource, else the default player icon.
     */
    public static void setCurrentPluginIcon(ImageView view) {
        Pair<Integer, Bitmap> icon = getPluginIcon();
        // A recycled bitmap cannot be drawn, so it is passed over and the resource is tried
        // instead.
        if (icon.second != null && !icon.second.isRecycled()) {
            view.setImageBitmap(icon.second);
        } else if (icon.first != -1) {
            view.setImageResource(icon.first);
        } else {
            // For example, while the service is not connected the pair is (-1, null), and this
            // branch shows the default player icon.
            view.setImageResource(getDefaultPlayerIcon());
        }
    }

    /**
     * The current plugin's name, or null when there is none or the service is not connected.
     */
    public static String getPluginName() {
        try {
            return StreamServiceConnection.getService().getCurrentPluginName();
        } catch (IStreamService.NotInitializedException e) {
            return null;
        }
    }

    /**
     * The current plugin's preferences, or null when there is none or the service is not connected.
     */
    public static PluginPreferences getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        try {
            return StreamServiceConnection.getService().getPluginPreferences(type);
        } catch (IStreamService.NotInitializedException e) {
            return null;
        }
    }

    /**
     * Sends a plugin event to the core, if a callback is attached.
     */
    public static void sendEvent(IPlugin.IPluginEventCallback callback, IPlugin.PLUGIN_EVENT event, Bundle args) {
        if (callback != null) {
            callback.onEvent(event, args);
        }
    }
}
