/*
 * Cover whose only real content is a path, which getFullName hands back unchanged; the parent
 * cover is null, and the data, track lists and extended title are all empty. Callers therefore get
 * an address to fetch the image from rather than image bytes.
 */
package com.telvitor.plugin.spotify.impl;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;

public class CoverImpl extends Cover {
    public CoverImpl(int id) {
        super(id);
    }

    @Override
    public Cover getCover() {
        return null;
    }

    @Override
    public void setCover(Cover cover) throws MediaDBException {

    }

    @Override
    public byte[] getData() throws MediaDBException {
        return new byte[0];
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE eSortType, IMediaDB.CATEGORY_RETRIEVE_TYPE eRetrieveType) throws MediaDBException {
        return new int[0];
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE eSortType, IMediaDB.CATEGORY_RETRIEVE_TYPE eRetrieveType) throws MediaDBException {
        return new int[0];
    }

    @Override
    public String getFullName() {
        return path;
    }


    @Override
    public String[] getExtendedTitle() {
        return new String[0];
    }


    /**
     * FolderImpl.getCover stores the folder's cover URL here, so getFullName returns that URL.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
