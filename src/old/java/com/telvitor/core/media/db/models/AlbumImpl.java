/*
 * Album model that resolves its related records through the MediaDB singleton, using the ids it
 * keeps in its fields. The artist comes from artistID, and the cover from coverID or else from the
 * embedded art of track coverTrackID. Its tracks are this album's leaf children in MediaDB. Cover
 * lookups log failures and return null instead of throwing.
 */
package com.telvitor.core.media.db.models;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;
import com.telvitor.utils.Logger;

public final class AlbumImpl extends Album {

    public final static String TAG = AlbumImpl.class.getSimpleName();

    private String artist;
    /**
     * A value of -1 means there is no stored cover record, so getCover falls back to coverTrackID.
     */
    private int coverID;
    private int artistID;
    /**
     * Used only when coverID is -1; -1 here as well means the album has no cover.
     */
    private int coverTrackID;

    public AlbumImpl(int id) {
        super(id);
    }

    @Override
    public Artist getArtist() throws MediaDBException {
        CategoryItem item = MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, artistID);
        return (Artist) item;
    }

    public String getArtistName() {
        return artist;
    }

    /**
     * Tries the stored cover first, then the art embedded in the cover track, and otherwise
     * returns null. Every MediaDBException is logged, not thrown: the inner catch handles the
     * cover lookup and the outer catch handles the track lookup.
     */
    @Override
    public Cover getCover() {
        try {
            if (coverID != -1) {
                try {
                    return (Cover) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_COVERS, coverID);
                } catch (MediaDBException e) {
                    Logger.e("Cover", e.getMessage(), e);
                }
            } else if (coverTrackID != -1) {
                // The item found must be a TrackImpl, because getCoverFromTrack is called on that
                // type; any other type would throw ClassCastException, which is not caught here.
                return ((TrackImpl) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_TRACK, coverTrackID)).getCoverFromTrack();
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    @Override
    public String[] getExtendedTitle() {
        // Starts as an empty string, so a failed artist lookup still yields a one-element array
        // holding "".
        String artist_name = "";
        try {
            artist_name = getArtist().getTitle();
        } catch (MediaDBException ignore) {
        }

        return new String[]{artist_name};
    }

    @Override
    public Track getTrack(int trackIndex) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackIndex);
    }

    /**
     * The sort and retrieve arguments are not passed on; the query always asks for this album's
     * unsorted leaf tracks.
     */
    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        return MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, getID(), CATEGORY_TYPE.CATEGORY_TYPE_TRACK, CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
    }

    @Override
    public void setCover(Cover cover) throws MediaDBException {
        MediaDB.getInstance().setAlbumCover(getID(), cover);
    }
}
