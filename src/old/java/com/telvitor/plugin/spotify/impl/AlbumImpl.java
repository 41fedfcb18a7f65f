/*
 * A Spotify-plugin album whose title, extended title, parent and cover are set from outside and
 * returned as stored, while its tracks are read from MediaDB by album id.
 */
package com.telvitor.plugin.spotify.impl;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;

public class AlbumImpl extends Album {

    private CoverImpl cover;

    private String[] extTitle;

    private CategoryItem parent;

    public AlbumImpl(int id) {
        super(id);
    }

    @Override
    public String[] getExtendedTitle() {
        return extTitle;
    }

    @Override
    public Cover getCover() throws MediaDBException {
        // A missing cover is reported as not supported. setCoverUrl with a null or empty URL puts
        // the album back in this state.
        if (cover == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        return cover;
    }

    @Override
    public Artist getArtist() {
        // Returns a new ArtistImpl with id 0 on every call.
        return new ArtistImpl(0);
    }

    @Override
    public CategoryItem getParent() {
        return parent;
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        return new int[0];
    }

    @Override
    public Track getTrack(int id) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, id);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        // Asks MediaDB for the tracks under this album id, unsorted and at leaf level. The sort
        // and retrieve arguments are not passed on.
        return MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, getID(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
    }

    @Override
    public void setCover(Cover cover) throws MediaDBException {
        // Copies the given cover's id and full name into a CoverImpl this album owns.
        this.cover = new CoverImpl(cover.getID());
        this.cover.setPath(cover.getFullName());
    }

    public void setCoverUrl(String url) {
        // The cover takes the album's own id, and the cover is cleared when the URL is null or
        // empty.
        cover = new CoverImpl(mID);
        if (url != null && !url.isEmpty())
            cover.setPath(url);
        else
            cover = null;
    }

    public void setParent(CategoryItem parent) {
        this.parent = parent;
    }

    public void setExtTitle(String[] extTitle) {
        this.extTitle = extTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
