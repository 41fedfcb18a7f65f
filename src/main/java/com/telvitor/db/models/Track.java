package com.telvitor.db.models;

import com.telvitor.connect.interfaces.IMediaStream;
import com.telvitor.core.player.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaStream;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.io.File;

/**
 * The type Track.
 */
public abstract class Track extends CategoryItem {

    /**
     * The Artist.
     */
    protected String artist = "";
    /**
     * The Album.
     */
    protected String album = "";
    /**
     * The Genre.
     */
    protected String genre = "";
    /**
     * The File name.
     */
    protected String fileName = "";
    /**
     * The Path.
     */
    protected String path = "";
    /**
     * The Size.
     */
    protected int size;
    /**
     * The Duration.
     */
    protected int duration;
    /**
     * The Year.
     */
    protected int year;
    /**
     * The Bit rate.
     */
    protected int bitRate;
    /**
     * The Sample rate.
     */
    protected int sampleRate;
    /**
     * The Rating.
     */
    protected int rating;
    /**
     * The Track num.
     */
    protected int trackNum;
    /**
     * The Last time listened.
     */
    protected int lastTimeListened;
    /**
     * The Cover offset.
     */
    protected int coverOffset;
    /**
     * The Cover size.
     */
    protected int coverSize;
    /**
     * The Channels.
     */
    protected int channels;

    /**
     * The Extension string.
     */
    protected String extensionString = null;

    /**
     * Tracks start out valid until setValid changes it.
     */
    private boolean mIsValid = true;

    /**
     * The Extension.
     */
    protected IMediaStream.StreamMimeType extension = null;

    /**
     * Instantiates a new Track.
     *
     * @param id the id
     */
    public Track(int id) {
        super(id);
    }

    /**
     * Sets last time listened.
     *
     * @param lastTimeListened the last time listened
     */
    public void setLastTimeListened(int lastTimeListened) {
        this.lastTimeListened = lastTimeListened;
    }

    /**
     * Sets rating.
     *
     * @param rating the rating
     */
    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    @Override
    public int getID() {
        return mID;
    }

    /**
     * Gets track.
     *
     * @param index the index
     * @return the track
     * @throws MediaDBException the media db exception
     */
    @Override
    public Track getTrack(int index) throws MediaDBException {
        // A track is a leaf item and holds no tracks of its own.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    /**
     * Returns tracks of category.
     *
     * @param sortType  sort type
     * @param retrieveType retrieve type
     * @return array of tracks or null
     */
    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) {
        return null;
    }

    /**
     * Return title.
     *
     * @return track title
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Return cover.
     *
     * @return cover or null
     * @throws MediaDBException the media db exception
     */
    @Override
    public Cover getCover() throws MediaDBException {
        // Cover lookup falls back in a fixed order: album cover, then the cover embedded in the
        // track, then the best image in the track's folder. Returns null when all three give
        // nothing.
        Cover cover = null;

        try {
            // A failing album lookup is only logged, so the track and folder fallbacks still run.
            cover = getAlbum().getCover();
        } catch (MediaDBException e) {
            Logger.e(Track.class.getSimpleName(), e.getMessage());
        }

        if (cover == null) {
           cover = getCoverFromTrack();
        }

        if (cover == null) {
            try {
                // Folder lookup errors are logged and leave the cover null rather than
                // propagating.
                cover = getBestCover(getFolder().getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS));
            } catch (MediaDBException e) {
                Logger.e(Track.class.getSimpleName(), e.getMessage());
            }
        }

        return cover;
    }

    public abstract Folder getFolder() throws MediaDBException;

    public abstract Artist getArtist() throws MediaDBException;

    public String getArtistName() {
        return artist;
    }

    public abstract Album getAlbum() throws  MediaDBException;

    public abstract Cover getCoverFromTrack();

    public String getAlbumName() {
        return album;
    }

    /**
     * Return genre name.
     *
     * @return genre name
     */
    public String getGenreName() {
        return genre;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Return url.
     *
     * @return url string
     */
    public String getURL() {
        return path;
    }

    /**
     * Return ext.
     *
     * @return ext string
     */
    public String getExtensionString() {
        // Computed once and cached, so a later change to fileName does not update it.
        if (extensionString == null) {
            // The last dot-separated segment wins, e.g. "a.b.FLAC" gives "flac". A trailing dot
            // ("song.") yields one segment, because split drops trailing empty strings.
            String[] segs = fileName.split("\\.");
            if (segs.length > 1) {
                extensionString = segs[segs.length - 1].toLowerCase();
            } else {
                // Names without an extension are treated as mp3.
                extensionString = "mp3";
            }
        }
        return extensionString;
    }

    public IMediaStream.StreamMimeType getMimeType() {
        // Cached after the first call and derived from the cached extension string.
        if (extension == null) {
            extension = MediaStream.getMimeTypeByExtension(getExtensionString());
        }

        return extension;
    }

    /**
     * Return duration.
     *
     * @return duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Return size.
     *
     * @return size
     */
    public long getSize() {
        return size;
    }

    /**
     * Return year.
     *
     * @return year
     */
    public int getYear() {
        return year;
    }

    /**
     * Return bit rate.
     *
     * @return bit rate
     */
    public int getBitRate() {
        return bitRate;
    }

    /**
     * Return sample rate.
     *
     * @return sample rate
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Return number of channels.
     *
     * @return number of channels
     */
    public int getChannels() {
        return channels;
    }

    /**
     * Return track number.
     *
     * @return track number
     */
    public int getTrackNum() {
        return trackNum;
    }

    /**
     * Return rating.
     *
     * @return rating
     */
    public long getRating() {
        return rating;
    }

    /**
     * Return time of the last listening.
     *
     * @return unix timestamp
     */
    public long getLastTimeListened() {
        return lastTimeListened;
    }

    /**
     * Return file.
     *
     * @return file
     */
    public abstract File getFile();

    /**
     * Return cover offset in file.
     *
     * @return offset
     */
    public int getCoverOffset() {
        return coverOffset;
    }

    /**
     * Return cover size in file.
     *
     * @return size
     */
    public int getCoverSize() {
        return coverSize;
    }

    /**
     * Return full path to track
     *
     * @return track full path
     */
    public String getFullPath() {
        // Example: path "/music" and fileName "a.mp3" give "/music/a.mp3" on a platform whose
        // separator is "/".
        return path + File.separator + fileName;
    }


    @Override
    public String toString() {
        StringBuilder texts = new StringBuilder("track => ");
        texts.append("title = ");
        texts.append(title);
        texts.append(" @ id = ");
        texts.append(mID);
        texts.append(" @ duration = ");
        texts.append(duration);
        texts.append(" @ path = ");
        texts.append(getFullPath());
        texts.append(" @ last time listened: ");
        texts.append(Utils.getStringByUnixTimestamp(lastTimeListened));
        return texts.toString();
    }

    public void setValid(boolean isValid) {
        mIsValid = isValid;
    }

    public boolean isValid() {
        return mIsValid;
    }

    /**
     * Picks a cover named "front" or "cover", otherwise the one with the largest file.
     */
    private Cover getBestCover(int[] coverIds) {
        int bestCoverId = -1;
        // Starts below zero so that even a zero-length file (File.length() is 0 when the file is
        // missing) can be chosen.
        long heightSize = -1;

        for (int coverId : coverIds) {
            Cover cover;
            try {
                // Covers that fail to load are skipped, not treated as an error.
                cover = App.getPlayerManager().getMediaDB().getCover(coverId);
            } catch (MediaDBException e) {
                continue;
            }

            // Only the part before the first dot is compared, e.g. "Front.JPG" gives "front". A
            // title of "." splits to an empty array, hence the length check.
            final String[] names = cover.getTitle().split("\\.");
            if (names.length > 0 && names[0] != null) {
                final String baseName = names[0].toLowerCase();
                if (baseName.equals("front") || baseName.equals("cover")) {
                    // A named front or cover image returns at once, ahead of any larger file seen
                    // earlier or later.
                    return cover;
                }
            }

            // The cover path and title are joined with "/".
            File file = new File(cover.getPath() + "/" + cover.getTitle());
            // Strictly greater, so among equal sizes the first one seen is kept.
            if (file.length() > heightSize) {
                heightSize = file.length();
                bestCoverId = cover.getID();
            }
        }

        // Stays -1 when coverIds is empty or no cover could be loaded.
        if (bestCoverId != -1) {
            try {
                // The cover is loaded again by id, since only the id of the best one was kept.
                return App.getPlayerManager().getMediaDB().getCover(bestCoverId);
            } catch (MediaDBException e) {
                Logger.e(e.getMessage());
            }
        }

        return null;
    }
}
