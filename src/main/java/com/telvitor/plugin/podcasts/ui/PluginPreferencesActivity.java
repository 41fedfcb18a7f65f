/*
 * Hosts the podcasts plugin's cache preference screen, whose fragment fills in the hooks of the
 * shared cache preference fragment: where the cache folder is, how large it is, how to clear it
 * and how to move it to another storage. Folder paths are resolved from the plugin's global
 * preferences, and size and clearing go through the podcasts FileUtils helpers and repository.
 */
package com.telvitor.plugin.podcasts.ui;

import android.os.Bundle;

import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.generic.CachePreferencesActivity;
import com.telvitor.plugin.podcasts.PodcastsLogger;
import com.telvitor.plugin.podcasts.utils.FileUtils;
import com.telvitor.plugin.podcasts.utils.PluginUtils;
import com.telvitor.storage.Storage;

import java.io.File;
import java.io.IOException;

public class PluginPreferencesActivity extends BasePreferenceActivity {

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new PluginPreferenceFragment();
    }

    public static final class PluginPreferenceFragment extends CachePreferencesActivity.CachePreferenceFragment {

        private static final String TAG = "PluginPreferencesActivity";

        /**
         * Global-scope preferences for the podcasts plugin. getPref returns this same instance, so
         * getDefaultCacheFolder reads the current folder from it.
         */
        private PluginPreferences pluginPreferences = new PluginPreferences(PluginID.PODCASTS, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);

        @Override
        protected File getDefaultCacheFolder() {
            return CacheHelper.getCacheFolder(getPref(), PluginID.PODCASTS);
        }

        @Override
        protected long getCacheSize() {
            // Only the permanent cache subfolder is measured, not the whole cache root.
            // getPermanentCacheFolder also creates that folder if it is absent, so the size is
            // never taken of a missing path.
            File cacheFolder = new File(FileUtils.getPermanentCacheFolder());
            return com.telvitor.utils.FileUtils.getFolderSize(cacheFolder);
        }

        @Override
        protected PluginID getPluginId() {
            return PluginID.PODCASTS;
        }

        @Override
        protected void clearCache() {
            try {
                PluginUtils.getPodcastsRepository().clearCache();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected PluginPreferences getPref() {
            return pluginPreferences;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);
        }

        @Override
        protected void applyCacheStorage(Storage storage) {

            File oldCacheFolder = getDefaultCacheFolder();
            File newCacheFolder = CacheHelper.getCacheFolderForStorage(storage, PluginID.PODCASTS);

            PodcastsLogger.logDebug(TAG, "onCacheFolderChanged(). Old: " + oldCacheFolder.getAbsolutePath() + ". New: " + newCacheFolder.getAbsolutePath());

            // The comparison ignores case, so paths that differ only in letter case count as the
            // same folder. Nothing is then copied, cleared or saved.
            if (oldCacheFolder.getAbsolutePath().equalsIgnoreCase(newCacheFolder.getAbsolutePath())) {
                return;
            }

            try {
                // The copy runs first, so if it throws, the old contents have not yet been
                // cleared. The folders cleared next are resolved before saveCacheFolder runs, so
                // they point at the old root.
                com.telvitor.utils.FileUtils.copyDirectory(oldCacheFolder, newCacheFolder);
                com.telvitor.utils.FileUtils.clearFolder(FileUtils.getPermanentCacheFolder());
                com.telvitor.utils.FileUtils.clearFolder(FileUtils.getTemporaryCacheFolder());
                PodcastsLogger.logDebug(TAG, "Delete old directory ok");
            } catch (IOException e) {
                PodcastsLogger.logDebug(TAG, "Delete old directory failed: " + e.getMessage());
                try {
                    // On a failed copy or clear, the repository's updateAll is called and its own
                    // failure is only printed.
                    PluginUtils.getPodcastsRepository().updateAll();
                } catch (MediaDBException e1) {
                    e1.printStackTrace();
                }
            }

            // Runs whether or not the copy succeeded, so the new folder is stored in both cases.
            saveCacheFolder(newCacheFolder);
        }
    }
}
