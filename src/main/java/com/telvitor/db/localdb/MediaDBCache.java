/*
 * Exposes the cache-item interface by delegating every call to one MediaDB, and cache listings and
 * lookups use the CATEGORY_TYPE_CACHE_ITEMS category. getCacheItem and getCacheItems use
 * @SneakyThrows, so a MediaDBException reaches callers unchecked despite the interface signatures.
 */
package com.telvitor.db.localdb;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDBCache;
import com.telvitor.media.MediaDB.CacheItemInfo;

import lombok.SneakyThrows;

public class MediaDBCache implements IMediaDBCache {
    private final MediaDB mDefaultMediaDB;

    MediaDBCache(MediaDB DefaultMediaDB) {
        this.mDefaultMediaDB = DefaultMediaDB;
    }

    @Override
    public int addCacheItem(String accessHash, int offset, int totalSize, int lastAccess) {
        int id = mDefaultMediaDB.addCacheItem(accessHash, offset, totalSize, lastAccess);
        // Synced right after each insert, unlike removeCacheItem, which does not sync.
        mDefaultMediaDB.sync();

        return id;
    }

    @SneakyThrows
    @Override
    public CacheItemInfo getCacheItem(int id) {
        CacheItemInfo cacheItem = new CacheItemInfo(id);
        mDefaultMediaDB.getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_CACHE_ITEMS, id, cacheItem);
        return cacheItem;
    }

    @SneakyThrows
    @Override
    public int[] getCacheItems() {
        return mDefaultMediaDB.getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_CACHE_ITEMS);
    }

    @Override
    public int[] getCacheItemsByParentId(int parentId) {
        return mDefaultMediaDB.getItemsByParent(parentId);
    }

    @Override
    public void removeCacheItem(int id) {
        mDefaultMediaDB.removeCacheItem(id);
    }
}
