/*
 * Declares the storage operations the plugin's repository layer uses: saving and reading category
 * and track items, setting offline flags, looking up ids by key or name, and clearing or cleaning
 * stored data. In LocalRepository, the boolean on saveCategoryItem and saveTrackItem selects the
 * store. True persists the item to local storage and reuses an entry with the same title and
 * alternative id; false adds it to the cache.
 */
package com.telvitor.plugin.youtube.repository;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

import java.util.List;

public interface ILocalRepository {

    int saveCategoryItem(CategoryItem item, boolean local);

    int saveTrackItem(TrackCategoryItem item, boolean memory);

    CategoryItem getCategoryItem(int id) throws MediaDBException;

    List<Integer> saveCategoryItems(List<CategoryItem> items);

    List<Integer> saveTrackItems(List<TrackCategoryItem> items, boolean checkForDublicates);

    void setOffline(int id, boolean offline) throws MediaDBException;

    int[] findIdsByKey(final String key) throws MediaDBException;

    TrackCategoryItem getTrackItem(int id) throws MediaDBException;

    void deleteCache() throws MediaDBException;

    void updateOffline(int id, boolean offline);

    int[] findIdsByName(final String name) throws MediaDBException;

    int[] getOfflineIdsByDate(boolean onlyOffline) throws MediaDBException;

    CategoryItem getCategoryItemByKey(String key);

    CategoryItem createPlaylist(String title);

    void removeItem(int id);

    int[] getAllIds() throws MediaDBException;

    boolean deleteItem(int id);

    void clearItem(int id);

    void cleanDatabase() throws MediaDBException;

    boolean refreshItem(int id);
}
