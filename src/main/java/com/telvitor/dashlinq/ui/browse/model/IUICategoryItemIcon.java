/*
 * The isCoverFrom predicates tell which of getBitmap, getData or getFile holds the cover.
 * getPlaceholder returns an int for the placeholder drawable, and properties can be read as
 * strings or longs.
 */
package com.telvitor.dashlinq.ui.browse.model;

import android.graphics.Bitmap;

import com.telvitor.db.IMediaDB;

import java.io.File;

/**
 * The cover of a browse item: one of bitmap, bytes, file or url, with a placeholder drawable.
 */
public interface IUICategoryItemIcon {

    Bitmap getBitmap();

    File getFile();

    byte[] getData();

    int getPlaceholder();

    boolean isCoverFromBitmap();

    boolean isCoverFromByteArray();

    boolean isCoverFromFile();

    boolean isCoverFromUrl();

    String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property);

    long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property);
}
