/*
 * Persists Pandora category items in an ICache under each item's key, linking each key to an info
 * record that carries a cache ID, and loads items back stamped with the record's lastModified.
 * Saving looks up the record by key and creates one if it is missing. For an ordinary ID, it then
 * stores a copy of the item rebuilt with the record's ID via reflection; an item whose ID is
 * already in the transient range is stored as it is. Loading resolves a key or ID to its record,
 * then fetches the item by the record's ID.
 */
package com.telvitor.plugin.pandora;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB.CacheItemInfo;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.pandora.category.CacheModel;
import com.telvitor.plugin.pandora.category.PandoraCatalogCategoryItem;
import com.telvitor.plugin.pandora.category.PandoraSourceItem;
import com.telvitor.plugin.pandora.category.PandoraStationItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.category.SimpleCategoryItem;

import java.lang.reflect.Constructor;

/**
 * Wraps an ICache and absorbs its failures. Lookups return null and saves return -1 instead of
 * throwing. Reads and saves take turns: the browser's loaders and the plugin's own work run on
 * several threads, and an item read while it is being written would come back torn.
 */
public class CacheStore {
    private static final String logTag = CacheStore.class.getSimpleName();
    /**
     * The single backing store that every lookup and save goes through.
     */
    private final ICache cache;

    CacheStore(ICache c) {
        cache = c;
    }

    public void clear() {
    }

    /**
     * Resolves the key to its info record, loads the item by that record's ID, then copies the
     * record's lastModified onto it. Any exception, including a NullPointerException from a null
     * item, is swallowed and null is returned.
     */
    public synchronized <T extends CategoryItem & CacheModel> T getItemByKey(String key, Class<T> type) {
        try {
            CacheItemInfo i = getInfoByKey(key);
            if (i != null) {
                T item = cache.getItem(i.getID(), type);
                item.setLastModified(i.lastModified);
                return item;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Same path as getItemByKey, but the record is found by ID. The item is then fetched with the
     * record's ID.
     */
    public synchronized <T extends CategoryItem & CacheModel> T getItemById(int id, Class<T> type) {
        try {
            CacheItemInfo i = getInfoById(id);
            if (i != null) {
                T item = cache.getItem(i.getID(), type);
                item.setLastModified(i.lastModified);
                return item;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * This method is not synchronized itself. It is called from the synchronized methods, which
     * already hold the lock, and directly by outside callers.
     */
    public CacheItemInfo getInfoByKey(String key) {
        try {
            return cache.getInfo(key);
        } catch (Exception ignore) {
            return null;
        }
    }

    CacheItemInfo getInfoById(int id) {
        try {
            return cache.getInfo(id);
        } catch (Exception ignore) {
            return null;
        }
    }

    public final int saveSourceItem(PandoraSourceItem item) {
        return saveItem(item);
    }

    public final int saveCatalogItem(PandoraCatalogCategoryItem item) {
        return saveItem(item);
    }

    public final int saveStationItem(PandoraStationItem item) {
        return saveItem(item);
    }

    public final int saveTrackItem(PandoraTrackItem item) {
        return saveItem(item);
    }

    /**
     * Unlike saveItem, this stores the item object itself and never rebuilds it with a cache ID.
     * An existing key keeps its old ID and has its stored object overwritten. If creating a new
     * record fails, -1 is returned but the item is still written under its key.
     */
    public final synchronized int saveSimpleItem(SimpleCategoryItem item) {
        String key = item.getKey();
        CacheItemInfo oldValue = getInfoByKey(key);
        if (oldValue != null) {
            putItem(key, item);
            return oldValue.getID();
        }
        int newId = addInfoFor(item, key);
        putItem(key, item);
        return newId;
    }

    /**
     * @return id of the stored item, or -1 on failure
     */
    private synchronized <T extends CategoryItem & CacheModel> int saveItem(T item) {
        int itemId = item.getID();
        String key = item.getKey();
        CacheItemInfo itemInfo = getInfoByKey(key);
        // An ID at or above CACHE_ITEM_START_ID is treated as already assigned. The item is stored
        // unchanged and its own ID returned, and a missing info record is only logged.
        if (isTransientId(itemId)) {
            if (itemInfo == null)
                PandoraLogger.logError(logTag, "CacheItemInfo is null");
            putItem(key, item);
            return item.getID();
        } else {
            // Otherwise, an existing record's ID takes precedence; a new record is created only
            // when none exists.
            if (itemInfo != null) {
                itemId = itemInfo.getID();
            } else {
                itemId = addInfoFor(item, key);
            }
            if (itemId != -1) {
                try {
                    // The runtime class must declare a public constructor taking (int, its own
                    // class), because getConstructor finds only public ones. For example, an item
                    // with ID 5 under a key whose record has ID 42 is stored as a copy built with
                    // 42, and 42 is returned.
                    @SuppressWarnings("unchecked") Constructor<T> constructor = (Constructor<T>) item
                            .getClass().getConstructor(int.class, item.getClass());
                    T object = constructor.newInstance(itemId, item);
                    putItem(key, object);
                    return itemId;
                } catch (NoSuchMethodException e) {
                    PandoraLogger.logDebug(logTag, "Can't find clone constructor");
                } catch (Exception e) {
                    PandoraLogger.logDebug(logTag, "Can't clone object");
                }
            }
        }
        return -1;
    }

    /**
     * Parent type and parent ID stay -1 when getParent throws MediaDBException. A failed record
     * creation becomes -1.
     */
    private int addInfoFor(CategoryItem item, String key) {
        int oldTypeId = item.getType().getValue();
        int oldParentTypeId = -1, oldParentId = -1;
        try {
            CategoryItem parent = item.getParent();
            oldParentTypeId = parent.getType().getValue();
            oldParentId = parent.getID();
        } catch (MediaDBException ignore) {
        }
        try {
            return addInfo(key, oldTypeId, oldParentTypeId, oldParentId);
        } catch (MediaDBException ignore) {
            return -1;
        }
    }

    /**
     * Any failure inside cache.addInfo is rethrown as an input-parameter MediaDBException, which
     * addInfoFor then maps to -1.
     */
    private int addInfo(String key, int itemTypeId, int parentTypeId, int parentId)
            throws MediaDBException {
        int cacheId = -1;
        try {
            cacheId = cache.addInfo(key, itemTypeId, parentTypeId, parentId);
        } catch (Exception err) {
            throw new MediaDBException(
                    MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        return cacheId;
    }

    /**
     * Write failures are dropped silently, so the save methods can return an ID even when the
     * object was not stored.
     */
    private void putItem(String key, Object object) {
        try {
            cache.addItem(key, object);
        } catch (Exception ignore) {
        }
    }

    /**
     * Marks IDs in the range the cache hands out, which saveItem stores without rebuilding.
     */
    private static boolean isTransientId(int id) {
        return id >= ICache.CACHE_ITEM_START_ID;
    }
}
