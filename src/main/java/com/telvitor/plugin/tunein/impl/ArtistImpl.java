/*
 * Artist model with no data of its own: each getCover call makes a new cover with id 0 and a null
 * path, getTrack always returns null, and getTracks returns an empty array.
 */
package com.telvitor.plugin.tunein.impl;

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
    public Cover getCover() {
        return new CoverImpl(0, null);
    }

    @Override
    public Track getTrack(int num) throws MediaDBException {
        return null;
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        return new int[0];
    }
}
