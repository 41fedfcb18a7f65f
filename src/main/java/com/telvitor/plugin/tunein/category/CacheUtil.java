/*
 * Thin static wrappers around the plugin-wide cache, which is fetched through Plugin.getInstance()
 * on every call. Lookups return null on any exception, including an uninitialized plugin, so null
 * means both not found and unavailable. putItem ignores failures, and addCacheInfo is the only
 * wrapper that reports them, as a MediaDBException.
 */
package com.telvitor.plugin.tunein.category;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.tunein.Plugin;

public class CacheUtil {
    /*package*/
    @Nullable
    static CacheItemInfo getInfoById(int id) {
        try {
            // Resolves by numeric cache id; the key overload below resolves by a string such as
            // the one produced by CacheElementUtil.getCacheKey.
            return Plugin.getInstance().getCache().getInfo(id);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    static CacheItemInfo getInfoByKey(@NonNull String key) {
        try {
            return Plugin.getInstance().getCache().getInfo(key);
        } catch (Exception e) {
            return null;
        }
    }

    /*package*/
    @Nullable
    static <T> T getItemById(int id, Class<T> cls) {
        try {
            return Plugin.getInstance().getCache().getItem(id, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /*package*/
    @Nullable
    static <T> T getItemByKey(String key, Class<T> cls) {
        try {
            return Plugin.getInstance().getCache().getItem(key, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /*package*/
    static void putItem(@NonNull String key, @NonNull Object object) {
        try {
            Plugin.getInstance().getCache().addItem(key, object);
        } catch (Exception e) {
        }
    }

    /*package*/
    static int addCacheInfo(@NonNull String key, int type, int category_type, int category_field) throws MediaDBException {
        try {
            // Returns the newly allocated cache id; any underlying error is remapped to an
            // invalid-input MediaDBException, and the original cause is not kept.
            return Plugin.getInstance().getCache().addInfo(key, type, category_type, category_field);
        } catch (Exception e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
    }

    /*package*/
    static boolean isCacheId(int id) {
        // ids from 524288 upwards belong to cached internet items
        return id >= ICache.CACHE_ITEM_START_ID;
    }
}
