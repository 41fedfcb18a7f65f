/*
 * Downloads an internet radio station into a local StreamStorage on a dedicated looper thread and
 * serves the cached bytes to a player on other threads. open() stores the track and starts the
 * thread. run() builds the handler and enters the opening state, which finds a supported stream
 * and moves to the streaming state; that state reads chunks from a radio client into storage in a
 * loop driven by its own messages. Player-facing calls (read, seek, available, size, isBuffering)
 * run on the caller's thread under mStateLock and work only in the streaming or paused state.
 * Control calls (onPlay, onPause, onStop, record, close) only post messages, so every state change
 * happens on the cache thread. A close message ends in the closed state, which quits the looper.
 */
package com.telvitor.plugin.tunein.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.telvitor.core.R;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.TuneinUtils;
import com.telvitor.plugin.tunein.radio.Stream;
import com.telvitor.plugin.tunein.radio.StreamCollector;
import com.telvitor.plugin.tunein.radio.clients.IRadioClient;
import com.telvitor.plugin.tunein.radio.clients.RadioClientFactory;
import com.telvitor.plugin.tunein.streamstorage.Metadata;
import com.telvitor.plugin.tunein.streamstorage.StreamStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Thread, so start() in open() runs run() here, and the closed state can interrupt this
 * same thread after quitting its looper.
 */
public class StationCache extends Thread implements IStreamCache {

    private static final String TAG = StationCache.class.getSimpleName();

    /**
     * State ids are returned by IState.getId and mapped to fresh state objects by setState(int);
     * the player-facing methods compare the current id against STATE_STREAMING and STATE_PAUSED.
     */
    private static final int STATE_VOID = 100;
    private static final int STATE_OPENING = 101;
    private static final int STATE_STREAMING = 102;
    private static final int STATE_PAUSED = 103;
    private static final int STATE_CLOSED = 104;
    private static final int STATE_ERROR = 105;

    /**
     * MSG_PROCESS_STATE is dispatched to the current state's onProcess and every other code to its
     * onMessage; a state that has no case for a code ignores it.
     */
    private static final int MSG_PROCESS_STATE = 3;
    private static final int MSG_START_STREAMING = 4;
    private static final int MSG_START_RECORDING = 5;
    private static final int MSG_STOP_RECORDING = 6;
    private static final int MSG_ON_PLAY = 7;
    private static final int MSG_ON_PAUSE = 8;
    private static final int MSG_ON_STOP = 9;
    private static final int MSG_CLOSE = 2;
    private static final int MSG_ON_STREAM_COLLECTED = 11;
    private static final int MSG_ON_STREAMS_COLLECTED = 12;
    private static final int MSG_ON_COLLECT_ERROR = 13;

    /**
     * Bytes requested from the radio client per onProcess pass.
     */
    private static final int CHUNK_SIZE = 1024 * 2;
    /**
     * Upper bound for mBufferTime: the check comes before each increase, so starting from 1 the
     * steps are 1, 6, 11, 16, 21, 26, 31 and then growth stops.
     */
    private static final int MAX_BUFFER_TIME = 30; //seconds
    private static final int BUFFER_TIME_INCREASE = 5;
    /**
     * Created on this thread in run() and set to null by the closed state; the send helpers check
     * it before use.
     */
    public Handler mHandler;
    /**
     * Starts as a state that ignores everything; replaced under mStateLock because player threads
     * read its id.
     */
    private IState mState = new VoidState();
    private Object mStateLock = new Object();
    private StationTrack mTrack;
    private Stream mStream;
    /**
     * Supported streams in discovery order; element 0 becomes mStream. doClose sets it to null.
     */
    private List<Stream> mStreams = new ArrayList<Stream>(0);
    private IStreamCache.IStreamCacheListener mListener;
    /**
     * Counts stream failures since the last successful connect and sets the reconnect delay.
     */
    private int mStreamOpenAttempts;
    /**
     * Seconds of audio kept downloading while the player is paused; at 128000 bps this is 128000 *
     * 1800 / 8 = 28,800,000 bytes.
     */
    private static final int CACHING_PAUSE_TIMEOUT = 30 * 60; // seconds
    private static final int MAX_STREAM_OPEN_ATTEMPTS = 10;
    private static final int MAX_STREAM_OPEN_TIMEOUT = 15; //Seconds
    private StreamStorage mStreamStorage;
    /**
     * Counts how often the player drained the buffer outside a recording switch; the buffer time
     * grows only from the second time on.
     */
    private int mBufferRanOutCounter = 0;
    /**
     * Seconds of audio needed before buffering ends; mBufferSize is derived from it and the stream
     * bitrate.
     */
    private int mBufferTime = 1;
    private boolean mIsBuffering = false;
    private boolean mIsRecording = false;
    /**
     * Set by stopRecording so that the empty buffer of the fresh storage is not counted as a
     * run-out.
     */
    private boolean mWasRecording = false;
    private boolean mIsPlayerPaused = false;
    private int mBufferSize;
    /**
     * True until the first successful connect; the attempt limit only leads to an error while it
     * is set.
     */
    private boolean mIsInitialOpening;
    private StreamCollector mStreamCollector;
    private String mTrackTitle;

    /**
     * Message codes sent before the handler exists; sendMessage(int) flushes them, in order, ahead
     * of the next message it sends.
     */
    private List<Integer> mPendindMessages = new ArrayList<>(0);

    /**
     * Collector callbacks are turned into handler messages so that results are handled on the
     * cache thread by whatever state is current; the error text is dropped.
     */
    private StreamCollector.IStreamCollectorListener mStreamCollectorListener = new StreamCollector.IStreamCollectorListener() {
        @Override
        public void onStream(Stream stream) {
            sendMessage(MSG_ON_STREAM_COLLECTED, stream);
        }

        @Override
        public void onStreams(List<Stream> streams) {
            sendMessage(MSG_ON_STREAMS_COLLECTED, streams);
        }

        @Override
        public void onError(String msg) {
            sendMessage(MSG_ON_COLLECT_ERROR);
        }
    };

    /**
     * Unsupported streams are logged but never enter mStreams.
     */
    private void onStreamCollected(Stream stream) {
        if (isStreamSupported(stream)) {
            mStreams.add(stream);
            TuneinLogger.d(TAG, "* Found stream: bitrate: " + stream.bitrate + ", mimeType: " + stream.contentType + " url:" + stream.url);
        } else {
            TuneinLogger.d(TAG, "* Found unsupported stream: bitrate: " + stream.bitrate + ", mimeType: " + stream.contentType + " url:" + stream.url);
        }
    }

    /**
     * Writes the message wrapped in '!' into the album and artist names, then enters the error
     * state. Its onStart runs doClose synchronously, so storage is already closed when the
     * listener hears of the error.
     */
    private void onError(String msg) {
        TuneinLogger.d(TAG, "onStationOpenError: " + mTrackTitle + ", message: " + msg);
        mTrack.setAlbumName('!' + msg + '!');
        mTrack.setArtistName('!' + msg + '!');
        setState(STATE_ERROR);
        if (mListener != null) {
            mListener.onError(msg);
        }
    }

    @Override
    public boolean isStreaming() {
        // The cache always presents itself as a live stream.
        return true;
    }

    /**
     * Opens storage and obtains streams, either from a previously known list or by starting an
     * asynchronous collector. It leaves for streaming or paused once a first supported stream is
     * known.
     */
    private class OpeningState implements IState {

        /**
         * Set when a pause or stop arrives during opening, so the start message leads to the
         * paused state instead of connecting.
         */
        private boolean mGoToPause = false;

        @Override
        public int getId() {
            return STATE_OPENING;
        }

        @Override
        public void onStart() {
            TuneinLogger.d(TAG, "STATE_OPENING: " + mTrackTitle);

            mIsInitialOpening = true;

            try {
                openStreamStorage();
            } catch (IOException e) {
                e.printStackTrace();
                onError(TuneinUtils.getString(R.string.tunein_error_opening_stream_cache) + ": " + e.getMessage());
                return;
            }

            // A non-empty result is used directly; an empty one starts collection, and its results
            // arrive later as MSG_ON_STREAM_* messages.
            List<Stream> streams = StreamCollector.getStreams(mTrack);

            if (streams.size() == 0) {
                mStreamCollector = StreamCollector.collectStreams(mTrack, mStreamCollectorListener);
            } else {
                for (Stream stream : streams) {
                    if (isStreamSupported(stream)) {
                        TuneinLogger.d(TAG, "* Cached stream: bitrate: " + stream.bitrate + ", mimeType: " + stream.contentType + " url:" + stream.url);
                        mStreams.add(stream);
                    } else {
                        TuneinLogger.d(TAG, "* Cached unsupported stream: bitrate: " + stream.bitrate + ", mimeType: " + stream.contentType + " url:" + stream.url);
                    }
                }
                // Every known stream is unsupported, so there is nothing to play.
                if (mStreams.size() == 0) {
                    onError(TuneinUtils.getString(R.string.tunein_station_not_supported_yet));
                } else {
                    onOpened();
                    // Posting the start rather than switching now lets onStart return first, and
                    // any pause or stop already queued is handled before the switch.
                    sendMessage(MSG_START_STREAMING);
                }
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onProcess() {

        }

        @Override
        public void onMessage(int msg, Object obj) {
            switch (msg) {
                case MSG_CLOSE:
                    setState(STATE_CLOSED);
                    break;

                case MSG_ON_STREAM_COLLECTED:
                    Stream stream = (Stream) obj;
                    onStreamCollected(stream);
                    // A list size of one means this message added the first supported stream,
                    // which opens the cache; later streams only join the list.
                    if (mStreams.size() == 1) {
                        onOpened();
                        sendMessage(MSG_START_STREAMING);
                    }
                    break;

                case MSG_ON_COLLECT_ERROR:
                    // A collector error is ignored once at least one stream is usable.
                    if (mStreams.size() == 0) {
                        onError(TuneinUtils.getString(R.string.tunein_error_collecting_streams));
                    }
                    break;

                // The complete list is only checked for failure cases; opening itself is triggered
                // by the per-stream messages.
                case MSG_ON_STREAMS_COLLECTED:
                    List<Stream> streams = (List<Stream>) obj;
                    if (streams.size() == 0) {
                        onError(TuneinUtils.getString(R.string.tunein_no_streams_to_play));
                    } else {
                        int numSupportedStreams = 0;
                        for (Stream stream1 : streams) {
                            if (isStreamSupported(stream1)) {
                                numSupportedStreams++;
                            }
                        }
                        if (numSupportedStreams == 0) {
                            onError(TuneinUtils.getString(R.string.tunein_station_not_supported_yet));
                        }
                    }
                    break;

                case MSG_START_STREAMING:
                    if (!mGoToPause) {
                        setState(STATE_STREAMING);
                    } else {
                        setState(STATE_PAUSED);
                    }
                    break;

                case MSG_ON_PAUSE:
                    mGoToPause = true;
                    break;

                case MSG_ON_STOP:
                    mGoToPause = true;
                    break;
            }
        }

        /**
         * Picks the first supported stream. A zero bitrate is replaced by 128000 because
         * getDuration divides by bitrate / 8 and the buffer size is derived from it. The track is
         * marked valid before the listener is told.
         */
        private void onOpened() {
            mStream = mStreams.get(0);
            if (mStream.bitrate == 0)
                mStream.bitrate = 128000;

            mTrack.setBitrate(mStream.bitrate);
            mTrack.setMimeType(MediaStream.getMimeTypeByString(mStream.contentType));

            TuneinLogger.d(TAG, "Opened (selected) stream: bitrate: " + mStream.bitrate + " mime: " + mStream.contentType + " : " + mTrackTitle);

            updateBufferSize();
            mTrack.setValid(true);
            if (mListener != null) {
                mListener.onOpened(mTrack);
            }
        }
    }

    private void updateBufferSize() {
        // Bytes per second times seconds: 6 s at 128000 bps gives 6 * 128000 / 8 = 96000 bytes.
        mBufferSize = (mBufferTime * mStream.bitrate) / 8;
    }

    /**
     * Each onProcess pass reads one chunk, stores it, updates metadata and track size, and posts
     * the next pass, so the download loop runs through the message queue and other messages
     * interleave with it.
     */
    private class StreamingState implements IState {

        /**
         * Reused for every chunk; when storage refuses a write, mNeedWriteBuffer keeps this chunk
         * for a later retry.
         */
        private byte[] mBuffer = new byte[CHUNK_SIZE];
        private int mBytesRead = 0;
        private boolean mNeedWriteBuffer = false;
        private String mArtistName;
        private String mTrackName;
        private IRadioClient mRadioClient;
        /**
         * Limits onCaching callbacks to one per second.
         */
        private long mOnCachingNotifyTime = 0;

        @Override
        public int getId() {
            return STATE_STREAMING;
        }

        @Override
        public void onStart() {

            TuneinLogger.d(TAG, "STATE_STREAMING: " + mTrackTitle);

            // A client that cannot be created is treated as fatal, whereas a failed connect goes
            // through the retry path in onStreamError.
            try {
                mRadioClient = RadioClientFactory.create(mStream);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.e(TAG, "Error creating client for stream: " + String.valueOf(mStream));
                onError(TuneinUtils.getString(R.string.tunein_error_creating_stream_client));
                return;
            }

            try {
                mRadioClient.connect();
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.e(TAG, "Error opening stream: " + mStream.name + ": " + e.getMessage());
                mRadioClient = null;
                onStreamError(e.getMessage());
                return;
            }

            // A successful connect ends the initial-opening phase and resets the retry delay.
            mIsInitialOpening = false;
            mStreamOpenAttempts = 0;
            processState();
        }

        @Override
        public void onStop() {
            // Drops a pending reconnect and the next loop pass so that neither reaches the state
            // that follows.
            mHandler.removeMessages(MSG_START_STREAMING);
            mHandler.removeMessages(MSG_PROCESS_STATE);
            if (mRadioClient != null) {
                mRadioClient.close();
            }
            mRadioClient = null;
        }

        @Override
        public void onProcess() {

            // The client is null after a failed connect, so a process message still queued for
            // this instance does nothing.
            if (mRadioClient == null) {
                TuneinLogger.e(TAG, "Ignore onProcess since mRadioClient is null");
                return;
            }

            if (mIsPlayerPaused) {
                // While the player is paused, downloading continues until the unread data exceeds
                // CACHING_PAUSE_TIMEOUT seconds of audio; the paused state then closes the client
                // through onStop.
                long bytesInBufferMax = mStream.bitrate * CACHING_PAUSE_TIMEOUT / 8;
                if (mStreamStorage.getAvailable() > bytesInBufferMax) {
                    TuneinLogger.d(TAG, "Cached " + bytesInBufferMax + " bytes while StreamPlayer in pause, pause streaming....");
                    setState(STATE_PAUSED);
                    return;
                }
            }

            // A chunk refused earlier is written before anything new is read, so data stays in
            // order; storage is retried after 5 seconds.
            if (mNeedWriteBuffer) {
                try {
                    mNeedWriteBuffer = !mStreamStorage.write(mBuffer, mBytesRead);
                    if (mNeedWriteBuffer) {
                        processStateDelayed(5000);
                        return;
                    }
                } catch (IOException e) {
                    TuneinLogger.e(TAG, "Error writing data to the storage, stop streaming: " + e.toString());
                    onError(TuneinUtils.getString(R.string.tunein_error_writing_to_storage));
                    return;
                }
            }

            try {
                mBytesRead = mRadioClient.read(mBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.e(TAG, "Error reading stream: " + e);
                onStreamError("Error reading stream: " + e);
                return;
            }

            // End of stream is handled like a read failure, so a reconnect is scheduled.
            if (mBytesRead == -1) {
                onStreamError("Stream ended (-1)");
                return;
            }

            if (System.currentTimeMillis() - mOnCachingNotifyTime > 1000) {
                if (mListener != null) {
                    int percent = -1;
                    // Reports -1 while recording; otherwise stored size as a percentage of
                    // capacity, so 500 bytes of 1000 gives 50.
                    if (!mIsRecording)
                        percent = (int) ((mStreamStorage.getSize() * 100) / mStreamStorage.getCapacity());
                    mListener.onCaching(percent);
                }
                mOnCachingNotifyTime = System.currentTimeMillis();
            }

            try {
                // On refusal the chunk is kept and the loop resumes after 3 seconds without
                // reading more.
                mNeedWriteBuffer = !mStreamStorage.write(mBuffer, mBytesRead);
                if (mNeedWriteBuffer) {
                    processStateDelayed(3000);
                    return;
                }
            } catch (IOException e) {
                TuneinLogger.e(TAG, "Error writing data to the storage, stop streaming: " + e.toString());
                onError(TuneinUtils.getString(R.string.tunein_error_writing_to_storage));
                return;
            }

            String artist = mRadioClient.getTrackInfo().artist;
            String title = mRadioClient.getTrackInfo().title;

            // Metadata is stored only on a change of artist or title and only if at least one is
            // non-empty; TextUtils.equals treats two nulls as equal.
            if (!(TextUtils.equals(artist, mArtistName) && TextUtils.equals(title, mTrackName))) {
                mArtistName = artist;
                mTrackName = title;

                TuneinLogger.d(TAG, "new metadata: " + artist + " - " + title);
                if ((!TextUtils.isEmpty(artist) || !TextUtils.isEmpty(title)) && mStreamStorage != null)
                    mStreamStorage.addMetaData(artist, title);
            }

            updateTrackParams();

            processState();
        }

        @Override
        public void onMessage(int msg, Object obj) {
            switch (msg) {
                case MSG_CLOSE:
                    setState(STATE_CLOSED);
                    break;

                case MSG_START_STREAMING:
                    setState(STATE_STREAMING);
                    break;

                case MSG_ON_STOP:
                    // Rewinds the cache to position 0 and stops downloading; seek still accepts
                    // the call because the state is still streaming here.
                    try {
                        seek(0, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    setState(STATE_PAUSED);
                    break;

                case MSG_ON_PLAY:
                    // The pause flag is only consulted in onProcess, where it limits how far ahead
                    // downloading goes.
                    mIsPlayerPaused = false;
                    break;

                case MSG_ON_PAUSE:
                    mIsPlayerPaused = true;
                    break;

                case MSG_START_RECORDING:
                    StationCache.this.startRecording();
                    break;

                case MSG_STOP_RECORDING:
                    StationCache.this.stopRecording();
                    break;

                case MSG_ON_STREAM_COLLECTED:
                    Stream stream = (Stream) obj;
                    onStreamCollected(stream);
                    break;
            }
        }

        /**
         * Marks a break in storage and schedules a new streaming state, whose onStart reconnects.
         * The delay grows by one second per attempt and is capped at 15 s, so attempt 3 waits 3000
         * ms and attempt 20 waits 15000 ms. During initial opening the tenth failure ends in the
         * error state; after the first successful connect, retries continue without limit.
         */
        private void onStreamError(String msg) {

            TuneinLogger.d(TAG, "onStreamError: " + msg + ": " + mTrackTitle);

            mStreamStorage.addStreamBreak(msg);
            mStreamOpenAttempts++;
            if (mIsInitialOpening && mStreamOpenAttempts >= MAX_STREAM_OPEN_ATTEMPTS) {
                TuneinLogger.d(TAG, "Max number of stream open attempts " + MAX_STREAM_OPEN_ATTEMPTS + " has reached, stop attempting. isInitialOpening: " + mIsInitialOpening + ": " + mTrackTitle);
                onError(TuneinUtils.getString(R.string.tunein_error_opening_stream));
            } else {
                int timeout = mStreamOpenAttempts * 1000;
                if (timeout >= MAX_STREAM_OPEN_TIMEOUT * 1000)
                    timeout = MAX_STREAM_OPEN_TIMEOUT * 1000;
                TuneinLogger.d(TAG, "Will try to reopen stream in: " + timeout / 1000 + " seconds");
                sendMessageDelayed(MSG_START_STREAMING, timeout);
            }
        }
    }

    /**
     * Downloading is stopped, but the player-facing methods still read from storage. Play adds a
     * break marker and starts a new streaming state, which reconnects.
     */
    private class PausedState implements IState {

        @Override
        public int getId() {
            return STATE_PAUSED;
        }

        @Override
        public void onStart() {
            TuneinLogger.d(TAG, "STATE_PAUSED: " + mTrackTitle);
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onProcess() {
        }

        @Override
        public void onMessage(int msg, Object obj) {
            switch (msg) {
                case MSG_CLOSE:
                    setState(STATE_CLOSED);
                    break;
                case MSG_ON_PLAY:
                    mIsPlayerPaused = false;
                    mStreamStorage.addStreamBreak("Started streaming after pause");
                    setState(STATE_STREAMING);
                    break;
                case MSG_START_RECORDING:
                    StationCache.this.startRecording();
                    break;
                case MSG_STOP_RECORDING:
                    StationCache.this.stopRecording();
                    break;
            }
        }
    }

    /**
     * Releases all resources on entry; only a close message leaves this state. Player-facing
     * methods return 0 or false here.
     */
    private class ErrorState implements IState {

        @Override
        public int getId() {
            return STATE_ERROR;
        }

        @Override
        public void onStart() {
            TuneinLogger.d(TAG, "STATE_ERROR: " + mTrackTitle);
            doClose();
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onProcess() {
        }

        @Override
        public void onMessage(int msg, Object obj) {
            switch (msg) {
                case MSG_CLOSE:
                    setState(STATE_CLOSED);
                    break;
            }
        }
    }

    /**
     * Entering this state ends the cache. Title, album and artist are restored and the track is
     * dropped. Quitting the looper lets run() return. With mHandler null, later sends are dropped,
     * or queued by sendMessage(int) without ever being delivered.
     */
    private class ClosedState implements IState {

        @Override
        public int getId() {
            return STATE_CLOSED;
        }

        @Override
        public void onStart() {
            TuneinLogger.d(TAG, "STATE_CLOSED: " + mTrackTitle);
            doClose();
            if (mTrackTitle != null)
                mTrack.setTitle(mTrackTitle);
            mTrack.setAlbumName("");
            mTrack.setArtistName("");
            mTrack = null;
            mHandler.getLooper().quit();
            mHandler = null;
            StationCache.this.interrupt();
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onProcess() {
        }

        @Override
        public void onMessage(int msg, Object obj) {
        }
    }

    private class VoidState implements IState {

        @Override
        public int getId() {
            return STATE_VOID;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onProcess() {

        }

        @Override
        public void onMessage(int msg, Object obj) {

        }
    }

    /**
     * Every call happens on the cache thread: onStart after the state becomes current, onStop
     * before it is replaced, onProcess for MSG_PROCESS_STATE, and onMessage for every other code.
     */
    private interface IState {
        int getId();

        void onMessage(int msg, Object obj);

        void onProcess();

        void onStart();

        void onStop();
    }

    /**
     * Stops recording first so the current recording is saved before storage is closed. The
     * collector's listener is detached so late results are not delivered.
     */
    private void doClose() {

        if (mIsRecording)
            stopRecording();

        if (mStreamCollector != null) {
            mStreamCollector.setListener(null);
        }

        mStreamCollector = null;

        closeStreamStorage();
        if (mStreams != null) {
            mStreams.clear();
        }
        mStreams = null;
        mTrack.setValid(true);
    }

    /**
     * Called from isBuffering on the player's thread. An empty buffer starts buffering and counts
     * as a run-out unless it follows a recording switch; buffering ends when available data
     * reaches mBufferSize. Example at 128000 bps: the first run-out leaves 1 s (16000 bytes), and
     * the second raises it to 6 s (96000 bytes).
     */
    private void checkBuffering() {
        int availableBytes = 0;
        try {
            availableBytes = available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mIsBuffering && availableBytes >= mBufferSize) {
            mIsBuffering = false;
            TuneinLogger.d(TAG, "Buffering completed or cancelled: " + mTrackTitle);
        }
        if (!mIsBuffering && availableBytes == 0) {
            TuneinLogger.d(TAG, "Buffer is empty: " + mTrackTitle);
            if (!mWasRecording) {
                mBufferRanOutCounter++;
                adjustBufferTime();
            } else {
                mWasRecording = false;
            }
            mIsBuffering = true;
        }
        if (mIsBuffering) {
            TuneinLogger.d(TAG, "Buffering... available: " + availableBytes + " bufferSize: " + mBufferSize + ": " + mTrackTitle);
        }
    }

    /**
     * After a seek any available data ends buffering, with no threshold, and an empty buffer is
     * not counted as a run-out.
     */
    private void checkBufferingOnSeek() {
        int availableBytes = 0;
        try {
            availableBytes = available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mIsBuffering && availableBytes > 0) {
            mIsBuffering = false;
            TuneinLogger.d(TAG, "Seeked out of the end of buffer: " + mTrackTitle);
        }
        if (!mIsBuffering && availableBytes == 0) {
            TuneinLogger.d(TAG, "Seeked to the end of buffer: " + mTrackTitle);
            mIsBuffering = true;
        }
    }

    private void adjustBufferTime() {
        if (mBufferRanOutCounter <= 1)
            return;
        if (mBufferTime >= MAX_BUFFER_TIME)
            return;
        mBufferTime += BUFFER_TIME_INCREASE;
        updateBufferSize();
        TuneinLogger.d(TAG, "Increase buffer time by " + BUFFER_TIME_INCREASE + ", and = " + mBufferTime);
    }

    /**
     * Each switch builds a new instance, so per-state fields such as mGoToPause or the chunk
     * buffer start fresh; unknown ids, STATE_VOID among them, are ignored.
     */
    private void setState(int state) {
        switch (state) {
            case STATE_OPENING:
                setState(new OpeningState());
                break;
            case STATE_STREAMING:
                setState(new StreamingState());
                break;
            case STATE_PAUSED:
                setState(new PausedState());
                break;
            case STATE_CLOSED:
                setState(new ClosedState());
                break;
            case STATE_ERROR:
                setState(new ErrorState());
                break;
            default:
                break;
        }
    }

    /**
     * onStop and onStart run outside the lock, and onStart may itself call setState, for example
     * through onError, so transitions can nest.
     */
    private void setState(IState state) {
        if (mState != null) {
            mState.onStop();
        }
        synchronized (mStateLock) {
            mState = state;
        }
        mState.onStart();
    }

    /**
     * A stream needs a content type that MediaStream recognizes, and either serverType 1 or
     * serverType 2 with the subtype "mmsh".
     */
    private boolean isStreamSupported(Stream stream) {
        boolean supported = false;
        if (MediaStream.getMimeTypeByString(stream.contentType) == null) {
            TuneinLogger.w(TAG, "Stream " + stream.stationUrl + " is not supported because of invalid content type: " + stream.contentType + ": " + mTrackTitle);
        } else if (stream.serverType == 1) {
            supported = true;
        } else if (stream.serverType == 2) {
            if (TextUtils.equals(stream.serverSubType, "mmsh")) {
                supported = true;
            }
        }
        return supported;
    }

    private void closeStreamStorage() {
        if (mStreamStorage != null)
            mStreamStorage.close();
        mStreamStorage = null;
    }

    /**
     * Replaces the storage reference without closing the old one; stopRecording relies on this to
     * hand the old storage to Records.save.
     */
    private void openStreamStorage() throws IOException {
        mStreamStorage = new StreamStorage(Paths.getMusicDir(), Long.MAX_VALUE);
    }

    /**
     * The looper must be prepared before the handler is created. processState here also flushes
     * codes queued before the handler existed; VoidState ignores the process message itself.
     * Because opening starts synchronously before loop(), queued messages such as a close reach
     * the state that opening left.
     */
    @Override
    public void run() {
        Looper.prepare();
        mHandler = new StationCacheHandler();
        processState();
        setState(STATE_OPENING);
        Looper.loop();
    }

    /**
     * Runs on the cache thread and routes each message to the current state.
     */
    private class StationCacheHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what != MSG_PROCESS_STATE)
                TuneinLogger.d(TAG, "StationCacheHandler.handleMessage: " + msg.what);
            switch (msg.what) {
                case MSG_PROCESS_STATE:
                    mState.onProcess();
                    break;
                default:
                    mState.onMessage(msg.what, msg.obj);
                    break;
            }
        }
    }

    private void processState() {
        // Uses sendMessage(int) so that pending codes are flushed as well.
        sendMessage(MSG_PROCESS_STATE);
    }

    private void processStateDelayed(int millis) {
        if (mHandler != null)
            mHandler.sendEmptyMessageDelayed(MSG_PROCESS_STATE, millis);
    }

    private long getSize() {
        return mStreamStorage.getSize();
    }

    private long getDuration() {
        // Milliseconds of audio at a constant bitrate: 1,600,000 bytes at 128000 bps is 1,600,000
        // / 16000 = 100 s, giving 100000 ms. The division truncates to whole seconds before the
        // multiplication.
        return (getSize() / (mStream.bitrate / 8)) * 1000;
    }

    private void updateTrackParams() {
        if (mTrack == null)
            return;
        mTrack.setSize(getSize());
        mTrack.setDuration(getDuration());
    }

    /**
     * Without a handler the code is queued; with one, queued codes are sent first so the original
     * order holds. Queued codes carry no object.
     */
    private void sendMessage(int message) {
        if (mHandler != null) {
            synchronized (mPendindMessages) {
                if (mPendindMessages.size() > 0) {
                    for (Integer msg : mPendindMessages) {
                        TuneinLogger.d(TAG, "Send pending message: " + msg);
                        mHandler.obtainMessage(msg).sendToTarget();
                    }
                    mPendindMessages.clear();
                }
            }
            mHandler.obtainMessage(message).sendToTarget();
        } else {
            TuneinLogger.d(TAG, "Handler is null, add to pending messages: " + message);
            synchronized (mPendindMessages) {
                mPendindMessages.add(message);
            }
        }
    }

    /**
     * Messages that carry an object are dropped while there is no handler, not queued.
     */
    private void sendMessage(int message, Object obj) {
        if (mHandler != null) {
            mHandler.obtainMessage(message, obj).sendToTarget();
        }
    }

    /**
     * Delayed messages are likewise dropped without a handler.
     */
    private void sendMessageDelayed(int message, int millis) {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(message, millis);
        }
    }

    /**
     * Runs on the cache thread; raising the capacity to Long.MAX_VALUE keeps storage from limiting
     * the recording.
     */
    private void startRecording() {
        TuneinLogger.d(TAG, "Start recording:" + mTrackTitle);
        mIsRecording = true;
        mStreamStorage.setCapacity(Long.MAX_VALUE);
        if (mListener != null) {
            mListener.onRecordStarted();
        }
    }

    /**
     * Captures size and duration, then passes the current storage to Records.save and opens a
     * fresh, empty storage so caching goes on. A missing cover only leaves the cover path null.
     * Failing to open new storage ends in the error state before the listener is told.
     */
    private void stopRecording() {
        TuneinLogger.d(TAG, "Stop recording:" + mTrackTitle);
        mIsRecording = false;
        mWasRecording = true;
        long recordSize = getSize();
        long recordDuration = getDuration();
        String title = mTrackTitle;
        Cover cover = null;
        try {
            cover = mTrack.getAlbum().getCover();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        String coverPath = (cover == null) ? null : cover.getPath();
        StreamStorage streamStorage = mStreamStorage;
        TuneinLogger.d(TAG, "Saving record...: size=" + recordSize + ", duration=" + recordDuration + ", title=" + title);
        Records.save(streamStorage, title, mTrack.getID(), mStream.contentType, mStream.bitrate, recordSize, recordDuration, coverPath);
        try {
            openStreamStorage();
        } catch (IOException e) {
            e.printStackTrace();
            onError(TuneinUtils.getString(R.string.tunein_error_opening_stream_cache));
            return;
        }

        if (mListener != null) {
            mListener.onRecordFinished();
        }
    }

    @Override
    public void prepare(Track track) throws IOException {
    }

    /**
     * Must come before any other call. It rejects other track types, resets size and duration, and
     * keeps the track invalid until the opening state selects a stream; start() launches run().
     */
    @Override
    public void open(Track track, IStreamCache.IStreamCacheListener listener) throws IOException {
        if (!(track instanceof StationTrack)) {
            throw new IOException("Wrong track type: " + track.getClass().getSimpleName());
        }

        mListener = listener;
        mTrack = (StationTrack) track;
        mTrack.setDuration(0);
        mTrack.setSize(0);
        mTrack.setValid(false);
        mTrackTitle = mTrack.getTitle();

        TuneinLogger.d(TAG, "open(): " + mTrackTitle);

        start();
    }

    @Override
    public void seek(long trackId, long position) throws IOException {
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return;
            }
            mStreamStorage.seek(position);
            checkBufferingOnSeek();
        }
    }

    @Override
    public int read(byte[] buffer, int[] timeHack) throws IOException {
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return 0;
            }
            int bytesRead = mStreamStorage.read(buffer, timeHack);
            if (bytesRead >= 0) {
                Metadata metadata = mStreamStorage.getMetadata();
                if (metadata != null) {
                    mTrack.setTitle(metadata.trackName);
                    mTrack.setArtistName(metadata.artistName);
                    mTrack.setAlbumName(mTrackTitle);
                }
            } else {
                return 0;
            }
            return bytesRead;
        }
    }

    @Override
    public long size() throws IOException {
        // Returns 0 outside the streaming and paused states.
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return 0;
            }
            long size = mStreamStorage.getSize();
            return size;
        }
    }

    @Override
    public int available() throws IOException {
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return 0;
            }
            long available = mStreamStorage.getAvailable();
            return (int) available;
        }
    }

    @Override
    public Track getTrack() {
        return mTrack;
    }

    @Override
    public void close() {
        // Clearing the listener stops further callbacks. Close is sent once the cache is open,
        // and is queued until the thread's handler exists.
        synchronized (this) {
            mListener = null;
        }
        // Once the closed state has run, both fields are null, so later calls from shutdown or
        // finalize send nothing.
        if (mHandler != null || mTrack != null) {
            sendMessage(MSG_CLOSE);
        }
        TuneinLogger.d(TAG, "close(): " + mTrackTitle);
    }

    @Override
    public void shutdown() {
        close();
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs close() in case the cache was never closed explicitly.
        TuneinLogger.d(TAG, "Finalize thread: " + mTrackTitle);
        close();
        super.finalize();
    }

    @Override
    public boolean isCaching() throws IOException {
        // True only while the cache is actively downloading.
        synchronized (mStateLock) {
            return mState.getId() == STATE_STREAMING;
        }
    }

    @Override
    public boolean isBuffering() throws IOException {
        // Each call re-evaluates the buffering flags, so the player's polling is what drives the
        // run-out counting and buffer growth.
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return false;
            }
            checkBuffering();
            return mIsBuffering;
        }
    }

    @Override
    public void onPause() {
        TuneinLogger.d(TAG, "onPause(): " + mTrackTitle);
        // Handled on the cache thread by the current state; before the handler exists the code is
        // queued.
        sendMessage(MSG_ON_PAUSE);
    }

    @Override
    public void onPlay() {
        TuneinLogger.d(TAG, "onPlay(): " + mTrackTitle);
        sendMessage(MSG_ON_PLAY);
    }

    @Override
    public void onStop() {
        TuneinLogger.d(TAG, "onStop(): " + mTrackTitle);
        sendMessage(MSG_ON_STOP);
    }

    @Override
    public boolean isRecording() throws IOException {
        // Reports false outside the streaming and paused states, whatever the flag holds.
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return false;
            }
            return mIsRecording;
        }
    }

    @Override
    public boolean record() throws IOException {
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return false;
            }
            if (mIsRecording) {
                mIsRecording = false;
                sendMessage(MSG_STOP_RECORDING);
            } else {
                mIsRecording = true;
                sendMessage(MSG_START_RECORDING);
            }
            return mIsRecording;
        }
    }
}
