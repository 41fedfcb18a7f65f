/*
 * Presents one MediaDB as an IMediaDB, offering a fixed set of category objects, track insertion
 * and a rescan that refreshes the database and then parses each playlist. The constructor builds
 * six category objects once. getCategory serves most types from that set but creates fresh objects
 * for covers and genres. close syncs and then detaches the database from this wrapper. After that,
 * getCategory and addTrack throw not-initialized, while rescan, sync and setMediaPath do nothing.
 */
package com.telvitor.db.localdb;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

class MediaDBLocal implements IMediaDB {

    public static final String TAG = "MediaDBLocal";

    /**
     * Insertion order fixes the order returned by getCategories and getSearchCategories: folders,
     * playlists, albums, artists, genres, songs.
     */
    private final LinkedHashMap<CATEGORY_TYPE, Category> mCategories = new LinkedHashMap<CATEGORY_TYPE, Category>();
    private MediaDB mDefaultMediaDB = null;

    MediaDBLocal(MediaDB mediaDB) {

        mDefaultMediaDB = mediaDB;
        // With a null database the map stays empty, so both category array methods return empty
        // arrays.
        if (mDefaultMediaDB != null) {
            mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, new CategoryLocal(mDefaultMediaDB, CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS));
            mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, new CategoryLocal(mDefaultMediaDB, CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS));
            mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, new CategoryLocal(mDefaultMediaDB, CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS));
            mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, new CategoryLocal(mDefaultMediaDB, CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS));
            mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_GENRES, new CategoryLocal(mDefaultMediaDB, CATEGORY_TYPE.CATEGORY_TYPE_GENRES));
            mCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_SONGS, new CategoryLocal(mDefaultMediaDB, CATEGORY_TYPE.CATEGORY_TYPE_SONGS));
        }
    }

    /**
     * Fetches the playlist ids at async priority and asks each PlaylistItemLocal to parse itself,
     * skipping ids equal to 0. If one item fails, the error is logged and the loop continues. If
     * fetching the category or the id list fails, the error is logged and the whole pass ends.
     */
    private void parsePlaylist() {
        if (mDefaultMediaDB == null) {
            return;
        }

        try {
            Category playlistCategory = getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);

            int[] items = playlistCategory.getItems(OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            for (int id : items) {
                if (id != 0) {
                    try {
                        CategoryItem item = playlistCategory.getItem(id);
                        if (item instanceof PlaylistItemLocal) {
                            ((PlaylistItemLocal) item).parse();
                        }
                    } catch (MediaDBException e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
            }

        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public TrackCategoryItem addTrack(String path, String title, String artist, String album, String genre, String albumArtist, int iTrackNumber, int iDiscNumber, int iDurationMs, int iBitrate) throws MediaDBException {
        if (mDefaultMediaDB == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        // The database returns the new track's id. That id is then resolved through item 0 of the
        // songs category to build the returned TrackCategoryItem.
        int id = mDefaultMediaDB.addTrack(path, title, artist, album, genre, albumArtist, iTrackNumber, iDiscNumber, iDurationMs, iBitrate);
        Category songs = getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        return songs.getItem(0).getTrack(id);
    }

    /**
     * Detaches only this wrapper. The MediaDB it wrapped is not closed here, so other wrappers
     * sharing it keep working.
     */
    public void close() {
        sync();

        mDefaultMediaDB = null;
    }

    @Override
    public Category[] getCategories() {
        return mCategories.values().toArray(new Category[mCategories.size()]);
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) throws MediaDBException {
        if (mDefaultMediaDB == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        if (type == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }

        // A genres request returns a new CategoryLocal on every call rather than the genres object
        // stored in mCategories, whereas a songs request returns the stored object. Any type not
        // listed is rejected as not supported.
        switch (type) {
            case CATEGORY_TYPE_COVERS:
            case CATEGORY_TYPE_GENRES:
                return new CategoryLocal(mDefaultMediaDB, type);
            case CATEGORY_TYPE_SONGS:
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_FOLDERS:
                return mCategories.get(type);
            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "get category for " + type);
        }
    }

    @Override
    public Category[] getSearchCategories() {

        // Keeps only albums, artists and songs, in their mCategories order, and drops null
        // entries.
        LinkedHashMap<CATEGORY_TYPE, Category> categoryForSearch = new LinkedHashMap<CATEGORY_TYPE, Category>();
        for (Map.Entry<CATEGORY_TYPE, Category> entry : mCategories.entrySet()) {
            switch (entry.getKey()) {
                case CATEGORY_TYPE_ALBUMS:
                case CATEGORY_TYPE_ARTISTS:
                case CATEGORY_TYPE_SONGS:
                    if (entry.getValue() != null) {
                        categoryForSearch.put(entry.getKey(), entry.getValue());
                    }
                default:
                    break;
            }
        }

        return categoryForSearch.values().toArray(new Category[categoryForSearch.size()]);
    }

    public void rescan() throws MediaDBException {
        // Used only to report the scan duration in the debug log.
        long startScan = System.currentTimeMillis();

        if (Logger.DEBUG) {
            Logger.m(TAG, "SYNC_MEDIA_DB_STARTED " + mDefaultMediaDB);
        }

        if (mDefaultMediaDB != null) {
            mDefaultMediaDB.rescan();

            // Playlist parsing runs after the database rescan, so it works on the playlist ids as
            // listed once the refresh is done.
            parsePlaylist();
        }

        if (Logger.DEBUG) {
            Logger.m(TAG, "SYNC_MEDIA_DB_FINISHED " + mDefaultMediaDB + " scanTime= " + (System.currentTimeMillis() - startScan));
        }
    }

    void setMediaPath(String path) {
        if (mDefaultMediaDB != null) {
            mDefaultMediaDB.setMediaPath(path);
        }
    }

    /**
     * Skipped once close has cleared the database, so calling close twice does not fail.
     */
    void sync() {
        if (mDefaultMediaDB != null) {
            mDefaultMediaDB.sync();
        }
    }
}
