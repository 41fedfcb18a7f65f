/*
 * A folder whose tracks are all track items in the local MediaDB, read again on every request.
 */
package com.telvitor.plugin.spotify.impl;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB;

public class MySongsImpl extends FolderImpl {

    public MySongsImpl(int id) {
        super(id);
    }
    @Override
    public int[] getTracks() throws MediaDBException {
        this.loaded = true;
        this.trackIds =  MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK);
        this.loadedCount = trackIds.length;
        this.itemsIds = this.trackIds;
        return this.trackIds;
    }

    /**
     * Both overloads mark the folder loaded and point itemsIds at the same array as trackIds. The
     * sort and retrieve arguments are ignored.
     */
    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortBy, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveAs) throws MediaDBException {
        this.loaded = true;
        this.trackIds =  MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK);
        this.loadedCount = trackIds.length;
        this.itemsIds = this.trackIds;
        return this.trackIds;
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE categoryType) throws MediaDBException {
        // Returns null for every category type.
        return null;
    }

}
