/*
 * Defines access to the local library of videos and playlists. Items can be looked up by numeric
 * ID, by alternative ID together with a key, or by key alone. Videos are added with basic or full
 * metadata, and playlists are created by title, removed or deleted.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

public interface ILocalStorage {
    CategoryItem getPlaylist(int id);

    CategoryItem findPlaylist(String alternativeId, String key) throws MediaDBException;

    int[] getPlaylistIds();

    int[] getPlaylistIdsByKey(String key);

    int addVideo(String alternativeId,
                 String title,
                 String artist,
                 String album) throws MediaDBException;

    /**
     * Besides the basic fields, this variant also takes the item type, the parent's type and ID,
     * the creation and last-modified times and a file path; like addVideo, it returns an int ID.
     */
    int addVideoDetailed(String alternativeId,
                         String title,
                         String artist,
                         String album,
                         int type,
                         int parentType,
                         int parent,
                         long creationDate,
                         long lastModified,
                         String filePath) throws MediaDBException;

    TrackCategoryItem getVideo(int id);

    TrackCategoryItem findVideo(String alternativeId, String key) throws MediaDBException;

    int[] getVideoIdsByKey(String key);

    CategoryItem findItemByKey(String key);

    void removeVideo(int id);

    void removePlaylist(int id) throws MediaDBException;

    void deletePlaylist(int id) throws MediaDBException;

    CategoryItem createPlaylist(String title);

    int[] getAllVideoIds();
}
