/*
 * Builds the package-private storage implementations, LocalStorage over a media database and
 * CacheStorage over a cache, and returns them through their interfaces.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.db.IMediaDB;
import com.telvitor.media.MediaDB.ICache;

public abstract class StorageFactory {

    public static ILocalStorage createLocalStorage(IMediaDB mediaDB) {
        return new LocalStorage(mediaDB);
    }

    public static ICacheStorage createCacheStorage(ICache db) {
        return new CacheStorage(db);
    }
}
