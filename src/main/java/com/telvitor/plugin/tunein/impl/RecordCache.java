/*
 * Plays back a saved recording as a stream cache. open accepts only a RecordTrack, loads its
 * StreamRecord from the folder named by the track's file ID, and marks the cache active. read,
 * seek, size and available act only while active. read copies any stream metadata onto the track
 * and moves the saved title into the album name. close releases the record and puts back the saved
 * title, with empty artist and album.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.models.Track;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.plugin.tunein.streamstorage.Metadata;
import com.telvitor.plugin.tunein.streamstorage.StreamRecord;

import java.io.IOException;

public class RecordCache implements IStreamCache {

    private final static String TAG = RecordCache.class.getSimpleName();
    private IStreamCacheListener mListener;
    private boolean mIsClosed = false;
    private boolean mIsOpened = false;
    private RecordTrack mTrack;
    private StreamRecord mStreamRecord;
    private String mTrackTitle;

    /**
     * Active means opened and not yet closed. A successful open sets both flags together as its
     * last step.
     */
    private boolean isActive() {
        return !mIsClosed && mIsOpened;
    }

    @Override
    public int available() throws IOException {
        // Reports the whole track size narrowed to int, not the number of bytes left to read.
        return isActive() ? (int) mTrack.getSize() : 0;
    }

    @Override
    public void close() {
        mIsClosed = true;
        mIsOpened = false;
        if (mStreamRecord != null)
            mStreamRecord.close();

        mStreamRecord = null;

        // Undoes the metadata written by read, so the track shows its saved title again.
        if (mTrack != null) {
            if (mTrackTitle != null)
                mTrack.setTitle(mTrackTitle);
            mTrack.setAlbumName("");
            mTrack.setArtistName("");
            mTrackTitle = null;
        }
    }

    @Override
    public Track getTrack() {
        return mTrack;
    }

    @Override
    public boolean isBuffering() throws IOException {
        return false;
    }

    @Override
    public boolean isCaching() throws IOException {
        return false;
    }

    @Override
    public boolean isRecording() throws IOException {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onPlay() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void open(Track track, IStreamCacheListener listener) throws IOException {
        mListener = listener;

        if (!(track instanceof RecordTrack))
            throw new IOException("Wrong track type: " + track.getClass().getSimpleName());

        mTrack = (RecordTrack) track;
        // Kept before playback overwrites the title with metadata. read reuses it as the album
        // name and close restores it.
        mTrackTitle = mTrack.getTitle();
        String fileId = mTrack.getFileId();

        try {
            mStreamRecord = StreamRecord.load(Records.getRecordDir(fileId), fileId);
        } catch (IOException e) {
            // close resets the flags and clears the kept title before the load error is rethrown.
            close();
            throw new IOException("Unable to load record: " + e);
        }

        mIsClosed = false;
        mIsOpened = true;
        // The listener is notified only after the record has loaded.
        mListener.onOpened(track);
    }

    @Override
    public void prepare(Track track) throws IOException {

    }

    @Override
    public int read(byte[] buffer, int[] size) throws IOException {
        int res = 0;

        if (isActive()) {
            res = mStreamRecord.read(buffer, size);
            // Metadata is checked after each read. When present, the track shows the song and
            // artist, and the record title becomes the album.
            Metadata metadata = mStreamRecord.getMetadata();
            if (metadata != null) {
                mTrack.setTitle(metadata.trackName);
                mTrack.setArtistName(metadata.artistName);
                mTrack.setAlbumName(mTrackTitle);
            }
        }

        return res;
    }

    @Override
    public boolean record() throws IOException {
        return false;
    }

    @Override
    public void seek(long offset, long sampleTime) throws IOException {
        if (isActive())
            mStreamRecord.seek(sampleTime);
    }

    @Override
    public void shutdown() {
        close();
    }

    @Override
    public long size() throws IOException {
        return isActive() ? mTrack.getSize() : 0;
    }
}
