/*
 * Serves a category's items from MediaDB, except the songs category, which is represented by one
 * all-songs item at index 0.
 */
package com.telvitor.plugin.local.impl;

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
    public CategoryItem getItem(int index) throws MediaDBException {
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            // Any index other than 0 is invalid for songs; index 1, for example, throws.
            if (index != 0) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
            }
            return new AllSongsImpl(0);
        }
        // Other categories look the item up by index in the MediaDB singleton.
        return MediaDB.getInstance().getItem(getType(), index);
    }

    @Override
    public int[] getItems() throws MediaDBException {
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return new int[]{0};
        }
        return MediaDB.getInstance().getItems(getType());
    }

    @Override
    public int[] getMoreItems() throws MediaDBException {
        // Every call throws, so callers must rely on getItems alone.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }
}
