/*
 * Holds a flat list of item IDs for one category type and returns a copy of it when that type is
 * asked for.
 */
package com.telvitor.plugin.spotify.impl.browser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.ArrayUtils;

public class SimpleCategoryItem extends BaseBrowserCategoryItem {

    private IMediaDB.CATEGORY_TYPE mCategoryType;

    /**
     * Starts empty so appendItems always has an array to merge into.
     */
    private int[] mItems = new int[0];

    public SimpleCategoryItem(final int id, final IMediaDB.CATEGORY_TYPE categoryType) {
        super(id);
        mCategoryType = categoryType;
    }

    public void appendItems(int[] items) {
        mItems = ArrayUtils.merge(mItems, items);
    }

    @Override
    @NonNull
    public int[] getCategoryItems(@NonNull IMediaDB.CATEGORY_TYPE type, @Nullable IMediaDB.CATEGORY_SORT_TYPE sort,
                                  @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retType, @Nullable IMediaDB.SearchFilter search, @NonNull IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        // Any other type is rejected; sort, retrieve type, search filter and priority are all
        // ignored.
        if (type != mCategoryType)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

        // A copy, so callers cannot change the stored list.
        return mItems.clone();
    }

    @NonNull
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mCategoryType;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show up here.
     */
    public void setItems(int[] items) {
        mItems = items;
    }
}
