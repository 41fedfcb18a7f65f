/*
 * Background task that asks the media database to load everything under a category item with async
 * priority, then hands the same item to the listener on the main thread. For each of the item's
 * categories, it requests tracks for song and track categories and child items for the others. It
 * then requests the item's tracks once more. The returned ids are only logged.
 */
package com.telvitor.dashlinq.bg;

import android.content.Context;

import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.Logger;

import java.util.Arrays;

public class LoadAndShowItems extends AbsBGTask<CategoryItem, Void, CategoryItem> {

    public static final String TAG = "LoadAndShowItems";

    public LoadAndShowItems(OnTaskListener<CategoryItem> taskListener, Context context) {
        super(taskListener, context);
    }

    @Override
    protected CategoryItem doInBackground(CategoryItem... params) {
        // Only the first argument is used; a null item returns null, which the listener receives.
        CategoryItem item = params[0];
        if (item == null) return null;

        try {
            for (Category category : item.getCategories()) {
                IMediaDB.CATEGORY_TYPE categoryType = category.getType();
                int[] trackItems = null;
                try {
                    switch (categoryType) {
                        case CATEGORY_TYPE_SONGS:
                        case CATEGORY_TYPE_TRACKS:
                            trackItems = item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                            break;
                        default:
                            trackItems = item.getCategoryItems(categoryType, null,
                                    IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                            break;
                    }
                } catch (MediaDBException ex) {
                    if (Logger.DEBUG) Logger.v(ex.getMessage());
                }
                if (Logger.DEBUG)
                    Logger.v(TAG, CategoryItemUtils.toString(item) + " load type" + categoryType
                            + " RETRIEVE_TYPE_ALL, PRIORITY_ASYNC, result= " + Arrays.toString(trackItems));
            }
        } catch (MediaDBException ex) {
            ex.printStackTrace();
            mException = ex;
        }
        try {
            int[] trackItems = item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            if (Logger.DEBUG) Logger.v(TAG, CategoryItemUtils.toString(item)
                    + " RETRIEVE_TYPE_ALL, PRIORITY_ASYNC, result= " + Arrays.toString(trackItems));
        } catch (MediaDBException ex) {
            if (Logger.DEBUG) Logger.v(ex.getMessage());
        }

        // Returns the item even when loading failed; errors reach the user only through
        // mException.
        return item;
    }
}
