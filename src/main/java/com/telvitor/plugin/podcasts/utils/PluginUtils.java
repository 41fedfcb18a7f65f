/*
 * Finds the running podcasts Plugin through the stream service's plugin manager and exposes its
 * downloader and repositories. A missing plugin surfaces as MediaDBException from getPlugin, so
 * the accessors never dereference null. It also shows toasts using the application context.
 */
package com.telvitor.plugin.podcasts.utils;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginManager;
import com.telvitor.plugin.podcasts.Plugin;
import com.telvitor.plugin.podcasts.playback.MediaDownloader;
import com.telvitor.plugin.podcasts.repository.ILocalRepository;
import com.telvitor.plugin.podcasts.repository.IPodcastsRepository;
import com.telvitor.utils.ViewUtils;

public abstract class PluginUtils {

    private static <T extends IPlugin> T findPlugin(Class<T> pluginClass) {
        T foundPlugin = null;
        try {
            final PluginManager pluginManager = StreamServiceConnection.getService().getPluginManager();
            // The plugin is looked up by the package name of the requested class. If the
            // registered plugin is of another type, Class.cast throws ClassCastException, and that
            // is not caught here.
            foundPlugin = pluginClass.cast(pluginManager.getPlugin(pluginClass.getPackage().getName()));
        } catch (IStreamService.NotInitializedException | IPluginManager.PluginNotFoundException e) {
            e.printStackTrace();
            foundPlugin = null;
        }
        return foundPlugin;
    }

    public static MediaDownloader getDownloader() throws MediaDBException {
        return getPlugin().getDownloader();
    }

    /**
     * Never returns null. A missing plugin becomes a MediaDBException.
     */
    public static Plugin getPlugin() throws MediaDBException {
        try {
            Plugin plugin = findPlugin(Plugin.class);
            if (plugin == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
            }
            return plugin;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IPodcastsRepository getPodcastsRepository() throws MediaDBException {
        return getPlugin().getPodcastsRepository();
    }

    public static ILocalRepository getLocalRepository() throws MediaDBException {
        return getPlugin().getLocalRepository();
    }

    public static void showToast(int id) {
        ViewUtils.showToast(App.get(), id);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing, so the original exception object is thrown
        // as it is.
        throw (T) thrown;
    }

}
