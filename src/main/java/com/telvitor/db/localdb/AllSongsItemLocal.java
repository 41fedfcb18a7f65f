/*
 * Pseudo-item standing for every track in the local database, with no database load at
 * construction. Its track queries ask MediaDB for all TRACKS without a parent, and only the sort
 * type and filter reach that query. The short getTracks overload defaults to title sort and no
 * filter. Single tracks are built by ID as local track items.
 */
package com.telvitor.db.localdb;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

import static com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_TITLE;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;

class AllSongsItemLocal extends CategoryItem {
    private final MediaDB mMediaDB;

    AllSongsItemLocal(MediaDB mediaDB, int id) {
        super(id);

        this.mMediaDB = mediaDB;
        // The title is taken from the songs category because nothing is loaded from the database.
        this.title = Category.getTitle(CATEGORY_TYPE_SONGS);
    }

    @Override
    public String[] getExtendedTitle() {
        return new String[] {"all"};
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        // The id is not checked against the library.
        return new TrackItemLocal(mMediaDB, id);
    }

    @Override
    public int[] getTracks(CATEGORY_RETRIEVE_TYPE retrieveType, OPERATION_PRIORITY priority) throws MediaDBException {
        return getTracks(CATEGORY_SORT_TYPE_TITLE, retrieveType, null, priority);
    }

    @Override
    public CATEGORY_TYPE getType() {
        return CATEGORY_TYPE_SONGS;
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType, SearchFilter filter, OPERATION_PRIORITY priority) throws MediaDBException {
        // Retrieve type and priority are dropped; only sort order and filter affect the result.
        return mMediaDB.getItems(CATEGORY_TYPE_TRACKS, sortType, filter);
    }

    @Override
    public String toString() {
        return "all songs";
    }
}
