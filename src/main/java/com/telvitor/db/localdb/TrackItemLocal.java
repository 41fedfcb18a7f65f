/*
 * Represents one track from the local MediaDB: its tags, file location, audio format and cover
 * data sit in fields loaded by readItem at construction and reloaded after each successful
 * property write. Getters answer from those fields, turning stored second timestamps into
 * milliseconds, and setters convert back before writing through mMediaDB. getCategoryItem builds
 * album, artist and folder items from the stored IDs. getCover walks a fallback chain from
 * embedded artwork to the track's cover ID, the folder's covers, the album and finally the artist.
 */
package com.telvitor.db.localdb;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_ID;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED;

class TrackItemLocal extends TrackCategoryItem {

    private final MediaDB mMediaDB;

    protected int albumID;
    protected int artistID;
    protected int duration;
    protected int trackNum;
    protected boolean favorite;
    protected boolean like;
    protected int size;
    protected int rating;
    /**
     * -1 means no cover ID is set; setCover stores -1 for a null cover.
     */
    protected int coverID;
    /**
     * lastTimeListened and timeAdded hold seconds; getPropertyLong multiplies them by 1000 and
     * setPropertyLong divides incoming values by 1000.
     */
    protected int lastTimeListened;
    protected int timeAdded;
    protected int mimeType;
    protected int bitRate;
    protected int sampleRate;
    protected int channels;
    protected int year;
    protected int folderID;
    protected boolean offline;
    /**
     * A positive coverSize marks artwork embedded in the track, which getCover tries before any
     * other source.
     */
    protected int coverSize;
    protected int coverOffset;

    protected String artist = "";
    protected String album = "";
    protected String genre = "";
    protected String fileName = "";
    protected String path = "";

    /**
     * Lowercase extension computed on first use by getExtensionStringInternal and cached here.
     */
    private String extensionString = null;
    protected IMediaStream.StreamMimeType extension = null;

    /**
     * Reads the record at once, so construction fails with MediaDBException for an ID that cannot
     * be loaded.
     */
    TrackItemLocal(final MediaDB mediaDB, final int idTrack) throws MediaDBException {
        super(idTrack);

        mType = CATEGORY_ITEM_TYPE_TRACK;
        mMediaDB = mediaDB;

        readItem();
    }

    /**
     * Returns at once a folder cover whose title before the first dot is "front" or "cover" in any
     * case, e.g. "Cover.JPG". Otherwise it picks the largest file, so "a.jpg" at 10 KB and "b.png"
     * at 40 KB yield b.png. Returns null when the folder has no covers or the chosen one is empty.
     */
    private CoverCategoryItem getBestCoverWithFolder() throws MediaDBException {

        // Get folders
        final CategoryItem folderCategory = getCategoryItem(CATEGORY_TYPE_FOLDERS, 0);
        final int[] coverIDs = folderCategory.getCategoryItems(CATEGORY_TYPE_COVERS, OPERATION_PRIORITY_REAL_TIME);
        // Starting below zero lets the first cover be chosen even when its file length is 0, as
        // File.length reports for a missing file.
        long nMaxSize = -1;
        int nCoverMaxSize = -1;
        CoverItemLocal resultCover;

        // Get maximum size cover
        for (int coverID : coverIDs) {
            resultCover = new CoverItemLocal(mMediaDB, coverID);
            final String[] array = resultCover.getTitle().split("\\.");
            if (array.length > 0) {
                if (array[0] != null && (array[0].toLowerCase().equals("front") || array[0].toLowerCase().equals("cover"))) {
                    return resultCover;
                }
            }
            final File file = resultCover.getFile();
            if (file.length() > nMaxSize) {
                nMaxSize = file.length();
                nCoverMaxSize = resultCover.getID();
            }
        }

        if (nCoverMaxSize != -1) {
            final CoverItemLocal cover = new CoverItemLocal(mMediaDB, nCoverMaxSize);
            if (!cover.isEmpty()) {
                return cover;
            }
        }

        return null;
    }

    /**
     * Takes the text after the last dot in lowercase, e.g. "Song.FLAC" gives "flac"; a name with
     * no dot gives "mp3". The result is computed once, then reused.
     */
    private String getExtensionStringInternal() {
        if (extensionString == null) {
            final String[] strArray = fileName.split("\\.");
            if (strArray.length > 1) {
                final String lastName = strArray[strArray.length - 1];
                extensionString = lastName.toLowerCase();
            } else {
                extensionString = "mp3";
            }
        }
        return extensionString;
    }

    /**
     * Passes this instance to mMediaDB.getItem for the stored record; a failure is logged as a
     * warning and rethrown.
     */
    private void readItem() throws MediaDBException {
        try {
            mMediaDB.getItem(getType(), getID(), this);
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
            throw e;
        }
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new CategoryLocal(mMediaDB, CATEGORY_TYPE_ARTISTS),
                new CategoryLocal(mMediaDB, CATEGORY_TYPE_ALBUMS),
                new CategoryLocal(mMediaDB, CATEGORY_TYPE_COVERS),
                new CategoryLocal(mMediaDB, CATEGORY_TYPE_FOLDERS)
        };
    }

    /**
     * The id argument is ignored; each item is built from this track's own albumID, artistID or
     * folderID. Covers throw CATEGORY_NOT_FOUND when getCover finds nothing, and any other
     * category throws NOT_SUPPORTED.
     */
    @Override
    public CategoryItem getCategoryItem(CATEGORY_TYPE category, int id) throws MediaDBException {
        switch (category) {
            case CATEGORY_TYPE_ALBUMS:
                return new AlbumItemLocal(mMediaDB, albumID);
            case CATEGORY_TYPE_ARTISTS:
                return new ArtistItemLocal(mMediaDB, artistID);
            case CATEGORY_TYPE_FOLDERS:
                return new FolderItemLocal(mMediaDB, folderID);
            case CATEGORY_TYPE_COVERS:
                CoverCategoryItem cover = getCover();
                if (cover == null) {
                    throw new MediaDBException(MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
                }
                return cover;
        }

        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, "type= " + category + " into " + toString());
    }

    /**
     * Returns the first non-empty cover in source order. Exceptions from the folder, album and
     * artist steps are swallowed so the next source is tried, and null means no source produced a
     * cover.
     */
    @Override
    public CoverCategoryItem getCover() {
        CoverCategoryItem coverItemGenerated;

        // Cover in the metadata
        if ((coverSize > 0)) {
            coverItemGenerated = new CoverItemLocal(mMediaDB, this);
            if (!coverItemGenerated.isEmpty()) {
                return coverItemGenerated;
            }
        }

        // Cover from the track's cover ID
        if (coverID != -1) {
            coverItemGenerated = new CoverItemLocal(mMediaDB, coverID);
            if (!coverItemGenerated.isEmpty()) {
                return coverItemGenerated;
            }
        }

        // Default cover in the folder
        try {
            coverItemGenerated = getBestCoverWithFolder();
            if (coverItemGenerated != null && !coverItemGenerated.isEmpty()) {
                return coverItemGenerated;
            }
        } catch (MediaDBException ignored) {
        }

        // Get cover from the album
        try {
            // The album item is built with this track's ID as well as the album ID.
            final AlbumItemLocal albumItemLocal = new AlbumItemLocal(mMediaDB, albumID, getID());
            final CoverCategoryItem cover = albumItemLocal.getCover();
            if (cover != null && !cover.isEmpty()) {
                return cover;
            }
        } catch (MediaDBException ignored) {
        }

        // Get cover from the artist
        try {
            final CategoryItem artistItem = getCategoryItem(CATEGORY_TYPE_ARTISTS, 0);
            final CoverCategoryItem cover = artistItem.getCover();
            if (cover != null && !cover.isEmpty()) {
                return cover;
            }
        } catch (MediaDBException ignored) {
        }

        // Empty cover
        return null;
    }

    /**
     * FULL_PATH joins path and fileName with the platform separator, e.g. "/music" and "a.mp3"
     * give "/music/a.mp3"; unhandled properties return an empty string, not the base class value.
     */
    @Override
    public String getProperty(CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return artist;
            case CATEGORY_ITEM_PROPERTY_GENRE:
                return genre;
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                return album;
            case CATEGORY_ITEM_PROPERTY_URL:
                return path;
            case CATEGORY_ITEM_PROPERTY_FILENAME:
                return fileName;
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return path + File.separator + fileName;
            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                return getMimeType().toString();
            case CATEGORY_ITEM_PROPERTY_EXTENSION:
                return getExtensionStringInternal();
        }
        return "";
    }

    /**
     * Stored seconds are multiplied by 1000L, so 1,700,000,000 s becomes 1,700,000,000,000 ms
     * without int overflow; unhandled properties return 0.
     */
    @Override
    public long getPropertyLong(CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_DURATION:
                return duration;
            case CATEGORY_ITEM_PROPERTY_FAVORITE:
                return favorite ? 1 : 0;
            case CATEGORY_ITEM_PROPERTY_LIKED:
                return like ? 1 : 0;
            case CATEGORY_ITEM_PROPERTY_SIZE:
                return size;
            case CATEGORY_ITEM_PROPERTY_RATING:
                return rating;
            case CATEGORY_ITEM_PROPERTY_COVER_ID:
                return coverID;
            case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
                return timeAdded * 1000L;
            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                return lastTimeListened * 1000L;
            case CATEGORY_ITEM_PROPERTY_NUMBER:
                return trackNum;
            case CATEGORY_ITEM_PROPERTY_YEAR:
                return year;
            case CATEGORY_ITEM_PROPERTY_BIT_RATE:
                return bitRate;
            case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
                return sampleRate;
            case CATEGORY_ITEM_PROPERTY_CHANNELS:
                return channels;
            case CATEGORY_ITEM_PROPERTY_OFFLINE:
                return offline ? 1 : 0;
            case CATEGORY_ITEM_PROPERTY_COVER_OFFSET:
                return coverOffset;
            case CATEGORY_ITEM_PROPERTY_COVER_SIZE:
                return coverSize;
            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                return mimeType;
        }
        return 0;
    }

    @Override
    public List<CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        // Base capabilities, when the base class can report them, plus adding to a playlist; a
        // MediaDBException from the base leaves only that one entry.
        List<CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        try {
            capabilities.addAll(super.getSupportedCapabilities());
        } catch (MediaDBException ignored) {
        }
        capabilities.add(CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);

        return capabilities;
    }

    @Override
    public List<CATEGORY_ITEM_PROPERTY> getSupportedProperties() {
        // Only the favorite flag is declared as a supported property.
        return Collections.singletonList(CATEGORY_ITEM_PROPERTY_FAVORITE);
    }

    @Override
    public void setCover(CoverCategoryItem cover) {
        // A null cover clears the link by storing -1 as the cover ID.
        int coverID = cover == null ? -1 : cover.getID();
        setPropertyLong(CATEGORY_ITEM_PROPERTY_COVER_ID, coverID);
    }

    /**
     * Writes any property as a string to the track row, then reloads the fields; failures are only
     * logged, so this is returned either way.
     */
    @Override
    public CategoryItem setProperty(CATEGORY_ITEM_PROPERTY property, String value) {
        try {
            mMediaDB.setItemProperty(CATEGORY_TYPE_TRACKS, getID(), property, value);

            readItem();
        } catch (MediaDBException e) {
            Logger.e(TrackItemLocal.class.getSimpleName(), e.getMessage(), e);
        }

        return this;
    }

    @Override
    public long setPropertyLong(CATEGORY_ITEM_PROPERTY property, long value) {
        // Millisecond inputs for last-listened and creation date become seconds, e.g.
        // 1,700,000,000,123 gives 1,700,000,000, which fits the int the database call takes.
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                value /= 1000;
                break;
            case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
                value /= 1000;
                break;
        }

        try {
            // Failures are logged, not thrown; the converted value is returned whether or not the
            // write succeeded.
            mMediaDB.setItemProperty(CATEGORY_TYPE_TRACKS, getID(), property, (int) value);

            readItem();
        } catch (MediaDBException e) {
            Logger.e(TrackItemLocal.class.getSimpleName(), e.getMessage(), e);
        }

        return value;
    }

    @Override
    public String toString() {
        // Last-listened time is formatted from the stored seconds value, and the path comes from
        // getFullPath.
        return "track => title = " + title + " @ id = " + mID +
                " @ duration = " + duration + " @ path = " + getFullPath() +
                " @ last time listened: " + Utils.getStringByUnixTimestamp(lastTimeListened);
    }
}
