/*
 * Settings screen for the GMusic plugin's track cache, built on the generic cache preference
 * fragment. It deletes cached track files, moves the cache to another storage by rewriting each
 * track's stored path, and reports the cache folder's size. onCreatePreferences reads the plugin's
 * files folder and instance preferences into fields that the cache-folder, size and storage
 * methods use afterward. Track paths come from the media database's songs category, and the
 * subfolder for each moved track is derived from its file name.
 */
package com.telvitor.plugin.gmusic;

import android.os.Bundle;
import android.text.TextUtils;

import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.generic.CachePreferencesActivity;
import com.telvitor.storage.Storage;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginPreferencesActivity extends BasePreferenceActivity {

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new PluginPreferenceFragment();
    }

    public static final class PluginPreferenceFragment extends CachePreferencesActivity.CachePreferenceFragment {
        private PluginPreferences preferences;
        /**
         * Matches each literal dash so getSubfolderName can strip dashes from a song id before hex
         * parsing.
         */
        private static final Pattern dashPattern = Pattern.compile("-", Pattern.LITERAL);
        /**
         * Stays null when the plugin was not initialized. onCreatePreferences then disables the
         * scan button, and getDefaultCacheFolder skips updating the plugin's files folder.
         */
        private String filesFolder = null;

        /**
         * Returns null instead of throwing when the plugin is not initialized, so callers treat
         * that case as nothing to do.
         */
        private static IMediaDB getMediaDB() {
            try {
                return Plugin.getInstance().getMediaDB();
            } catch (IPlugin.NotInitializedException ignored) {
                return null;
            }
        }

        @Override
        protected void clearCache() {
            IMediaDB mediaDB = getMediaDB();
            if (mediaDB == null) {
                return;
            }
            try {
                // Tracks come from item 0 of the songs category, fetched with leaf retrieval
                // sorted by last listen time; the loop walks the ids from the end of that array.
                Category category = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                CategoryItem categoryItem = category.getItem(0);
                int[] trackIds = categoryItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_LAST_TIME_LISTENED,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, null, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                for (int i = trackIds.length - 1; i >= 0; i--) {
                    // A database error on one track is dropped so the remaining files are still
                    // deleted; only an error fetching the category or its track list is logged.
                    try {
                        TrackCategoryItem item = categoryItem.getTrack(trackIds[i]);
                        String uri = item.getFullPath();
                        if (!TextUtils.isEmpty(uri)) {
                            File file = new File(uri);
                            // Only the file is removed; the track's stored path is left unchanged.
                            if (file.exists()) {
                                boolean res = file.delete();
                                if (res) {
                                    Logger.e("PluginPreferencesActivity", "deleted file: " + file);
                                } else {
                                    Logger.e("PluginPreferencesActivity", "file not deleted " + file);
                                }
                            }
                        }
                    } catch (MediaDBException e) {
                    }
                }
            } catch (MediaDBException e) {
                Logger.e("DeleteCacheTask", e.getMessage(), e);
            }
        }

        @Override
        protected PluginPreferences getPref() {
            return this.preferences;
        }

        @Override
        protected PluginID getPluginId() {
            return PluginID.GMUSIC;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Both fields are set before the base method runs. If the plugin is not initialized
            // the method returns early, the base preferences are never built and getPref keeps
            // returning null.
            try {
                this.filesFolder = Plugin.getInstance().getFilesFolder();
                this.preferences = Plugin.getInstance().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
                return;
            }

            super.onCreatePreferences(savedInstanceState, rootKey);

            // The scan button is enabled only when a files folder was obtained.
            this.onEnableScanButton((this.filesFolder != null) ? true : false);
        }

        @Override
        protected File getDefaultCacheFolder() {
            String folder = this.filesFolder;

            // Besides returning the folder, this pushes the current files folder into
            // PluginID.GMUSIC on every call, so getCacheSize triggers that update too.
            if (folder != null) {
                PluginID.GMUSIC.changeFilesFolder(folder);
            }

            return CacheHelper.getCacheFolder(getPref(), PluginID.GMUSIC);
        }

        @Override
        protected void applyCacheStorage(Storage cacheStorage) {
            if (Logger.DEBUG) {
                Logger.i("PluginPreferencesActivity", "ChangeCacheDirTask: ");
            }

            // The new folder is saved first, so the preference changes even when the database is
            // unavailable and no track path gets rewritten.
            File newFolder = CacheHelper.getCacheFolderForStorage(cacheStorage, PluginID.GMUSIC, filesFolder);
            saveCacheFolder(newFolder);

            IMediaDB mediaDB = getMediaDB();
            if (mediaDB == null) {
                return;
            }
            try {
                Category category = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                CategoryItem categoryItem = category.getItem(0);
                // Uses the real-time priority overload without a sort order, unlike clearCache.
                int[] trackIds = categoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                for (int trackId : trackIds) {
                    try {
                        TrackCategoryItem item = categoryItem.getTrack(trackId);
                        String oldPath = item.getFullPath();
                        if (TextUtils.isEmpty(oldPath)) {
                            continue;
                        }
                        File oldFile = new File(oldPath);
                        // The old file is deleted rather than copied; the path written below names
                        // where the track belongs on the new storage.
                        if (oldFile.exists()) {
                            if (!oldFile.delete()) {
                                Logger.w("PluginPreferencesActivity", "file not deleted " + oldFile);
                            }
                        }
                        // An emptied parent subfolder is removed too; listFiles must report zero
                        // entries, so a folder still holding other tracks stays.
                        File parentFolder = oldFile.getParentFile();
                        if (parentFolder != null && parentFolder.isDirectory() && parentFolder.listFiles().length == 0) {
                            if (!parentFolder.delete()) {
                                Logger.w("PluginPreferencesActivity", "directory not deleted " + parentFolder);
                            }
                        }
                        // The new path is newFolder/<bucket>/<old file name>. A bucket error from
                        // getSubfolderName lands in the catch below, is logged, and the loop moves
                        // on to the next track.
                        File movedFile = new File(new File(newFolder, getSubfolderName(category, item)), oldFile.getName());
                        item.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH, movedFile.getAbsolutePath());
                    } catch (MediaDBException e) {
                        Logger.e("PluginPreferencesActivity", e.getMessage(), e);
                    }
                }
            } catch (MediaDBException e) {
                Logger.e("PluginPreferencesActivity", e.getMessage(), e);
            }
        }

        @Override
        protected long getCacheSize() {
            return FileUtils.getFolderSize(getDefaultCacheFolder());
        }

        // Derives a 0..99 bucket name by XOR-ing hex chunks of the song id
        private static String getSubfolderName(Category category, TrackCategoryItem item) throws MediaDBException {
            String hex;
            // Worked example: file name "abcd1234" has no dashes, so times = 2, and each pass
            // parses the first three characters of a four-character group, "abc" (2748) and "123"
            // (291). 0x55 ^ 0xabc = 0xae9, then 0xae9 ^ 0x123 = 0xbca = 3018, and 3018 % 100 gives
            // "18". Characters past the last full group of four are ignored, and a name shorter
            // than four yields "85".
            String googleSongID = item.getFileName();
            try {
                hex = dashPattern.matcher(googleSongID).replaceAll(Matcher.quoteReplacement(""));
                int num = 0 ^ 0x55;
                int times = (hex.length() / 4);
                for (int i = 0; i < times; i++) {
                    num ^= Integer.parseInt(hex.substring(i * 4, (i * 4) + 4 - 1), 16);
                }
                num %= 100;
                return String.valueOf(num);
            } catch (NumberFormatException ex) {
                // A name that is not hex removes the track from the category before the failure is
                // reported as not supported; a failure of that removal is ignored.
                try {
                    category.removeItem(item.getID());
                } catch (MediaDBException ignored) {
                }
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "googleSongID= " + googleSongID);
            }
        }
    }
}
