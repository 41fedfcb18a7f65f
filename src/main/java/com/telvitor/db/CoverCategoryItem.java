/*
 * Cover image item whose picture can come from a bitmap held in memory, a byte array, a local file
 * or a URL, with one isCoverFrom check per source. Its item type is COVER and its category type is
 * COVERS.
 */
package com.telvitor.db;

import android.graphics.Bitmap;

import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.utils.FileUtils;

import java.io.File;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_COVER;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS;

public abstract class CoverCategoryItem extends CategoryItem {

    private Bitmap mBitmap;
    private File mFile;

    protected CoverCategoryItem(int id) {
        super(CATEGORY_ITEM_TYPE_COVER, id);
    }

    public Bitmap getBitmap() throws MediaDBException {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public byte[] getData() {
        return null;
    }

    /**
     * Built once from the FULL_PATH property and cached, so a path changed afterwards is not seen.
     */
    public File getFile() {
        if (mFile == null)
            mFile = new File(getProperty(CATEGORY_ITEM_PROPERTY_FULL_PATH));
        return mFile;
    }

    @Deprecated
    @Override
    public CATEGORY_TYPE getType() {
        return CATEGORY_TYPE_COVERS;
    }

    public boolean isCoverFromBitmap() {
        return mBitmap != null;
    }

    public boolean isCoverFromByteArray() {
        byte[] bytes = getData();
        // Only a non-null, non-empty array counts, and the base getData returns null.
        return bytes != null && bytes.length > 0;
    }

    public boolean isCoverFromFile() {
        return FileUtils.isFileExist(getFile());
    }

    public boolean isCoverFromUrl() {
        String url = getProperty(CATEGORY_ITEM_PROPERTY_URL);
        // Case-sensitive prefix test.
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Empty means zero SIZE, no bitmap and no http(s) URL; byte data and files are not checked.
     */
    public boolean isEmpty() {
        return getPropertyLong(CATEGORY_ITEM_PROPERTY_SIZE) == 0
                && mBitmap == null
                && !isCoverFromUrl();
    }
}
