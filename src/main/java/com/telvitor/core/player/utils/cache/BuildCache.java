/*
 * Builds and loads cover bitmaps for media DB category items and keeps scaled JPEG copies in a
 * cover folder as a file cache. The static addTask methods queue a BuildCache only while the media
 * DB's isScanned() is false and the item's bit is unset in a per-category BitSet. A "show" task
 * goes on the first background stack and a "save or search" task goes on the second. run() prefers
 * an existing cache file; otherwise a show task decodes the cover and queues a save task, and the
 * save task writes the cache file or fetches a cover from a URL or through LastFmGetCover. The
 * nested CacheBuilder performs the scaling and the file writes.
 */
package com.telvitor.core.player.utils.cache;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvitor.core.player.App;
import com.telvitor.core.player.bg.AbstractBgTask;
import com.telvitor.core.player.bg.BGThread1Stack;
import com.telvitor.core.player.bg.BGThread2Stack;
import com.telvitor.core.player.bg.BgTaskListener;
import com.telvitor.core.player.utils.FileUtils;
import com.telvitor.core.player.utils.ScalingUtilities;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.tunein.impl.CoverImpl;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The task is its own listener, because the constructor calls setListener(this), so the four
 * callbacks below react to this task's own lifecycle and forward the outcome to mCoverTask.
 */
public class BuildCache extends AbstractBgTask implements BgTaskListener {
    public static final String TAG = BuildCache.class.getSimpleName();
    /**
     * The final cache file is named by cover id, so cover id 42 gives "cover_id_42.jpg".
     */
    public static final String COVER_FILE_FORMAT = "cover_id_%d.jpg";
    /**
     * The temporary file is named by album id, because an album may not have a cover record, and
     * so no cover id, until saveBitmapByAlbum creates one.
     */
    public static final String TEMP_FILE_FORMAT = "_tmp.cover_album_id_%d.jpg";
    private CoverTask mCoverTask;
    /**
     * This is false for tasks queued by addTaskShowCover on the first stack and true for tasks
     * queued by addTaskSaveCacheOrSearchCover on the second; run() branches on it.
     */
    private boolean mIsSaveCacheCover = true;

    /**
     * Scales bitmaps and writes them to cache files; it reads the media DB once, when it is
     * constructed.
     */
    public static class CacheBuilder {

        private IMediaDB mMediaDB;

        public CacheBuilder() {
            mMediaDB = App.getPlayerManager().getMediaDB();
        }

        /**
         * Returns null while isScanned() is true. An empty or null artistTitle makes the album the
         * lookup key; otherwise the artist title is used. The only caller shown passes null.
         */
        public File createCacheWithLastFM(Album album, String artistTitle) {
            if (App.getPlayerManager().getMediaDB().isScanned())
                return null;

            Bitmap bitmap;
            if (TextUtils.isEmpty(artistTitle)) {
                bitmap = new LastFmGetCover(album).getCover();
            } else {
                bitmap = new LastFmGetCover(artistTitle).getCover();
            }

            return saveBitmapByAlbum(album, bitmap);
        }

        /**
         * The bitmap is first written under the temp name because the cover id is not yet known.
         * If the album has no cover, one is added with data "album_id_<id>" (album 7 gives
         * "album_id_7"). The temp file is then moved to cover_id_<coverId>.jpg. Returns null when
         * the bitmap is null, the write or move fails, or the DB throws.
         */
        public File saveBitmapByAlbum(Album album, Bitmap bitmap) {
            if (bitmap == null)
                return null;

            File fileTemp = new File(getCoverFolder(), String.format(BuildCache.TEMP_FILE_FORMAT, album.getID()));
            File bmpFile = saveBitmap(bitmap, fileTemp, CoverTask.mImageSize);
            if (!isFileExist(bmpFile))
                return null;

            Cover cover = null;
            Cover newCover = null;
            StringBuilder result = new StringBuilder("[save into MediaDB]");

            try {
                cover = album.getCover();
                if (cover == null) {
                    String coverData = "album_id_" + album.getID();
                    newCover = mMediaDB.addCover(coverData);
                    result.append(" [create cover into mediaDB]: ").append(newCover.toString()).
                            append(" [album]: id=").append(album.getID()).
                            append(" title= ").append(album.getTitle()).
                            append(" artistTitle= ").append(album.getArtist().getTitle());
                }

                // An existing cover names the file; otherwise the cover just added does.
                File fileCache = BuildCache.getCoverFile(cover != null ? cover : newCover);
                result.append(" [file cache]: ");
                if (FileUtils.moveFile(bmpFile, fileCache)) {
                    result.append(fileCache.getAbsoluteFile());
                    // Only a newly created cover still has to be linked to the album and persisted
                    // with sync(); an existing cover is already attached.
                    boolean isNotEqual = cover == null;
                    if (isNotEqual) {
                        album.setCover(newCover);
                        mMediaDB.sync();
                        try {
                            // Pauses 100 ms after the sync. An interrupt is only logged, and the
                            // method still returns the moved file.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                        result.append(" save.");
                    }
                    if (Logger.DEBUG) {
                        Logger.i(result.toString());
                    }

                    return fileCache;
                } else {
                    result.append(" not moveFile");
                }
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }

            if (Logger.DEBUG) {
                Logger.d(result.toString());
            }

            return null;
        }

        /**
         * The uri is passed to LastFmGetCover, and the decoded result is saved under the cover's
         * id name. Returns null when no bitmap is produced or the save fails.
         */
        public File createCacheWithURL(CoverTask coverTask, Cover cover, String uri) {
            File cacheFile = null;
            Bitmap bitmap = new LastFmGetCover(uri).getCover();
            if (bitmap != null) {
                cacheFile = saveBitmapByCover(coverTask, cover, bitmap);
            }

            return cacheFile;
        }


        /**
         * Writes straight to the final cover_id name, because the cover id is already known.
         * coverTask is used only for debug logging and may be null.
         */
        private File saveBitmapByCover(CoverTask coverTask, Cover cover, Bitmap bitmap) {
            if (bitmap == null)
                return null;

            File file = new File(getCoverFolder(), String.format(COVER_FILE_FORMAT, cover.getID()));
            file = saveBitmap(bitmap, file, CoverTask.mImageSize);

            if (isFileExist(file)) {
                if (Logger.DEBUG) {
                    String msg = "";
                    if (coverTask != null && coverTask.getCategoryItem() != null) {
                        msg += " itemId= " + coverTask.getCategoryItem().getID();
                        msg += " itemTitle= " + coverTask.getCategoryItem().getTitle();
                    }
                    Logger.d(TAG, "[create cache] " + msg);
                }
                return file;
            }
            return null;
        }


        /**
         * Scales the bitmap to fit CoverTask.mImageSize and writes it to file. The finally block
         * always recycles the input bitmap, so callers must not draw it afterwards. Returns the
         * written file, or null on an OutOfMemoryError (which also requests a GC) or any other
         * exception.
         */
        private File saveBitmap(@NonNull Bitmap bitmap, @NonNull File file, @NonNull ImageSize requestedImageSize) {
            Bitmap newScaleBitmap = null;
            File result = null;
            try {
                newScaleBitmap = ScalingUtilities.createScaledBitmap(bitmap, requestedImageSize.getWidth(), requestedImageSize.getHeight(), ScalingUtilities.ScalingLogic.FIT);
                if (newScaleBitmap != null) {
                    result = FileUtils.writeFileOn(newScaleBitmap, file);
                }
            } catch (OutOfMemoryError ex) {
                Logger.e(TAG, ex.getMessage());
                System.gc();
            } catch (Exception ex) {
                Logger.e(TAG, ex.getMessage(), ex);
            } finally {
                bitmap.recycle();
                if (newScaleBitmap != null) {
                    newScaleBitmap.recycle();
                }
            }

            return result;
        }

    }

    /**
     * Decodes the file at a reduced size, then scales it to fit mImageSize and recycles the
     * intermediate bitmap. Returns null for an empty path, a missing file, a decode failure or an
     * OutOfMemoryError.
     */
    public static Bitmap getBitMapWithFile(String coverFile) {
        Bitmap bitmap = null;
        File file = TextUtils.isEmpty(coverFile) ? null : new File(coverFile);

        if (file != null && file.exists()) {
            Bitmap unscaledBitmap = null;
            try {
                unscaledBitmap = ScalingUtilities.decodeFile(file, CoverTask.mImageSize.getWidth(), CoverTask.mImageSize.getHeight(), ScalingUtilities.ScalingLogic.FIT);
                if (unscaledBitmap != null) {
                    bitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, CoverTask.mImageSize.getWidth(), CoverTask.mImageSize.getHeight(), ScalingUtilities.ScalingLogic.FIT);
                }
            } catch (OutOfMemoryError e) {
                Logger.e(TAG, e.getMessage());
                System.gc();
            } finally {
                if (unscaledBitmap != null) {
                    unscaledBitmap.recycle();
                }
            }
        }
        return bitmap;
    }


    /**
     * Uses the same two-step decode-then-scale as getBitMapWithFile, but from stored bytes;
     * returns null when decoding yields nothing.
     */
    public static Bitmap getBitMapWithArray(byte[] coverData) {
        Bitmap newScaleBitmap;
        Bitmap unscaledBitmap = ScalingUtilities.decodeByteArray(coverData, CoverTask.mImageSize.getWidth(), CoverTask.mImageSize.getHeight(),
                ScalingUtilities.ScalingLogic.FIT);

        newScaleBitmap = null;
        if (unscaledBitmap != null) {
            newScaleBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, CoverTask.mImageSize.getWidth(), CoverTask.mImageSize.getHeight(),
                    ScalingUtilities.ScalingLogic.FIT);
        }

        return newScaleBitmap;
    }


    /**
     * Holds one BitSet per category type, with bit N set once a save task has tried to build a
     * cache for item id N, whether or not it succeeded. The map is static and shared by every
     * task; item ids serve as bit indexes, so a negative id would make BitSet throw
     * IndexOutOfBoundsException.
     */
    private static Map<IMediaDB.CATEGORY_TYPE, BitSet> mSetCacheForCategory = new HashMap<IMediaDB.CATEGORY_TYPE, BitSet>();

    /**
     * Clears the queued tasks on both stacks; unlike cancelTasks, it leaves the per-category bits
     * untouched.
     */
    public static void init() {
        BGThread1Stack.getInstance().clean();
        BGThread2Stack.getInstance().clean();
    }

    public BuildCache(CoverTask coverTask, boolean isSaveCacheCover) {
        mCoverTask = coverTask;
        mIsSaveCacheCover = isSaveCacheCover;
        this.setListener(this);
    }

    /**
     * Returns true only when the item's bit is set; a type with no BitSet yet counts as not
     * attempted.
     */
    private static boolean isNotBuildCache(CoverTask task) {
        CategoryItem item = task.getCategoryItem();
        IMediaDB.CATEGORY_TYPE type = item.getType();
        if (mSetCacheForCategory.get(type) == null)
            return false;

        return mSetCacheForCategory.get(type).get(item.getID());
    }

    /**
     * Creates the type's BitSet on first use, then marks the item's id.
     */
    private static void setNotBuildCache(CoverTask task) {
        CategoryItem item = task.getCategoryItem();
        IMediaDB.CATEGORY_TYPE type = item.getType();
        if (mSetCacheForCategory.get(type) == null)
            mSetCacheForCategory.put(type, new BitSet());
        mSetCacheForCategory.get(type).set(item.getID());
    }

    /**
     * Returns true when a show task was queued on the first stack, and false while isScanned() is
     * true or the item is already marked.
     */
    public static boolean addTaskShowCover(CoverTask coverTask) {
        boolean result = false;
        if (!App.getPlayerManager().getMediaDB().isScanned()) {
            if (!isNotBuildCache(coverTask)) {
                result = true;
                BuildCache buildCache = new BuildCache(coverTask, false);
                BGThread1Stack.getInstance().addTask(buildCache);
            }
        }
        return result;
    }

    /**
     * Applies the same gating as addTaskShowCover, but queues a saving task on the second stack.
     */
    public static boolean addTaskSaveCacheOrSearchCover(CoverTask coverTask) {
        boolean result = false;
        if (!App.getPlayerManager().getMediaDB().isScanned()) {
            if (!isNotBuildCache(coverTask)) {
                result = true;
                BuildCache buildCache = new BuildCache(coverTask, true);
                BGThread2Stack.getInstance().addTask(buildCache);
            }
        }
        return result;

    }

    /**
     * A track resolves its album and re-enters this method with it, which the albums case handles
     * when the album's type is CATEGORY_TYPE_ALBUMS. Java monitors are reentrant, so the nested
     * call on this synchronized method does not block. Any other type returns null.
     */
    private synchronized File buildLastFmCoverCacheFile(CategoryItem item) {
        File currentFileCache = null;
        switch (item.getType()) {
            case CATEGORY_TYPE_TRACK:
                Album album = null;
                try {
                    album = ((Track) item).getAlbum();
                    currentFileCache = buildLastFmCoverCacheFile(album);
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
                break;
            case CATEGORY_TYPE_ALBUMS:
                album = (Album) item;
                currentFileCache = new CacheBuilder().createCacheWithLastFM(album, null);
                break;
            default:
                break;
        }

        return currentFileCache;
    }


    /**
     * Cancels both stacks and clears every BitSet so all items can be queued again; the map keeps
     * its entries.
     */
    public static void cancelTasks() {
        BGThread1Stack.cancelBGThread1Stack();
        BGThread2Stack.cancelBGThread2Stack();
        for (IMediaDB.CATEGORY_TYPE type : mSetCacheForCategory.keySet()) {
            mSetCacheForCategory.get(type).clear();
        }
    }

    /**
     * Cancels the task immediately if the CoverTask already asks for cancellation.
     */
    @Override
    public void onStarted(AbstractBgTask task) {
        if (mCoverTask.isNeedCancel()) {
            cancel();
        }
    }

    @Override
    public void onProgressUpdate(AbstractBgTask task, Object o) {
    }

    /**
     * Passes mCoverTask to its listener's onUpdate; the result object o is ignored.
     */
    @Override
    public void onFinished(AbstractBgTask task, Object o) {
        mCoverTask.getListener().onUpdate(mCoverTask);
    }

    /**
     * Lets the CoverTask clean up after any cancel() issued in run() or onStarted.
     */
    @Override
    public void onCancelled(AbstractBgTask task) {
        mCoverTask.cleanTask();
    }

    /**
     * Tries the file named by cover.getFullName() first, then decodes and scales the cover's
     * stored bytes. Returns null if cancellation is requested, the cover is null, both sources
     * fail, the DB throws, or memory runs out. Non-empty bytes that fail to decode are logged
     * together with the item and a hex dump.
     */
    private Bitmap getBitmapByCover(Cover cover) {
        Bitmap bitmap = null;
        if (!mCoverTask.isNeedCancel() && cover != null) {
            bitmap = getBitMapWithFile(cover.getFullName());
            if (bitmap == null) {
                byte[] coverData = null;
                Bitmap unscaledBitmap = null;
                Bitmap newScaleBitmap = null;
                try {
                    if (!mCoverTask.isNeedCancel()) {
                        coverData = cover.getData();
                        unscaledBitmap = ScalingUtilities.decodeByteArray(coverData, CoverTask.mImageSize.getWidth(), CoverTask.mImageSize.getHeight(),
                                ScalingUtilities.ScalingLogic.FIT);

                        newScaleBitmap = null;
                        if (unscaledBitmap != null) {
                            newScaleBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, CoverTask.mImageSize.getWidth(), CoverTask.mImageSize.getHeight(),
                                    ScalingUtilities.ScalingLogic.FIT);
                        }
                        bitmap = newScaleBitmap;
                        if (bitmap == null) {
                            if (coverData.length > 0) {
                                CategoryItem item = mCoverTask.getCategoryItem();
                                Logger.e("bitmap == null CategoryItem type= " + item.getType()
                                        + " id= " + item.getID() + " title= " + item.getTitle()
                                        + " / " + cover.toString() + " coverData length= " + coverData.length + " byte[] coverData= " + Logger.bytesToHex(coverData)
                                );
                            }
                        }
                    }
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage());
                } catch (OutOfMemoryError ex) {
                    Logger.e(TAG, ex.getMessage());
                    bitmap = null;
                    System.gc();
                } finally {
                    if (unscaledBitmap != null) {
                        unscaledBitmap.recycle();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * A COVERS item is its own cover; any other item is asked for its cover. The path
     * cover_id_<id>.jpg is returned whether or not that file exists, and null is returned for a
     * null item, a missing cover or a DB exception.
     */
    public static File getCoverFile(CategoryItem categoryItem) {
        File file = null;
        if (categoryItem != null) {
            Cover cover = null;
            if (categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS)
                cover = (Cover) categoryItem;
            else
                try {
                    cover = categoryItem.getCover();
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }

            if (cover != null)
                file = new File(getCoverFolder(), String.format(COVER_FILE_FORMAT, cover.getID()));
        }

        return file;
    }

    /**
     * Any Throwable from the plugin lookup falls back to an app cache subfolder named
     * "temp-caver-dir".
     */
    private static File getCoverFolder() {
        File file;
        try {
            file = App.getPlayerManager().getPluginId().getCoverFolder();
        } catch (Throwable t) {
            file = FileUtils.getAppCacheDir("temp-caver-dir");
        }
        return file;
    }

    private static boolean isFileExist(File file) {
        return file != null && file.exists();
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    /**
     * Returns mCoverTask, a cache File, or null after calling cancel(). For example, a show task
     * with no cache file decodes the cover, sets the bitmap and queues a save task. That save task
     * decodes the cover again, writes cover_id_<id>.jpg, marks the item, and reloads its bitmap
     * from the new file.
     */
    @Override
    public Object run() {
        final Object result;
        // An existing cache file wins over every other source, and its bitmap is reloaded at the
        // cover size.
        File currentFileCache = getCoverFile(mCoverTask.getCategoryItem());
        if (isFileExist(currentFileCache)) {
            mCoverTask.setBitmap(getBitMapWithFile(currentFileCache.getAbsolutePath()));
            result = mCoverTask;
        } else if (isNotBuildCache(mCoverTask)) {
            result = mCoverTask;
        } else {
            Cover cover = null;
            try {
                // A DB failure leaves cover null, which getBitmapByCover turns into a null bitmap.
                cover = mCoverTask.getCategoryItem().getCover();
            } catch (MediaDBException e) {
            }

            if (!mIsSaveCacheCover) {
                if (!mCoverTask.isNeedCancel()) {
                    Bitmap bitmap = getBitmapByCover(cover);
                    if (bitmap != null) {
                        if (!mCoverTask.isNeedCancel()) {
                            mCoverTask.setBitmap(bitmap);
                            if (!mCoverTask.isNeedCancel()) {
                                // A fresh CoverTask gives the save task its own state. The call
                                // may still decline to queue if the DB is scanning or the item is
                                // already marked.
                                addTaskSaveCacheOrSearchCover(new CoverTask(mCoverTask.getContext(), mCoverTask.getCategoryItem(), mCoverTask.getListener(), mCoverTask.getViewHolder()));
                                result = mCoverTask;
                            } else {
                                cancel();
                                result = null;
                            }
                        } else {
                            cancel();
                            result = null;
                        }
                    } else {
                        // With no decodable cover, the save task is left to search a URL or
                        // LastFmGetCover, and this task cancels so that onCancelled cleans up.
                        addTaskSaveCacheOrSearchCover(new CoverTask(mCoverTask.getContext(), mCoverTask.getCategoryItem(), mCoverTask.getListener(), mCoverTask.getViewHolder()));
                        cancel();
                        result = null;
                    }
                } else {
                    cancel();
                    result = null;
                }
            } else {
                if (!mCoverTask.isNeedCancel()) {
                    Bitmap bitmap = getBitmapByCover(cover);
                    if (bitmap != null) {
                        File cacheFile = getCoverFile(cover);
                        if (cacheFile != null) {
                            // saveBitmap recycles bitmap, so the task's bitmap is reloaded from
                            // the written file below instead of reused.
                            cacheFile = new CacheBuilder().saveBitmap(bitmap, cacheFile, CoverTask.mImageSize);
                            if (Logger.DEBUG) {
                                String msg = "";
                                if (mCoverTask != null && mCoverTask.getCategoryItem() != null) {
                                    msg += " itemId= " + mCoverTask.getCategoryItem().getID();
                                    msg += " itemTitle= " + mCoverTask.getCategoryItem().getTitle();
                                }
                                Logger.d(TAG, "[create cache] " + msg);
                            }
                        }
                        // The item is marked before success is known, so a failed item is not
                        // queued again until cancelTasks clears the bits.
                        setNotBuildCache(mCoverTask);
                        if (isFileExist(cacheFile)) {
                            mCoverTask.setCacheFile(cacheFile);
                            mCoverTask.setBitmap(getBitMapWithFile(cacheFile.getAbsolutePath()));
                            result = cacheFile;
                        } else {
                            cancel();
                            result = null;
                        }
                    } else // bitmap = null
                    {
                        if (!mCoverTask.isNeedCancel()) {
                            if (cover != null && cover.getFullName() != null
                                    && (cover.getFullName().startsWith("http://") || cover.getFullName().startsWith("https://"))) {
                                currentFileCache = new CacheBuilder().createCacheWithURL(mCoverTask, cover, cover.getFullName());
                                // A retry with getAltFullName() happens only for CoverImpl covers
                                // whose first URL produced no file.
                                if (!isFileExist(currentFileCache) && cover instanceof CoverImpl) {
                                    currentFileCache = new CacheBuilder().createCacheWithURL(mCoverTask, cover, ((CoverImpl) cover).getAltFullName());
                                }
                            } else {
                                // Non-URL covers fall back to the LastFm route, which produces a
                                // file only for track and album items.
                                currentFileCache = buildLastFmCoverCacheFile(mCoverTask.getCategoryItem());
                            }

                            // The item is marked whether or not a file was produced, as on the
                            // save path above.
                            setNotBuildCache(mCoverTask);

                            if (isFileExist(currentFileCache)) {
                                mCoverTask.setCacheFile(currentFileCache);
                                mCoverTask.setBitmap(getBitMapWithFile(currentFileCache.getAbsolutePath()));
                                result = currentFileCache;
                            } else {
                                cancel();
                                result = null;
                            }
                        } else {
                            cancel();
                            result = null;
                        }

                    }
                } else {
                    cancel();
                    result = null;
                }
            }

        }

        return result;
    }

}
