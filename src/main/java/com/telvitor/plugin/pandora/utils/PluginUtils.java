/*
 * Static entry points into the running Pandora plugin and its files. findPlugin looks up the
 * plugin in the stream service's plugin manager by package name. getPandoraPlugin turns a failed
 * lookup into a MediaDBException, and each repository getter goes through it. The class also seeds
 * and returns the Blowfish key pair and checks whether the per-user cache folder can take data. It
 * also manages the playback folder under the plugin's files folder, where each track file is named
 * by its key.
 */
package com.telvitor.plugin.pandora.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginManager;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.pandora.Plugin;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.repository.IAuthRepository;
import com.telvitor.plugin.pandora.repository.ICatalogRepository;
import com.telvitor.plugin.pandora.repository.ILocalRepository;
import com.telvitor.plugin.pandora.repository.IPandoraRepository;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;

import lombok.SneakyThrows;

public final class PluginUtils {
    public static <T extends IPlugin> T findPlugin(Class<T> clazz) {
        //noinspection TryWithIdenticalCatches
        try {
            IPluginManager pluginManager = StreamServiceConnection.getService().getPluginManager();
            // Plugins are keyed by the package name of the requested class; e.g. Plugin.class is
            // looked up under com.telvitor.plugin.pandora.
            String pkg = clazz.getPackage().getName();
            IPlugin plugin = ((PluginManager) pluginManager).getPlugin(pkg);
            // Class.cast throws ClassCastException if the plugin found is of another type. Only
            // the two lookup exceptions are caught, and they return null.
            return clazz.cast(plugin);
        } catch (IStreamService.NotInitializedException e) {
            e.printStackTrace();
        } catch (IPluginManager.PluginNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isCacheAvailable() {
        boolean available = false;

        // Any failure, including no plugin or no signed-in user, leaves the result false.
        try {
            IPlugin.IPluginUser user = getPandoraPlugin().getUser();
            PluginPreferences preferences = new PluginPreferences(PluginID.PANDORA,
                    IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID,
                    user.getID());

            File folder = CacheHelper.getCacheFolder(preferences, PluginID.PANDORA);
            if (!CacheHelper.isWritableDirectory(folder)) {
                // Only an unwritable folder shows a storage error; a cache over its limit returns
                // false without any message.
                CacheHelper.showStorageError(CacheHelper.StorageError.STORAGE_NOT_AVAILABLE);
            } else if (!CacheHelper.isCacheWithinLimit(preferences, PluginID.PANDORA)) {
                // Do nothing
            } else {
                available = true;
            }
        } catch (Exception ex) {
            // Do nothing
        }

        return available;
    }

    public static ICatalogRepository getCatalogRepository() throws MediaDBException {
        return getPandoraPlugin().getCatalogRepository();
    }

    public static void clearPlaybackFolder() {
        File[] files = getPlaybackFolder().listFiles();
        if (files == null) return;
        // Deletes only the direct entries and ignores each delete result; File.delete leaves
        // non-empty subdirectories in place.
        for (File file : files) {
            file.delete();
        }
    }

    public static Pair<String, String> getCipherKeys() {
        PluginPreferences preferences = new PluginPreferences(PluginID.PANDORA,
                IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        // On first use each key is seeded from Config and persisted, so later calls read the
        // stored value. In the returned Pair, first is the encrypt key and second the decrypt key.
        String encrypt_key = preferences.getString("blowfish_encrypt", null);
        if ( TextUtils.isEmpty(encrypt_key) ) {
            encrypt_key = Config.getEncryptKey();
            preferences.applyString("blowfish_encrypt", encrypt_key);
        }
        String decrypt_key = preferences.getString("blowfish_decrypt", null);
        if ( TextUtils.isEmpty(decrypt_key) ) {
            decrypt_key = Config.getDecryptKey();
            preferences.applyString("blowfish_decrypt", decrypt_key);
        }
        return new Pair<>(encrypt_key, decrypt_key);
    }

    public static File getPlaybackFolder() {
        // Follows whatever folder PANDORA was last pointed at, e.g. by changeFilesFolder in
        // PluginPreferencesActivity.
        return new File(PluginID.PANDORA.getFilesFolder().getPath(), "playback");
    }

    public static ILocalRepository getLocalRepository() throws MediaDBException {
        return getPandoraPlugin().getLocalRepository();
    }

    @NonNull
    public static Plugin getPandoraPlugin() throws MediaDBException {
        Plugin plugin = PluginUtils.findPlugin(Plugin.class);
        // This method never returns null, because a missing plugin becomes
        // MEDIADB_EXCEPTION_NOT_FOUND.
        if (plugin == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }
        return plugin;
    }

    @NonNull
    public static IPandoraRepository getPandoraRepository() throws MediaDBException {
        IPandoraRepository pandoraRepository = getPandoraPlugin().getPandoraRepository();
        // The same NOT_FOUND error is thrown when the plugin exists but has no repository.
        if ( pandoraRepository == null ) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }
        return pandoraRepository;
    }


    /**
     * getPandoraPlugin for callers that let its MediaDBException pass unchecked.
     */
    @SneakyThrows
    public static Plugin getPlugin() {
        return getPandoraPlugin();
    }

    /**
     * getPandoraRepository for callers that let its MediaDBException pass unchecked.
     */
    @SneakyThrows
    public static IPandoraRepository getRepository() {
        return getPandoraRepository();
    }

    public static IAuthRepository getAuthRepository() throws MediaDBException {
        return getPandoraPlugin().getAuthRepository();
    }

    public static boolean isTrackDownloaded(TrackCategoryItem track) {
        // Checks only that a file exists at the track's full path, not its size or whether it is
        // complete.
        return new File(track.getFullPath()).exists();
    }

    public static File getTrackFile(PandoraTrackItem track)  {
        File playback;
        try {
            // Creates the playback folder on demand and returns null if it cannot be created, so
            // callers must handle null.
            playback = FileUtils.createFolderIfNotExists(getPlaybackFolder());
        } catch (FileNotFoundException e) {
            return null;
        }
        return new File(playback, track.getKey());
    }

    public static boolean isCacheId(int id) {
        // Ids from 524288 up belong to the cache store.
        return id >= ICache.CACHE_ITEM_START_ID;
    }

}
