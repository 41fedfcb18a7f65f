/*
 * A folder listing every artist id held in MediaDB. Each call to getTracks reloads the full list
 * and marks the folder loaded.
 */
package com.telvitor.plugin.spotify.impl;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB;

/**
 * Folder impl for artists from MediaDB
 * <p/>
 * Contains artist ids (same as ids in MediaDB)
 */
public class ArtistsImpl extends FolderImpl {

    public ArtistsImpl(int id) {
        super(id);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        // Only the artists type returns ids. Any other type returns null.
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS == type ? getTracks() : null;
    }

    @Override
    public boolean isFolderVsTracks() {
        return false;
    }

    @Override
    public int[] getTracks() throws MediaDBException {
        loaded = true;
        // One MediaDB array is stored in both itemsIds and trackIds and is also returned.
        trackIds = MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        loadedCount = trackIds.length;
        itemsIds = trackIds;
        itemsCount = trackIds.length;
        return trackIds;
    }
}
