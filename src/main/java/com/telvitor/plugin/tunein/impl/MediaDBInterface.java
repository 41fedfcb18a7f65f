/*
 * Lazily created singleton implementing IMediaDB for the plugin. The constructor builds one
 * CategoryImpl per category type, switches the plugin's music cache folder and runs Paths.init().
 * getCategories picks a subset of categories by Plugin mode, and getCategory falls back to the
 * rest. Track lookup and search go to the TuneinMediaDB singleton, while writes such as playlists,
 * tracks and sync do nothing or return fixed values. close() drops the instance, so the next
 * getInstance() builds a fresh one, and it also closes TuneinMediaDB.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.tunein.TuneinMediaDB;

import java.util.List;

public class MediaDBInterface implements IMediaDB {

    /**
     * Log tag taken from the interface, so it reads "IMediaDB".
     */
    public static final String TAG = IMediaDB.class.getSimpleName();
    private static MediaDBInterface sInstance = null;

    // Categories
    private Category mStationsCategory = null;
    private Category mFavoritesCategory = null;
    private Category mRecentsCategory = null;
    private Category mRecordsCategory = null;
    private Category mSearchCategory = null;

    // Categories
    private Category mSongsCategory = null;
    private Category mPlaylistsCategory = null;
    private Category mFoldersCategory = null;
    private Category mSearchPlayingNowCategory = null;

    /**
     * Runs once per created instance, so the cache folder switch and Paths.init() repeat after
     * each close() and getInstance() pair.
     */
    private MediaDBInterface() {
        mStationsCategory = new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
        mFavoritesCategory = new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
        mRecentsCategory = new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_RECENTS);
        mRecordsCategory = new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_RECORDS);
        mSearchCategory = new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        mSongsCategory = new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        mPlaylistsCategory = new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        mFoldersCategory = new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
        mSearchPlayingNowCategory = new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_NOW_PLAYING);

        Plugin.TUNEIN.changeMusicCacheFolder("nobody");

        Paths.init();
    }

    /**
     * Clears four of the category fields and the instance, then closes TuneinMediaDB even when no
     * instance existed.
     */
    public static void close() throws MediaDBException {
        if (null != sInstance) {
            sInstance.mFoldersCategory = null;
            sInstance.mPlaylistsCategory = null;
            sInstance.mSearchPlayingNowCategory = null;
            sInstance.mSongsCategory = null;
        }
        sInstance = null;
        TuneinMediaDB.getInstance().close();
    }

    public static synchronized IMediaDB getInstance() {
        if (null == sInstance) {
            sInstance = new MediaDBInterface();
        }
        return sInstance;
    }

    @Override
    public Cover addCover(String cover) throws MediaDBException {
        // Ignores the argument and returns a new cover with id 0 and a null path, the same as
        // getCover.
        return new CoverImpl(0, null);
    }

    @Override
    public Playlist addPlaylist(String name) throws MediaDBException {
        return null;
    }

    @Override
    public void addToPlaylist(int id, int[] array) throws MediaDBException {
    }

    @Override
    public void addTrack(int id) throws MediaDBException {
    }

    @Override
    public Track findTrack(String path, String name) throws MediaDBException {
        // Ignores path and name and always returns a new TrackImpl with id 0.
        return new TrackImpl(0);
    }

    @Override
    public int[] getAlphabetIndex(CATEGORY_TYPE category_type) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category[] getCategories() {
        Category[] categoryArray;

        // Builds a new array on each call: modes 1 and 2 expose stations, favorites and records,
        // and any other mode adds recents and search.
        switch (com.telvitor.plugin.tunein.Plugin.getMode()) {
            // AM and FM modes
            case 1:
            case 2:
                categoryArray = new Category[]{mStationsCategory, mFavoritesCategory, mRecordsCategory};
                break;

            default:
                categoryArray = new Category[]{mStationsCategory, mFavoritesCategory, mRecentsCategory, mRecordsCategory, mSearchCategory};
                break;
        }

        return categoryArray;
    }

    @Override
    public Category getCategory(CATEGORY_TYPE categoryType) throws MediaDBException {

        Category category = null;
        Category[] categories = getCategories();

        // Visible categories win. For example, in mode 1 recents is neither visible nor among the
        // four fallbacks below, so the call throws not-supported, while in any other mode it
        // returns the recents category.
        for (Category categoryIt : categories) {
            if (categoryIt.getType() == categoryType) {
                return categoryIt;
            }
        }

        if (categoryType == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            category = mSongsCategory;
        } else if (categoryType == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            category = mPlaylistsCategory;
        } else if (categoryType == CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            category = mFoldersCategory;
        } else if (categoryType == CATEGORY_TYPE.CATEGORY_TYPE_NOW_PLAYING) {
            category = mSearchPlayingNowCategory;
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        return category;
    }

    @Override
    public Cover getCover(int id) throws MediaDBException {
        return new CoverImpl(0, null);
    }

    @Override
    public Track getTrack(int id) throws MediaDBException {
        return TuneinMediaDB.getInstance().getTrack(id);
    }

    @Override
    public boolean isReady() {
        // Fixed answers: the database is always reported ready and never scanned.
        return true;
    }

    @Override
    public boolean isScanned() {
        return false;
    }

    @Override
    public void removePlaylist(Playlist playlist) throws MediaDBException {
    }

    @Override
    public void removeTrack(int id) throws MediaDBException {
    }

    @Override
    public List<SearchResult> search(String query) {
        // The query is passed through unchanged; results use the db models SearchResult type, not
        // the one in the api package.
        return TuneinMediaDB.getInstance().search(query);
    }

    @Override
    public void setMediaPath(String mediaPath) {
    }

    @Override
    public void sync() throws MediaDBException {
    }
}
