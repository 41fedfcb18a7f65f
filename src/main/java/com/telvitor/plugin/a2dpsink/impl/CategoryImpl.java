/*
 * Exposes one playlist category whose only item is the shared PlaylistImpl instance.
 * MediaDBInterface creates it as its sole category, and asking for more items beyond the first
 * batch is refused with a not-supported exception.
 */
package com.telvitor.plugin.a2dpsink.impl;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

public class CategoryImpl extends Category {

    public CategoryImpl(IMediaDB.CATEGORY_TYPE type) {
        super(type);
    }

    @Override
    public CategoryItem getItem(int i) throws MediaDBException {
        // The index is ignored, so every item id resolves to the same singleton playlist.
        return PlaylistImpl.getInstance();
    }

    @Override
    public int[] getItems() throws MediaDBException {
        // The single id 0 matches PlaylistImpl.PLAYLIST_ONTHEGO, the id of the playlist getItem
        // returns.
        return new int[] {0};
    }

    @Override
    public int[] getMoreItems() throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

}
