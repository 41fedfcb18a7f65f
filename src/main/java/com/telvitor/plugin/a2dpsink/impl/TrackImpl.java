/*
 * Track describing the live stream, with fixed 44100 Hz, two-channel and 128000 bit-rate defaults
 * and placeholder title and artist that setters can replace. createInstance makes a new track with
 * a random id from 0 to 98 and stores it as the shared instance that MediaDBInterface and
 * PlaylistImpl hand out. getInstance returns null until createInstance has succeeded. Each track
 * owns one AlbumImpl, and a cover URL is stored as that album's cover.
 */
package com.telvitor.plugin.a2dpsink.impl;

import com.telvitor.connect.interfaces.IMediaStream;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Track;

import java.io.File;
import java.util.Random;

public class TrackImpl extends Track {

    protected int artistID;
    protected int albumID;
    protected int folderID;

    private String description;
    private IMediaStream.StreamMimeType mMimeType;

    protected CategoryItem parent;

    /**
     * Replaced, not reused, on each createInstance call, so earlier references keep pointing at
     * the previous track.
     */
    private static TrackImpl sTrack;
    private static Random mRand = new Random();
    private AlbumImpl mAlbum;

    public TrackImpl(int id) throws MediaDBException {
        super(id);
        // The album receives this track while the constructor is still running.
        mAlbum = new AlbumImpl(0, this);

        sampleRate = 44100;
        channels = 2;
        bitRate = 128000;

        title = "A2DP Stream Track";
        artist = "A2DP Stream";
    }

    public static synchronized TrackImpl createInstance() {
        try {
            // nextInt(99) gives ids 0 to 98, so two successive instances can share an id.
            sTrack = new TrackImpl(mRand.nextInt(99));
        } catch (MediaDBException e) {
            // A constructor failure leaves the stored instance unchanged and returns null to this
            // caller only.
            return null;
        }
        return sTrack;
    }

    public static TrackImpl getInstance() {
        return sTrack;
    }

    @Override
    public Cover getCoverFromTrack() {
        return null;
    }

    @Override
    public CategoryItem getParent() {
        return parent;
    }

    @Override
    public Album getAlbum() {
        return mAlbum;
    }

    @Override
    public Artist getArtist() {
        // Builds a new artist object on every call from artistID, which no setter in this class
        // assigns, so it stays 0 unless a subclass sets it.
        return new ArtistImpl(artistID);
    }

    public void setAlbumName(String album) {
        this.album = album;
    }

    public void setArtistName(String artist) {
        this.artist = artist;
    }

    @Override
    public String getExtendedTitle()[] throws MediaDBException {
        // Wraps the description in a one-element array; that element is null until setDescription
        // is called.
        return new String[] {description};
    }

    public void setDuration(long newDuration) {
        synchronized (this) {
            // Narrowing to int keeps only the low 32 bits, so durations above Integer.MAX_VALUE
            // wrap around.
            this.duration = (int) newDuration;
        }
    }

    public void setSize(long newSize) {
        synchronized (this) {
            synchronized (this) {
                this.size = (int) newSize;
            }
        }
    }

    public void setBitrate(int bitrate) {
        this.bitRate = bitrate;
    }

    public void setParent(CategoryItem parent) {
        this.parent = parent;
    }

    public void setFolderID(int folderID) {
        this.folderID = folderID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setURL(String path) {
        this.path = path;
    }

    public void setCoverUrl(String path) {
        try {
            // A new cover carrying this track's id and the given path replaces the album's cover;
            // a failure from setCover is only printed.
            this.mAlbum.setCover(new CoverImpl(getID(), path));
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public IMediaStream.StreamMimeType getMimeType() {
        return mMimeType;
    }


    public void setMimeType(IMediaStream.StreamMimeType mimeType) {
        mMimeType = mimeType;
    }

    @Override
    public String getExtensionString() {
        // Always reports wav, matching the header StreamCacheImpl puts in front of the live audio.
        return "wav";
    }

    @Override
    public Folder getFolder() throws MediaDBException {
        // Each call returns a new empty folder with id 0, unrelated to folderID.
        return new FolderImpl(0);
    }

    @Override
    public File getFile() {
        // The URL is used as the directory and getFileName as the name, both inherited from Track.
        return new File(getURL(), getFileName());
    }

}
