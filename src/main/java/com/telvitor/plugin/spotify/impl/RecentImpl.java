/*
 * Folder of recently played tracks that fetches its ids from SpotifyDB.getRecent on every load and
 * every getTracks call, with no loaded flag.
 */
package com.telvitor.plugin.spotify.impl;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.SpotifyDB;

public class RecentImpl extends FolderImpl {

    public RecentImpl(int id) {
        super(id);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE order, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        load();
        return itemsIds;
    }

    @Override
    public void load() throws MediaDBException {
        // Replaces the whole list each time; both counts equal the returned length, and the result
        // is stored through updateFolder.
        itemsIds = SpotifyDB.getInstance().getRecent();
        loadedCount = itemsIds.length;
        itemsCount = loadedCount;
        SpotifyDB.getInstance().updateFolder(this);
    }
}
