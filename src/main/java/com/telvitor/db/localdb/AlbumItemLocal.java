/*
 * Album entry backed by the local MediaDB. The constructor hands itself to getItem by album ID,
 * and later calls go back to that same database for tracks, property writes and cover changes. A
 * cover comes from the album's own coverID or, failing that, from the track named by coverTrackID;
 * -1 marks either as absent. Navigation to the artist, songs or a track builds new local item
 * objects, which query the database again.
 */
package com.telvitor.db.localdb;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_ID;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED;

class AlbumItemLocal extends CategoryItem {
    private final MediaDB mMediaDB;
    int artistID;
    /**
     * -1 means the album has no cover of its own, and getCover then tries coverTrackID.
     */
    int coverID;
    int coverTrackID;
    protected String artist;

    AlbumItemLocal(MediaDB mediaDB, int albumID) throws MediaDBException {
        super(albumID);
        this.mMediaDB = mediaDB;
        // getItem below is called with getType(), which returns ALBUMS, not this field.
        mType = CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_ALBUM;

        // A failed load is logged and rethrown, so the caller never receives a half-filled album.
        try {
            mMediaDB.getItem(getType(), albumID, this);
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
            throw e;
        }
    }

    /**
     * This variant loads normally and then forces coverTrackID to -1, so getCover will not fall
     * back to a track's cover.
     */
    AlbumItemLocal(MediaDB mediaDB, int albumID, int root) throws MediaDBException {
        this(mediaDB, albumID);
        coverTrackID = -1;
    }

    @Override
    public Category[] getCategories() {
        // Songs is the only sub-category an album offers.
        return new Category[]{new CategoryLocal(mMediaDB, CATEGORY_TYPE_SONGS)};
    }

    @SneakyThrows
    @Override
    public CategoryItem getCategoryItem(CATEGORY_TYPE type, int id) {
        // The covers case turns a null cover into CATEGORY_NOT_FOUND. The artists case uses the
        // album's stored artistID, not the id argument. Any other type falls through to
        // NOT_SUPPORTED. @SneakyThrows lets these checked exceptions escape without being
        // declared.
        switch (type) {
            case CATEGORY_TYPE_COVERS: {
                CoverCategoryItem coverItem = getCover();
                if (coverItem == null)
                    throw new MediaDBException(MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
                return coverItem;
            }
            case CATEGORY_TYPE_ARTISTS:
                return new ArtistItemLocal(mMediaDB, artistID);
        }
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, "type= " + type + " into " + toString());
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        // Example: coverID 12 returns cover 12. If coverID is -1 and coverTrackID is 7, track 7 is
        // loaded and its cover returned. If both are -1, the result is null.
        if (coverID != -1) {
            return new CoverItemLocal(mMediaDB, coverID);
        } else if (coverTrackID != -1) {
            // album does not have cover, but there's a track in it which does have a cover
            return (new TrackItemLocal(mMediaDB, coverTrackID)).getCover();
        }
        return null;
    }

    @Override
    public String[] getExtendedTitle() {
        // A one-element array holding the artist name, which stays null if the load never set it.
        return new String[] {artist};
    }

    @Override
    public String getProperty(CATEGORY_ITEM_PROPERTY property) {
        // Meta and artist come from this object's fields; every other key goes to the base class.
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_META:
                return meta;
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return artist;
            default:
                return super.getProperty(property);
        }
    }

    @Override
    public List<CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        List<CATEGORY_ITEM_CAPABILITY> caps = new ArrayList<>();
        // A failure in the base capabilities is swallowed, so add-to-playlist is still offered.
        try {
            caps.addAll(super.getSupportedCapabilities());
        } catch (MediaDBException ignored) {
        }
        caps.add(CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return caps;
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        // The id is not checked against this album's tracks.
        return new TrackItemLocal(mMediaDB, id);
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType, SearchFilter filter, OPERATION_PRIORITY priority) throws MediaDBException {
        // The query is for tracks whose parent is this album. Priority is not passed on.
        return mMediaDB.getItems(CATEGORY_TYPE_ALBUMS, mID, CATEGORY_TYPE_TRACKS, sortType, retrieveType, filter);
    }

    @Override
    public CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
    }

    @Override
    @SneakyThrows
    public void setCover(CoverCategoryItem cover) {
        // A null cover clears coverID to -1. The field changes before the database write, so a
        // failed write leaves it out of step with storage.
        coverID = cover != null ? cover.getID() : -1;
        mMediaDB.setItemProperty(getType(), getID(), CATEGORY_ITEM_PROPERTY_COVER_ID, coverID);
    }

    @Override
    public CategoryItem setProperty(CATEGORY_ITEM_PROPERTY property, String value) throws MediaDBException {
        // Only META is handled here: the field is updated first, then persisted. Other keys go to
        // the base class.
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_META:
                meta = value;
                mMediaDB.setItemMeta(getType(), getID(), value);
                return this;
        }

        return super.setProperty(property, value);
    }

    @Override
    public String toString() {
        // Uses Locale.US for the fixed-width numbers, so the digits and padding do not vary with
        // the device locale.
        return "AlbumItemLocal{" +
                String.format(Locale.US, "id=%3d, ", getID()) +
                String.format(Locale.US, "coverID=%5d, ", coverID) +
                String.format(Locale.US, "coverTrackID=%5d, ", coverTrackID) +
                String.format(Locale.US, "artistID=%5d, ", artistID) +
                "title='" + getTitle() + '\'' +
                ", artist='" + artist + '\'' +
                '}';
    }
}
