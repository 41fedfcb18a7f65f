/*
 * Category backed by the shared MediaDB instance, with the songs type handled apart: its item list
 * throws not supported, while getItem returns AllSongsImpl(0) for any index. getMoreItems never
 * returns and always throws not supported.
 */
package com.telvitor.plugin.gmusic.impl;

import com.telvitor.core.media.db.models.AllSongsImpl;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB;

public class CategoryImpl extends Category {

    public CategoryImpl(IMediaDB.CATEGORY_TYPE type) {
        super(type);
    }

    @Override
    public int[] getMoreItems() throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int[] getItems() throws MediaDBException {
        // Other category types read their ids and items straight from MediaDB by type.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
        return MediaDB.getInstance().getItems(getType());
    }

    @Override
    public CategoryItem getItem(int index) throws MediaDBException {
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return new AllSongsImpl(0);
        } else {
            return MediaDB.getInstance().getItem(getType(), index);
        }
    }
}
