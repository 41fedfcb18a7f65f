/*
 * Album model whose only real state is its cover: getArtist builds a new ArtistImpl with id 0 on
 * each call, track lookup by number returns null, and the track id list is empty.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;

public class AlbumImpl extends Album {

    /**
     * Null until setCover stores a cover; getCover returns that same reference.
     */
    private Cover mCover;

    public AlbumImpl(int id) {
        super(id);
    }

    @Override
    public Artist getArtist() throws MediaDBException {
        return new ArtistImpl(0);
    }

    @Override
    public Cover getCover() {
        return mCover;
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
    public void setCover(Cover cover) throws MediaDBException {
        mCover = cover;
    }
}
