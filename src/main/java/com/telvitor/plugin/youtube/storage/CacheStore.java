/*
 * Stores category items in an ICache keyed by their alternative ID, with each entry's cache ID,
 * type, parent and last-modified time kept in a CacheItemInfo record. Storing a non-local item
 * first finds or creates the info record for its key, then saves a copy of the item rebuilt with
 * the assigned cache ID through its class's constructor taking an int and the same class. A local
 * item is saved as it is, keeping its own ID. Reading goes from ID to info record to item and
 * copies the record's last-modified time onto the item. Lookup failures come back as null and
 * storage failures as -1.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.youtube.YoutubeLogger;

import java.lang.reflect.Constructor;

public class CacheStore {
    private static final String LOG_TAG = CacheStore.class.getSimpleName();

    private final ICache cache;

    //==============================================================================================
    // Constructor
    //==============================================================================================

    CacheStore(final ICache cache) {
        this.cache = cache;
    }

    //==============================================================================================
    // Methods
    //==============================================================================================

    public static boolean isLocalId(final int id) {
        //IDs at or above this offset are treated as local
        final int LOOK_UP_TABLE_OFFSET = 512 * 1024;
        // IDs from 524288 (512 × 1024) upward count as local: 524287 is not local and 524288 is.
        return (id >= LOOK_UP_TABLE_OFFSET);
    }

    public CacheItemInfo findInfoByKey(final String key) {
        try {
            // Any exception from the cache yields null, the same result as an absent key.
            return cache.getInfo(key);
        } catch (final Exception e) {
            return null;
        }
    }

    CacheItemInfo findInfoById(final int id) {
        try {
            return cache.getInfo(id);
        } catch (final Exception e) {
            return null;
        }
    }

    public <T extends CategoryItem> T getCachedItem(final int id, final Class<T> itemClass) {
        CacheItemInfo itemInfo;
        try {
            itemInfo = findInfoById(id);
            if (itemInfo != null) {
                // The item is fetched by the ID held in the info record. Any failure, including a
                // null item that makes the next line throw, ends in a null result.
                final T item = cache.getItem(itemInfo.getID(), itemClass);

                // The last-modified time comes from the info record, so each read overwrites
                // whatever value the stored copy held.
                item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED, itemInfo.lastModified);

                return item;
            }
        } catch (final Exception ignore) {
        }
        return null;
    }

    public final int storeItem(final CategoryItem item) {
        return cacheItem(item);
    }

    private int cacheItem(final CategoryItem item) {
        int cacheId = item.getID();
        final String alternativeId = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);

        // The key lookup runs for both kinds of ID; for a local ID its result is used only to log
        // a warning.
        CacheItemInfo itemInfo = findInfoByKey(alternativeId);

        // A non-local item reuses the cache ID of an existing record with the same key, or
        // otherwise gets a new record.
        if (!isLocalId(cacheId)) {
            if (itemInfo != null) {
                cacheId = itemInfo.getID();
            } else {
                cacheId = addInfoForItem(item, alternativeId);

            }

            // A cache ID of -1 means no info record could be created, so nothing is stored and -1
            // is returned.
            if (cacheId != -1) {
                try {
                    // getConstructor finds only public constructors, and the parameter types must
                    // be int and exactly the item's runtime class. If no such constructor exists,
                    // storing returns -1.
                    final Constructor<? extends CategoryItem> cloneConstructor = item.getClass().getConstructor(int.class, item.getClass());
                    final CategoryItem cloneObject = cloneConstructor.newInstance(cacheId, item);
                    // putItem swallows write errors, so the cache ID is returned even when the
                    // copy was not written.
                    putItem(alternativeId, cloneObject);
                } catch (NoSuchMethodException ignore) {
                    YoutubeLogger.error(LOG_TAG, "Can't find clone constructor");
                    return -1;
                } catch (Exception ignored) {
                    YoutubeLogger.error(LOG_TAG, "Can't clone object");
                    return -1;
                }
            }
        } else {
            if (itemInfo == null) {
                YoutubeLogger.warn(LOG_TAG, "CacheItemInfo is null");
            }
            putItem(alternativeId, item);

            // A local item keeps its own ID, whether or not an info record exists for its key.
            cacheId = item.getID();
        }

        return cacheId;
    }

    private int addInfoForItem(final CategoryItem item, final String alternativeId) {
        final int cacheType = item.getType().getValue();
        int parentType = -1;
        int parentId;

        // A MediaDBException from the parent lookup marks a top-level item: the parent ID becomes
        // -1 and the parent type stays -1.
        try {
            CategoryItem parent = item.getParent();
            parentType = parent.getType().getValue();
            parentId = parent.getID();
        } catch (MediaDBException ignore) {
            //Top-level item without a parent
            parentId = -1;
        }

        try {
            // The parent's type is passed as the category argument of the new info record.
            return addCacheInfo(alternativeId, cacheType, parentType, parentId);
        } catch (final MediaDBException e) {
            return -1;
        }
    }

    //==============================================================================================
    // ICache
    //==============================================================================================

    private void putItem(
            final String alternativeId,
            final Object item) {
        try {
            cache.addItem(alternativeId, item);
        } catch (Exception e) {
        }
    }

    private int addCacheInfo(
            final String alternativeId,
            final int cacheType,
            final int category,
            final int parentId)
            throws MediaDBException {
        try {
            return cache.addInfo(alternativeId, cacheType, category, parentId);
        } catch (final Exception ignored) {
            // Every cache error becomes an invalid-input MediaDBException, which addInfoForItem
            // turns into -1.
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
    }
}
