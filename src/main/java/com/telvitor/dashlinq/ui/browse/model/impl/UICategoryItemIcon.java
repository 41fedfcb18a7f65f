/*
 * Adapts the cover art of a media-database category item to the UI icon interface, with a fixed
 * placeholder resource. The cover is looked up once in the constructor, and every accessor then
 * reads that stored cover. When no cover is found, each accessor returns null, false or 0, and the
 * placeholder is the only data left.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import android.graphics.Bitmap;

import com.telvitor.dashlinq.ui.browse.model.IUICategoryItemIcon;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

import java.io.File;

class UICategoryItemIcon implements IUICategoryItemIcon {
    private final CoverCategoryItem mCover;
    private final CategoryItem mItem;
    private final int mPlaceholder;

    UICategoryItemIcon(CategoryItem item, int placeholder) {
        this.mItem = item;
        this.mPlaceholder = placeholder;
        // Resolved once here, so later cover changes in the database are not picked up by this
        // icon instance.
        this.mCover = getCover();
    }

    /**
     * Database errors are swallowed at each step, so a failed lookup ends in a null cover rather
     * than an exception.
     */
    private CoverCategoryItem getCover() {
        CoverCategoryItem coverCategoryItem = null;
        try {
            coverCategoryItem = mItem.getCover();
        } catch (MediaDBException e) {
            //ignore
        }

        try {
            // Only track items get the fallback: their albums-category entry, requested with
            // argument 0, supplies the cover when the track has none of its own.
            if (coverCategoryItem == null && mItem instanceof TrackCategoryItem) {
                CategoryItem albumCategoryItem = mItem.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);
                coverCategoryItem = albumCategoryItem.getCover();
            }
        } catch (MediaDBException e) {
            //ignore
        }

        return coverCategoryItem;
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        try {
            // A cover whose bitmap fails to load yields null, the same as having no cover.
            if (mCover != null) {
                bitmap = mCover.getBitmap();
            }
        } catch (MediaDBException e) {
            //ignore
        }

        return bitmap;
    }

    @Override
    public byte[] getData() {
        return mCover != null ? mCover.getData() : null;
    }

    @Override
    public File getFile() {
        return mCover != null ? mCover.getFile() : null;
    }

    @Override
    public int getPlaceholder() {
        return mPlaceholder;
    }

    @Override
    public boolean isCoverFromBitmap() {
        return mCover != null && mCover.isCoverFromBitmap();
    }

    @Override
    public boolean isCoverFromByteArray() {
        return mCover != null && mCover.isCoverFromByteArray();
    }

    @Override
    public boolean isCoverFromFile() {
        return mCover != null && mCover.isCoverFromFile();
    }

    @Override
    public boolean isCoverFromUrl() {
        return mCover != null && mCover.isCoverFromUrl();
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        return mCover != null ? mCover.getProperty(property) : null;
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        // Zero stands for both "no cover" and a real zero value, so callers cannot tell the two
        // apart.
        return mCover != null ? mCover.getPropertyLong(property) : 0;
    }
}
