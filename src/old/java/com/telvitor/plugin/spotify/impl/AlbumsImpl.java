/*
 * A folder listing the album ids held in MediaDB. getTracks reloads the whole id list and replaces
 * the folder's contents. appendItems adds only the batch left after removeMatches and then writes
 * the folder back through SpotifyDB. Each id resolves to a fresh AlbumImpl built from the MediaDB
 * album, with this folder as its parent.
 */
package com.telvitor.plugin.spotify.impl;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.spotify.SpotifyDB;

/**
 * Folder impl for albums from MediaDB
 * <p/>
 * Contains album ids (same as ids in MediaDB)
 */
public class AlbumsImpl extends RefreshableFolderImpl {

    public AlbumsImpl(int id) {
        super(id);
    }

    @Override
    public void appendItems(CategoryItem[] items) {
        CategoryItem[] newItems = removeMatches(items);

        // An empty filtered batch changes nothing and skips the write-back.
        if (newItems.length == 0) {
            return;
        }

        // Append items
        int []idsBuffer = new int[loadedCount + newItems.length];
        // Keeps the loaded prefix and puts the new ids after it. For example, loadedCount 10 plus
        // 3 new items gives 13 slots with the new ids at 10 to 12.
        System.arraycopy(itemsIds, 0, idsBuffer, 0, loadedCount);
        for (int i = 0 , arrayi = loadedCount ; arrayi < loadedCount + newItems.length ; arrayi ++ , i ++) {
            idsBuffer[arrayi] = newItems[i].getID();
        }
        loadedCount = idsBuffer.length;
        itemsIds = idsBuffer;

        // After an append, the reported total always equals the loaded count.
        itemsCount = loadedCount;

        SpotifyDB.getInstance().updateFolder(this);
    }

    @Override
    public CategoryItem getCategoryItem(int id, IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        CategoryItem ci = MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, id);
        // Builds a new AlbumImpl on each call, copying the cover, title and extended title from
        // the MediaDB album.
        AlbumImpl item = new AlbumImpl(ci.getID());
        item.setCover(ci.getCover());
        item.setTitle(ci.getTitle());
        item.setExtTitle(ci.getExtendedTitle());
        item.setParent(this);
        return item;
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        // Only the albums type returns ids. Any other type returns null.
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS == type ? getTracks() : null;
    }

    @Override
    public boolean isFolderVsTracks() {
        return false;
    }

    @Override
    public int[] getTracks() throws MediaDBException {
        loaded = true;
        // The array MediaDB returns is stored as itemsIds and trackIds and also returned, so all
        // three refer to one array.
        trackIds = MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        loadedCount = trackIds.length;
        itemsIds = trackIds;
        itemsCount = trackIds.length;
        return trackIds;
    }
}
