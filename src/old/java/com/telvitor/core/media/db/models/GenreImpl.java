/*
 * Genre model whose tracks are the unsorted leaf tracks filed under this genre id in MediaDB. Its
 * extended title and extra tracks are empty arrays, its cover is always null, and setCover does
 * nothing.
 */
package com.telvitor.core.media.db.models;

import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Genre;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;

public final class GenreImpl extends Genre {

    public GenreImpl(int id) {
        super(id);
    }

    @Override
    public String[] getExtendedTitle() {
        return new String[0];
    }

    @Override
    public Track getTrack(int trackIndex) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackIndex);
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        // The caller's sort and retrieve are not passed on; the query always uses NONE and LEAF.
        return MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_GENRES, getID(), CATEGORY_TYPE.CATEGORY_TYPE_TRACK, CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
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
