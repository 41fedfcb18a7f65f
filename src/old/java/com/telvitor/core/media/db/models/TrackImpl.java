/*
 * Track model that resolves its album, artist and folder through the MediaDB singleton by stored
 * IDs, caching artist and folder after the first lookup while fetching the album on every call.
 * Missing bit rate, channel count and sample rate are filled in on read, and size prefers the
 * length of the file on disk.
 */
package com.telvitor.core.media.db.models;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;

import java.io.File;

public final class TrackImpl extends Track {

    protected int albumID;
    protected int artistID;
    protected int folderID;

    protected Artist mArtist = null;
    protected Folder mFolder = null;

    public TrackImpl(int nID) throws MediaDBException {
        super(nID);
    }

    /**
     * Resets both extension fields to null together.
     */
    public void cleanExtension() {
        extensionString = null;
        extension = null;
    }

    @Override
    public Album getAlbum() throws MediaDBException {
        return (Album) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, albumID);
    }

    @Override
    public Artist getArtist() throws MediaDBException {
        if (mArtist == null) {
            mArtist = (Artist) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, artistID);
        }
        return mArtist;
    }

    @Override
    public int getBitRate() {
        // When no bit rate is stored it is derived from size and duration and written to bitRate.
        // Example: 4,000,000 bytes over 200,000 ms gives 32,000,000 bits over 200 s, that is
        // 160,000. A zero duration returns 0 without storing anything.
        if (super.getBitRate() < 1) {
            float duration = getDuration() / 1000; // в секундах
            if (duration == 0) {
                return 0;
            }
            bitRate = (int) ((getSize() * 8) / duration);
        }
        return super.getBitRate();
    }

    @Override
    public int getChannels() {
        if (super.getChannels() < 1) {
            channels = 2; // значение по умолчанию, если не задано
        }
        return super.getChannels();
    }

    @Override
    public Cover getCoverFromTrack() {
        // A cover object is made only when coverSize is positive; otherwise callers get null.
        return (coverSize > 0) ? new CoverImpl(this) : null;
    }

    @Override
    public File getFile() {
        // The file is the file name inside the directory given by getURL.
        return new File(getURL(), getFileName());
    }

    @Override
    public Folder getFolder() throws MediaDBException {
        if (mFolder == null) {
            mFolder = (Folder) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, folderID);
        }
        return mFolder;
    }

    @Override
    public int getSampleRate() {
        if (super.getSampleRate() < 1) {
            sampleRate = 44100; // значение по умолчанию, если не задано
        }
        return super.getSampleRate();
    }

    @Override
    public long getSize() {
        File file = getFile();

        // The on-disk length wins when the file exists and is non-empty; otherwise the stored size
        // is used, and getBitRate relies on this value.
        if (file.exists() && file.length() > 0) {
            return file.length();
        } else {
            return size;
        }
    }
}
