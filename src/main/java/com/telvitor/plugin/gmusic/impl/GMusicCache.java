/*
 * Downloads one track into a local Buffer on its own looper thread and serves the player's reads,
 * sizes and buffering state from that buffer. open() sets up the buffer and byte rate and starts
 * the thread, and run() binds a Handler to the thread's looper and posts the first open or close
 * message. A StreamReader reports opened, data, end and error callbacks, and errors are turned
 * into handler messages so reopening, with a growing delay, runs on the looper thread. seek()
 * either skips inside buffered data or closes the buffer and requests a new stream from a computed
 * millisecond position. Reads and queries return data only while the cache is opened and not
 * closed.
 */
package com.telvitor.plugin.gmusic.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvitor.aalinq.service.StreamPlayer;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.plugin.gmusic.api.comm.NetworkStateException;
import com.telvitor.plugin.gmusic.service.GMusicBGService;
import com.telvitor.plugin.gmusic.stream.Buffer;
import com.telvitor.plugin.gmusic.stream.StreamReader;
import com.telvitor.utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GMusicCache extends Thread implements IStreamCache, StreamReader.StreamReaderListener {

    private static final String TAG = GMusicCache.class.getSimpleName();

    /**
     * Limits retries only while mIsInitialOpening is true; once a stream has opened, later errors
     * keep rescheduling MSG_OPEN_STREAM with no limit.
     */
    private static final int MAX_STREAM_OPEN_ATTEMPTS = 10;
    /**
     * Cap, in seconds, on the retry delay, which grows by one second per failed attempt.
     */
    private static final int MAX_STREAM_OPEN_TIMEOUT = 15;
    private static final int CHUNK_SIZE = 2048;

    private static final int MSG_OPEN_STREAM = 2;
    private static final int MSG_CLOSE = 3;
    private static final int MSG_ON_STREAM_READER_ERROR = 4;
    /**
     * Seconds of audio that must be available before a buffering state clears; open() turns it
     * into bytes as mBufferingSize.
     */
    public static final int BUFFER_SEC = 15;

    private int mStreamOpenAttempts;
    private Track mTrack = null;
    private boolean mIsInitialOpening;
    /**
     * Start position in milliseconds passed to openStream; cleared after a successful open and
     * recomputed from buffered data when the reader reports an error.
     */
    private long mSeekMSec = 0;
    /**
     * Byte offset at which the current stream starts; onStreamData adds it to the buffer size to
     * get the cache percentage.
     */
    private long mSeekByte = 0;
    /**
     * Position and byte offset of the last seek that needed a new stream; seek() skips relative to
     * the byte offset.
     */
    private long mSeekOffsetMSec = 0;
    private long mSeekOffsetBytes = 0;
    private String mTrackInfo = "";
    private Buffer mBuffer = null;
    private boolean mIsClosed = false;
    private boolean mIsOpened = false;
    private boolean mIsSeek = false;

    private IStreamCacheListener mListener;
    private StreamReader mStreamReader;

    private long mTrackFileSize = 0;
    private int mCachePercent = 0;

    /**
     * Bytes per millisecond of audio from Utils.getBytesByPositionMs(track, 1); each division by
     * it is guarded against zero.
     */
    private int mByteIntoMs;
    private int mBufferingSize = 0;
    private boolean mIsBuffering = false;
    /**
     * Starts true, so isBuffering() reports false until a stream has opened.
     */
    private boolean mIsStreamEnded = true;

    /**
     * Runs every open, close and error recovery on the cache's own looper thread, so the
     * StreamReader is created and closed only here.
     */
    private class StationCacheHandler extends Handler {

        public StationCacheHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLOSE:
                    Logger.d(GMusicCache.TAG, "MSG_CLOSE: " + mTrack.toString());
                    // After the reader is closed the looper is quit so run() returns, and mHandler
                    // is cleared so close() posts nothing more.
                    closeStream();
                    GMusicCache.this.mHandler.getLooper().quit();
                    GMusicCache.this.mHandler = null;
                    GMusicCache.this.interrupt();
                    break;
                case MSG_ON_STREAM_READER_ERROR: {
                    // Resume point is the last seek position plus the time already buffered; e.g.
                    // position 30000, buffer 400000 bytes at 40 bytes/ms gives 30000 + 10000 =
                    // 40000 ms.
                    mSeekMSec = mSeekOffsetMSec + (mByteIntoMs > 0 ? mBuffer.size() / mByteIntoMs : 0);
                    String message = null;
                    if (msg.obj != null) {
                        message = (String) msg.obj;
                    }
                    Logger.d(TAG, String.format("MSG_ON_STREAM_READER_ERROR: %s, message: %s, set mSeekMSec to %d",
                            mTrack.toString(), message, mSeekMSec));
                    mBuffer.addStreamBreak(message);
                    onError(message);
                    break;
                }
                case MSG_OPEN_STREAM:
                    Logger.d(GMusicCache.TAG, String.format("MSG_OPEN_STREAM: %s, mSeekMSec=%d", mTrack.toString(), mSeekMSec));
                    // The old reader is detached and closed first, and getStreamReader() then
                    // launches a fresh one.
                    closeStream();
                    mCachePercent = 0;
                    try {
                        // Both failure branches go to onError(), which either schedules another
                        // MSG_OPEN_STREAM or reports to the listener; return skips the success
                        // resets below.
                        getStreamReader().openStream(mTrack, mSeekMSec);
                    } catch (NetworkStateException e) {
                        String errorMessage = "send BR status code= " + String.valueOf(e.getStatusCode()) + " " + e.getMessage();
                        Logger.e(TAG, errorMessage, e);
                        onError(errorMessage);
                        return;
                    } catch (Exception e) {
                        String errorMessage = e.getMessage();
                        Logger.e(TAG, errorMessage, e);
                        onError(errorMessage);
                        return;
                    }

                    // On success the attempt counter and initial-open phase end, so later errors
                    // retry without limit, and a failed reopen keeps mSeekMSec unchanged for its
                    // next try.
                    mStreamOpenAttempts = 0;
                    mIsInitialOpening = false;
                    mSeekMSec = 0;
                    break;
            }
        }
    }

    private Handler mHandler;

    /**
     * The listener is cleared before closing so the old reader no longer holds this cache as its
     * listener.
     */
    private void closeStream() {
        if (mStreamReader != null) {
            mStreamReader.setListener(null);
            mStreamReader.close();
        }

        mStreamReader = null;
    }

    private StreamReader getStreamReader() {
        if (mStreamReader == null) {
            mStreamReader = StreamReader.launch(CHUNK_SIZE, this);
        }

        return mStreamReader;
    }

    /**
     * True only after onStreamOpened() has run and before seek() requests a new stream or close()
     * is called.
     */
    private boolean isActive() {
        return !mIsClosed && mIsOpened;
    }

    /**
     * Runs only on the looper thread, from the handler's error and open-failure paths.
     */
    private void onError(String message) {
        Logger.d(TAG, String.format("onStreamError: %s : %s", message, mTrack != null ? mTrack.getTitle() : ""));

        mStreamOpenAttempts++;

        if (mIsInitialOpening && mStreamOpenAttempts >= MAX_STREAM_OPEN_ATTEMPTS) {
            Logger.d(TAG, String.format("Max number of stream open attempts %d has reached, stop attempting. isInitialOpening: ",
                    MAX_STREAM_OPEN_ATTEMPTS, mIsInitialOpening, mTrack != null ? mTrack.getTitle() : ""));

            if (mListener != null) {
                mListener.onError(message);
            }
        } else {
            // Retry opening the stream with a delay growing per attempt, capped at MAX_STREAM_OPEN_TIMEOUT seconds.
            int delay = mStreamOpenAttempts * 1000;
            // Example: attempt 7 waits 7000 ms; attempt 16 computes 16000 and is cut to 15000.
            if (delay >= MAX_STREAM_OPEN_TIMEOUT * 1000) {
                delay = MAX_STREAM_OPEN_TIMEOUT * 1000;
            }

            Logger.d(TAG, "Will try to reopen stream in: " + delay / 1000 + " seconds");
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_OPEN_STREAM), delay);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Logger.d(TAG, "Finalize thread: " + mTrackInfo);
        close();
        super.finalize();
    }

    @Override
    public Track getTrack() {
        return mTrack;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPlay() {
    }

    /**
     * seek(0, 0) never takes the skip path, because offset 0 is never greater than
     * mSeekOffsetBytes, so an active cache closes its buffer and reopens the stream from the
     * start.
     */
    @Override
    public void onStop() {
        try {
            seek(0, 0); // just get buffer to beginning
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while inactive, which includes the gap between a seek and the new stream opening.
     */
    @Override
    public int available() throws IOException {
        int avai = 0;
        if (isActive()) {
            avai = mBuffer.available();
        } else {
            if (Logger.DEBUG) {
                String message = "Failed to invoke available(): GMusic/StreamCache not active: " + mTrackInfo;
                Logger.e(TAG, message + mTrackInfo);
            }
        }

        return avai;
    }

    @Override
    public void close() {
        // These flags are set under the same lock run() uses to choose its first message, so a
        // close before the thread starts still ends it.
        synchronized (this) {
            mIsClosed = true;
            mIsOpened = false;
            mListener = null;

            if (mBuffer != null) {
                mBuffer.close();
            }
        }

        // Pending retries are removed so no reopen follows the close; if run() has not yet created
        // the handler, it posts MSG_CLOSE itself after seeing mIsClosed.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_OPEN_STREAM);
            mHandler.obtainMessage(MSG_CLOSE).sendToTarget();
        }

        if (Logger.DEBUG) {
            Logger.d(TAG, "close(): " + mTrackInfo);
        }
    }

    @Override
    public boolean record() throws IOException {
        return false;
    }

    @Override
    public boolean isRecording() throws IOException {
        return false;
    }

    /**
     * Uses hysteresis: buffering starts when available data falls below twice
     * StreamPlayer.IN_BUFFER_SIZE_DEFAULT and ends only once it exceeds mBufferingSize, and in
     * between the last state is kept. After the stream ends it is always false.
     */
    @Override
    public boolean isBuffering() throws IOException {
        boolean isBuffering = false;
        if (!isActive()) {
            if (Logger.DEBUG) {
                String message = "Failed to invoke isBuffering(): GMusic/StreamCache not active: " + mTrackInfo;
                Logger.e(TAG, message + mTrackInfo);
            }
        } else {
            if (mIsStreamEnded) {
                mIsBuffering = false;
            } else if (available() < StreamPlayer.IN_BUFFER_SIZE_DEFAULT * 2) {
                mIsBuffering = true;
                Logger.d(TAG, String.format("isBuffering: available(): %d", available()));
            } else if (available() > mBufferingSize) {
                mIsBuffering = false;
            }

            isBuffering = mIsBuffering;
        }

        return isBuffering;
    }

    @Override
    public boolean isCaching() throws IOException {
        boolean isCaching = false;
        if (isActive()) {
            isCaching = true;
        } else {
            if (Logger.DEBUG) {
                String message = "Failed to invoke isCaching(): GMusic/StreamCache not active: " + mTrackInfo;
                Logger.e(TAG, message + mTrackInfo);
            }
        }

        return isCaching;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    /**
     * Acts only on the first open or after a seek; a reopen after an error changes no state and
     * data keeps going into the same buffer. If the buffer update fails, the cache stays inactive.
     */
    @Override
    public void onStreamOpened(Track track) {
        if (mIsInitialOpening || mIsSeek) {
            mIsStreamEnded = false;
            try {
                mBuffer.update();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            synchronized (this) {
                mIsOpened = true;
            }

            // Only the first open reports onOpened; a seek reports just onCaching(0).
            if (null != mListener && !mIsSeek)
                mListener.onOpened(mTrack);
            mIsSeek = false;
            if (null != mListener)
                mListener.onCaching(0);
        }
    }

    @Override
    public void onStreamData(byte[] chunk, int size, double kBytesPerSec) {
        mBuffer.writen(chunk, size);

        synchronized (this) {
            try {
                if (mListener != null) {
                    // Example: mSeekByte 1000000, buffered 500000, file size 5000000 gives 30; the
                    // listener hears only when the integer percent changes.
                    int percent = (int) (((float) (mSeekByte + size()) / (float) mTrackFileSize) * 100.0f);
                    if (percent != mCachePercent) {
                        mCachePercent = percent;
                        mListener.onCaching(mCachePercent);
                    }
                }
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onStreamEnded() {
        // Marking the end makes isBuffering() return false from here on, so the tail of the track
        // plays without waiting for more data.
        mIsStreamEnded = true;
        mBuffer.saveCacheByTack();
        if (mListener != null) {
            mListener.onCaching(100);
            mListener.onCachingFinished();
        }
    }

    @Override
    public void onStreamError(String message) {
        // Handed to the looper thread so error recovery runs in order with the open and close
        // messages.
        mHandler.obtainMessage(MSG_ON_STREAM_READER_ERROR, message).sendToTarget();
    }

    /**
     * Must be called only once per instance: it ends with Thread.start(), and starting an already
     * started thread throws IllegalThreadStateException.
     */
    @Override
    public void open(Track track, IStreamCacheListener listener) throws IOException {
        if (null != mBuffer) {
            mBuffer.close();
            mBuffer = null;
        }
        GMusicBGService.cleanCacheIfNeed();

        mTrack = track;
        mBuffer = new Buffer(mTrack);
        mTrackInfo = mTrack.toString();
        mByteIntoMs = Utils.getBytesByPositionMs(mTrack, 1);
        mTrackFileSize = mTrack.getSize();

        mListener = listener;
        mSeekMSec = 0;
        mSeekOffsetMSec = 0;
        mSeekOffsetBytes = 0;
        // Example: 40 bytes/ms gives 40 * 1000 * 15 = 600000 bytes.
        mBufferingSize = mByteIntoMs * 1000 * BUFFER_SEC;

        mStreamOpenAttempts = 0;
        mIsInitialOpening = true;
        Logger.d(TAG, "open(): " + mTrackInfo);

        //Start thread
        start();
    }

    @Override
    public void prepare(Track track) throws IOException {
    }

    /**
     * Delegates to the buffer while active; otherwise it returns 0 and leaves the arrays
     * untouched.
     */
    @Override
    public int read(byte[] buffer, int[] bytesRead) throws IOException {
        int bytesReadCount = 0;
        if (isActive()) {
            bytesReadCount = mBuffer.read(buffer, bytesRead);
        } else {
            if (Logger.DEBUG) {
                String message = "Failed to invoke read(): GMusic/StreamCache not active: " + mTrackInfo;
                Logger.e(TAG, message + mTrackInfo);
            }
        }

        return bytesReadCount;
    }

    @Override
    public void run() {
        Logger.d(TAG, "Starting thread " + mTrackInfo);
        // The looper must exist before the handler is bound to this thread. The first message
        // opens the stream, or ends the thread if close() already ran.
        Looper.prepare();
        synchronized (this) {
            mHandler = new StationCacheHandler(Looper.myLooper());
            mHandler.obtainMessage(mIsClosed ? MSG_CLOSE : MSG_OPEN_STREAM).sendToTarget();
        }

        // Blocks until MSG_CLOSE quits the looper.
        Looper.loop();
        Logger.d(TAG, "Exit thread " + mTrackInfo);
        mTrack = null;
    }

    @Override
    public void seek(long position, long offset) throws IOException {
        if (isActive()) {
            Logger.d(TAG, String.format("seek bytes: %d, size: %d, mSeekOffsetBytes: %d", offset, mBuffer.size(), mSeekOffsetBytes));
            // Skip path: the target lies between the last seek offset and the buffer size, e.g.
            // mSeekOffsetBytes 100000, size 800000, offset 300000 skips 200000 bytes.
            if (offset < mBuffer.size() && offset > mSeekOffsetBytes) {
                Logger.d(TAG, "Skipping buffer...");
                mBuffer.skip(offset - mSeekOffsetBytes);
            } else {
                Logger.d(TAG, "Request new stream...");
                synchronized (this) {
                    // Clearing mIsOpened makes reads return 0 until onStreamOpened(), which runs
                    // its seek branch because mIsSeek is set.
                    mIsOpened = false;
                }
                mIsSeek = true;
                mBuffer.close();
                mSeekByte = offset;
                // Example: offset 1200000 at 40 bytes/ms asks the new stream to start at 30000 ms.
                mSeekMSec = mByteIntoMs > 0 ? mSeekByte / mByteIntoMs : 0;
                mSeekOffsetMSec = position;
                mSeekOffsetBytes = offset;
                mHandler.obtainMessage(MSG_OPEN_STREAM).sendToTarget();
            }
        } else {
            if (Logger.DEBUG) {
                String message = "Failed to invoke seek(): GMusic/StreamCache not active: " + mTrackInfo;
                Logger.e(TAG, message + mTrackInfo);
            }
        }
    }

    @Override
    public void shutdown() {
        close();
    }

    /**
     * Reports 0 while inactive, which also makes the cache percent in onStreamData use only
     * mSeekByte.
     */
    @Override
    public long size() throws IOException {
        long size = 0;
        if (isActive()) {
            size = mBuffer.size();
        } else {
            if (Logger.DEBUG) {
                String message = "Failed to invoke size(): GMusic/StreamCache not active: " + mTrackInfo;
                Logger.e(TAG, message + mTrackInfo);
            }
        }

        return size;
    }

}
