/*
 * Plays a track from a file on disk through the same interface as a streamed source. open and
 * start set the track and listener and mark the object active. While it is inactive, available,
 * read, seek and size only log and return 0, and close clears the flag again. Each active seek
 * reopens the file and skips from its first byte. At open, the listener is told at once that
 * caching is complete.
 */
package com.telvitor.plugin.gmusic;

import android.util.Log;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.IStreamCache;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implementation of the IStreamCache interface which allows to treat local tracks as stream files
 */

public class LocalCache implements IStreamCache {
    private FileInputStream input;                        // Our current input stream reading the track
    private TrackCategoryItem track;                    // The track which we are currently playing
    private IStreamCacheListener listener;

    private String title;

    /**
     * Gate for available, read, seek and size; open and start set it and close clears it.
     */
    private boolean active = false;

    private boolean isActive() {
        return active;
    }

    /**
     * Closes any current stream and opens the file at getFullPath from its first byte; throws
     * FileNotFoundException if the file is absent.
     */
    private void reopenStream() throws FileNotFoundException {
        closeStream();
        this.input = new FileInputStream(new File(track.getFullPath()));
    }

    /**
     * Switches this source on at a given offset. Unlike open, it sends no listener callbacks and
     * does not skip MP3 cover bytes, so offsetInBytes counts from the file's first byte.
     */
    public void start(final TrackCategoryItem track, long offsetInBytes, final IStreamCacheListener cacheListener) throws IOException {
        this.track = track;
        this.title = this.track.getTitle();
        this.listener = cacheListener;
        // Must be set before seek, which returns at once while inactive.
        this.active = true;

        // reset the stream
        seek(0, offsetInBytes);
    }

    @Override
    public int available() {
        if(!isActive()) {
            Logger.d("LocalCache", "Failed to invoke available(): Local/StreamCache not active: " + title);
            return 0;
        }

        try {
            return input.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void close() {
        Log.d("LocalCache", "close();");

        active = false;

        closeStream();
    }

    @Override
    public TrackCategoryItem getTrack() {
        return track;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public long length() {
        return size();
    }

    /**
     * On STOP the read position goes back to byte 0 of the file; all other events are ignored.
     */
    @Override
    public void onEvent(PLAYBACK_STATE event) {
        switch(event) {
            case STOP:
                try {
                    Log.d("LocalCache", "onStop() = seek(0,0);");
                    seek(0,0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes first, so a reused instance drops its old file and stays inactive if opening fails. A
     * missing file is rethrown as UnableToOpenRecordAudioDataException.
     */
    @Override
    public void open(final TrackCategoryItem track, final IStreamCacheListener cacheListener) throws UnableToOpenRecordAudioDataException {
        // Close any open stream
        close();

        this.track = track;
        this.title = this.track.getTitle();
        this.listener = cacheListener;

        // Open the data source
        try {
            reopenStream();
        } catch (FileNotFoundException e) {
            Logger.e("LocalCache", e.getMessage(), e);
            throw new UnableToOpenRecordAudioDataException(e);
        }

        // For MP3 tracks skip the leading cover data so that only audio data is read
        if (this.track.getMimeType() == IMediaStream.StreamMimeType.STREAM_MIME_MP3) {
            // Skips cover offset plus cover size, e.g. 10 + 2000 = 2010 bytes. A failed skip is
            // only logged, and reading starts wherever the stream stands.
            try {
                input.skip(this.track.getCoverSize() + this.track.getCoverOffset());
            } catch (IOException ex) {
                Logger.e("LocalCache", "Cannot skip the file because of: " + ex.getMessage());
            }
        }

        this.active = true;
        // listener is used without a null check, so open needs a non-null listener.
        this.listener.onOpened(track);
        // The whole track is already available locally
        this.listener.onCaching(100);
        this.listener.onCachingFinished();
    }

    /**
     * stream_breaks is never filled here. The file is read straight through, and -1 marks its end.
     */
    @Override
    public int read(byte[] buffer, int[] stream_breaks, int offset, int size) throws IOException {
        if(!isActive()) {
            Logger.d("LocalCache", "Failed to invoke read(): Local/StreamCache not active: " + title);
            return 0;
        }

        return input.read(buffer, offset, size);
    }

    /**
     * timeMs is ignored. offsetBytes counts from the file's first byte, since the stream is
     * reopened before skipping.
     */
    @Override
    public void seek(long timeMs, long offsetBytes) throws IOException {
        if(!isActive()) {
            Logger.d("LocalCache", "Failed to invoke seek(): Local/StreamCache not active: " + title);
            return;
        }

        reopenStream();
        input.skip(offsetBytes);
    }

    /**
     * Reports the size stored on the track, not the length of the file.
     */
    @Override
    public long size() {
        if(!isActive()) {
            Logger.d("LocalCache", "Failed to invoke size(): Local/StreamCache not active: " + title);
            return 0;
        }

        return track.getSize();
    }

    /**
     * input still refers to the closed stream afterwards; reopenStream replaces it.
     */
    private void closeStream() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            Logger.e("LocalCache", e.getMessage(), e);
        }
    }

    @Override
    public int getStateFlags() {
        return 0;
    }
}
