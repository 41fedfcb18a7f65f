/*
 * Static factory that returns the storage implementations as their interfaces, so callers outside
 * the package never name CacheStorage or LocalStorage.
 */
package com.telvitor.plugin.pandora.storage;

import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.pandora.CacheStore;
import com.telvitor.plugin.pandora.playback.UiCallbacks;

public abstract class StorageFactory {

    public static ICacheStorage createCacheStorage(CacheStore cacheStore) {
        return new CacheStorage(cacheStore);
    }

    public static ILocalStorage createLocalStorage(IMediaDB db, AccountsStorage accountsStorage, UiCallbacks uiCallbacks) {
        return new LocalStorage(db, accountsStorage, uiCallbacks);
    }
}
