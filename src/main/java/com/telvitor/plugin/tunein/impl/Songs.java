/*
 * An empty songs category: it reports the songs type, returns no track IDs, and returns null for
 * every track index.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;

public class Songs extends CategoryItem {

    public Songs(int id) {
        super(id);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }

    @Override
    public Track getTrack(int index) throws MediaDBException {
        return null;
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        return new int[0];
    }

    /**
     * Returns the type constant's name, not anything about this particular item.
     */
    @Override
    public String toString() {
        return "CATEGORY_TYPE_SONGS";
    }
}
