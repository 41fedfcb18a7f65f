/*
 * Metadata for one cached item: key locates its file, parent and parentType place it under another
 * category item, and Cache fills lastModified from the file on lookup.
 */
package com.telvitor.media.MediaDB;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

import java.io.Serializable;

public class CacheItemInfo extends CategoryItem implements Serializable {

    public String key;
    public int parent;
    public int parentType;
    public int cacheItemType;
    public long lastModified;

    public CacheItemInfo(int index) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_CACHE_ITEM, index);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_CACHE_ITEMS;
    }
}
