/*
 * Holds a list of item IDs for one category type, filled by setItems or addItems, and serves it
 * only for that type.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.ArrayUtils;

import lombok.SneakyThrows;

public class SimpleCategoryItem extends BaseBrowserCategoryItem {
    private IMediaDB.CATEGORY_TYPE mCategoryType;
    /**
     * Starts empty, so addItems can merge without a null check.
     */
    private int[] mItems = new int[0];

    public SimpleCategoryItem(int id, IMediaDB.CATEGORY_TYPE categoryType) {
        super(id);
        mCategoryType = categoryType;
    }

    public void addItems(int[] items) {
        mItems = ArrayUtils.merge(mItems, items);
    }

    @Override
    @SneakyThrows
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE c, IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE filter, IMediaDB.SearchFilter search_filter, IMediaDB.OPERATION_PRIORITY priority) {
        // Any other category is refused with NOT_SUPPORTED, rethrown unchecked by SneakyThrows.
        if (c != mCategoryType) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        // A copy is returned, so callers cannot change the stored list.
        return mItems.clone();
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mCategoryType;
    }

    public void setItems(int[] items) {
        // The array is stored as passed, without a copy.
        mItems = items;
    }
}
