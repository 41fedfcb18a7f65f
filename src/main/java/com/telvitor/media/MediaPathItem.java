/*
 * Immutable pair of category type and item ID, serializable along with MediaPath.
 */
package com.telvitor.media;

import com.telvitor.db.IMediaDB;

import java.io.Serializable;

/**
 * One step of a media path: the type and ID of a category item.
 */
public class MediaPathItem implements Serializable {

    private final IMediaDB.CATEGORY_TYPE mItemType;
    private final int mItemID;

    public MediaPathItem(IMediaDB.CATEGORY_TYPE type, int id) {
        mItemType = type;
        mItemID = id;
    }

    public IMediaDB.CATEGORY_TYPE getItemType() {
        return mItemType;
    }

    public int getItemID() {
        return mItemID;
    }

    @Override
    public String toString() {
        // Prints the type, then ": #" and the ID; ID 12 ends in ": #12".
        return mItemType + ": #" + mItemID;
    }
}
