/*
 * Represents a catalog track that always advertises exactly two capabilities, favorite and
 * add-to-playlist, in a new list on each call so callers may modify it.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;

import java.util.ArrayList;
import java.util.List;

public class BaseTrack extends TrackCategoryItem {

    public BaseTrack(int index) {
        super(index);
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_FAVORITE);
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return capabilities;
    }
}
