/*
 * Wraps a native media database behind a single long handle that the constructor opens and close
 * zeroes. Most operations are synchronized on the instance and check that the handle is non-zero,
 * throwing MediaDBException NOT_INITIALIZED otherwise. They turn enum arguments into native
 * integer codes, and many of them turn a native -1 or null result into NATIVE_ERROR. rescan scans
 * the directory given to setMediaPath and then syncs. It sets mIsScanning under the lock but does
 * the work outside it, and while the flag is set addCategoryItem and close refuse to run. A few
 * cache and parent-lookup helpers skip the checks and call native code directly.
 */
package com.telvitor.db.localdb;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.FileNotFoundException;
import java.io.Serializable;


final class MediaDB implements Serializable {
    public static final String TAG = MediaDB.class.getSimpleName();
    /**
     * Charset name handed to nativeOpen when the constructor receives a null encoding; a warning
     * is logged whenever it is used.
     */
    private static final String DEFAULT_ENCODING = "windows-1251";

    /**
     * Sort types for getItems functions
     */
    private static final int SORT_TYPE_NONE = -1;
    private static final int SORT_TYPE_FILENAME = 1;
    private static final int SORT_TYPE_TRACKNUM = 2;
    private static final int SORT_TYPE_ALBUM = 3;
    private static final int SORT_TYPE_LAST_TIME_LISTEN = 4;
    private static final int SORT_TYPE_LISTEN_COUNT = 5;
    private static final int SORT_TYPE_RATE = 6;
    /**
     * TITLE is 0 and NONE is -1, so 0 is a real sort order here, not "unsorted".
     */
    private static final int SORT_TYPE_TITLE = 0;
    private final String mDBPath;
    /**
     * Native handle returned by nativeOpen; 0 means never opened or already closed, and every
     * guarded method checks it before calling native code.
     */
    private long mMediaDBInstance;
    /**
     * Root directory that rescan walks; null until setMediaPath is called, and rescan does nothing
     * while it is null.
     */
    private String mMediaPath;
    /**
     * Set only by rescan for the duration of a scan; addCategoryItem and close refuse to proceed
     * while it is true.
     */
    private boolean mIsScanning = false;
    /**
     * Static, so the first MediaDB constructed loads the native library and later instances skip
     * loadLibrary.
     */
    private static boolean mLoaded = false;

    /**
     * Loads the native library once, then creates the database folder and opens the native handle.
     * When FileNotFoundException is caught it is only logged and the handle stays 0. The object is
     * still built, but isReadyForOperation returns false and every guarded call throws
     * NOT_INITIALIZED.
     */
    public MediaDB(String dbPath, String encoding) {
        if (!mLoaded) {
            System.loadLibrary("aalinqmediadb");
        }
        // Reached only if loadLibrary did not throw, so a failed load is attempted again by the
        // next constructor.
        mLoaded = true;

        if (encoding == null) {
            encoding = DEFAULT_ENCODING;
            Logger.w(TAG, "Encoding is not provided, use default: " + DEFAULT_ENCODING);
        }

        this.mDBPath = dbPath;

        try {
            // Runs before nativeOpen so the directory exists when the native side opens the path.
            FileUtils.createFolderIfNotExists(dbPath);
            mMediaDBInstance = nativeOpen(dbPath, encoding);
            if (Logger.DEBUG) {
                Logger.i("[open] encoding= " + encoding + " path= " + dbPath);
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Translate from Java sort type to native sort type
     *
     * @param sortType IMediaDB.CATEGORY_SORT_TYPE
     * @return native sort type, SORT_TYPE_NONE for unsupported types
     */
    private static int getNativeSortType(IMediaDB.CATEGORY_SORT_TYPE sortType) {
        // Compares by reference, so a null sortType, like any value not listed, yields
        // SORT_TYPE_NONE (-1). Example: CATEGORY_SORT_TYPE_ALBUM maps to 3 and
        // CATEGORY_SORT_TYPE_TITLE to 0.
        if (sortType == IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE)
            return SORT_TYPE_NONE;
        else if (sortType == IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FILENAME) {
            return SORT_TYPE_FILENAME;
        } else if (sortType == IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_ALBUM) {
            return SORT_TYPE_ALBUM;
        } else if (sortType == IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TITLE) {
            return SORT_TYPE_TITLE;
        } else if (sortType == IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_LAST_TIME_LISTENED) {
            return SORT_TYPE_LAST_TIME_LISTEN;
        }
        return SORT_TYPE_NONE;
    }

    /**
     * The returned handle is stored in mMediaDBInstance; every other native method takes that
     * handle as its first argument.
     */
    protected static native long nativeOpen(String dbPath, String encoding);

    protected static native int nativeScanDirectory(long instance, String path);

    protected static native int[] nativeGetItemsByParent(long instance, int parentId);

    /**
     * Overload used by the parent-based getItems: category codes come from getValue(), the sort
     * code from getNativeSortType, and retrieveType is 0 or 1.
     */
    protected static native int[] nativeGetItemsByParent(long instance, int type, int parentId, int childType, int sortType, int retrieveType, IMediaDB.SearchFilter filter);

    protected static native void nativeRemoveTrack(long instance, int id);

    protected static native void nativeRemovePlaylist(long instance, int id);

    protected static native int nativeAddCacheItem(long instance, String filename, int length, int parentDirID, int type);

    protected static native int nativeAddPlaylist(long instance, String caption, String description);

    protected static native int nativeAddCover(long instance, String cover);

    protected static native int nativeAddTrack(long instance, String url, String title, String artist, String album,
                                               String genre, String composer, int length, int year, int bookmark, int rate);

    protected static native int nativeSetItemPropertyString(long instance, int type, int id, int property, String value);

    protected static native int nativeSetItemMeta(long instance, int type, int id, String meta);

    protected static native int nativeSetItemProperty(long instance, int type, int id, int property, int value);

    protected static native int nativeSetPlaylistTracks(long instance, int playlistID, int[] tracksID);

    protected static native int nativeClose(long instance);

    protected static native int nativeFindTrackID(long instance, String artist, String title);

    protected static native int nativeSync(long instance);

    protected static native int[] nativeSearch(long instance, int type, String pattern, int flags);

    protected static native int[] nativeGetItems(long instance, int type, int sortType, IMediaDB.SearchFilter filter);

    protected static native int[] nativeAlphabetIndex(long instance, int type);

    /**
     * Writes into the passed CategoryItem; getItem treats a -1 return as failure.
     */
    protected static native int nativeGetItem(long instance, int type, int id, CategoryItem item);

    protected static native void nativeRemoveCacheItem(long instance, int id);

    protected static native byte[] nativeGetEmbeddedCover(long instance, int trackId);

    /**
     * Scan directory for new data
     *
     * @param path directory to scan
     * @throws MediaDBException
     */
    private int scanDirectory(String path) throws MediaDBException {
        // rescan calls this without holding the monitor, so other synchronized calls are not held
        // up for the length of a scan. The native result is returned unchecked, and rescan
        // discards it.
        if (!isReadyForOperation())
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        if (mMediaDBInstance == 0)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        return nativeScanDirectory(mMediaDBInstance, path);
    }

    int addCacheItem(String filename, int length, int offset, int type) {
        // Unlike the guarded methods, forwards the handle without checking it and returns the
        // native result without mapping -1 to an exception; MediaDBCache.addCacheItem calls it.
        return nativeAddCacheItem(mMediaDBInstance, filename, length, offset, type);
    }

    /**
     * Add item to one category (playlist or cover)
     *
     * @param category creating item type
     * @param caption  name for playlist
     * @param content  playlist description or cover
     * @return id for created item
     * @throws MediaDBException
     */
    synchronized int addCategoryItem(IMediaDB.CATEGORY_TYPE category, String caption, String content) throws MediaDBException {
        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        int ret = -1;

        // Checked before the scan state, so a null content is reported as invalid input even
        // during a scan; caption is never checked and covers ignore it.
        if (content == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        // Inserts are refused while rescan is running; the exception carries the category name.
        if (mIsScanning) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_ADD_CATEGORY_ITEM_AT_SCANNING, category.toString());
        }

        // A null category throws NullPointerException at this switch; only playlists and covers
        // are accepted, and every other category gets NOT_SUPPORTED.
        switch (category) {
            case CATEGORY_TYPE_PLAYLISTS:
                ret = nativeAddPlaylist(mMediaDBInstance, caption, content);
                break;
            case CATEGORY_TYPE_COVERS:
                ret = nativeAddCover(mMediaDBInstance, content);
                break;
            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        // Either native insert signals failure with -1; any other value is the new item's id.
        if (ret == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }

        return ret;
    }

    /**
     * Add track to database
     *
     * @param url      FS path to track
     * @param title
     * @param artist
     * @param album
     * @param genre
     * @param composer = author
     * @param length
     * @param year
     * @param bookmark for restoring last position
     * @param rate
     * @return track id
     * @throws MediaDBException
     */
    synchronized public int addTrack(String url, String title, String artist, String album,
                                     String genre, String composer, int length, int year, int bookmark, int rate)
            throws MediaDBException {
        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        int ret = -1;

        // All six strings are required; the numeric fields length, year, bookmark and rate are
        // passed through unchecked.
        if (url == null || title == null || artist == null
                || album == null || genre == null || composer == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        ret = nativeAddTrack(mMediaDBInstance, url, title, artist, album, genre, composer, length, year, bookmark, rate);

        if (ret == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }

        return ret;
    }

    synchronized public void close() {
        // Throws an unchecked exception during a scan instead of waiting for the scan to finish.
        if (mIsScanning)
            throw new RuntimeException("MediaDB not close, MediaDB is scanning");
        if (mMediaDBInstance != 0) {
            nativeClose(mMediaDBInstance);
        }
        // Zeroing makes close repeatable and turns every later guarded call into NOT_INITIALIZED
        // and sync into a no-op; the nativeClose result is ignored.
        mMediaDBInstance = 0;
    }

    /**
     * Find track id by artist and track title
     *
     * @param artist for search
     * @param title  track title for search
     * @return id for found track
     * @throws MediaDBException
     */
    synchronized int findTrackID(String artist, String title) throws MediaDBException {
        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (artist == null || title == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        // No native return value is treated as an error here, unlike addTrack's -1; the caller
        // gets the raw result.
        return nativeFindTrackID(mMediaDBInstance, artist, title);
    }


    synchronized int[] getAlphabetIndex(IMediaDB.CATEGORY_TYPE category) throws MediaDBException {
        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (category == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        // Passes the enum's ordinal position, whereas getItem and getItems pass getValue(); a null
        // array from native code becomes NATIVE_ERROR.
        int[] ret = nativeAlphabetIndex(mMediaDBInstance, category.ordinal());

        if (ret == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }

        return ret;
    }

    String getDBPath() {
        return mDBPath;
    }

    synchronized byte[] getEmbeddedCover(int trackid) throws MediaDBException {
        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        // A null array from native code becomes NATIVE_ERROR, so callers get an exception rather
        // than null when no cover bytes come back.
        byte[] ret = nativeGetEmbeddedCover(mMediaDBInstance, trackid);

        if (ret == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }

        return ret;
    }

    /**
     * Getting data for item
     *
     * @param type item type
     * @param id   item id
     * @param item output item data structure
     * @return filled item data structure
     */
    synchronized public CategoryItem getItem(IMediaDB.CATEGORY_TYPE type, int id, CategoryItem item) throws MediaDBException {
        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        // Native code writes into the caller's item, and that same object is returned; a null type
        // throws NullPointerException at getValue().
        if (nativeGetItem(mMediaDBInstance, type.getValue(), id, item) == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }

        return item;
    }

    /**
     * get items IDs by category
     *
     * @param type type of items for return
     * @return items IDs
     */
    public int[] getItems(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        // Defaults to title order (native code 0) with no filter.
        return getItems(type, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TITLE, null);
    }

    /**
     * get items IDs by parent ID
     *
     * @param parentID id items parent
     * @return array of items IDs
     */
    int[] getItemsByParent(int parentID) {
        // Unguarded: uses the two-argument native overload with no handle check and returns the
        // native array unchanged.
        return nativeGetItemsByParent(mMediaDBInstance, parentID);
    }

    String getMediaPath() {
        return mMediaPath;
    }

    /**
     * Check if MediaDB ready for operations (database exist and ready to work)
     *
     * @return true if ready
     */
    public boolean isReadyForOperation() {
        // The only readiness test is a non-zero handle, so this is false after close and stays
        // false when the constructor could not open the database.
        return mMediaDBInstance != 0;
    }

    void removeCacheItem(int id) {
        nativeRemoveCacheItem(mMediaDBInstance, id);
    }

    /**
     * Only playlists can be removed; nativeRemovePlaylist returns nothing, so no result is
     * checked.
     */
    synchronized void removeCategoryItem(IMediaDB.CATEGORY_TYPE category, int id) throws MediaDBException {
        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        switch (category) {
            case CATEGORY_TYPE_PLAYLISTS:
                nativeRemovePlaylist(mMediaDBInstance, id);
                break;
            default:
                // This exception receives a message string joining the NOT_SUPPORTED type and the
                // category, rather than the type enum alone.
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED + " type= " + category);
        }
    }

    synchronized void removeTrack(int id) throws MediaDBException {
        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        nativeRemoveTrack(mMediaDBInstance, id);
    }

    /**
     * Claims the scan under the lock, then scans and syncs without holding it. Returns silently
     * when a scan is already running, the handle is 0 or no media path is set, so a second
     * concurrent call is a no-op rather than a wait.
     */
    public void rescan() throws MediaDBException {
        String path;
        synchronized (this) {
            if (mIsScanning || !isReadyForOperation() || mMediaPath == null)
                return;
            mIsScanning = true;
            // The path is copied inside the lock, so a setMediaPath during the scan does not
            // change the directory being walked.
            path = mMediaPath;
        }
        try {
            scanDirectory(path);
            sync();
        } finally {
            synchronized (this) {
                mIsScanning = false;
            }
        }
    }

    /**
     * Checks only the handle; a null category or comparator throws NullPointerException. The
     * category is passed by ordinal and the comparator by getValue(), and both exceptions carry
     * category, comparator and pattern in their message.
     */
    synchronized public int[] search(IMediaDB.CATEGORY_TYPE category, String pattern, IMediaDB.PROPERTY_COMPARE_OPERATOR comparator) throws MediaDBException {
        int[] results = null;

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED, category + ", " + comparator + ", pattern=" + pattern);
        }

        results = nativeSearch(mMediaDBInstance, category.ordinal(), pattern, comparator.getValue());

        if (results == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR, category + ", " + comparator + ", pattern=" + pattern);
        }

        return results;
    }

    /**
     * A null meta is rejected before the native call; the native status is returned without being
     * interpreted.
     */
    synchronized int setItemMeta(IMediaDB.CATEGORY_TYPE type, int id, String meta) throws MediaDBException {
        int ret;
        if (!isReadyForOperation()) throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        if (mMediaDBInstance == 0) throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        if (meta == null) throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

        ret = nativeSetItemMeta(mMediaDBInstance, type.getValue(), id, meta);
        return ret;
    }

    /**
     * Integer property setter; the native status is returned as is, with no -1 check.
     */
    synchronized int setItemProperty(IMediaDB.CATEGORY_TYPE type, int id, IMediaDB.CATEGORY_ITEM_PROPERTY prop, int value) throws MediaDBException {
        int ret = -1;

        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        ret = nativeSetItemProperty(mMediaDBInstance, type.getValue(), id, prop.getValue(), value);

        return ret;
    }

    /**
     * Not synchronized; rescan reads the field under the lock and copies it before scanning.
     */
    void setMediaPath(String path) {
        mMediaPath = path;
    }

    /**
     * Set tracks ids in playlist
     *
     * @param playlist playlist item
     * @param itemsIDs list of tracks ids, existing in current database
     * @return native result, 1 on success
     */
    synchronized int setPlaylistTracks(CategoryItem playlist, int[] itemsIDs) throws MediaDBException {
        int ret = -1;

        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        // The playlist must be a CategoryItem of type CATEGORY_TYPE_PLAYLISTS; only its id goes to
        // native code, together with the track id array.
        if (playlist == null || itemsIDs == null || playlist.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        ret = nativeSetPlaylistTracks(mMediaDBInstance, playlist.getID(), itemsIDs);
        // Any status other than 1 is a failure, so a normal return always yields 1.
        if (ret != 1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }

        return ret;
    }

    /**
     * Calls nativeSync only while a handle is open and does nothing once closed; rescan and
     * MediaDBCache.addCacheItem call it after writing.
     */
    public synchronized void sync() {
        if (mMediaDBInstance != 0) {
            nativeSync(mMediaDBInstance);
        }
    }

    @Override
    public String toString() {
        return "MediaDB{" +
                "instance= 0x" + mMediaDBInstance +
                ", DBPath='" + mDBPath + '\'' +
                ", mediaPath='" + mMediaPath + '\'' +
                ", mIsScanning=" + mIsScanning +
                '}';
    }

    public int[] getItems(IMediaDB.CATEGORY_TYPE category, IMediaDB.CATEGORY_SORT_TYPE sortType) throws MediaDBException {
        return getItems(category, sortType, null);
    }

    public int[] getItems(IMediaDB.CATEGORY_TYPE category, IMediaDB.SearchFilter filter) throws MediaDBException {
        return getItems(category, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TITLE, filter);
    }

    /**
     * Core category listing that the shorter overloads call; filter may be null. Example:
     * CATEGORY_SORT_TYPE_LAST_TIME_LISTENED is sent as native sort code 4, and a null result
     * becomes NATIVE_ERROR.
     */
    public synchronized int[] getItems(IMediaDB.CATEGORY_TYPE category, IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.SearchFilter filter) throws MediaDBException {
        int[] results = null;

        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        results = nativeGetItems(mMediaDBInstance, category.getValue(), getNativeSortType(sortType), filter);

        if (results == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }

        return results;

    }

    /**
     * String variant that uses nativeSetItemPropertyString; value is not null-checked and the
     * native status is returned unchanged.
     */
    synchronized int setItemProperty(IMediaDB.CATEGORY_TYPE type, int id, IMediaDB.CATEGORY_ITEM_PROPERTY prop, String value) throws MediaDBException {
        int ret = -1;

        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        ret = nativeSetItemPropertyString(mMediaDBInstance, type.getValue(), id, prop.getValue(), value);

        return ret;
    }

    /**
     * get items IDs by parent ID (covers in playlist, tracks in album and other)
     *
     * @return array of items IDs
     */
    public int[] getItems(IMediaDB.CATEGORY_TYPE parentCategory, int parentID, IMediaDB.CATEGORY_TYPE itemCategory) throws MediaDBException {
        // Defaults to no sorting (native -1) and leaf retrieval (native 0), with no filter.
        return getItems(parentCategory, parentID, itemCategory, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, null);
    }

    public int[] getItems(IMediaDB.CATEGORY_TYPE parentCategory, int parentID, IMediaDB.CATEGORY_TYPE itemCategory, IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        return getItems(parentCategory, parentID, itemCategory, sortType, retrieveType, null);
    }

    /**
     * Lists the children of parentID: parent and child categories go as getValue() codes, and a
     * null result becomes NATIVE_ERROR.
     */
    public synchronized int[] getItems(IMediaDB.CATEGORY_TYPE parentCategory, int parentID, IMediaDB.CATEGORY_TYPE itemCategory,
                                       IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.SearchFilter filter) throws MediaDBException {
        int[] results = null;

        if (!isReadyForOperation()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (mMediaDBInstance == 0) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        // retrieve type is passed to native code as 0 for leaf items, 1 otherwise
        results = nativeGetItemsByParent(mMediaDBInstance, parentCategory.getValue(), parentID, itemCategory.getValue(),
                getNativeSortType(sortType), (retrieveType == IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF ? 0 : 1), filter);

        if (results == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
        }

        return results;
    }


}
