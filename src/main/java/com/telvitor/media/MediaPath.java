/*
 * A mutable, serializable value built by chaining: the constructors set the root category type and
 * the item path, add() appends, and setPathToParent() replaces the path with an item's parent
 * chain. clone() gives a separate path array, so changing a clone's items leaves the original
 * alone. Validity covers only the root type and the track index.
 */
package com.telvitor.media;

import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Where to play from: a root category, the items opened below it (root first) and the index of
 * the track inside the last one.
 */
public class MediaPath implements Serializable, Cloneable {

    private final IMediaDB.CATEGORY_TYPE mRootCategoryType;
    /**
     * Not final: add, setPathToParent and removeAllElementWithIndex each assign a new array.
     */
    private MediaPathItem[] mPathItems;
    private int mTrackIndex = 0;

    public MediaPath(IMediaDB.CATEGORY_TYPE rootCategoryType) {
        // Starts with no items below the root.
        this(rootCategoryType, new MediaPathItem[0]);
    }

    public MediaPath(IMediaDB.CATEGORY_TYPE rootCategoryType, CategoryItem[] pathItems) {
        this(rootCategoryType, MediaPathUtils.convertPathItems(pathItems));
    }

    public MediaPath(IMediaDB.CATEGORY_TYPE rootCategoryType, MediaPathItem[] pathItems) {
        mRootCategoryType = rootCategoryType;
        mPathItems = MediaPathUtils.copyArray(pathItems);
    }

    public IMediaDB.CATEGORY_TYPE getRootCategoryType() {
        return mRootCategoryType;
    }

    public MediaPathItem[] getPathItems() {
        // Returns the held array itself, not a copy.
        return mPathItems;
    }

    public int getTrackIndex() {
        return mTrackIndex;
    }

    public MediaPath setTrackIndex(int trackIndex) {
        mTrackIndex = trackIndex;
        // Returns this for chaining; the index is not checked here, and isValid() rejects a
        // negative one.
        return this;
    }

    /**
     * Appends the item to the path; a null item leaves the path as it is.
     */
    public MediaPath add(CategoryItem item) {
        if (item != null) {
            // Only the item's type and ID are kept.
            mPathItems = MediaPathUtils.appendToArray(mPathItems, new MediaPathItem(item.getType(), item.getID()));
        }
        return this;
    }

    /**
     * Replaces the path with the item's parent.
     */
    public MediaPath setPathToParent(CategoryItem item) throws MediaDBException {
        // The track index is left unchanged; an exception from getParent() leaves the path
        // unchanged too.
        mPathItems = MediaPathUtils.convertPathItems(item.getParent());
        return this;
    }

    /**
     * Keeps the items from 0 up to and including index.
     */
    public void removeAllElementWithIndex(int index) {
        mPathItems = MediaPathUtils.removeAllElementWithIndex(mPathItems, index);
    }

    public boolean isEmptyItemPath() {
        return mPathItems.length == 0;
    }

    public boolean isValid() {
        // The path items are not checked; an empty path can still be valid.
        return mRootCategoryType != null && mTrackIndex >= 0;
    }

    @Override
    public MediaPath clone() {
        try {
            MediaPath mediaPath = (MediaPath) super.clone();
            // Without this line, the clone would share the original's array through
            // super.clone()'s field copy.
            mediaPath.mPathItems = MediaPathUtils.copyArray(mPathItems);
            return mediaPath;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "MediaPath: " + mRootCategoryType + " " + Arrays.toString(mPathItems) + " track index: " + mTrackIndex;
    }
}
