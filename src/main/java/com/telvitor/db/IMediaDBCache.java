/*
 * Declares cache-item storage: fetch by id, list all or by parent id, add and remove.
 */
package com.telvitor.db;

import com.telvitor.media.MediaDB.CacheItemInfo;

public interface IMediaDBCache {

    CacheItemInfo getCacheItem(int id);

    int[] getCacheItems();

    int[] getCacheItemsByParentId(int parentId);

    int addCacheItem(String url, int itemId, int progress, int parentId);

    void removeCacheItem(int itemId);
}
