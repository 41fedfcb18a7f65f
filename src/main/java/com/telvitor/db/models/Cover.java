/*
 * Category type for cover images. Subclasses load the image bytes, and the base keeps a directory
 * path and a size. A cover has no tracks: both track methods always throw NOT_SUPPORTED.
 */
package com.telvitor.db.models;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

import java.io.File;

public abstract class Cover extends CategoryItem {
    /**
     * Directory of the image; getFullName joins it with the title.
     */
    protected String path;
    protected int mSize;

    public Cover(int iID) {
        super(iID);
    }

    public abstract byte[] getData() throws MediaDBException;

    public String getFullName() {
        // Example: path "/music/a" and title "cover.jpg" give "/music/a/cover.jpg" where the
        // separator is "/". A path that was never set gives "null" as the directory part.
        return path + File.separator + title;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return mSize;
    }

    @Override
    public Track getTrack(int iIndex) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS;
    }

    @Override
    public String toString() {
        return "Cover{'" +
                "mID=" + mID +
                ", mSize=" + mSize +
                ", fullName='" + getFullName() + '\'' +
                '}';
    }
}
