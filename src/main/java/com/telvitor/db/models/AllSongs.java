/*
 * Category type for the all-songs entry; toString returns a fixed label without id or title.
 */
package com.telvitor.db.models;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

public abstract class AllSongs extends CategoryItem {

    public AllSongs(int id) {
        super(id);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }

    @Override
    public String toString() {
        return "all songs";
    }

}
