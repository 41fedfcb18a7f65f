/*
 * Artist entry that loads itself from the local MediaDB by ID when constructed. Albums are its
 * only sub-category. Album and track lists come from the database as children of ARTISTS with this
 * artist's ID. Unsupported category types end in NOT_SUPPORTED, thrown without a checked
 * declaration through @SneakyThrows.
 */
package com.telvitor.db.localdb;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;

class ArtistItemLocal extends CategoryItem {
    private final MediaDB mMediaDB;

    ArtistItemLocal(MediaDB mediaDB, int id) throws MediaDBException {
        super(id);
        this.mMediaDB = mediaDB;

        // A failed load is logged and rethrown, so no partly filled artist escapes.
        try {
            mMediaDB.getItem(getType(), id, this);
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
            throw e;
        }
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{new CategoryLocal(mMediaDB, CATEGORY_TYPE_ALBUMS)};
    }

    @SneakyThrows
    @Override
    public CategoryItem getCategoryItem(CATEGORY_TYPE type, int id) {
        // Only albums are reachable. The album constructor loads by id and can itself throw.
        switch (type) {
            case CATEGORY_TYPE_ALBUMS:
                return new AlbumItemLocal(mMediaDB, id);
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @SneakyThrows
    @Override
    public int[] getCategoryItems(CATEGORY_TYPE type, CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType, SearchFilter filter, OPERATION_PRIORITY priority) {
        // Albums are listed with this artist as parent; any other type is NOT_SUPPORTED.
        switch (type) {
            case CATEGORY_TYPE_ALBUMS:
                return mMediaDB.getItems(CATEGORY_TYPE_ARTISTS, mID, type, sortType, retrieveType, filter);
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public List<CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        List<CATEGORY_ITEM_CAPABILITY> caps = new ArrayList<>();
        // A failure in the base capabilities is ignored, so add-to-playlist is always appended.
        try {
            caps.addAll(super.getSupportedCapabilities());
        } catch (MediaDBException ignored) {
        }
        caps.add(CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return caps;
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        // The id is not checked against this artist's tracks.
        return new TrackItemLocal(mMediaDB, id);
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType, SearchFilter filter, OPERATION_PRIORITY priority) throws MediaDBException {
        // The query is for tracks under this artist, and priority is not passed on.
        return mMediaDB.getItems(CATEGORY_TYPE_ARTISTS, mID, CATEGORY_TYPE_TRACKS, sortType, retrieveType, filter);
    }

    @Override
    public CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
    }

    @Override
    public String toString() {
        return "artist #" + getID() + " @ " + getTitle();
    }
}
