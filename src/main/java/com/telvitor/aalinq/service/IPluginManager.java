/*
 * Declares the plugin manager's contract. It lists plugins and launcher shortcut plugins, starts,
 * checks and looks up plugins, and restores or deactivates the active one. State changes are
 * reported through IPluginManagerCallback.
 */
package com.telvitor.aalinq.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.telvitor.plugin.IPlugin;

import java.util.List;

/**
 * What the service and the UI ask of the plugin manager.
 */
public interface IPluginManager {

    class PluginManagerException extends Exception {
        public PluginManagerException(String message) {
            super(message);
        }
    }

    /**
     * A subclass of PluginManagerException, so a catch of the base type also covers lookups that
     * find no plugin.
     */
    class PluginNotFoundException extends PluginManagerException {
        public PluginNotFoundException(String message) {
            super(message);
        }
    }

    enum PLUGIN_MANAGER_EVENT {
        PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACTIVATE,
        PLUGIN_MANAGER_EVENT_PLUGIN_STATE_DEACTIVATE,
        PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACTIVATE_FOCUSED_PLUGIN,
        PLUGIN_MANAGER_EVENT_PLUGIN_STATE_DEACTIVATE_FOCUSED_PLUGIN,
        PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED,
        PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED,
        PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACCOUNT_CHANGED,
        PLUGIN_MANAGER_EVENT_PLUGIN_CACHE_STATUS_CHANGED,
        PLUGIN_MANAGER_EVENT_UPDATE_UI,
        PLUGIN_MANAGER_EVENT_UPDATE_ITEM,
        PLUGIN_MANAGER_EVENT_ERROR_MESSAGE,
        PLUGIN_MANAGER_EVENT_EXTERNAL_MEDIA_MOUNT,
        PLUGIN_MANAGER_EVENT_EXTERNAL_MEDIA_UN_MOUNT
    }

    /**
     * onPluginManagerEvent carries only the event, while onPluginEvent also names the plugin by id
     * and passes a Bundle of arguments.
     */
    interface IPluginManagerCallback {
        void onPluginManagerEvent(PLUGIN_MANAGER_EVENT event);

        void onPluginEvent(PLUGIN_MANAGER_EVENT event, String pluginId, Bundle args);
    }

    /**
     * A plugin's icon is offered both as a Bitmap and as a resource id.
     */
    interface IPluginInfo {
        Bitmap getIconBitmap();

        int getIconRes();

        String getName();

        String getPackage();
    }

    void deactivateActivePlugin();

    List<IPluginInfo> getPlugins();

    List<IPluginInfo> getShortcutPlugins();

    /**
     * Takes package names, matching what getPackage reports for each plugin.
     */
    void setLauncherPlugins(String[] packageNames);

    /**
     * startPlugin, isPluginReady and getPlugin are the methods that declare
     * PluginNotFoundException, so callers must handle it for each of them.
     */
    boolean startPlugin(Intent intent) throws PluginNotFoundException;

    boolean isPluginReady(String pluginID) throws PluginNotFoundException;

    void restoreLastActivePlugin();

    IPlugin getPlugin(String pluginPackage) throws PluginNotFoundException;
}
