/*
 * Settings screen for the web radio cache, built on the generic cache preference fragment and
 * always keyed by PluginID.TUNEIN. Clearing the cache deletes all recordings through the running
 * plugin's stream cache. Moving the cache to another storage copies the old cache folder across
 * and clears it, and for non-internal storage also moves each writable record folder. It then
 * re-points the records manager at the new folder and saves the choice.
 */
package com.telvitor.plugin.tunein;

import android.os.Bundle;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.generic.CachePreferencesActivity;
import com.telvitor.plugin.tunein.stream.TuneinCache;
import com.telvitor.storage.Storage;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class PluginPreferencesActivity extends BasePreferenceActivity {

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new PluginPreferenceFragment();
    }

    public static final class PluginPreferenceFragment extends CachePreferencesActivity.CachePreferenceFragment {
        private static final String LOG_TAG = "PluginPreferencesActivity";

        private PluginPreferences preferences;
        private PluginID pluginId;

        @Override
        protected File getDefaultCacheFolder() {
            return CacheHelper.getCacheFolder(getPref(), pluginId);
        }

        @Override
        protected long getCacheSize() {
            // Recomputed from disk on every call.
            return FileUtils.getFolderSize(getDefaultCacheFolder());
        }

        @Override
        protected PluginID getPluginId() {
            return PluginID.TUNEIN;
        }

        @Override
        protected void clearCache() {
            // If the plugin has not been activated, or its stream cache has been released, the
            // resulting exception is printed and nothing is deleted.
            try {
                final TuneinCache cache = (TuneinCache) Plugin.getInstance().getStreamCache();
                cache.getRecordsManager().deleteAllRecords();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected PluginPreferences getPref() {
            return preferences;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Assigned before super.onCreatePreferences so any base-class call to getPref or
            // getDefaultCacheFolder sees initialised values.
            preferences = new PluginPreferences(PluginID.TUNEIN, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
            pluginId = PluginID.TUNEIN;
            super.onCreatePreferences(savedInstanceState, rootKey);
        }

        @Override
        protected void applyCacheStorage(Storage storage) {
            final File curCacheFolder = getDefaultCacheFolder();
            final File newCacheFolder = CacheHelper.getCacheFolderForStorage(storage, pluginId);
            TuneinLogger.debug(LOG_TAG, "onCacheFolderChanged(). Old: " + curCacheFolder.getAbsolutePath() + ". New: " + newCacheFolder.getAbsolutePath());
            // Paths are compared case-insensitively; if both point at the same folder, nothing is
            // copied and nothing is saved.
            if (!curCacheFolder.getAbsolutePath().equalsIgnoreCase(newCacheFolder.getAbsolutePath())) {
                // перемещаем директорию кэша
                try {
                    FileUtils.copyDirectory(curCacheFolder, newCacheFolder);
                    FileUtils.clearFolder(curCacheFolder);
                    // Record folders are moved only when the target storage is not internal, and
                    // their contents land directly in the new cache folder.
                    if (!storage.isInternal()) {
                        // Only getRecordFolders is used here, so passing the old cache folder does
                        // not affect which record folders are found.
                        final Paths paths = new Paths(App.get(), pluginId.getMusicFolder(), curCacheFolder);
                        for (File curRecordFolder : paths.getRecordFolders()) {
                            if (CacheHelper.isWritableDirectory(curRecordFolder)) {
                                FileUtils.copyDirectory(curRecordFolder, newCacheFolder);
                                FileUtils.clearFolder(curRecordFolder);
                            }
                        }
                    }
                    TuneinLogger.debug(LOG_TAG, "Delete old directory ok");
                } catch (IOException ex) {
                    TuneinLogger.debug(LOG_TAG, "Delete old directory failed: " + ex.getMessage());
                    // After a failed copy or clear, all recordings are deleted, yet the new folder
                    // is still applied and saved below.
                    clearCache();
                }
                try {
                    final TuneinCache cache = (TuneinCache) Plugin.getInstance().getStreamCache();
                    // Points the records manager at the new folder so later recordings go there.
                    cache.getRecordsManager().setPaths(new Paths(App.get(), PluginID.TUNEIN.getMusicFolder(), newCacheFolder));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                saveCacheFolder(newCacheFolder);
            }
        }
    }
}
