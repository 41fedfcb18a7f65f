/*
 * Glide key for a byte-stored cover, wrapping either a CategoryItem (deprecated path) or a UI
 * item. The key string is the full file path for tracks and the title for every other item type.
 * equals, hashCode and the disk cache key all rest on that string alone.
 */
package com.telvitor.dashlinq.utils.cover;

import com.bumptech.glide.load.Key;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

import java.security.MessageDigest;

public class ByteCoverLoaderData implements Key {
    @Deprecated
    private CategoryItem mCategoryItem;
    private IUICategoryItem mUiCategoryItem;
    private String mKey;

    @Deprecated
    public ByteCoverLoaderData(CategoryItem item) {
        // Tracks use the full path, so each file gets its own entry; any two non-track items with
        // the same title share a key.
        if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            mKey = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH);
        } else {
            mKey = item.getTitle();
        }
        mCategoryItem = item;
    }

    public ByteCoverLoaderData(IUICategoryItem item) {
        if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            mKey = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH);
        } else {
            // The UI path reads the title as a property instead of calling getTitle.
            mKey = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
        }
        mUiCategoryItem = item;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest md) {
        // Hashes only the key string, encoded with Glide's Key.CHARSET.
        md.update(mKey.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof ByteCoverLoaderData) {
            ByteCoverLoaderData other = (ByteCoverLoaderData) o;
            // The wrapped item does not matter; a CategoryItem and a UI item with the same key
            // string compare equal.
            result = mKey.equals(other.mKey);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @Deprecated
    public CategoryItem getCategoryItem() {
        return mCategoryItem;
    }

    public IUICategoryItem getUiCategoryItem() {
        return mUiCategoryItem;
    }
}
