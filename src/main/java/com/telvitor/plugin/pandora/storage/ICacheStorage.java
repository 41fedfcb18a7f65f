/*
 * Declares the cache operations for the plugin's tracks, stations, sources and categories,
 * addressed either by integer id or by string key; CacheStorage implements it over a CacheStore.
 */
package com.telvitor.plugin.pandora.storage;

import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.category.PandoraCatalogCategoryItem;
import com.telvitor.plugin.pandora.category.PandoraSourceItem;
import com.telvitor.plugin.pandora.category.PandoraStationItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.category.SimpleCategoryItem;

public interface ICacheStorage {

    /**
     * Insert track and return track ID
     *
     * @return ID
     */
    int insertTrack(PandoraTrackItem pandoraTrackItem);

    /**
     * Return source found by id
     */
    PandoraSourceItem getSource(int id);

    int updateStation(PandoraStationItem pandoraStationItem);

    /**
     * Unlike getSource, the CacheStorage version returns null for an unknown id instead of
     * throwing.
     */
    PandoraSourceItem findSourceById(int sid);

    PandoraTrackItem getTrack(int id);

    /**
     * The only method here that declares MediaDBException; CacheStorage throws it when no track
     * has the key.
     */
    PandoraTrackItem findTrack(String pandoraId) throws MediaDBException;

    int updateTrack(PandoraTrackItem pandoraTrackItem);

    SimpleCategoryItem findCategory(String catName);

    /**
     * CacheStorage returns null both for a missing category and for an invalid stored one.
     */
    PandoraCatalogCategoryItem getCatalogCategory(int idCategory);

    int insertStation(PandoraStationItem pandoraStationItem);

    PandoraStationItem getStation(int id);

    PandoraSourceItem findSource(String pandoraId);

    void removeStation(PandoraStationItem station);

    int insertCatalogCategory(PandoraCatalogCategoryItem pandoraCatalogCategoryItem);

    int insertSource(PandoraSourceItem pandoraSourceItem);

    int insertCategory(SimpleCategoryItem simpleCategoryItem);

}
