/*
 * Artist model whose children are queried from MediaDB under this artist's id. Albums can be
 * resolved one at a time. Tracks are returned as leaf ids in the requested sort order. It has no
 * extra tracks and no cover, and setCover does nothing.
 */
package com.telvitor.core.media.db.models;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;

public final class ArtistImpl extends Artist {

    public ArtistImpl(int id) {
        super(id);
    }

    @Override
    public String[] getExtendedTitle() {
        return new String[0];
    }

    /**
     * Lists the ids of children of the given type under this artist, with no sort order passed.
     */
    @Override
    public int[] getCategoryItems(CATEGORY_TYPE type) throws MediaDBException {
        return MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, getID(), type);
    }

    @Override
    public CategoryItem getCategoryItem(int index, CATEGORY_TYPE type) throws MediaDBException {
        CategoryItem item = null;
        // Only album items are resolved. For any other type item stays null and null is returned
        // without an exception, whereas FolderImpl throws for types it does not support.
        switch (type) {
            case CATEGORY_TYPE_ALBUMS:
                item = MediaDB.getInstance().getItem(type, index);
                break;
        }
        return item;
    }

    @Override
    public Track getTrack(int trackIndex) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackIndex);
    }

    /**
     * The caller's sort is honoured, but retrieve is always forced to LEAF.
     */
    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        return MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, getID(), CATEGORY_TYPE.CATEGORY_TYPE_TRACK, sort, CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
    }

    @Override
    public int[] getMoreTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        return new int[0];
    }

    @Override
    public Cover getCover() {
        return null;
    }

    @Override
    public void setCover(Cover cover) throws MediaDBException {

    }
}
