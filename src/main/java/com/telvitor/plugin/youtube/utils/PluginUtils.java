/*
 * Static helpers that reach the running plugin instance and its repositories, plus small checks on
 * ids and the stored playback quality. Each repository or downloader getter goes through
 * getPlugin. getPlugin looks the plugin up again through the stream service's plugin manager on
 * every call and turns a failed lookup into a MediaDBException.
 */
package com.telvitor.plugin.youtube.utils;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginManager;
import com.telvitor.plugin.youtube.Plugin;
import com.telvitor.plugin.youtube.playback.MediaDownloader;
import com.telvitor.plugin.youtube.repository.ILocalRepository;
import com.telvitor.plugin.youtube.repository.IYoutubeRepository;
import com.telvitor.utils.ViewUtils;

public abstract class PluginUtils {

    /**
     * The plugin is looked up under the package name of the given class. An uninitialized service
     * or an unregistered plugin yields null after the stack trace is printed; an object of another
     * type makes cast throw ClassCastException.
     */
    private static <T extends IPlugin> T findPlugin(Class<T> plugin) {
        try {
            PluginManager pluginManager = StreamServiceConnection.getService().getPluginManager();
            return plugin.cast(pluginManager.getPlugin(plugin.getPackage().getName()));
        } catch (IStreamService.NotInitializedException | IPluginManager.PluginNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ILocalRepository getLocalRepository() throws MediaDBException {
        return getPlugin().getLocalRepository();
    }

    public static MediaDownloader getMediaDownloader() throws MediaDBException {
        return getPlugin().getMediaDownloader();
    }

    public static Plugin getPlugin() throws MediaDBException {
        final Plugin plugin = findPlugin(Plugin.class);
        if (plugin == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }

        return plugin;
    }

    public static IYoutubeRepository getYoutubeRepository() throws MediaDBException {
        return getPlugin().getRepository();
    }

    public static void showToast(int resId) {
        ViewUtils.showToast(App.get(), resId);
    }

    /**
     * Plain prefix test; a null id throws NullPointerException.
     */
    public static boolean isPlaylistRadio(String id) {
        return id.startsWith("RD");
    }

    /**
     * The preference holds the enum's number as a string and defaults to HIGH's value. Example:
     * "1" gives NORMAL. "5" maps to null and "abc" fails to parse, and both fall back to HIGH, as
     * does any failure reaching the plugin.
     */
    public static Quality getQuality() {
        Quality quality = Quality.HIGH;
        try {
            quality = Quality.fromValue(Integer.parseInt(getPlugin().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL)
                    .getString("youtube_quality", Integer.toString(quality.getValue()))));
        } catch (Exception e) {

        }
        return quality != null ? quality : Quality.HIGH;
    }

    /**
     * Ids from 524288 up belong to the cache store.
     */
    public static boolean isCacheId(int id) {
        return id >= ICache.CACHE_ITEM_START_ID;
    }

}
