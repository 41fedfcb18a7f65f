/*
 * Runs a low-priority thread that pulls fixed-size chunks from a Google Music stream and passes
 * each to a listener with the measured read speed. The thread starts idle and blocks on the shared
 * monitor until openStream() supplies a stream and wakes it. close() sets mIsInterrupted and wakes
 * the thread so the loop exits. Reading also stops at end of stream (onStreamEnded) or on an
 * IOException (onStreamError); in every case run() then closes the stream and drops the listener.
 */
package com.telvitor.plugin.gmusic.stream;

import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.gmusic.api.comm.NetworkStateException;
import com.telvitor.plugin.gmusic.api.interfaces.NotValidAuthTokenException;
import com.telvitor.plugin.gmusic.api.ipml.GoogleMusicAPI;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

public class StreamReader extends Thread {
    private static final String TAG = StreamReader.class.getSimpleName();
    /**
     * Static, so every StreamReader instance waits and notifies on this same object.
     */
    public static final Object monitor = new Object();

    public interface StreamReaderListener {
        void onStreamData(byte[] buffer, final int length, final double kBPS);

        void onStreamOpened(final Track track);

        void onStreamEnded();

        void onStreamError(final String errorMessage);
    }

    private InputStream mGoogleStream;
    private byte[] mBuffer;
    private int mChunkSize;
    private StreamReaderListener mListener;
    private boolean mIsInterrupted = false;
    /**
     * True while run() is parked waiting for openStream(); close() checks it to decide whether to
     * notify.
     */
    private boolean mIsSleepThread = false;

    public StreamReader(final int chunkSize, final StreamReaderListener listener) {
        mChunkSize = chunkSize;
        mListener = listener;
        mBuffer = new byte[mChunkSize];
    }

    private void closeGoogleStream() {
        if (Logger.DEBUG) {
            Logger.d(TAG, "[stream] closeGoogleStream");
        }

        if (mGoogleStream != null) {
            try {
                mGoogleStream.close();
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            mGoogleStream = null;
        }
    }

    /**
     * The started thread immediately waits until openStream() is called.
     */
    public static StreamReader launch(final int chunkSize, final StreamReaderListener listener) {
        final StreamReader streamReader = new StreamReader(chunkSize, listener);
        streamReader.start();
        return streamReader;
    }

    private InputStream openGoogleInputStream(final Track track, final long posMs)
            throws IOException, URISyntaxException, NotValidAuthTokenException, NetworkStateException {

        InputStream inputStream;
        final GoogleMusicAPI googleMusicAPI = new GoogleMusicAPI();
        inputStream = googleMusicAPI.getStreamURL(track.getFileName(), posMs, 0);

        if (Logger.DEBUG) {
            final long bytePos = Utils.getBytesByPositionMs(track, posMs);
            Logger.d(TAG, "[stream] track id= " + track.getID() + " title= " + track.getTitle() +
                    " bytePos= " + bytePos + " msPos= " + posMs);
        }

        return inputStream;
    }

    /**
     * The sleep flag is set only when no stream exists yet, so a stream opened just before this
     * call lets the thread continue without waiting.
     */
    private void waitForOpenStreamNotification() {
        if (Logger.DEBUG) {
            Logger.d(TAG, "[lock Thread] waitForOpenStreamNotification");
        }

        synchronized (monitor) {
            if (mGoogleStream == null) {
                mIsSleepThread = true;
            }
            // The loop ends when openStream() clears the flag or close() marks the thread as
            // interrupted. An InterruptedException is logged and the wait resumes.
            while (mIsSleepThread && !mIsInterrupted) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    Logger.e(TAG, "[lock] waitForOpenStreamNotification aborted", e);
                }
            }
        }

        if (Logger.DEBUG) {
            Logger.d(TAG, "[unlock Thread] waitForOpenStreamNotification");
        }
    }

    /**
     * The first call wakes a waiting run() and stops its loop; later calls only log. Each call
     * hands onStreamEnded to the current listener, if any, and drops it, so run() delivers no
     * further callbacks. A read already blocking must still return before run() sees the flag.
     */
    public synchronized void close() {
        if (isInterrupted() || mIsInterrupted) { //interrupt
            if (Logger.DEBUG) {
                Logger.d(TAG, "[Thread] call close method, Thread is finished");
            }
        } else {
            synchronized (monitor) {
                if (mIsSleepThread) {
                    monitor.notifyAll();
                }

                mIsInterrupted = true;
            }

            if (Logger.DEBUG) {
                Logger.d(TAG, "[Thread] close");
            }
        }

        if (mListener != null) {
            mListener.onStreamEnded();
            mListener = null;
        }
    }

    public boolean isRun(){
        return !(isInterrupted() || mIsInterrupted);
    }

    /**
     * posMs is a start position in milliseconds. onStreamOpened fires before the thread is woken,
     * so the listener sees the open before any data; a null stream from the API raises
     * IllegalArgumentException instead.
     */
    public void openStream(final Track track, final long posMs)
            throws URISyntaxException, NetworkStateException, NotValidAuthTokenException, IOException {
        mGoogleStream = openGoogleInputStream(track, posMs);
        if (null == mGoogleStream) {
            throw new IllegalArgumentException("mInputStream == null");
        } else if (Logger.DEBUG) {
            Logger.d(TAG, "[stream] open google stream by track= " + track);
        }

        mListener.onStreamOpened(track);

        synchronized (monitor) {
            mIsSleepThread = false;
            monitor.notifyAll();
        }
    }

    @Override
    public void run() {
        if (Logger.DEBUG) {
            Logger.d(TAG, "[start Thread] interrupted= " + isInterrupted());
        }

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (!isInterrupted() && !mIsInterrupted) {
            if (mGoogleStream == null) {
                waitForOpenStreamNotification();
                continue;
            }

            final long startS = System.currentTimeMillis();
            int bytes;
            try {
                bytes = mGoogleStream.read(mBuffer, 0, mChunkSize);
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
                // The listener is copied to a local before each callback because close() can null
                // mListener from another thread between the check and the call.
                final StreamReaderListener errorListener = mListener;
                if (null != errorListener)
                    errorListener.onStreamError(e.toString());
                break;
            }

            final long end = System.currentTimeMillis();

            if (bytes != -1) {
                // read speed in kbit/s
                final double sec = (end - startS) / 1000.0F;
                double kbps = 0.;
                if (bytes > 0)
                    kbps = bytes / sec * 0.008;
                final StreamReaderListener dataListener = mListener;
                if (null != dataListener)
                    dataListener.onStreamData(mBuffer, bytes, kbps);
            } else {
                final StreamReaderListener endListener = mListener;
                if (null != endListener)
                    endListener.onStreamEnded();
                break;
            }
        }

        // Every exit from the loop reaches this, so the reader thread itself always closes the
        // network stream.
        closeGoogleStream();

        mListener = null;
        if (Logger.DEBUG) {
            Logger.d(TAG, "Exit Thread. Interrupted: " + isInterrupted());
        }
    }

    /**
     * run() and close() set this back to null when they finish.
     */
    public void setListener(StreamReaderListener listener) {
        mListener = listener;
    }
}
