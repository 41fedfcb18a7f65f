/*
 * Models an artist with no tracks: getTracks returns an empty array and getTrack returns null for
 * any index. getCover builds a new CoverImpl(0, null) on every call, so no cover object is shared
 * between calls.
 */
package com.telvitor.plugin.a2dpsink.impl;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;

public class ArtistImpl extends Artist {
    public ArtistImpl(int id) {
        super(id);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE category_sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type) throws MediaDBException {
        return new int[0];
    }

    @Override
    public Track getTrack(int i) throws MediaDBException {
        return null;
    }

    @Override
    public Cover getCover() {
        return new CoverImpl(0, null);
    }
}
