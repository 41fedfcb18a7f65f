/*
 * Models a one-track album around the track given to the constructor. getTracks always lists id 0,
 * and getTrack returns that same track for any index. getArtist returns a new ArtistImpl with id
 * 0. The cover is held in memory and is null until setCover is called.
 */
package com.telvitor.plugin.a2dpsink.impl;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;

public class AlbumImpl extends Album {
    private Track mTrack = null;
    private Cover mCover = null;

    public AlbumImpl(int id, Track track) {
        super(id);
        mTrack = track;
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE category_sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type) throws MediaDBException {
        return new int[]{0};
    }

    @Override
    public Artist getArtist() throws MediaDBException {
        return new ArtistImpl(0);
    }

    @Override
    public Track getTrack(int i) throws MediaDBException {
        return mTrack;
    }

    @Override
    public Cover getCover() {
        return mCover;
    }

    @Override
    public void setCover(Cover cover) throws MediaDBException {
        mCover = cover;
    }
}
