/*
 * Builds the podcasts plugin's folder paths, either from the cache root stored in its global
 * preferences or from the plugin's files folder, and offers small delete helpers. Every folder
 * getter returns a path ending in a separator, so a file name can be appended directly. Each
 * getter also tries to create its folder on each call.
 */
package com.telvitor.plugin.podcasts.utils;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;

import java.io.File;
import java.io.FileNotFoundException;

public final class FileUtils {

    public static boolean isCacheAvailable() {
        // A fresh preferences object is built for each call, so the check always reads the
        // currently stored settings.
        return CacheHelper.isCacheWithinLimit(createPreferences(), PluginID.PODCASTS);
    }

    public static String getCacheRoot() {
        String cache = CacheHelper.getCacheFolder(
                createPreferences(),
                PluginID.PODCASTS
        ).getAbsolutePath();
        // The trailing separator lets callers append names, e.g. root + "cache_permanent" +
        // separator.
        return cache + File.separator;
    }

    public static String getPermanentCacheFolder() {
        String cfg = getCacheRoot() + "cache_permanent" + File.separator;
        createFolder(cfg);
        return cfg;
    }

    public static String getTemporaryCacheFolder() {
        String cfg = getCacheRoot() + "cache_temporary" + File.separator;
        createFolder(cfg);
        return cfg;
    }

    public static String getPlaybackFolder() {
        String cfg = getFilesFolder() + "playback" + File.separator;
        createFolder(cfg);
        return cfg;
    }

    private static PluginPreferences createPreferences() {
        return new PluginPreferences(
                PluginID.PODCASTS,
                IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL
        );
    }

    public static String getFilesFolder() {
        return PluginID.PODCASTS.getFilesFolder().getPath() + File.separator;
    }

    public static void clearFolder(String path) {
        File folder = new File(path);
        if (!folder.exists() || !folder.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error, and that is treated like an empty folder.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // Only direct children are removed, and delete results are ignored. A non-empty
        // subdirectory fails to delete and stays in place.
        for (File f : files) {
            f.delete();
        }
    }

    public static void deleteFile(String path) {
        File filename = new File(path);
        if (filename.exists()) {
            filename.delete();
        }
    }

    private static void createFolder(String path) {
        // A FileNotFoundException is swallowed, so callers still get the path even when the folder
        // could not be made.
        try {
            com.telvitor.utils.FileUtils.createFolderIfNotExists(path);
        } catch (FileNotFoundException e) {
        }
    }
}
