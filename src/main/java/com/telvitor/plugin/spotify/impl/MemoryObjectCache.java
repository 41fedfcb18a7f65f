/*
 * Caches objects in memory twice, by integer ID and by string key, in separate maps created lazily
 * for each runtime class. put files an object under its own getClass(), so getByID and getByKey
 * find it only when given that exact class, not a superclass or interface. clear drops the maps of
 * one class and close drops all of them. These methods, like put and the getters, synchronize on
 * the instance.
 */
package com.telvitor.plugin.spotify.impl;

import android.support.annotation.Nullable;

import com.telvitor.utils.Logger;

import java.util.HashMap;
import java.util.Map;

class MemoryObjectCache {
    private static final String TAG = MemoryObjectCache.class.getSimpleName();

    private HashMap<Class, HashMap<Integer, Object>> mCacheID = new HashMap<>(0);
    private HashMap<Class, HashMap<String, Object>> mCacheKey = new HashMap<>(0);

    private HashMap createIDCache(Class clazz) {
        HashMap<Integer, Object> map = new HashMap<>(0);
        mCacheID.put(clazz, map);
        return map;
    }

    private HashMap createKeyCache(Class clazz) {
        HashMap<String, Object> map = new HashMap<>(0);
        mCacheKey.put(clazz, map);
        return map;
    }

    private HashMap getIDCache(Class clazz) {
        return mCacheID.get(clazz);
    }

    private HashMap getKeyCache(Class clazz) {
        return mCacheKey.get(clazz);
    }

    /**
     * Returns the existing map for the class, or creates and registers an empty one.
     */
    private HashMap obtainIDCache(Class clazz) {
        HashMap idCache = getIDCache(clazz);
        if (idCache == null) {
            return createIDCache(clazz);
        }
        return idCache;
    }

    private HashMap obtainKeyCache(Class clazz) {
        HashMap keyCache = getKeyCache(clazz);
        if (keyCache == null) {
            return createKeyCache(clazz);
        }
        return keyCache;
    }

    synchronized void clear(Class clazz) {
        HashMap idCache = getIDCache(clazz);
        if (idCache != null) {
            idCache.clear();
            mCacheID.remove(clazz);
        }

        HashMap keyCache = getKeyCache(clazz);
        if (keyCache != null) {
            keyCache.clear();
            mCacheKey.remove(clazz);
        }
    }

    synchronized void close() {
        mCacheID.clear();
        mCacheKey.clear();
    }

    /**
     * Logs only the ID maps, and unlike the other operations it is not synchronized.
     */
    public void dump() {
        for (Map.Entry<Class, HashMap<Integer, Object>> id : mCacheID.entrySet()) {
            Logger.d(TAG, "Class: " + id.getKey() + " size: " + id.getValue().size());
        }
    }

    @Nullable
    synchronized <T> T getByID(Class<T> clazz, int id) {
        HashMap<Integer, T> idCache = getIDCache(clazz);
        if (idCache == null) {
            return null;
        }
        // Returns null when the class has a map but no entry for the ID.
        return clazz.cast(idCache.get(id));
    }

    @Nullable
    synchronized <T> T getByKey(Class<T> clazz, String key) {
        HashMap<String, T> keyCache = getKeyCache(clazz);
        if (keyCache == null) {
            return null;
        }
        return clazz.cast(keyCache.get(key));
    }

    /**
     * The same object goes into both maps; a repeated ID or URL replaces the earlier entry for
     * that class.
     */
    public synchronized void put(int id, String url, Object object) {
        obtainIDCache(object.getClass()).put(id, object);
        obtainKeyCache(object.getClass()).put(url, object);
    }
}
