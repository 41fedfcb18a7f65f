/*
 * Keeps a plugin's per-user music cache folder within space limits on an Android device. init
 * supplies the names, media database, preferences and size cap. getCacheContentFolder finds the
 * folder in memory, then in stored preferences, then falls back to a default, and saves what it
 * picked. trimCache and changeCacheDir each pass their work to a background task through
 * startTask, which runs one task at a time. The tasks reach the manager through a weak reference
 * for the database and callback, and report start and finish through the callback on the main
 * thread.
 */
package com.telvitor.plugin.generic;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.generic.interfaces.ICacheManager;
import com.telvitor.storage.Storage;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheManager implements ICacheManager {
    public static final String TAG = "CacheManager";
    @NonNull
    private static final String DEFAULT_INSTANCE = "nobody";
    /**
     * Preference key for the cache folder's absolute path; it is written by saveCacheDirIntoPref
     * and read back by getCacheContentFolder.
     */
    private static final String KEY_PREF_CACHE_DIR = "_cache_dir";

    @NonNull
    private String mPluginName = DEFAULT_INSTANCE;
    @NonNull
    private String mUserName = DEFAULT_INSTANCE;
    @Nullable
    private PluginPreferences mPluginPreferences;
    @Nullable
    private IMediaDB mMediaDB;
    @Nullable
    private ICacheManagerCallback mCallback;
    @Nullable
    private BaseAsyncTask mTask;
    @Nullable
    private File mCacheDir;
    /**
     * A negative value turns off the folder-size check in needCleanCache; it stays -1 until init
     * or changeCacheSizeMB sets it.
     */
    private long mCacheSizeLimitBytes = -1;

    /**
     * Returns false and stores nothing before init has supplied preferences, or when the folder is
     * null.
     */
    private boolean saveCacheDirIntoPref(@Nullable File cacheDir) {
        if (mPluginPreferences != null && cacheDir != null) {
            mPluginPreferences.applyString(KEY_PREF_CACHE_DIR, cacheDir.getAbsolutePath());
            return true;
        }
        return false;
    }


    private void startTask(@NonNull BaseAsyncTask task) {
        // A request that arrives while an earlier task is pending or running cancels that task and
        // is itself dropped, so the caller must ask again once the cancelled task has ended.
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
            Logger.v(TAG, "mDeleteCacheTask.getStatus() != AsyncTask.Status.FINISHED");
            return;
        }
        mTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void changeCacheDir(@NonNull Storage storage) {
        // Builds storage cache dir / plugin / user / music, e.g. "pluginA/user1/music" under the
        // storage's cache folder; the result of mkdirs is not checked.
        File dir = new File(storage.getCacheDir(), mPluginName);
        dir = new File(dir, mUserName);
        dir = new File(dir, "music");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // mCacheDir is set before the task starts so the task's call to getCacheContentFolder
        // returns this new folder rather than a stored or default one.
        mCacheDir = dir;
        saveCacheDirIntoPref(mCacheDir);
        startTask(new ChangeCacheDirTask(this));

    }

    @Override
    public void changeCacheSizeMB(int size) {
        if (Logger.DEBUG) {
            Logger.v(TAG, "changeCacheSizeMB: size= " + size);
        }
        // The cast to long comes before the multiply because 2048 MB * 1048576 already exceeds int
        // range; a negative size disables the size check and 0 makes any folder count as full.
        mCacheSizeLimitBytes = (long) size * 1024 * 1024;
    }

    @Override
    @NonNull
    public File getCacheContentFolder() {
        if (mCacheDir != null)
            return mCacheDir;
        if (mPluginPreferences != null) {
            String cacheDir = mPluginPreferences.getString(KEY_PREF_CACHE_DIR, null);
            if (!TextUtils.isEmpty(cacheDir)) {
                File file = new File(cacheDir);
                // A stored path is used only while it still exists; otherwise the default folder
                // is created below and replaces the stored value.
                if (file.exists()) {
                    mCacheDir = file;
                    return mCacheDir;
                }
            }
        }
        mCacheDir = FileUtils.createDefaultCacheDir(App.get(), mPluginName, mUserName, "music");
        saveCacheDirIntoPref(mCacheDir);
        return mCacheDir;
    }

    @Override
    public void init(
            @NonNull String pluginName,
            @NonNull String userName,
            @NonNull IMediaDB mediaDB,
            @NonNull PluginPreferences pluginPreferences,
            int maxCacheSizeMB) {

        mPluginName = pluginName;
        mUserName = userName;
        mMediaDB = mediaDB;
        mPluginPreferences = pluginPreferences;
        mCacheSizeLimitBytes = (long) maxCacheSizeMB * 1024 * 1024;

        if (Logger.DEBUG) {
            Logger.v(TAG, "CacheManager init: pluginName= " + pluginName + ", userName= " + userName +
                    ", maxCacheSize= " + mCacheSizeLimitBytes);
        }
    }

    @Override
    public boolean needCleanCache() {
        final File cacheDir = getCacheContentFolder();
        long totalSpace = cacheDir.getTotalSpace();
        long freeSpace = cacheDir.getFreeSpace();
        // Ten percent of the volume, e.g. a 32 GB volume gives a 3.2 GB floor; at or below that
        // much free space the cache is trimmed.
        long minSpace = (long) (totalSpace * 0.1f);
        long cacheDirSize = -1;

        boolean needClean = false;

        // If the free-space query returns zero for either value, this test is skipped and only the
        // size limit can trigger cleaning.
        if (totalSpace > 0 && freeSpace > 0) {
            needClean = freeSpace <= minSpace;
        }
        if (!needClean) {
            // The folder size is walked only when the space test did not already decide, since
            // getFolderSize scans the whole tree.
            if (mCacheSizeLimitBytes >= 0) {
                cacheDirSize = FileUtils.getFolderSize(cacheDir);
                needClean = cacheDirSize >= mCacheSizeLimitBytes;
            }
        }

        if (Logger.DEBUG) {
            Logger.v(TAG, String.format(Locale.US, "totalSpace: %.3f MB, freeSpace: %.3f MB, space: %.3f MB, " +
                            "maxCacheSize: %.3f MB, cacheDir: %.3f MB, needClean: %b",
                    (float) totalSpace / 1024 / 1024,
                    (float) freeSpace / 1024 / 1024,
                    (float) minSpace / 1024 / 1024,
                    (float) mCacheSizeLimitBytes / 1024 / 1024,
                    (float) cacheDirSize / 1024 / 1024,
                    needClean
            ));
        }

        return needClean;
    }

    @Override
    public void setCallBack(@Nullable ICacheManagerCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setUserName(@Nullable String userName) {
        mUserName = userName == null ? DEFAULT_INSTANCE : userName;
        if (Logger.DEBUG) {
            Logger.v(TAG, "setUserName: userName= " + userName);
        }
    }

    @Override
    public void trimCache() {
        // Checked before starting a task so that no task, and so no callback, is started when
        // nothing needs deleting.
        if (!needCleanCache())
            return;
        startTask(new DeleteCacheTask(this));
    }

    private static final class DeleteCacheTask extends BaseAsyncTask {
        private DeleteCacheTask(@NonNull CacheManager cacheManager) {
            super(cacheManager);
        }

        @Nullable
        @Override
        protected Void doInBackground(Void... params) {
            if (Logger.DEBUG) {
                Logger.i(TAG, "DeleteCacheTask: ");
            }
            final CacheManager cacheManager = getCacheManager();
            if (cacheManager == null) {
                return null;
            }
            IMediaDB mediaDB = getMediaDB();
            if (mediaDB == null) {
                return null;
            }
            CategoryItem categoryItem;
            int[] trackIds;
            try {
                // Tracks come from item 0 of the songs category, sorted by the time each was last
                // listened to.
                categoryItem = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0);
                trackIds = categoryItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_LAST_TIME_LISTENED,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        null, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            } catch (MediaDBException e) {
                Logger.e("DeleteCacheTask", e.getMessage(), e);
                return null;
            }
            int len = trackIds.length;
            // Oldest listened tracks are at the end; delete until the cache is small enough
            for (int i = len - 1; i >= 0; i--) {
                try {
                    TrackCategoryItem trackCategoryItem = categoryItem.getTrack(trackIds[i]);
                    String path = trackCategoryItem.getFullPath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The check runs again after each successful delete, so the loop stops
                            // as soon as both space conditions pass; failed deletes never end the
                            // loop.
                            if (file.delete()) {
                                Logger.e(TAG, "deleted file: " + file);
                                if (!cacheManager.needCleanCache()) {
                                    break;
                                }
                            } else {
                                Logger.e(TAG, "file not deleted " + file);
                            }
                        }
                    }
                } catch (MediaDBException ignored) {
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ICacheManagerCallback callback = getCacheManagerCallback();
            if (callback != null) {
                callback.onCacheManagerProgress(IPlugin.CACHE_STATE.CACHE_STATE_DELETE_FINISH);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final ICacheManagerCallback callback = getCacheManagerCallback();
            if (callback != null) {
                callback.onCacheManagerProgress(IPlugin.CACHE_STATE.CACHE_STATE_DELETE);
            }
        }
    }

    private static final class ChangeCacheDirTask extends BaseAsyncTask {
        /**
         * Matches a literal "-" so it can be stripped from the track's file name before hashing.
         */
        private final static Pattern REPLACE_SEPARATOR = Pattern.compile("-", Pattern.LITERAL);

        private ChangeCacheDirTask(@NonNull CacheManager cacheManager) {
            super(cacheManager);
        }

        /**
         * Maps a track to a bucket folder named "0" to "99". The hyphens are stripped, p starts at
         * 85, and for each full four-character group the group's first three characters are parsed
         * as hex and XORed into p. The result is taken modulo 100. Example "12ab-34cd": "12a"=298
         * and "34c"=844, 85^298=383, 383^844=563, 563%100=63, giving folder "63". Leftover
         * characters past the last full group are ignored.
         */
        @NonNull
        private static String getFolderNameByTrack(@NonNull Category category, @NonNull TrackCategoryItem track)
                throws MediaDBException {
            String googleSongId = track.getFileName();
            int p;
            try {
                String lowId = REPLACE_SEPARATOR.matcher(googleSongId).replaceAll(Matcher.quoteReplacement(""));
                p = 85;
                int len = lowId.length();
                for (int i = 0; i < len / 4; i++) {
                    p ^= Integer.parseInt(lowId.substring(i * 4, i * 4 + 4 - 1), 16);
                }
                // Every parsed value and the seed are non-negative, so p stays non-negative and
                // the modulo keeps it in 0..99.
                p %= 100;
            } catch (NumberFormatException e) {
                // A name that is not hex removes the track from the category and throws, so the
                // caller skips the path update for that track.
                try {
                    category.removeItem(track.getID());
                } catch (MediaDBException ignored) {
                }
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "googleSongID= " + googleSongId);
            }
            return String.valueOf(p);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (Logger.DEBUG) {
                Logger.i(TAG, "ChangeCacheDirTask: ");
            }
            final IMediaDB mediaDB = getMediaDB();
            if (mediaDB == null) {
                return null;
            }
            CacheManager cacheManager = getCacheManager();
            if (cacheManager == null) {
                return null;
            }
            final File cacheContentFolder = cacheManager.getCacheContentFolder();
            try {
                final Category category = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                final CategoryItem categoryItem = category.getItem(0);
                int[] trackIds = categoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                for (int id : trackIds) {
                    try {
                        TrackCategoryItem track = categoryItem.getTrack(id);
                        String oldPath = track.getFullPath();
                        // A null path becomes "", which does not exist, so nothing is deleted for
                        // that track.
                        File file = new File(oldPath != null ? oldPath : "");
                        if (file.exists()) {
                            if (!file.delete()) {
                                Logger.w(TAG, "file not deleted " + file);
                            }
                        }
                        File parentFile = file.getParentFile();
                        // The old parent folder is removed only when the deletion left it empty.
                        if (parentFile != null && parentFile.isDirectory() && parentFile.listFiles().length == 0) {
                            if (!parentFile.delete()) {
                                Logger.w(TAG, "directory not deleted " + parentFile);
                            }
                        }

                        // The stored path is set to the file in its bucket folder even when the old
                        // file could not be deleted.
                        file = new File(new File(cacheContentFolder, getFolderNameByTrack(category, track)), track.getFileName());
                        // Only the stored path changes; files are not copied, so the track's file
                        // must be fetched again into the new location.
                        track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH,
                                file.getAbsolutePath());
                    } catch (MediaDBException e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ICacheManagerCallback callback = getCacheManagerCallback();
            if (callback != null) {
                callback.onCacheManagerProgress(IPlugin.CACHE_STATE.CACHE_STATE_CHANGE_DIRECTORY_FINISH);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final ICacheManagerCallback callback = getCacheManagerCallback();
            if (callback != null) {
                callback.onCacheManagerProgress(IPlugin.CACHE_STATE.CACHE_STATE_CHANGE_DIRECTORY);
            }
        }
    }

    /**
     * Holds the manager weakly so a pending task does not keep it alive; every getter returns null
     * once the manager is collected, and the tasks then stop early.
     */
    private static abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {
        @NonNull
        private WeakReference<CacheManager> mWeakRef;

        BaseAsyncTask(@NonNull CacheManager cacheManager) {
            mWeakRef = new WeakReference<>(cacheManager);
        }

        @Nullable
        CacheManager getCacheManager() {
            return mWeakRef.get();
        }

        @Nullable
        ICacheManagerCallback getCacheManagerCallback() {
            // The callback and database are read when the getter is called, so a setCallBack made
            // after the task started is still seen.
            final CacheManager cacheManager = mWeakRef.get();
            return cacheManager != null ? cacheManager.mCallback : null;
        }

        @Nullable
        protected IMediaDB getMediaDB() {
            final CacheManager cacheManager = mWeakRef.get();
            return cacheManager != null ? cacheManager.mMediaDB : null;
        }
    }
}
