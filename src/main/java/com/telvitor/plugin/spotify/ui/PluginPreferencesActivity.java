/*
 * Hosts the Spotify settings screen through a fragment that adds Spotify-specific cache handling
 * to the shared cache preference base. onCreatePreferences fills pluginUser and preferences first,
 * and getPref, getDefaultCacheFolder and applyCacheStorage all read those fields, so they rely on
 * it having run. Moving the cache copies the old folder to the new one, records the new location,
 * and has MediaCacheManager and SpotifyUtils pick up the new folder and re-fetch offline tracks.
 */
package com.telvitor.plugin.spotify.ui;

import android.os.Bundle;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.generic.CachePreferencesActivity.CachePreferenceFragment;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.plugin.spotify.utils.SpotifyUtils;
import com.telvitor.storage.Storage;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class PluginPreferencesActivity extends BasePreferenceActivity {

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new PluginPreferenceFragment();
    }

    public static final class PluginPreferenceFragment extends CachePreferenceFragment {

        private PluginPreferences preferences;
        /**
         * Stays null when the plugin is not initialized; the cache folder is then resolved without
         * a user ID, and the scan button is disabled.
         */
        private IPlugin.IPluginUser pluginUser = null;

        @Override
        protected void applyCacheStorage(Storage storage) {
            File oldFolder = getDefaultCacheFolder();
            File newFolder = CacheHelper.getCacheFolderForStorage(storage, PluginID.SPOTIFY, pluginUser == null ? null : pluginUser.getID());
            SpotifyLogger.debug(PluginPreferencesActivity.class.getSimpleName(), "onCacheFolderChanged(). Old: " + oldFolder.getAbsolutePath() + ". New: " + newFolder.getAbsolutePath());
            // The new folder is resolved for the chosen storage with the same user ID, or with
            // null when there is no user. Paths are compared case-insensitively, so choosing a
            // storage that resolves to the current folder does nothing.
            if (oldFolder.getAbsolutePath().equalsIgnoreCase(newFolder.getAbsolutePath())) {
                return;
            }
            try {
                // On a successful copy the manager's cache folders are cleared; if the copy
                // throws, offline tracks are removed instead. Both paths then save the new folder,
                // refresh the manager and queue downloads for offline tracks that are not yet
                // marked.
                FileUtils.copyDirectory(oldFolder, newFolder);
                MediaCacheManager.getInstance().clearCacheFolders();
                SpotifyLogger.debug(PluginPreferencesActivity.class.getSimpleName(), "Delete old directory ok");
            } catch (IOException e) {
                SpotifyLogger.debug(PluginPreferencesActivity.class.getSimpleName(), "Delete old directory failed: " + e.getMessage());
                Plugin.removeOfflineTracks();
            }
            saveCacheFolder(newFolder);
            MediaCacheManager.getInstance().refreshCacheFolders();
            SpotifyUtils.syncOfflineTracks();
        }

        @Override
        protected File getDefaultCacheFolder() {
            // When a user is known, the plugin's files folder is switched to that user before the
            // cache folder is read from preferences.
            if (pluginUser != null) {
                PluginID.SPOTIFY.changeFilesFolder(pluginUser.getID());
            }
            return CacheHelper.getCacheFolder(getPref(), PluginID.SPOTIFY);
        }

        @Override
        protected PluginID getPluginId() {
            return PluginID.SPOTIFY;
        }

        @Override
        protected long getCacheSize() {
            // Measures only the manager's permanent folder, and reports 0 when there is none.
            File cacheSpaceObject = MediaCacheManager.getInstance().getPermanentFolder();
            long cacheSize = 0;
            if (cacheSpaceObject != null) {
                cacheSize = FileUtils.getFolderSize(cacheSpaceObject);
            }
            return cacheSize;
        }

        @Override
        protected void clearCache() {
            // Any exception from deleting the cache is shown to the user as a toast and is not
            // rethrown.
            try {
                Plugin.deleteCache();
            } catch (Exception e) {
                SpotifyUtils.showToast(R.string.spotify_cache_not_deleted);
            }
        }

        @Override
        protected PluginPreferences getPref() {
            return preferences;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Both fields are set before super.onCreatePreferences runs, so any base-class call to
            // getPref or getDefaultCacheFolder made from it sees them. Without an initialized
            // plugin, global Spotify preferences replace the per-instance ones.
            addPreferencesFromResource(R.xml.spotify_preference);
            try {
                pluginUser = Plugin.getInstance().getUser();
                preferences = Plugin.getInstance().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
                preferences = new PluginPreferences(PluginID.SPOTIFY, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
            }
            super.onCreatePreferences(savedInstanceState, rootKey);
            onEnableScanButton(pluginUser != null);
        }
    }
}
