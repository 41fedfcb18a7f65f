/*
 * Lazily created singleton media database that offers just one playlist category and routes every
 * track lookup to the current TrackImpl instance. It reports itself ready but never scanned, and
 * ignores media path and sync requests. Every write, removal, index or search call throws a
 * not-supported exception, while cover requests get a new CoverImpl with id 0 and no location.
 */
package com.telvitor.plugin.a2dpsink.impl;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.generic.interfaces.AbsMediaDBInterface;

public class MediaDBInterface extends AbsMediaDBInterface {

    public static final String TAG = IMediaDB.class.getSimpleName();
    /**
     * Cleared by close(), so the next getInstance call builds a new instance with a new category
     * array.
     */
    private static MediaDBInterface mInstance = null;

    private Category[] mCategories = null;

    private MediaDBInterface() {
        super();

        // Only the playlist category exists, so getCategory throws for any other type.
        mCategories = new Category[] {
                new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS),
        };
    }

    /**
     * Synchronized so two threads calling at the same time cannot each create an instance.
     */
    public static synchronized IMediaDB getInstance() {
        if (mInstance == null) {
            mInstance = new MediaDBInterface();
        }
        return mInstance;
    }

    public static synchronized void close() throws MediaDBException {
        mInstance = null;
    }

    @Override
    public void setMediaPath(String s) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isScanned() {
        return false;
    }

    @Override
    public void sync() throws MediaDBException {

    }

    @Override
    public Category getCategory(CATEGORY_TYPE categoryType) throws MediaDBException {
        // Linear scan by type; with a single entry, only CATEGORY_TYPE_PLAYLISTS is ever found.
        for (Category category : mCategories) {
            if (category.getType() == categoryType) {
                return category;
            }
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category[] getCategories() {
        // Returns the internal array itself, so a caller that changes its entries changes what
        // later getCategory calls find.
        return mCategories;
    }

    @Override
    public Track getTrack(int i) throws MediaDBException {
        // The id is ignored; the result is whatever TrackImpl.createInstance last made, or null if
        // it has not yet succeeded.
        return TrackImpl.getInstance();
    }

    @Override
    public Playlist addPlaylist(String s) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public void addTrack(int i) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public void addToPlaylist(int i, int[] ints) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public void removePlaylist(Playlist playlist) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public void removeTrack(int i) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int[] getAlphabetIndex(CATEGORY_TYPE categoryType) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Track findTrack(String s, String s1) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Cover getCover(int i) throws MediaDBException{
        // The id argument is ignored and a new object is built on every call, so two calls never
        // return the same instance.
        return new CoverImpl(0, null);
    }

    @Override
    public Cover addCover(String coverPath) throws MediaDBException{
        return new CoverImpl(0, null);
    }
}
