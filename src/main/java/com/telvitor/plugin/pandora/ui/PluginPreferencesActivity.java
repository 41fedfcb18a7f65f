/*
 * Preference screen for the Pandora plugin's cache. The fragment uses per-user preferences when a
 * Pandora user is signed in and global ones otherwise, and it enables the scan button only when
 * there is a user. The cache folder is resolved from those preferences after the plugin's files
 * folder is pointed at the current user. Moving to another storage copies the old folder into the
 * new one, empties the old one and saves the new path. Clearing the cache logs the user out
 * through the repository.
 */
package com.telvitor.plugin.pandora.ui;

import android.os.Bundle;

import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.generic.CachePreferencesActivity.CachePreferenceFragment;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.utils.PluginUtils;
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
        /**
         * Null when no plugin or user is available; it is set in onCreatePreferences before the
         * preferences are built.
         */
        private IPlugin.IPluginUser user = null;
        private PluginPreferences preferences;

        @Override
        protected File getDefaultCacheFolder() {
            if (user != null) {
                // Side effect: on every call this retargets the shared PANDORA files folder, which
                // the playback folder also lives under, to this user's id.
                PluginID.PANDORA.changeFilesFolder(user.getID());
            }
            return CacheHelper.getCacheFolder(getPref(), getPluginId());
        }

        @Override
        protected void applyCacheStorage(Storage selectedStorage) {
            File oldFolder = getDefaultCacheFolder();
            File newFolder = CacheHelper.getCacheFolderForStorage(selectedStorage, getPluginId(), user == null ? null : user.getID());

            PandoraLogger.logDebug("PluginPreferencesActivity", "onCacheFolderChanged(). Old: " +
                    oldFolder.getAbsolutePath() + ". New: " + newFolder.getAbsolutePath());

            // Paths are compared case-insensitively, so a folder that differs only in letter case
            // counts as unchanged and nothing is copied.
            if (oldFolder.getAbsolutePath().equalsIgnoreCase(newFolder.getAbsolutePath())) {
                return;
            }

            try {
                FileUtils.copyDirectory(oldFolder, newFolder);
                FileUtils.clearFolder(oldFolder);
                PandoraLogger.logDebug("PluginPreferencesActivity", "Delete old directory ok");
            } catch (IOException e) {
                PandoraLogger.logDebug("PluginPreferencesActivity", "Delete old directory failed: " + e.getMessage());
                // If the copy or the clear fails, the repository is refreshed, and the new folder
                // is still saved below.
                try {
                    PluginUtils.getPandoraRepository().refresh();
                } catch (MediaDBException ex) {
                    ex.printStackTrace();
                }
            }
            saveCacheFolder(newFolder);

        }

        @Override
        protected long getCacheSize() {
            return FileUtils.getFolderSize(getDefaultCacheFolder());
        }

        @Override
        protected PluginID getPluginId() {
            return PluginID.PANDORA;
        }

        @Override
        protected void clearCache() {
            try {
                PluginUtils.getPandoraRepository().logout();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected PluginPreferences getPref() {
            return preferences;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // preferences is assigned before super.onCreatePreferences runs, so getPref() is
            // non-null from then on; it returns null until this method runs.
            try {
                user = PluginUtils.getPandoraPlugin().getUser();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
            if (user == null){
                preferences = new PluginPreferences(PluginID.PANDORA,
                        IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
            } else  {
                preferences = new PluginPreferences(PluginID.PANDORA,
                        IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID,
                        user.getID());
            }
            super.onCreatePreferences(savedInstanceState, rootKey);
            onEnableScanButton(user != null);
        }

    }
}
