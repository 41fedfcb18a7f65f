/*
 * Builds the cache-backed and database-backed storage implementations, returning each behind its
 * interface.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.IMediaDB;
import com.telvitor.media.MediaDB.ICache;

public abstract class StorageFactory {

    public static ICacheStorage createCacheStorage(ICache cache) {
        return new CacheStorage(cache);
    }

    public static ILocalStorage createLocalStorage(IMediaDB cursorMediaDB) {
        return new LocalStorage(cursorMediaDB);
    }

}
