/*
 * Static helpers for a plugin's media cache. They read the size limit and the folder from plugin
 * preferences, build per-storage cache paths, map a file back to the storage holding it, and
 * report storage problems as toasts. isCacheWithinLimit combines them by comparing the folder's
 * size on disk with the configured limit.
 */
package com.telvitor.plugin.generic;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.PluginID;
import com.telvitor.storage.MediaStorageManager;
import com.telvitor.storage.Storage;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class CacheHelper {

    private static final String TAG = CacheHelper.class.getSimpleName();

    /**
     * Reads the limit in megabytes from a string preference. A stored "0", also the result when
     * unset, is replaced by the default resource value, which is written back and returned. Any
     * non-numeric value, stored or default, yields -1; other numbers are returned as parsed.
     */
    public static int getCacheSizeMb(PluginPreferences prefs) {
        String key = "key_max_size_cache";
        String strSize = prefs.getString(key, "0");
        int cacheSize = -1;

        try {
            if ((cacheSize = Integer.parseInt(strSize)) == 0) {
                String defSize = App.get().getString(R.string.pref_max_size_cache_default_entry_values);

                prefs.applyString(key, defSize);
                cacheSize = Integer.parseInt(defSize);
                if (Logger.DEBUG)
                    Logger.v(TAG, "init CacheSize, size= " + defSize);
                return cacheSize;
            }
        } catch (NumberFormatException e) {
            Logger.e(TAG, e.getMessage(), e);
            return -1;
        }

        return cacheSize;
    }

    public static File getCacheFolder(PluginPreferences prefs, PluginID id) {
        String cacheFolder = prefs.getString("cache_folder", "");
        // An empty or unset preference selects the plugin's internal files folder.
        return cacheFolder.isEmpty() ? getInternalCacheFolder(id) : new File(cacheFolder);
    }

    public static boolean isCacheWithinLimit(PluginPreferences prefs, PluginID id) {
        long limitMb = getCacheSizeMb(prefs);

        // there is no limit to cache
        if (limitMb == -1) return true;

        // Limit in bytes
        long size = limitMb * 1024 * 1024;
        // Example: a 500 MB limit allows 524,288,000 bytes; limitMb is a long, so the product is
        // computed in long arithmetic.
        long folderSize = FileUtils.getFolderSize(getCacheFolder(prefs, id));

        // Going over the limit both shows a toast and logs the plugin name with both sizes in
        // bytes.
        if (folderSize > size) {
            showStorageError(StorageError.CACHE_SIZE_EXCEEDED);
            Logger.e(TAG, String.format(Locale.ENGLISH,
                    "Cache exceeded. %s. Max size: %d. Current size: %d.", id.getName(),
                    size, folderSize));

            return false;
        }

        return true;
    }

    public static File getCacheFolderForStorage(Storage storage, PluginID pluginId) {
        return getCacheFolderForStorage(storage, pluginId, null);
    }

    public static File getCacheFolderForStorage(Storage storage, PluginID pluginId, String pluginUser) {
        File cacheFolder;
        if(storage.isInternal()) {
            cacheFolder = getInternalCacheFolder(pluginId);
        }else {
            File rootFolder = new File(storage.getCacheDir(), pluginId.getName());
            // Other storage gets <storage cache dir>/<plugin name>/<user>/files, with "nobody"
            // standing in when no user is given.
            if(pluginUser == null) pluginUser = "nobody";
            cacheFolder = new File(rootFolder, pluginUser + File.separator + "files");
        }

        try {
            // A failure to create the folder is only printed; the path is returned anyway, so
            // callers can check it with isWritableDirectory.
            FileUtils.createFolderIfNotExists(cacheFolder);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return cacheFolder;
    }

    public static boolean isWritableDirectory(File directory) {
        return directory.exists() && directory.isDirectory() && directory.canWrite();
    }

    public static boolean isWritableDirectory(String folderPath) {
        return isWritableDirectory(new File(folderPath));
    }

    public static Storage findStorageForFile(File file, PluginID plugin) {
        for (Storage storage : MediaStorageManager.get().getAllMediaStorage()) {
            // Internal storage is compared against the plugin's internal files folder, other
            // storage against its cache dir; the first storage whose path is a string prefix of
            // the file's absolute path is returned, and null means none matched.
            String storageCachePath = storage.isInternal() ? getInternalCacheFolder(plugin).getAbsolutePath() : storage.getCacheDir().getAbsolutePath();
            String filePath = file.getAbsolutePath();
            if (filePath.startsWith(storageCachePath)) {
                return storage;
            }
        }
        return null;
    }

    public static File getInternalCacheFolder(PluginID id) {
        return id.getFilesFolder();
    }

    public static void showStorageError(final StorageError storageEnumError) {
        int errorResId = -1;
        switch (storageEnumError) {
            case STORAGE_NOT_AVAILABLE:
                errorResId = R.string.storage_not_available;
                break;
            case CACHE_SIZE_EXCEEDED:
                errorResId = R.string.cache_size_exceeded;
                break;
            case LOW_SPACE:
                errorResId = R.string.low_space;
                break;
        }
        // A toast is shown, on the application context, only when the error was matched to a
        // message.
        if (errorResId > 0) {
            ViewUtils.showToast(App.get(), errorResId);
        }
    }

    public enum StorageError {
        STORAGE_NOT_AVAILABLE,
        CACHE_SIZE_EXCEEDED,
        LOW_SPACE
    }
}
