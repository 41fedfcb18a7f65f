/*
 * Builds the folder paths the plugin keeps files in, and clears or deletes files under them. Cache
 * paths come from CacheHelper with global preferences created anew on each call. The permanent and
 * temporary folders sit inside the cache folder, and the playback folder sits inside the plugin's
 * files folder. Each of those three getters creates its folder before returning the path, and
 * every directory path ends with a separator so a file name can be appended directly.
 */
package com.telvitor.plugin.youtube.utils;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;

import java.io.File;
import java.io.FileNotFoundException;

public final class FileUtils {

    public static boolean isCacheAvailable() {
        PluginPreferences preferences = getPreferences();
        return CacheHelper.isCacheWithinLimit(preferences, PluginID.YOUTUBE);
    }

    public static String getCacheDirectory() {
        final PluginPreferences preferences = getPreferences();
        final File cacheFolder = CacheHelper.getCacheFolder(preferences, PluginID.YOUTUBE);
        return cacheFolder.getAbsolutePath() + File.separator;
    }

    public static String getPermanentCacheDirectory() {
        final String dirName = getCacheDirectory()
                + "cache_permanent"
                + File.separator;

        createDirectory(dirName);

        return dirName;
    }

    public static String getTemporaryCacheDirectory() {
        final String dirName = getCacheDirectory()
                + "cache_temporary"
                + File.separator;

        createDirectory(dirName);

        return dirName;
    }

    public static String getPlaybackDirectory() {
        final String dirName = getFilesDirectory()
                + "playback"
                + File.separator;

        createDirectory(dirName);

        return dirName;
    }

    private static PluginPreferences getPreferences() {
        return new PluginPreferences(PluginID.YOUTUBE, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    }

    public static String getFilesDirectory() {
        final PluginID plugin = PluginID.YOUTUBE;
        return plugin.getFilesFolder().getPath() + File.separator;
    }

    /**
     * Deletes only direct children; File.delete fails on non-empty subfolders and each result is
     * ignored. A missing path or a plain file is left alone, and a null listing ends the call.
     */
    public static void clearDirectory(String path) {
        final File cacheDir = new File(path);
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void deleteFile(String path) {
        final File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A FileNotFoundException from folder creation is caught and dropped, so the getters return
     * the path whether or not the folder was made.
     */
    private static void createDirectory(String path) {
        try {
            com.telvitor.utils.FileUtils.createFolderIfNotExists(path);
        } catch (FileNotFoundException e) {
        }
    }
}
