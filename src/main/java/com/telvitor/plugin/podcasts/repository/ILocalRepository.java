/*
 * Declares the storage operations for podcasts (categories) and episodes (tracks): adding single
 * items or batches, lookup by id or URL, offline and enabled flags, playlist track lists and
 * pruning of unreferenced tracks. In LocalRepository the isLocal arguments choose between a local
 * store and a cache, and a returned -1 means the add failed.
 */
package com.telvitor.plugin.podcasts.repository;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

import java.util.List;

public interface ILocalRepository {
    int addCategoryItem(CategoryItem item, boolean isLocal);

    int addTrack(TrackCategoryItem trackItem, boolean isLocal);

    TrackCategoryItem getTrack(int id) throws MediaDBException;

    /**
     * Returns one id per stored item; LocalRepository leaves out items whose add returned -1, so
     * the list can be shorter than itemList and its indexes need not match it.
     */
    List<Integer> addTracksToCategory(int categoryId, List<TrackCategoryItem> itemList);

    List<Integer> addCategoryItems(List<CategoryItem> items);

    void setTrackFileInfo(int id, long size, String mime) throws MediaDBException;

    void setTrackFlag(int id, boolean flag);

    void setPlaylistTracks(int playlistID, int[] trackIds);

    int[] findTrackIds(String url);

    int[] getSortedIds(boolean offline) throws MediaDBException;

    CategoryItem getCategory(int id) throws MediaDBException;

    void clearOfflineFlags() throws MediaDBException;

    void setCategoryOffline(int id, boolean offline);

    int[] findCategoryIds(String url);

    void removeCategory(int id);

    void setOffline(int id, boolean offline);

    int[] getCategoryIds();

    boolean removeTrack(int id);

    int[] getTrackIds() throws MediaDBException;

    String getTrackUrl(int id) throws MediaDBException;

    int[] getRemoteCategoryIds();

    void removeUnusedTracks() throws MediaDBException;

    boolean deleteTrackFile(int id);

    boolean markTrackOffline(int id);

    CategoryItem getGenreCategory(int genre);
}
