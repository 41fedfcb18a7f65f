/*
 * Represents one genre of the local media database: the constructor fills it from the genre record
 * in MediaDB, and its tracks are listed by genre ID and built as TrackItemLocal objects.
 */
package com.telvitor.db.localdb;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

class GenreItemLocal extends CategoryItem {

    private final MediaDB mMediaDB;

    /**
     * Unlike the cover and folder constructors, this one declares MediaDBException, which it logs
     * and then rethrows when the record cannot be loaded.
     */
    GenreItemLocal(MediaDB mediaDB, int id) throws MediaDBException {
        super(id);
        mType = CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_GENRE;
        mMediaDB = mediaDB;

        try {
            mMediaDB.getItem(getType(), id, this);
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
            throw e;
        }
    }

    @Override
    public Category[] getCategories() {
        // A genre exposes only its songs category.
        return new Category[]{new CategoryLocal(mMediaDB, CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    @Override
    public String[] getExtendedTitle() {
        // Genres have no extended title lines and return an empty array rather than null.
        return new String[]{};
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        // Any track ID is wrapped directly; the TrackItemLocal constructor does the loading.
        return new TrackItemLocal(mMediaDB, id);
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType, SearchFilter filter, OPERATION_PRIORITY priority) throws MediaDBException {
        // Sort, retrieve type and filter go straight to MediaDB with this genre's ID; the priority
        // argument is not passed on.
        return mMediaDB.getItems(CATEGORY_TYPE.CATEGORY_TYPE_GENRES, mID, CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, sortType, retrieveType, filter);
    }

    @Override
    public CATEGORY_TYPE getType() {
        return CATEGORY_TYPE.CATEGORY_TYPE_GENRES;
    }
}
