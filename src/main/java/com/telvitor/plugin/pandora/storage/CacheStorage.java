/*
 * Implements ICacheStorage by passing each call to a CacheStore, which saves items and looks them
 * up by integer id or by string key. Lookups come in two styles. The get methods for sources and
 * tracks throw MediaDBException with an invalid-id type when nothing is found, while the find
 * methods and getStation return null. findTrack throws the same exception but declares it. Insert
 * and update methods return whatever id the store's save call returns.
 */
package com.telvitor.plugin.pandora.storage;

import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.CacheStore;
import com.telvitor.plugin.pandora.category.PandoraCatalogCategoryItem;
import com.telvitor.plugin.pandora.category.PandoraSourceItem;
import com.telvitor.plugin.pandora.category.PandoraStationItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.category.SimpleCategoryItem;

class CacheStorage implements ICacheStorage {

    private final CacheStore cacheStore;

    CacheStorage(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
    }

    @Override
    public int insertTrack(PandoraTrackItem pandoraTrackItem) {
        return cacheStore.saveTrackItem(pandoraTrackItem);
    }

    @Override
    public PandoraSourceItem getSource(int id) {
        // The MediaDBException raised inside the try is also caught by the catch below and passed
        // through sneakyThrow unchanged. Callers therefore get the checked exception even though
        // the signature does not declare it.
        try {
            final PandoraSourceItem pandoraSourceItem = cacheStore.getItemById(id, PandoraSourceItem.class);
            if (pandoraSourceItem == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            }
            return pandoraSourceItem;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public int updateStation(PandoraStationItem pandoraStationItem) {
        return cacheStore.saveStationItem(pandoraStationItem);
    }

    @Override
    public PandoraSourceItem findSourceById(int id) {
        return cacheStore.getItemById(id, PandoraSourceItem.class);
    }

    @Override
    public PandoraTrackItem getTrack(int id) {
        try {
            final PandoraTrackItem pandoraTrackItem = cacheStore.getItemById(id, PandoraTrackItem.class);
            if (pandoraTrackItem == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
            }
            return pandoraTrackItem;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Unlike findSource and findCategory, a missing key here is an error, not null.
     */
    @Override
    public PandoraTrackItem findTrack(String pandoraId) throws MediaDBException {
        final PandoraTrackItem pandoraTrackItem = cacheStore.getItemByKey(pandoraId, PandoraTrackItem.class);
        if (pandoraTrackItem == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
        return pandoraTrackItem;
    }

    @Override
    public int updateTrack(PandoraTrackItem pandoraTrackItem) {
        return cacheStore.saveTrackItem(pandoraTrackItem);
    }

    @Override
    public SimpleCategoryItem findCategory(String catName) {
        return cacheStore.getItemByKey(catName, SimpleCategoryItem.class);
    }

    @Override
    public PandoraCatalogCategoryItem getCatalogCategory(int idCategory) {
        PandoraCatalogCategoryItem category = cacheStore.getItemById(idCategory, PandoraCatalogCategoryItem.class);

        // A category that is stored but not valid is treated the same as a missing one.
        if(category != null && !category.isValid())
            category = null;

        return category;
    }

    @Override
    public int insertStation(PandoraStationItem pandoraStationItem) {
        // a station listed again keeps the tracks stored for it
        PandoraStationItem stored = cacheStore.getItemByKey(pandoraStationItem.getKey(), PandoraStationItem.class);
        // Example: if the stored entry for this key lists tracks 4 and 7, the new item is given
        // those ids before it is saved.
        if (stored != null) pandoraStationItem.setTracks(stored.getTrackIds());
        return cacheStore.saveStationItem(pandoraStationItem);
    }

    @Override
    public PandoraStationItem getStation(int id) {
        return cacheStore.getItemById(id, PandoraStationItem.class);
    }

    @Override
    public PandoraSourceItem findSource(String pandoraId) {
        return cacheStore.getItemByKey(pandoraId, PandoraSourceItem.class);
    }

    @Override
    public void removeStation(PandoraStationItem station) {
    }

    @Override
    public int insertCatalogCategory(PandoraCatalogCategoryItem pandoraCatalogCategoryItem) {
        return cacheStore.saveCatalogItem(pandoraCatalogCategoryItem);
    }

    @Override
    public int insertSource(PandoraSourceItem pandoraSourceItem) {
        return cacheStore.saveSourceItem(pandoraSourceItem);
    }

    @Override
    public int insertCategory(SimpleCategoryItem simpleCategoryItem) {
        return cacheStore.saveSimpleItem(simpleCategoryItem);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
