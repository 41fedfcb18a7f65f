/*
 * Fixed folders-category item that reports the folders type and the matching label from toString.
 * It has no tracks: it returns an empty id array and null for any track number.
 * CategoryImpl.getItem builds it for the folders category.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;

public class Folders extends CategoryItem {

    public Folders(int id) {
        super(id);
    }

    @Override
    public Track getTrack(int num) throws MediaDBException {
        return null;
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        return new int[0];
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    }

    @Override
    public String toString() {
        return "CATEGORY_TYPE_FOLDERS";
    }
}
