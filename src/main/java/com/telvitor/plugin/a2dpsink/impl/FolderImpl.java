/*
 * Folder record whose track ids, description, path and title are filled in from outside through
 * setters rather than loaded from any store. TrackImpl.getFolder returns a fresh instance with id
 * 0, so such a folder starts with an empty track list and no parent. Category queries and
 * single-track lookups are refused with not-supported exceptions that name the requested type.
 */
package com.telvitor.plugin.a2dpsink.impl;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Track;

public final class FolderImpl extends Folder {

    /**
     * Starts as an empty array rather than null, so getTracks on a fresh folder yields zero ids;
     * setTrackIds stores the caller's array reference itself.
     */
    private int[] trackIds = new int[0];
    private String description;

    public FolderImpl(int id) {
        super(id);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE trackType) throws MediaDBException {
        // Sort and retrieve arguments are ignored; ids come back exactly in the order given to
        // setTrackIds.
        return trackIds;
    }

    @Override
    public int[] getMoreTracks() throws MediaDBException {
        // Returns null, not an empty array, so callers asking for further tracks must check for
        // null.
        return null;
    }

    @Override
    public Track getTrack(int i) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Folder getParent() throws MediaDBException {
        // A null parent makes every folder look like a top-level folder.
        return null;
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE categoryType) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "Type "+categoryType+" is not supported");
    }

    @Override
    public CategoryItem getCategoryItem(int i, IMediaDB.CATEGORY_TYPE categoryType) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "Type "+categoryType+" is not supported");
    }

    public void setTrackIds(int[] ids) {
        this.trackIds = ids;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
