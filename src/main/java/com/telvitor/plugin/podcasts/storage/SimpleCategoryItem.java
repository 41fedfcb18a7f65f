/*
 * Holds a minimal in-memory category item keyed by a string instead of a database id, answering
 * for exactly one category type. setTracks stores a copy of the ids, and getCategoryItems returns
 * a copy of them when asked for that type. ALTERNATIVE_ID yields the key, and LAST_MODIFIED is
 * stored on the instance.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

import lombok.SneakyThrows;

class SimpleCategoryItem extends CategoryItem {
    private String mKey;
    private long mLastModified;
    private IMediaDB.CATEGORY_TYPE mCategoryType;
    /**
     * Stays empty until setTracks is called.
     */
    private int[] mItems = new int[0];

    SimpleCategoryItem(String key, IMediaDB.CATEGORY_TYPE categoryType) {
        // Uses -1 as the id, since the item is identified by mKey.
        super(-1);
        this.mCategoryType = categoryType;
        this.mKey = key;
    }

    @Override
    @SneakyThrows
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE categoryType,
                                 IMediaDB.CATEGORY_SORT_TYPE filterType,
                                 IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType,
                                 IMediaDB.SearchFilter token, IMediaDB.OPERATION_PRIORITY priority) {
        // Sort, retrieve type, filter and priority are ignored. Any other category type throws
        // NOT_SUPPORTED, which @SneakyThrows lets escape undeclared.
        if (categoryType == mCategoryType) {
            return mItems.clone();
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID) {
            return getKey();
        } else {
            return super.getProperty(property);
        }
    }

    public String getKey() {
        return mKey;
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED) {
            return mLastModified;
        }
        return super.getPropertyLong(property);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mCategoryType;
    }

    @Override
    @SneakyThrows
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED) {
            // The value is stored locally and never passed to the base class.
            mLastModified = value;
            return 0;
        }
        return super.setPropertyLong(property, value);
    }

    @Override
    @SneakyThrows
    public void setTracks(int[] items) {
        // Copies the input so later changes by the caller don't leak in. A null array throws
        // NullPointerException.
        mItems = items.clone();
    }
}
