/*
 * Base track for the plugin's stations and recordings, with fixed audio defaults and setters that
 * fill in its fields. It keeps its own album object, which carries the cover set by setCoverUrl.
 * Artist and folder objects are built on demand from stored IDs. The file extension follows the
 * stream MIME type, and the file path joins the URL with the file name.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.connect.interfaces.IMediaStream;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.tunein.TuneinMediaDB;

import java.io.File;

public class TrackImpl extends Track {


    /**
     * An album with ID 0, created for each track. Here it only carries the cover.
     */
    private AlbumImpl mAlbum = new AlbumImpl(0);
    private String description;
    private IMediaStream.StreamMimeType mMimeType;
    protected int folderID;
    protected int artistID;
    protected int albumID;
    protected CategoryItem parent;

    public TrackImpl(int trackID) throws MediaDBException {
        super(trackID);
        // Defaults are 44.1 kHz stereo at 128000 bits per second. Only the bitrate has a setter
        // here.
        sampleRate = 44100;
        channels = 2;
        bitRate = 128000;
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        // A one-line extended title taken from the description, which is null until setDescription
        // is called.
        return new String[]{description};
    }

    @Override
    public File getFile() {
        // getURL is used as the directory and getFileName as the name inside it.
        return new File(getURL(), getFileName());
    }

    @Override
    public Folder getFolder() throws MediaDBException {
        // Folder ID 0 means no stored folder, so an empty FolderImpl is returned without a
        // database lookup.
        return (folderID == 0) ? new FolderImpl(0) : TuneinMediaDB.getInstance().getFolder(folderID);
    }

    @Override
    public Album getAlbum() {
        return mAlbum;
    }

    @Override
    public Artist getArtist() {
        return new ArtistImpl(artistID);
    }

    @Override
    public String getExtensionString() {
        if (mMimeType == IMediaStream.StreamMimeType.STREAM_MIME_AAC) {
            return "aac";
        } else if (mMimeType == IMediaStream.StreamMimeType.STREAM_MIME_MP3) {
            return "mp3";
        } else if (mMimeType == IMediaStream.StreamMimeType.STREAM_MIME_OGG) {
            return "ogg";
        } else if (mMimeType == IMediaStream.StreamMimeType.STREAM_MIME_WMA) {
            return "wma";
        }
        // An unknown or unset MIME type falls back to "mp3".
        return "mp3";
    }

    @Override
    public Cover getCoverFromTrack() {
        return null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setArtistName(String artist) {
        this.artist = artist;
    }

    public void setAlbumName(String album) {
        this.album = album;
    }

    public void setTitle(String title) {
            this.title = title;
    }

    public void setTrackNum(int tn) {
        this.trackNum = tn;
    }

    public void setSize(long size) {
        synchronized (this) {
            synchronized (this) {
                // Narrowed to int, so sizes above 2147483647 bytes wrap to negative values.
                // Duration is narrowed the same way.
                this.size = (int) size;
            }
        }
    }

    public void setDuration(long duration) {
        synchronized (this) {
            this.duration = (int) duration;
        }
    }

    public void setBitrate(int bitrate) {
        this.bitRate = bitrate;
    }

    public void setCoverUrl(String coverUrl) {
        try {
            // The cover takes this track's ID. If creating it throws MediaDBException, the error
            // is only printed and the previous cover stays.
            CoverImpl cover = new CoverImpl(getID(), coverUrl);
            mAlbum.setCover(cover);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IMediaStream.StreamMimeType getMimeType() {
        return mMimeType;
    }

    public void setMimeType(IMediaStream.StreamMimeType mimeType) {
        this.mMimeType = mimeType;
    }

    public void setFolderID(int folderID) {
        this.folderID = folderID;
    }

    public void setParent(CategoryItem parent) {
        this.parent = parent;
    }

    @Override
    public CategoryItem getParent() {
        return parent;
    }

    public void setURL(String url) {
        // Stores the value in the path field inherited from Track.
        this.path = url;
    }
}
