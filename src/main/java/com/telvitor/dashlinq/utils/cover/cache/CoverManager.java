/*
 * Keeps a per-plugin disk cache of scaled cover images for media-database items and reports
 * results to Target callbacks. createCoverCache and updateCoverCache pick a source for an item
 * (the cover's own file or embedded bytes, a URL, or a LastFm album lookup) and queue a background
 * task. When a bitmap arrives it is posted to the targets on the main looper, and a
 * CreateFileCacheTask writes it to a file named from the cover ID and image size, which
 * getCoverImage later resolves. Two static tables are shared by every instance: TRACK_CACHE maps
 * track IDs to cover IDs and is saved to and loaded from a JSON file in the cache folder, and
 * CATEGORY_CACHE marks items whose build has already run. activatePlugin must come first because
 * it sets the cache folder and database, and deactivatePlugin cancels pending work, saves or
 * deletes the cache, and sets both back to null.
 */
package com.telvitor.dashlinq.utils.cover.cache;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.bg.AbstractBgTask;
import com.telvitor.dashlinq.bg.BGThread1Stack;
import com.telvitor.dashlinq.bg.BGThread2Stack;
import com.telvitor.dashlinq.bg.BGThreadQueue;
import com.telvitor.dashlinq.bg.BgTaskListener;
import com.telvitor.dashlinq.utils.Target;
import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.dashlinq.utils.cover.CoverNotFoundException;
import com.telvitor.dashlinq.utils.cover.ImageSize;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ScalingUtils;
import com.telvitor.utils.ScalingUtils.ScalingLogic;
import com.telvitor.utils.Size;
import com.telvitor.utils.SynchronizedSparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public class CoverManager {

    /**
     * Gates the extra Logger calls in the nested tasks; it is separate from Logger.DEBUG, which
     * gates the JSON save and load logs.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "CoverManager";
    private static final String COVER_FOLDER = "coversCache";
    private static final String FILE_CACHE_JSON = "fileCache.json";
    /**
     * Cache file name is the cover ID followed by the ImageSize's string form, e.g. cover ID 42
     * gives cover_id_42_<size>.jpg; it is formatted with Locale.US at every use so the digits stay
     * ASCII and getCacheFileByCoverID, startCreateFileTask and getCacheByCoverID all rebuild the
     * same name.
     */
    private static final String COVER_FILE_FORMAT = "cover_id_%d_%s.jpg";
    /**
     * Maps track ID to cover-item ID, is shared by all instances and is persisted in
     * FILE_CACHE_JSON; CreateFileCacheTask fills it, and it is read whenever a TRACK_COVER cover
     * has to be turned into a cache file name.
     */
    private static final SynchronizedSparseIntArray TRACK_CACHE = new SynchronizedSparseIntArray();
    /**
     * Per category type, a BitSet indexed by item ID whose bit marks that a build for the item has
     * already run (or, for URL downloads, started); createCoverCache skips marked items, and only
     * deactivatePlugin clears the bits.
     */
    @NonNull
    private static final Map<CATEGORY_TYPE, BitSet> CATEGORY_CACHE = Collections
            .synchronizedMap(new HashMap<IMediaDB.CATEGORY_TYPE, BitSet>());
    /**
     * Last state given to setPluginState; while it is MEDIA_DB_SYNC_STARTED, createCoverCache
     * refuses new work.
     */
    @Nullable
    private IPluginManager.PLUGIN_MANAGER_EVENT mPluginState;
    @Nullable
    private IMediaDB mMediaDB;
    /**
     * Set by activatePlugin and nulled by deactivatePlugin; null means no plugin is active, and
     * every public entry point then fails early.
     */
    @Nullable
    private File mCacheDir;
    /**
     * True when the plugin declares the cover-cache-disabled capability; TRACK_CACHE is then not
     * loaded, and the whole cache folder is deleted on deactivation instead of being saved.
     */
    private boolean mIsPluginCoverCacheDisable;


    /**
     * Reads without the class lock; item IDs must be non-negative because BitSet.get rejects
     * negative indexes.
     */
    private static boolean isBuildedCache(CategoryItem categoryItem) {
        BitSet bitSet = CATEGORY_CACHE.get(categoryItem.getType());
        return bitSet != null && bitSet.get(categoryItem.getID());
    }

    /**
     * Synchronized on the class so two threads marking the first item of a type cannot each
     * install their own BitSet and lose one of the marks.
     */
    private static synchronized void setBuildedCache(CategoryItem categoryItem) {
        BitSet array = CATEGORY_CACHE.get(categoryItem.getType());
        if (array == null) {
            array = new BitSet();
            CATEGORY_CACHE.put(categoryItem.getType(), array);
        }
        array.set(categoryItem.getID());
    }

    /**
     * The cache folder is derived from the plugin's name and instance ID, so each plugin instance
     * gets its own folder. The saved JSON feeds the static TRACK_CACHE only when the cache is
     * enabled.
     */
    public void activatePlugin(@NonNull IPlugin plugin, @Nullable IMediaDB mediaDB) {
        mMediaDB = mediaDB;
        mCacheDir = FileUtils
                .createDefaultCacheDir(App.get(), plugin.getName(), plugin.getInstanceID(), COVER_FOLDER);
        mIsPluginCoverCacheDisable = false;
        for (IPlugin.PLUGIN_CAPABILITY pluginCapability : plugin.getCapabilities()) {
            if (pluginCapability == IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_COVER_CACHE_DISABLED) {
                mIsPluginCoverCacheDisable = true;
                break;
            }
        }
        // Skipped when caching is disabled, because that folder is wiped on deactivation and a
        // saved mapping would name deleted files.
        if (!mIsPluginCoverCacheDisable) {
            loadTrackCacheDataWithFileJSON();
        }
    }

    /**
     * Returns at once and reports only through target, which may be null. It is refused with
     * onError when no plugin is active, when the item is already marked in CATEGORY_CACHE, or
     * during a media DB sync. Otherwise the source is chosen from the item's cover. If the item
     * has no cover, the item itself (when it is an album) or its first album is looked up on
     * LastFm.
     */
    public void createCoverCache(@NonNull final CategoryItem category,
                                 @NonNull final ImageSize imageSize,
                                 @Nullable final Target target) {
        if (mCacheDir != null && !isBuildedCache(category)
                && mPluginState != IPluginManager.PLUGIN_MANAGER_EVENT
                .PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED) {
            try {
                CoverCategoryItem cover = category.getCover();
                // A fresh DataTask is made per call; queued tasks for the same type, ID, size and
                // folder count as equal, which lets the stack tasks merge targets.
                DataTask dataTask = new DataTask(category, imageSize, mCacheDir, mMediaDB, target);

                if (cover != null) {
                    // For example, a non-empty cover not from a URL goes to BitmapBuildTask
                    // without a rewrite, and a URL cover goes to GetCoverByUrlTask even when
                    // empty. An empty non-URL cover goes to LastFm with the original item, and
                    // LastFmAlbumCoverTask.startTask rejects that with onError unless the item is
                    // an album.
                    if (!cover.isEmpty() && !cover.isCoverFromUrl()) {
                        BitmapBuildTask.startTask(dataTask, cover, false);
                    } else if (cover.isCoverFromUrl()) {
                        String url =
                                cover.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH);
                        GetCoverByUrlTask.startTask(dataTask, url);
                    } else {
                        LastFmAlbumCoverTask.startTask(dataTask);
                    }
                    // Returns only when a task path was taken; a null cover, or a MediaDBException
                    // from getCover, falls through to the LastFm lookup below.
                    return;
                }
            } catch (MediaDBException ignored) {
            }


            if (category.getType() == CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
                LastFmAlbumCoverTask.startTask(new DataTask(category, imageSize, mCacheDir, mMediaDB, target));
            } else {
                try {
                    // Index 0 takes the first album returned for this item. The DataTask is then
                    // built for that album, so targets receive callbacks carrying the album item,
                    // and the file is keyed to the album rather than to the original item.
                    CategoryItem categorySingleAlbum =
                            category.getCategoryItem
                                    (CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);
                    LastFmAlbumCoverTask.
                            startTask(new DataTask(categorySingleAlbum, imageSize,
                                    mCacheDir, mMediaDB, target));
                } catch (MediaDBException e) {
                    if (target != null) {
                        target.onError(category);
                    }
                }
            }


        } else {
            if (target != null) {
                target.onError(category);
            }
        }
    }

    /**
     * Order matters here. Queued and running tasks are cancelled before the bits are cleared, and
     * the JSON is saved before mCacheDir is nulled because saveTrackCacheIntoFileJSON needs the
     * folder. After this, every public entry point fails until activatePlugin runs again.
     */
    public void deactivatePlugin(@NonNull final IPlugin iPlugin) {
        BGThread1Stack.cancelBGThread1Stack();
        BGThread1Stack.getInstance().clean();
        BGThread2Stack.cancelBGThread2Stack();
        BGThread2Stack.getInstance().clean();
        BGThreadQueue.getInstance().cancelTasks();
        // Clears each BitSet but keeps the map keys, so every item can be built again for the next
        // plugin.
        for (CATEGORY_TYPE key : CATEGORY_CACHE.keySet()) {
            CATEGORY_CACHE.get(key).clear();
        }
        if (mIsPluginCoverCacheDisable) {
            // DeleteCacheTask rebuilds the folder path from the plugin because mCacheDir is nulled
            // just below, before the background delete runs.
            AsyncTaskCompat.executeParallel(new DeleteCacheTask(iPlugin));
        } else {
            saveTrackCacheIntoFileJSON();
        }
        mMediaDB = null;
        mCacheDir = null;
    }

    /**
     * Returns true only if a cached file for the item and size existed and File.delete succeeded;
     * any resolution failure in getCoverImage yields false.
     */
    public boolean deleteCoverFile(CategoryItem category, ImageSize imageSize) {
        boolean res = false;
        try {
            File coverImage = getCoverImage(category, imageSize);
            if (FileUtils.isFileExist(coverImage)) {
                res = coverImage.delete();
            }
        } catch (FileNotFoundException ignored) {
        }
        return res;
    }

    public void setPluginState(IPluginManager.PLUGIN_MANAGER_EVENT state) {
        mPluginState = state;
    }

    /**
     * Unlike createCoverCache, this ignores CATEGORY_CACHE and the plugin state and always forces
     * a rewrite. A non-empty URL in coverData wins and is downloaded. Otherwise the given cover is
     * decoded with needRewriteFileCache and updateCoverForOneTrack both true. It throws when no
     * plugin is active or when coverData has neither a URL nor a cover.
     */
    public void updateCoverCache(@NonNull CategoryItem category,
                                 @NonNull CoverData coverData,
                                 @NonNull final ImageSize imageSize,
                                 @Nullable final Target target)
            throws CoverNotFoundException {
        if (mCacheDir == null) {
            throw new CoverNotFoundException("CacheDir is NULL");
        }
        DataTask dataTask = new DataTask(category, imageSize, mCacheDir, mMediaDB, target);
        String url = coverData.getUrl();
        if (!TextUtils.isEmpty(url)) {
            GetCoverByUrlTask.startTask(dataTask, url);
        } else {
            CoverCategoryItem coverCategoryItem = coverData.getCover();
            if (coverCategoryItem == null) {
                throw new CoverNotFoundException("");
            }
            BitmapBuildTask.startTask(dataTask, coverCategoryItem, true, true);
        }
    }

    /**
     * Looks up only files already written and queues nothing. The cover used is the item's own,
     * or, for a track without one, its first album's cover when that is a plain COVER item. A
     * COVER item maps straight to its ID, while a TRACK_COVER item needs a TRACK_CACHE entry for
     * its ID. Any other case, or a missing file, throws FileNotFoundException.
     */
    @NonNull
    public File getCoverImage(@NonNull CategoryItem category, @NonNull ImageSize imageSize)
            throws FileNotFoundException {
        if (mCacheDir == null) {
            throw new FileNotFoundException();
        }
        File res;
        // The labelled do-while(false) is a forward jump: break stop leaves with res assigned, and
        // every path that falls out of the null check or the switch reaches a throw.
        stop:
        do {
            CoverCategoryItem cover = null;
            try {
                cover = category.getCover();
            } catch (MediaDBException ignored) {
            }
            if (cover == null) {
                try {
                    // Only tracks fall back to their album; for other item types a missing cover
                    // is simply reported as not found.
                    if (category instanceof TrackCategoryItem) {
                        CategoryItem album =
                                category.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);
                        cover = album.getCover();
                        if (cover != null
                                && cover.getItemType() == IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_COVER) {
                            res = getCacheFileByCoverID(cover.getID(), imageSize);
                            break stop;
                        }
                    }
                } catch (MediaDBException ignored) {
                }
                throw new FileNotFoundException();
            }
            CATEGORY_ITEM_TYPE type = cover.getItemType();
            switch (type) {
                case CATEGORY_ITEM_TYPE_COVER:
                    res = getCacheFileByCoverID(cover.getID(), imageSize);
                    break stop;
                // For this cover type, the cover's ID is used as a key into TRACK_CACHE. With no
                // entry, the case breaks and reaches the throw below, with no fallback to the
                // album.
                case CATEGORY_ITEM_TYPE_TRACK_COVER:
                    int trackID = cover.getID();
                    if (TRACK_CACHE.hasKey(trackID)) {
                        int coverId = TRACK_CACHE.get(trackID);
                        res = getCacheFileByCoverID(coverId, imageSize);
                        break stop;
                    }
                    break;
            }
            throw new FileNotFoundException();
        } while (false);
        return res;

    }

    /**
     * Writes TRACK_CACHE as Gson JSON into FILE_CACHE_JSON in the current cache folder, replacing
     * any older file. A cloned array is serialized, so puts from running tasks cannot change it
     * mid-write. With no active folder, or on any IOException, it only logs a warning.
     */
    public void saveTrackCacheIntoFileJSON() {
        try {
            if (mCacheDir == null) {
                throw new FileNotFoundException();
            }
            File cacheJSON = new File(mCacheDir, FILE_CACHE_JSON);
            // createNewFile returns false when the file already exists; the file is then deleted
            // and recreated so the write starts from an empty file.
            if (!cacheJSON.createNewFile()) {
                cacheJSON.delete();
                cacheJSON.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(cacheJSON);
            String json = new Gson().toJson(TRACK_CACHE.getClonedSparseIntArray());
            fileWriter.write(json);
            fileWriter.flush();
            fileWriter.close();
            if (Logger.DEBUG) {
                Logger.d("save json @ file: " + cacheJSON + " json: " + json);
            }
        } catch (IOException ignored) {
            Logger.w(ignored.getMessage());
        }
    }

    /**
     * Uses the same naming as COVER_FILE_FORMAT, e.g. coverId 7 gives cover_id_7_<imageSize>.jpg
     * in mCacheDir. It throws instead of returning a path when the file is absent, so callers only
     * ever get existing files.
     */
    private File getCacheFileByCoverID(int coverId, @NonNull final ImageSize imageSize)
            throws FileNotFoundException {
        if (mCacheDir == null) {
            throw new FileNotFoundException();
        }
        File cacheFile = new File(mCacheDir, String.format(Locale.US, COVER_FILE_FORMAT, coverId,
                imageSize));
        if (!FileUtils.isFileExist(cacheFile)) {
            throw new FileNotFoundException();
        }
        return cacheFile;
    }

    /**
     * On any IOException or parse error, a missing or empty file included, TRACK_CACHE is emptied rather than keeping
     * earlier mappings.
     */
    private void loadTrackCacheDataWithFileJSON() {
        try {
            if (mCacheDir == null) {
                throw new FileNotFoundException();
            }
            File cacheJSON = new File(mCacheDir, FILE_CACHE_JSON);
            if (!FileUtils.isFileExist(cacheJSON)) {
                throw new FileNotFoundException();
            }
            // The buffer is sized from available(), the bytes not yet read from the file, and
            // filled by a single read; the bytes are decoded with the platform default charset.
            FileInputStream in = new FileInputStream(cacheJSON);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            String str = new String(buffer);
            // Gson returns null for empty input, and that case is turned into an IOException so
            // the catch below handles it like a missing file.
            SparseIntArray sparseIntArray = new Gson().fromJson(str, SparseIntArray.class);
            if (sparseIntArray == null) {
                throw new IOException("Empty cache file");
            }
            TRACK_CACHE.setAll(sparseIntArray);
            if (Logger.DEBUG) {
                Logger.d("load json @ file: " + cacheJSON + " json: " + str);
            }
        } catch (IOException | JsonParseException ignored) {
            Logger.w(ignored.getMessage());
            TRACK_CACHE.clear();
        }
    }

    /**
     * Holds the parameters of one cover request plus the targets waiting on it. Equality and hash
     * use only the item's type and ID, the image size and the cache folder, never the targets. A
     * second request for the same cover and size therefore matches a queued task, and its targets
     * can be appended to that task's list. The list is synchronized because callers append to it
     * while tasks read it.
     */
    private static final class DataTask {

        @NonNull
        private final CategoryItem mCategoryItem;
        @NonNull
        private final ImageSize mImageSize;
        @NonNull
        private final File mCacheDirectory;
        @NonNull
        private final List<Target> mTarget = Collections.synchronizedList(new ArrayList<Target>
                ());
        @Nullable
        private final IMediaDB mMediaDB;

        /**
         * Copies every target from the given list into this task's own list.
         */
        private DataTask(@NonNull final CategoryItem categoryItem,
                         @NonNull final ImageSize imageSize,
                         @NonNull final File cacheDirectory,
                         @Nullable IMediaDB mediaDB,
                         @NonNull final List<Target> target) {
            mCategoryItem = categoryItem;

            mImageSize = imageSize;
            mCacheDirectory = cacheDirectory;
            mMediaDB = mediaDB;
            mTarget.addAll(target);
        }

        /**
         * Clones the task with another item. The new task gets its own list holding the same
         * targets, so later merges into it leave the source DataTask's list unchanged.
         */
        private DataTask(@NonNull final DataTask dataTask,
                         @NonNull final CategoryItem categoryItem) {
            this(categoryItem, dataTask.mImageSize,
                    dataTask.mCacheDirectory, dataTask.mMediaDB, dataTask.mTarget);
        }

        /**
         * A null target leaves the list empty, and such a task counts as cancelled in
         * BaseBgTask.isCancelled.
         */
        private DataTask(@NonNull final CategoryItem categoryItem,
                         @NonNull final ImageSize imageSize,
                         @NonNull final File cacheDirectory,
                         @Nullable IMediaDB mediaDB,
                         @Nullable final Target target) {
            mCategoryItem = categoryItem;
            mImageSize = imageSize;
            mCacheDirectory = cacheDirectory;
            mMediaDB = mediaDB;
            if (target != null) {
                mTarget.add(target);
            }
        }

        @NonNull
        public List<Target> getTarget() {
            return mTarget;
        }

        /**
         * Each send iterates over a snapshot, so a target appended by a merging startTask during
         * delivery cannot disturb the loop.
         */
        void sendToTargetBitmapLoaded(@NonNull CategoryItem item, @NonNull Bitmap bitmap) {
            ArrayList<Target> targets = new ArrayList<>(mTarget);
            for (Target target : targets) {
                target.onBitmapLoaded(item, bitmap);
            }
        }

        void sendToTargetFileCacheCreated(@NonNull CategoryItem item, @NonNull File cacheFile) {
            ArrayList<Target> targets = new ArrayList<>(mTarget);
            for (Target target : targets) {
                target.onFileCacheCreated(item, cacheFile);
            }
        }

        void sendToTargetError(@NonNull CategoryItem item) {
            ArrayList<Target> targets = new ArrayList<>(mTarget);
            for (Target target : targets) {
                target.onError(item);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            DataTask dataTask = (DataTask) o;

            return mCategoryItem.getType().equals(dataTask.mCategoryItem.getType())
                    && mCategoryItem.getID() == dataTask.mCategoryItem.getID()
                    && mImageSize.equals(dataTask.mImageSize)
                    && mCacheDirectory.equals(dataTask.mCacheDirectory);
        }

        @Override
        public int hashCode() {
            int result = mCategoryItem.getType().hashCode();
            // Uses the standard 31-multiplier combination of the same four fields equals compares,
            // so equal tasks always produce the same hash.
            result = 31 * result + mCategoryItem.getID();
            result = 31 * result + mImageSize.hashCode();
            result = 31 * result + mCacheDirectory.hashCode();
            return result;
        }
    }

    /**
     * Common base for the cover tasks. It acts as its own listener, posts bitmap or file results
     * to the main looper, and decides cancellation from the targets.
     */
    private abstract static class BaseBgTask extends AbstractBgTask implements BgTaskListener {

        final static int SEND_RESULT_BITMAP = 1;
        final static int SEND_RESULT_CACHE_FILE = 2;
        @NonNull
        final DataTask mDataTask;
        @NonNull
        private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Object obj = message.obj;
                switch (message.what) {
                    case SEND_RESULT_BITMAP:
                        if (!isCancelled() && obj instanceof Bitmap) {
                            getDataTask().sendToTargetBitmapLoaded(getCategoryItem(), (Bitmap) obj);
                        }
                        break;
                    case SEND_RESULT_CACHE_FILE:
                        if (obj instanceof File) {
                            getDataTask().sendToTargetFileCacheCreated(getCategoryItem(),
                                    (File) obj);
                        }
                        break;
                }
                return false;
            }
        });

        /**
         * setListener(this) routes the background task's lifecycle callbacks to the overrides
         * below.
         */
        BaseBgTask(@NonNull final DataTask dataTask) {
            mDataTask = dataTask;
            setListener(this);
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            // Also requires AbstractBgTask's own equals and then a DataTask match; the exact-class
            // check keeps, for example, a URL task from matching a LastFm task for the same album.
            if (super.equals(o)) {
                BaseBgTask that = (BaseBgTask) o;
                return mDataTask.equals(that.mDataTask);
            }
            return false;
        }

        @NonNull
        File getCacheDirectory() {
            return mDataTask.mCacheDirectory;
        }

        @NonNull
        CategoryItem getCategoryItem() {
            return mDataTask.mCategoryItem;
        }

        @NonNull
        public DataTask getDataTask() {
            return mDataTask;
        }

        @NonNull
        ImageSize getImageSize() {
            return mDataTask.mImageSize;
        }

        /**
         * The database is null when activatePlugin received none; this turns that case into a
         * MediaDBException that the tasks already catch.
         */
        @NonNull
        IMediaDB getMediaDB() throws MediaDBException {
            if (mDataTask.mMediaDB == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
            }
            return mDataTask.mMediaDB;
        }

        @Override
        public int hashCode() {
            return mDataTask.hashCode();
        }

        /**
         * The task counts as cancelled when the base task is cancelled or when no target still
         * wants this item; it is not cancelled as soon as one target's isOutdatedTask returns
         * false. With no targets, or if a target throws before any reports itself current, the
         * result is true. For example, a BitmapBuildTask queued with a null target is cancelled by
         * onStarted.
         */
        @Override
        public boolean isCancelled() {
            boolean res = true;
            if (!super.isCancelled()) {
                try {
                    // Iterates over a copy because startTask may append targets from another
                    // thread.
                    List<Target> copy = new ArrayList<>(getDataTask().getTarget());
                    ListIterator<Target> iterator = copy.listIterator();
                    while (iterator.hasNext()) {
                        Target target = iterator.next();
                        if (!target.isOutdatedTask(getCategoryItem())) {
                            res = false;
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                    Logger.e(TAG, "", ignored);
                }
            }
            return res;
        }

        @Override
        public void onCancelled(AbstractBgTask task) {

        }

        @Override
        public void onFinished(AbstractBgTask abstractBgTask, Object result) {
            // Results are posted only when someone is listening. Other result types, null
            // included, are ignored here.
            if (mDataTask.mTarget.size() != 0) {
                if (result instanceof Bitmap) {
                    mHandler.obtainMessage(SEND_RESULT_BITMAP, result).sendToTarget();
                } else if (result instanceof File) {
                    mHandler.obtainMessage(SEND_RESULT_CACHE_FILE, result).sendToTarget();
                }
            }
        }

        @Override
        public void onProgressUpdate(AbstractBgTask task, Object result) {

        }

        /**
         * Checked when the task begins running, so a request whose targets all went stale while it
         * sat in the queue is dropped before doing work.
         */
        @Override
        public void onStarted(AbstractBgTask task) {
            if (isCancelled()) {
                cancel();
            }
        }
    }

    /**
     * Deletes the cover JSON and then the folder itself on AsyncTask's parallel executor, off the
     * caller's thread.
     */
    private static final class DeleteCacheTask extends AsyncTask<Void, Void, Void> {
        @NonNull
        private final File mCacheDir;
        @NonNull
        private final File mJsonFile;

        private DeleteCacheTask(@NonNull final IPlugin iPlugin) {
            mCacheDir = FileUtils
                    .createDefaultCacheDir(App.get(), iPlugin.getName(), iPlugin.getInstanceID(),
                            COVER_FOLDER);
            mJsonFile = new File(mCacheDir, FILE_CACHE_JSON);
        }

        @Nullable
        @Override
        protected Void doInBackground(Void... voids) {
            FileUtils.deleteRecursive(mJsonFile);
            FileUtils.deleteRecursive(mCacheDir);
            return null;
        }
    }

    /**
     * Looks up an album's cover through LastFmGetCover on BGThread2Stack and, on success, attaches
     * a cover item to the album and writes the cache file. A failed lookup still marks the album
     * in CATEGORY_CACHE, so it is not retried until deactivatePlugin clears the bits.
     */
    private static final class LastFmAlbumCoverTask extends BaseBgTask {

        private LastFmAlbumCoverTask(@NonNull final DataTask dataTask) {
            super(dataTask);
        }

        @Nullable
        private CoverCategoryItem getCoverByAlbum(@NonNull final CategoryItem album) {
            CoverCategoryItem coverItem = null;
            try {
                coverItem = album.getCover();
                if (coverItem == null) {
                    coverItem =
                            (CoverCategoryItem) getMediaDB().getCategory(CATEGORY_TYPE.CATEGORY_TYPE_COVERS)
                                    .addItem(null, "new_cover_by_albumID_" + album.getID());
                    album.setCover(coverItem);
                }
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
                coverItem = null;
            }
            return coverItem;
        }

        /**
         * Only albums are accepted, and any other item gets onError at once. A copy of the
         * DataTask is queued, so later merges do not touch the caller's list. When the stack
         * returns a BaseBgTask for the new task, the new targets are added to it instead of
         * queuing a duplicate. Returns true only when a new task was queued.
         */
        private static boolean startTask(@NonNull final DataTask task) {
            boolean started = false;
            CategoryItem cover = task.mCategoryItem;
            if (cover.getType() != CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
                task.sendToTargetError(cover);
            } else {
                DataTask dataTask = new DataTask(task, cover);
                LastFmAlbumCoverTask bgTask = new LastFmAlbumCoverTask(dataTask);
                AbstractBgTask existingTask = BGThread2Stack.getInstance().getTask(bgTask);
                if (existingTask instanceof BaseBgTask) {
                    ((BaseBgTask) existingTask).getDataTask().mTarget
                            .addAll(dataTask.mTarget);
                } else {
                    BGThread2Stack.getInstance().addTask(bgTask);
                    if (DEBUG) {
                        Logger.i(TAG, "add " + cover.getType() + " ID=" + cover
                                .getID());
                    }
                    started = true;
                }
            }
            return started;
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        /**
         * The bitmap is posted before the file is written, and the file task is run directly
         * through perform() instead of being added to BGThreadQueue. On that success path, marking
         * is left to CreateFileCacheTask.onFinished, so setBuildedCache is called here only when
         * no cover item could be obtained or the lookup failed.
         */
        @Override
        public void onFinished(AbstractBgTask abstractBgTask, Object result) {
            CategoryItem categoryItem = getCategoryItem();
            if (result != null) {
                super.onFinished(abstractBgTask, result);
                CoverCategoryItem coverItem = getCoverByAlbum(categoryItem);
                if (coverItem != null) {
                    CreateFileCacheTask createFileCache =
                            new CreateFileCacheTask(mDataTask, coverItem, (Bitmap) result, true);
                    createFileCache.perform();
                } else {
                    setBuildedCache(categoryItem);
                }
            } else {
                setBuildedCache(categoryItem);
                getDataTask().sendToTargetError(getCategoryItem());
            }
            if (DEBUG) {
                Logger.d(TAG, String.format(Locale.US,
                        "[LastFm] %s cover, %s ID=%d, Title=%s", result != null ? "found" : "NOT " +
                                "found",
                        categoryItem.getType(), categoryItem.getID(), categoryItem.getTitle()));
            }
        }

        /**
         * A non-album item cancels the task and returns null; otherwise the bitmap is fetched at
         * the pixel size of the requested ImageSize.
         */
        @Override
        public Object run() {
            Bitmap res = null;
            CategoryItem categoryItem = getCategoryItem();
            if (categoryItem.getType() != CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
                res = null;
                Logger.e(TAG, "not implement by category= " + categoryItem.getType());
                cancel();
            } else {
                Size size = getImageSize().getSize();
                res = new LastFmGetCover(categoryItem).getCover(size);
            }
            return res;
        }
    }

    /**
     * Downloads a cover from a URL on BGThread2Stack and writes it to the cache. The item is
     * marked in CATEGORY_CACHE when the download starts, so further createCoverCache calls for it
     * get onError while it runs, and a failed download is not retried until the bits are cleared.
     */
    private static final class GetCoverByUrlTask extends BaseBgTask {

        @NonNull
        private final String mUrlString;

        private GetCoverByUrlTask(@NonNull final DataTask task, @NonNull final String url) {
            super(task);
            mUrlString = url;
        }


        /**
         * Merges targets the same way as LastFmAlbumCoverTask.startTask, but without an album
         * check, and the caller's DataTask is queued directly. The URL is not part of BaseBgTask
         * equality, so it plays no part in matching tasks.
         */
        private static boolean startTask(@NonNull final DataTask task,
                                         @NonNull final String coverUrl) {
            boolean started = false;
            GetCoverByUrlTask bgTask = new GetCoverByUrlTask(task, coverUrl);
            AbstractBgTask existingTask = BGThread2Stack.getInstance().getTask(bgTask);
            if (existingTask instanceof BaseBgTask) {
                ((BaseBgTask) existingTask).getDataTask().mTarget
                        .addAll(task.mTarget);
            } else {
                BGThread2Stack.getInstance().addTask(bgTask);
                CategoryItem cover = task.mCategoryItem;
                if (DEBUG) {
                    Logger.i(TAG, "add " + cover.getType() + " ID=" + cover
                            .getID());
                }
                started = true;
            }
            return started;
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        /**
         * A track whose cover is a per-track TRACK_COVER gets a new COVERS item of its own, titled
         * with the track's toString. If creating that item fails, the TRACK_COVER item is used,
         * and CreateFileCacheTask maps it through TRACK_CACHE. A null result only reports onError,
         * because the item was already marked when the task started.
         */
        @Override
        public void onFinished(AbstractBgTask abstractBgTask, Object result) {
            CategoryItem categoryItem = getCategoryItem();
            if (result != null) {
                super.onFinished(abstractBgTask, result);
                try {
                    CoverCategoryItem coverItem = categoryItem.getCover();
                    if (coverItem != null
                            && categoryItem.getType() == CATEGORY_TYPE.CATEGORY_TYPE_TRACKS
                            && coverItem.getItemType() == CATEGORY_ITEM_TYPE
                            .CATEGORY_ITEM_TYPE_TRACK_COVER) {
                        try {
                            coverItem = (CoverCategoryItem) getMediaDB().getCategory(CATEGORY_TYPE
                                    .CATEGORY_TYPE_COVERS)
                                    .addItem(null, categoryItem.toString());
                        } catch (Throwable ignored) {
                        }
                    }
                    if (coverItem != null) {
                        CreateFileCacheTask createFileCache =
                                new CreateFileCacheTask(mDataTask, coverItem, (Bitmap) result, true);
                        createFileCache.perform();
                    }
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            } else {
                getDataTask().sendToTargetError(getCategoryItem());
            }
            if (DEBUG) {
                Logger.d(String.format(Locale.US,
                        "%s cover, %s ID=%d, Title=%s, url= %s", result != null ? "found" : "NOT " +
                                "found",
                        categoryItem.getType(), categoryItem.getID(), categoryItem.getTitle(),
                        mUrlString));
            }
        }

        @Override
        public void onStarted(AbstractBgTask task) {
            super.onStarted(task);
            // The item is marked after super.onStarted, even when that call has just cancelled the
            // task.
            setBuildedCache(getCategoryItem());
        }

        @Override
        public Object run() {
            Size size = getImageSize().getSize();
            return new GetCoverByUrl(mUrlString).getCover(size);
        }
    }

    /**
     * Decodes a cover that already lives locally, from its file or its embedded bytes, on
     * BGThread1Stack. These tasks are always queued and never merged. The bitmap goes to the
     * targets first, and then a CreateFileCacheTask is queued on BGThreadQueue unless the cache
     * file already exists.
     */
    private static final class BitmapBuildTask extends BaseBgTask {
        @NonNull
        private final CoverCategoryItem mCover;
        /**
         * Overwrite an existing cache file instead of keeping it.
         */
        private final boolean mNeedRewriteFileCache;
        /**
         * For a track with a per-track cover, cache the image under a new cover item of its own
         * instead of the shared one.
         */
        private final boolean mUpdateCoverForOneTrack;

        private BitmapBuildTask(@NonNull final DataTask dataTask,
                                @NonNull final CoverCategoryItem cover,
                                final boolean needRewriteFileCache,
                                final boolean updateCoverForOneTrack) {
            super(dataTask);
            mCover = cover;
            mNeedRewriteFileCache = needRewriteFileCache;
            mUpdateCoverForOneTrack = updateCoverForOneTrack;
        }

        /**
         * Used by createCoverCache, always with updateCoverForOneTrack false.
         */
        private static void startTask(@NonNull final DataTask dataTask,
                                      @NonNull CoverCategoryItem cover,
                                      final boolean needRewriteFileCache) {
            BitmapBuildTask bgTask =
                    new BitmapBuildTask(dataTask, cover, needRewriteFileCache, false);
            BGThread1Stack.getInstance().addTask(bgTask);
        }


        /**
         * Загрузка обложки
         *
         * @param dataTask            данные
         * @param cover               обложка
         * @param needRewriteFileCache перезаписать обложку
         * @param updateCoverForOneTrack обновить обложку только для этого трека
         */
        private static void startTask(@NonNull final DataTask dataTask,
                                      @NonNull CoverCategoryItem cover,
                                      final boolean needRewriteFileCache,
                                      final boolean updateCoverForOneTrack) {
            BitmapBuildTask bgTask =
                    new BitmapBuildTask(dataTask, cover, needRewriteFileCache,
                            updateCoverForOneTrack);
            BGThread1Stack.getInstance().addTask(bgTask);
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        /**
         * A cancelled task or a failed decode reports onError, and no file step follows.
         */
        @Override
        public void onFinished(AbstractBgTask abstractBgTask, Object result) {
            if (isCancelled() || result == null) {
                getDataTask().sendToTargetError(getCategoryItem());
                return;
            }
            super.onFinished(abstractBgTask, result);
            startCreateFileTask((Bitmap) result);
        }

        /**
         * With updateCoverForOneTrack set on a track whose cover is TRACK_COVER, a new COVERS item
         * titled with the track's toString receives the file, and any failure is dropped silently.
         * Otherwise, the expected file name is rebuilt the same way CreateFileCacheTask builds it.
         * The write is skipped when that file exists and no rewrite was asked; a skip sends no
         * file callback and leaves CATEGORY_CACHE unmarked.
         */
        private void startCreateFileTask(Bitmap result) {
            if (mUpdateCoverForOneTrack) {
                CategoryItem categoryItem = getCategoryItem();
                if (categoryItem.getType() == CATEGORY_TYPE.CATEGORY_TYPE_TRACKS
                        && mCover.getItemType() == CATEGORY_ITEM_TYPE
                        .CATEGORY_ITEM_TYPE_TRACK_COVER) {
                    try {
                        CoverCategoryItem coverByTrack =
                                (CoverCategoryItem) getMediaDB().getCategory(CATEGORY_TYPE
                                        .CATEGORY_TYPE_COVERS)
                                .addItem(null, categoryItem.toString());
                        CreateFileCacheTask cacheTask =
                                new CreateFileCacheTask(mDataTask, coverByTrack, result,
                                        mNeedRewriteFileCache);
                        BGThreadQueue.getInstance().addTask(cacheTask);
                    } catch (Throwable ignored) {

                    }
                    return;
                }
            }

            // -1 means no cover ID is known yet: a TRACK_COVER without a TRACK_CACHE entry
            // produces the name cover_id_-1_<size>.jpg here, and CreateFileCacheTask then creates
            // the mapping itself.
            int coverId = -1;
            CATEGORY_ITEM_TYPE type = mCover.getItemType();
            switch (type) {
                case CATEGORY_ITEM_TYPE_COVER:
                    coverId = mCover.getID();
                    break;
                case CATEGORY_ITEM_TYPE_TRACK_COVER:
                    int trackID = mCover.getID();
                    if (TRACK_CACHE.hasKey(trackID)) {
                        coverId = TRACK_CACHE.get(trackID);
                    }
                    break;
            }
            File cacheFile = new File(getCacheDirectory(),
                    String.format(Locale.US, COVER_FILE_FORMAT, coverId,
                            getImageSize()));
            if (FileUtils.isFileExist(cacheFile) && !mNeedRewriteFileCache) {
                return;
            }
            CreateFileCacheTask createFileCache =
                    new CreateFileCacheTask(mDataTask, mCover, result, mNeedRewriteFileCache);
            BGThreadQueue.getInstance().addTask(createFileCache);
        }

        /**
         * Tries the cover's file first and falls back to its embedded bytes when the file is
         * missing or cannot be decoded; both paths scale with FIT into the ImageSize's width and
         * height. Cancellation is checked after each decode, and a bitmap made for a cancelled
         * task is recycled at once.
         */
        @Override
        public Object run() {
            Bitmap bitmap = null;
            Size size = getImageSize().getSize();
            File coverFile = mCover.getFile();
            if (FileUtils.isFileExist(coverFile)) {
                bitmap = ScalingUtils
                        .getBitmap(coverFile, size.getWidth(), size.getHeight(), ScalingLogic.FIT);
                if (isCancelled()) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return null;
                }
                if (bitmap != null) {
                    return bitmap;
                }
            }
            byte[] coverData = mCover.getData();
            if (coverData != null) {
                bitmap = ScalingUtils
                        .getBitmap(coverData, size.getWidth(), size.getHeight(),
                                ScalingLogic.FIT);
                // Zero-length data is treated as an empty cover and not logged; only a failed
                // decode of real bytes dumps them as hex.
                if (bitmap == null && coverData.length > 0) {
                    CategoryItem category = getCategoryItem();
                    Logger.e("bitmap == null"
                            + " CategoryItem type= " + category.getType()
                            + " id= " + category.getID()
                            + " title= " + category.getTitle()
                            + " / " + mCover.toString()
                            + " coverData length= " + coverData.length
                            + " byte[] coverData= " + Logger.bytesToHex(coverData)
                    );
                }
                if (isCancelled()) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * Scales a finished bitmap and writes it into the cache folder under its cover ID, then
     * records which tracks use that cover and marks the item in CATEGORY_CACHE. BitmapBuildTask
     * queues it on BGThreadQueue, while the LastFm and URL tasks run it with perform().
     */
    private static final class CreateFileCacheTask extends BaseBgTask {
        @NonNull
        private final CoverCategoryItem mCover;
        @NonNull
        private final Bitmap mBitmap;
        /**
         * Not final: getCoverIDForCacheFile turns it on after creating a new cover item, so the
         * freshly named file is always written.
         */
        private boolean mNeedRewriteFile;

        CreateFileCacheTask(@NonNull final DataTask dataTask,
                            @NonNull final CoverCategoryItem cover, @NonNull final Bitmap bitmap,
                            final boolean needRewriteFile) {
            super(dataTask);
            mCover = cover;
            mBitmap = bitmap;
            mNeedRewriteFile = needRewriteFile;
        }

        /**
         * A COVER item uses its own ID. A TRACK_COVER item reuses the TRACK_CACHE entry for its
         * ID, or else creates a COVERS item titled from the CRC32 of the embedded bytes and the
         * size property, stores the mapping and returns the new ID. For example, CRC 305419896 and
         * size 1024 give the title 305419896_1024. The size is cast to int, so values beyond int
         * range wrap. No data, or any other item type, leaves -1 and throws.
         */
        private int getCoverIDForCacheFile() throws MediaDBException {
            int coverId = -1;
            final CATEGORY_ITEM_TYPE type = mCover.getItemType();
            switch (type) {
                case CATEGORY_ITEM_TYPE_COVER:
                    coverId = mCover.getID();
                    break;
                case CATEGORY_ITEM_TYPE_TRACK_COVER:
                    int trackID = mCover.getID();
                    if (TRACK_CACHE.hasKey(trackID)) {
                        coverId = TRACK_CACHE.get(trackID);
                    } else {
                        byte[] data = mCover.getData();
                        if (data != null) {
                            CRC32 crc = new CRC32();
                            crc.update(data);
                            long size = mCover.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY
                                    .CATEGORY_ITEM_PROPERTY_SIZE);
                            String title = crc.getValue() + "_" + (int) size;
                            CoverCategoryItem coverItem = (CoverCategoryItem) getMediaDB()
                                    .getCategory(CATEGORY_TYPE.CATEGORY_TYPE_COVERS)
                                    .addItem(null, title);
                            mNeedRewriteFile = true;
                            if (DEBUG) {
                                Logger.d(TAG, "add cover Title= " + title + " " + coverItem);
                            }
                            // The mapping is stored before the file is written, so it remains even
                            // if the write later fails.
                            TRACK_CACHE.put(trackID, coverItem.getID());
                            coverId = coverItem.getID();
                        }
                    }
                    break;
            }
            if (coverId == -1) {
                throw new MediaDBException("Not found cover");
            }
            return coverId;
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        /**
         * Runs whether or not a file was written. For a plain COVER, a track item maps its own ID
         * to the cover. Any other item gets the cover attached, and its leaf tracks, fetched at
         * real-time priority, are passed to TRACK_CACHE with the cover ID; a MediaDBException
         * there is dropped. The file result is then posted and the item marked, so a failed write
         * is not retried until deactivatePlugin clears the bits.
         */
        @Override
        public void onFinished(AbstractBgTask abstractBgTask, Object result) {
            CategoryItem categoryItem = getCategoryItem();
            if (mCover.getItemType() == CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_COVER) {
                if (categoryItem.getType() == CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
                    TRACK_CACHE
                            .put(categoryItem.getID(), mCover.getID());
                } else {
                    try {
                        categoryItem.setCover(mCover);
                        TRACK_CACHE
                                .put(categoryItem.getTracks
                                        (CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                                                OPERATION_PRIORITY
                                                        .OPERATION_PRIORITY_REAL_TIME), mCover
                                        .getID());
                    } catch (MediaDBException ignored) {
                    }
                }
            }
            super.onFinished(abstractBgTask, result);
            setBuildedCache(categoryItem);

            if (DEBUG) {
                Logger.d(TAG, String.format(Locale.US, "%s cache file, %s ID=%d, " +
                                "Title=%s, cache file= %s", result != null ? "create" : "NOT " +
                                "create",
                        categoryItem.getType(), categoryItem.getID(), categoryItem.getTitle(),
                        result));
            }
        }

        /**
         * Returns the written File, or null when the write is skipped or fails; if the file exists
         * and no rewrite is needed, the task cancels itself. The scaled copy is recycled in
         * finally, but mBitmap is not, because that same object was posted to the targets.
         */
        @Nullable
        @Override
        public Object run() {
            Bitmap bitmap = null;
            File res = null;
            try {
                int coverId = getCoverIDForCacheFile();
                File cacheFile = getCacheByCoverID(coverId);
                if (FileUtils.isFileExist(cacheFile)
                        && !mNeedRewriteFile) {
                    cancel();
                    return res;
                }
                Size size = getImageSize().getSize();
                bitmap = ScalingUtils.createScaledBitmap(mBitmap, size.getWidth(), size.getHeight(),
                        ScalingLogic.FIT);
                res = FileUtils.writeFileOn(bitmap, cacheFile);
            } catch (OutOfMemoryError | Exception e) {
                Logger.e("Not save bitmap: " + e.getMessage());
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            return res;
        }

        /**
         * Uses the same name rule as getCacheFileByCoverID but skips the existence check, because
         * it names the file about to be written.
         */
        private File getCacheByCoverID(int coverId) {
            return
                    new File(getCacheDirectory(),
                            String.format(Locale.US, COVER_FILE_FORMAT, coverId,
                                    getImageSize()));
        }
    }
}
