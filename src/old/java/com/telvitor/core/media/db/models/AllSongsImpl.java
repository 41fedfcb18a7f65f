/*
 * Category that stands for the whole track library: getTracks returns every track id in MediaDB.
 * Its extended title and extra tracks are empty arrays, its cover is always null, and setCover
 * does nothing.
 */
package com.telvitor.core.media.db.models;

import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.AllSongs;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;

public class AllSongsImpl extends AllSongs {

    public AllSongsImpl(int id) {
        super(id);
    }

    @Override
    public String[] getExtendedTitle() {
        return new String[0];
    }

    /**
     * trackIndex is passed straight to MediaDB as the key of a track item.
     */
    @Override
    public Track getTrack(int trackIndex) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackIndex);
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        // Only the category is passed, so the sort and retrieve arguments have no effect and the
        // order is whatever MediaDB returns.
        return MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_TRACK);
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
