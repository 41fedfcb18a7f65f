/*
 * Reads and adds cached videos and playlists by integer ID, and each add returns the ID under
 * which the item was stored.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

public interface ICacheStorage {
    //Media items
    TrackCategoryItem getTrackItem(int id);

    CategoryItem getItem(int id) throws MediaDBException;

    //Adders
    int addTrackItem(TrackCategoryItem item);

    int addItem(CategoryItem playlist);
}
