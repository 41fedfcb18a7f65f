/*
 * Gives every track the same two capabilities, favorite and add to playlist, whatever its state. A
 * new list is built on each call, so a caller can change it without affecting the next result.
 */
package com.telvitor.plugin.spotify.impl;

import android.support.annotation.NonNull;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

import java.util.ArrayList;
import java.util.List;

public class BaseTrack extends TrackCategoryItem {

    public BaseTrack(int id) {
        super(id);
    }

    @NonNull
    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> list = new ArrayList<>();
        list.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_FAVORITE);
        list.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return list;
    }

}
