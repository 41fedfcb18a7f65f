/*
 * A keyed object cache backed by an id index: addInfo registers metadata and returns an id,
 * addItem stores the body, and both lookups accept either key or id.
 */
package com.telvitor.media.MediaDB;

import com.telvitor.db.MediaDBException;

public interface ICache {

    int CACHE_ITEM_START_ID = 0x80000;

    int addInfo(String key, int type, int parent, int parentType);

    void addItem(String key, Object object) throws MediaDBException;

    CacheItemInfo getInfo(int itemId);

    <T> T getItem(String key, Class<T> cls) throws MediaDBException;

    <T> T getItem(int itemId, Class<T> cls) throws MediaDBException;

    int[] getItems();

    void remove(int itemId);

    CacheItemInfo getInfo(String key) throws MediaDBException;
}
