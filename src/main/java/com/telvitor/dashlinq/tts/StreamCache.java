/*
 * Serves audio bytes to a media player through IStreamCache, either from a local track file or as
 * an endless silent WAV stream when the track's file name is silence.wav. open() resets state,
 * then either opens the file or prepares the header, and marks the cache active. read, seek,
 * available and size return neutral values until then and after close(). The silence stream is a
 * WAV header followed by zeros, tracked by mSilencePosition. onEvent records the player state and
 * tells the StateListener when playback moves from PLAY to PAUSE.
 */
package com.telvitor.dashlinq.tts;

import android.util.Log;

import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class StreamCache implements IStreamCache {
    private static final String TAG = "StreamCache";

    private StateListener mStateListener;
    private TrackCategoryItem mTrack;
    private FileInputStream mInputStream;
    /**
     * True when the current track is the synthetic silence track; switches every read path away
     * from the file.
     */
    private boolean mSilence;
    /**
     * Byte offset into the silence stream, header bytes included; advanced by read and set by
     * seek.
     */
    private long mSilencePosition;
    /**
     * Built on the first silence open and reused for later ones.
     */
    private byte[] mWavHeader;
    /**
     * Set only after open succeeds and cleared by close, so a failed open leaves the cache
     * inactive.
     */
    private boolean mIsActive = false;

    private PLAYBACK_STATE mPlaybackState = PLAYBACK_STATE.STOP;

    public StreamCache(StateListener listener) {
        mStateListener = listener;
    }

    private void closeInputStream() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    private boolean isActive() {
        return mIsActive;
    }

    /**
     * Any previous stream is closed first, so reopening the same track restarts reading at byte
     * zero.
     */
    private void openInputStream() throws FileNotFoundException {
        closeInputStream();

        mInputStream = new FileInputStream(new File(mTrack.getFullPath()));
    }

    @Override
    public int available() {
        if (!isActive()) {
            return 0;
        }

        if (mSilence) {
            // Silence never runs out, so the largest int is reported as available.
            return Integer.MAX_VALUE;
        } else {
            try {
                if (mInputStream != null) {
                    return mInputStream.available();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    @Override
    public void close() {
        Log.d(TAG, "close(): " + (mTrack == null ? "null" : mTrack.getFullPath()));

        mIsActive = false;
        closeInputStream();
        mTrack = null;
    }

    public synchronized String getPath(){
        return  mTrack != null? mTrack.getFullPath() : null;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return mTrack;
    }

    public synchronized boolean isPlaying() {
        return mPlaybackState == PLAYBACK_STATE.PLAY;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public long length() {
        return size();
    }

    @Override
    public synchronized void onEvent(PLAYBACK_STATE flags) {

        Logger.d(TAG, "onEvent(): " + flags + ". " + available());
        // Only the move from PLAY to PAUSE counts as the track finishing; a PAUSE arriving from
        // STOP, or a repeated PAUSE, does not notify.
        if (flags == PLAYBACK_STATE.PAUSE && mPlaybackState == PLAYBACK_STATE.PLAY) {
            if (mStateListener != null) {
                mStateListener.onFinished();
            }
        }

        mPlaybackState = flags;
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws UnableToOpenRecordAudioDataException {
        // Closing first releases the stream of the previous track and clears the active flag while
        // state is reset.
        close();

        Logger.d(TAG, "open(): " + track.getFullPath());

        mPlaybackState = PLAYBACK_STATE.STOP;
        mSilencePosition = 0;
        mTrack = track;
        // The silence track is recognized by file name alone, ignoring case; its file is never
        // opened.
        mSilence = "silence.wav".equalsIgnoreCase(track.getFileName());

        if (mSilence) {
            Logger.d(TAG, "Track is silence");
            if (mWavHeader == null) {
                mWavHeader = MediaUtils.headerAsByteArray(2, 44100, 16);
            }
        } else {
            try {
                openInputStream();
            } catch (FileNotFoundException e) {
                Logger.e(TAG, e.getMessage(), e);
                throw new UnableToOpenRecordAudioDataException(e);
            }
        }

        mIsActive = true;

        // The file is local, so caching is reported as complete at once.
        listener.onOpened(track);
        listener.onCaching(100);
        listener.onCachingFinished();
    }

    @Override
    public int read(byte[] buffer, int[] decodeFrequency, int offset, int length) throws IOException {
        if (!isActive()) {
            return 0;
        }

        if (mSilence) {
            if (mWavHeader == null) {
                return -1;
            }

            // Every silence read fills the whole request and returns length, so this stream never
            // ends.
            long silenceBytes = length;
            long fromHeaderBytes = 0;

            // The WAV header comes first, the rest of the request is filled with zeros
            if (mSilencePosition < mWavHeader.length) {
                fromHeaderBytes = Math.min(mWavHeader.length - mSilencePosition, silenceBytes);
                System.arraycopy(mWavHeader, (int) mSilencePosition, buffer, offset, (int) fromHeaderBytes);

                silenceBytes -= fromHeaderBytes;
            }

            if (silenceBytes > 0) {
                Arrays.fill(buffer, (int) (offset + fromHeaderBytes), (int) (offset + fromHeaderBytes + silenceBytes), (byte) 0);
            }

            mSilencePosition += length;
            return length;
        } else {
            if (mInputStream != null) {
                // Returns -1 at end of file, as FileInputStream does.
                return mInputStream.read(buffer, offset, length);
            } else {
                return 0;
            }
        }
    }

    @Override
    public void seek(long track, long position) throws IOException {
        if (!isActive()) {
            return;
        }

        if (!mSilence) {
            // A FileInputStream cannot move backwards, so the file is reopened and the target
            // position is skipped from the start.
            openInputStream();
            if (mInputStream != null) {
                mInputStream.skip(position);
            }
        } else {
            // For silence the position is only stored; read picks header bytes or zeros from it.
            mSilencePosition = position;
        }
    }

    public void shutdown() {
        close();
    }

    @Override
    public long size() {
        if (!isActive()) {
            return 0;
        }

        if (mSilence) {
            return Integer.MAX_VALUE;
        } else {
            // The length comes from the track's recorded size, not from the file on disk.
            return mTrack.getSize();
        }
    }

    @Override
    public int getStateFlags() {
        return 0;
    }

    interface StateListener {

        void onFinished();
    }
}
