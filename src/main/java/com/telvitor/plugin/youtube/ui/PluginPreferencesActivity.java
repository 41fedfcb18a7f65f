/*
 * Builds the YouTube settings on the shared cache preference fragment, supplying its cache folder,
 * size and clear action, and adds the YouTube items. A quality change is passed on to the YouTube
 * repository at once. Moving the cache to another storage copies the files, empties the old
 * directories and then saves the new folder, falling back to a repository refresh when the copy
 * fails.
 */
package com.telvitor.plugin.youtube.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.generic.CachePreferencesActivity;
import com.telvitor.plugin.youtube.YoutubeLogger;
import com.telvitor.plugin.youtube.utils.FileUtils;
import com.telvitor.plugin.youtube.utils.PluginUtils;
import com.telvitor.storage.Storage;

import java.io.File;
import java.io.IOException;

/**
 * Settings screen of the YouTube plugin: the shared cache preferences (size, clearing, storage)
 * and the audio quality ("youtube_quality", a Quality value as a string), all kept in the
 * plugin's global preferences.
 */
public class PluginPreferencesActivity extends BasePreferenceActivity {

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new PluginPreferenceFragment();
    }

    public static final class PluginPreferenceFragment extends CachePreferencesActivity.CachePreferenceFragment {

        private static final String TAG = "PluginPreferencesActivity";

        /**
         * One global preferences object for the fragment, returned by getPref and used to locate
         * the default cache folder.
         */
        private final PluginPreferences pluginPreferences = new PluginPreferences(PluginID.YOUTUBE, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);

        @Override
        protected File getDefaultCacheFolder() {
            return CacheHelper.getCacheFolder(getPref(), PluginID.YOUTUBE);
        }

        @Override
        protected long getCacheSize() {
            // The size on disk of the directory FileUtils names as the permanent cache.
            return com.telvitor.utils.FileUtils.getFolderSize(new File(FileUtils.getPermanentCacheDirectory()));
        }

        @Override
        protected PluginID getPluginId() {
            return PluginID.YOUTUBE;
        }

        @Override
        protected void clearCache() {
            try {
                // Clearing goes through the repository rather than deleting files here; a
                // MediaDBException only prints its stack trace.
                PluginUtils.getYoutubeRepository().deleteCache();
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
            // The base setup runs first; the YouTube items are then added from
            // R.xml.youtube_preference.
            super.onCreatePreferences(savedInstanceState, rootKey);
            addPreferencesFromResource(R.xml.youtube_preference);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Base handling runs first for every key; only youtube_quality gets extra handling
            // here.
            super.onSharedPreferenceChanged(sharedPreferences, key);
            // The repository takes the new quality for the next audio address it resolves.
            if ("youtube_quality".equals(key)) {
                try {
                    PluginUtils.getYoutubeRepository().setQuality(PluginUtils.getQuality());
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void applyCacheStorage(Storage storage) {
            // Read before saveCacheFolder, which changes what it returns.
            File oldCacheFolder = getDefaultCacheFolder();
            File newCacheFolder = CacheHelper.getCacheFolderForStorage(storage, PluginID.YOUTUBE);
            YoutubeLogger.debug(TAG, "onCacheFolderChanged(). Old: " + oldCacheFolder.getAbsolutePath() + ". New: " + newCacheFolder.getAbsolutePath());
            // The same path, ignoring case, means no move: nothing is copied or saved.
            if (oldCacheFolder.getAbsolutePath().equalsIgnoreCase(newCacheFolder.getAbsolutePath())) {
                return;
            }
            try {
                // The temporary and permanent directories are emptied only after the whole copy
                // has succeeded, so a copy that throws leaves the old files in place.
                com.telvitor.utils.FileUtils.copyDirectory(oldCacheFolder, newCacheFolder);
                FileUtils.clearDirectory(FileUtils.getPermanentCacheDirectory());
                FileUtils.clearDirectory(FileUtils.getTemporaryCacheDirectory());
            } catch (IOException e) {
                YoutubeLogger.debug(TAG, "Copy to the new folder failed: " + e.getMessage());
                // The saved tracks are lost: their offline flags are reset.
                try {
                    PluginUtils.getYoutubeRepository().refresh();
                } catch (MediaDBException e1) {
                    e1.printStackTrace();
                }
            }
            // Runs after success and failure alike, so the new folder is used from now on even
            // when the copy failed.
            saveCacheFolder(newCacheFolder);
        }
    }
}
