/*
 * Downloads an internet radio station's audio into a StreamStorage on its own looper thread, while
 * a player reads that storage through the IStreamCache methods. open() starts the thread, and
 * run() creates the handler and enters OpeningState, which asks a StreamCollector for candidate
 * streams. The first supported stream picks the stream to play and posts MSG_START_STREAMING.
 * StreamingState then loops by reposting MSG_PROCESS_STATE, reading chunks from an IRadioClient
 * and writing them to storage. Player calls (read, seek, available, size, record) come from other
 * threads and hold mStateLock, and they only reach the storage in the streaming or paused states.
 * Playback and control events become handler messages that the current state interprets, and
 * close() or errors end in ClosedState or ErrorState, which release the resources.
 */
package com.telvitor.plugin.tunein.db;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Paths;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.radio.Stream;
import com.telvitor.plugin.tunein.radio.clients.IRadioClient;
import com.telvitor.plugin.tunein.radio.clients.RadioClientFactory;
import com.telvitor.plugin.tunein.streamstorage.Metadata;
import com.telvitor.plugin.tunein.streamstorage.StreamStorage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class StationCache extends Thread implements IStreamCache {
    private static final String TAG = "StationCache";
    /**
     * Bytes requested from the radio client on each StreamingState pass; it sizes that state's
     * transfer buffer.
     */
    private static final int CHUNK_SIZE = 2048;
    /**
     * Milliseconds doClose waits for the collector thread to finish, and only when
     * mWaitForShutdown is true.
     */
    private static final int SHUTDOWN_TIMEOUT = 5000;
    /**
     * Enforced only while mIsInitialOpening is true; once a connect has succeeded, reconnect
     * attempts are not limited.
     */
    private static final int MAX_STREAM_OPEN_ATTEMPTS = 10;
    /**
     * Cap on the reconnect delay: attempt n waits n seconds, so attempt 3 waits 3 s and attempt 20
     * waits 15 s.
     */
    private static final int MAX_STREAM_OPEN_TIMEOUT = 15; // in secs
    /**
     * Growth stops once mBufferTime reaches this value; starting from 1 and adding 5 gives 1, 6,
     * 11, 16, 21, 26, 31.
     */
    private static final int MAX_BUFFER_TIME = 30; // in secs
    private static final int BUFFER_TIME_INCREASE = 5; // in secs
    /**
     * Seconds of audio cached while the player is paused before downloading stops; at 128000 bit/s
     * this is 1800 * 128000 / 8 = 28,800,000 bytes.
     */
    private static final int CACHING_PAUSE_TIMEOUT = 30 * 60; // in secs;

    /**
     * Message codes handled on the cache thread: MSG_PROCESS_STATE goes to the current state's
     * onProcess, and every other code goes to its onMessage.
     */
    private static final int MSG_CLOSE = 2;
    private static final int MSG_PROCESS_STATE = 3;
    private static final int MSG_START_STREAMING = 4;
    private static final int MSG_START_RECORDING = 5;
    private static final int MSG_STOP_RECORDING = 6;
    private static final int MSG_ON_PLAY = 7;
    private static final int MSG_ON_PAUSE = 8;
    private static final int MSG_ON_STOP = 9;
    private static final int MSG_ON_STREAM_COLLECTED = 11;
    private static final int MSG_ON_STREAMS_COLLECTED = 12;
    private static final int MSG_ON_COLLECT_ERROR = 13;

    /**
     * Values returned by IState.getId; the player-facing accessors compare them under mStateLock
     * to decide whether the storage may be used.
     */
    private static final int STATE_VOID = 100;
    private static final int STATE_OPENING = 101;
    private static final int STATE_STREAMING = 102;
    private static final int STATE_PAUSED = 103;
    private static final int STATE_CLOSED = 104;
    private static final int STATE_ERROR = 105;

    private final RecordsManager mRecordsManager;
    private final Paths mPaths;
    /**
     * Bytes that must be available before buffering ends, computed as mBufferTime * bitrate / 8;
     * for example, 1 s at 128000 bit/s gives 16000.
     */
    private int mBufferSize;
    /**
     * Created on the cache thread in run() and set back to null by ClosedState, so every sender
     * checks it for null first.
     */
    private Handler mHandler;
    private String mTrackTitle;
    private IStreamCacheListener mListener;
    @Nullable
    private BaseTrack mTrack;
    private Stream mStream;
    /**
     * VoidState ignores every message, so nothing happens until run() switches to OpeningState.
     */
    private IState mState = new VoidState();
    /**
     * Guards mState for readers on other threads; the accessors hold it while they touch
     * mStreamStorage, so a state change cannot happen in the middle of a read or seek.
     */
    private final Object mStateLock = new Object();
    private StreamCollector mStreamCollector;
    /**
     * Holds only the supported streams gathered during opening; doClose clears it and sets it to
     * null.
     */
    private List<Stream> mStreams = new ArrayList<>(0);
    private StreamStorage mStreamStorage;
    /**
     * Counts how often the buffer ran dry outside recording; adjustBufferTime starts increasing
     * the buffer from the second time.
     */
    private int mBufferRanOutCounter = 0;
    private int mBufferTime = 1; // in seconds
    private boolean mIsBuffering = false;
    private boolean mIsRecording = false;
    /**
     * Set by stopRecording so that the next empty buffer is not counted as an underrun;
     * checkBuffering clears it on that first empty buffer.
     */
    private boolean mWasRecording = false;
    /**
     * True from OpeningState.onStart until the first successful connect; only during that window
     * can failed attempts end in an error.
     */
    private boolean mIsInitialOpening;
    private AtomicBoolean mIsClosed = new AtomicBoolean(false);
    /**
     * Chosen by shutdown(); when false, doClose interrupts the collector but does not join it.
     */
    private boolean mWaitForShutdown = true;
    private boolean mIsPlayerPaused = false;
    /**
     * Set when the player sends PLAY while streaming or paused, and reset by open(); without it, a
     * paused player moves streaming straight to PausedState.
     */
    private AtomicBoolean mHasTrackPlayed = new AtomicBoolean(false);
    private int mStreamOpenAttempts;
    /**
     * Codes passed to sendMessage(int) before the handler exists; only payload-free codes can wait
     * here.
     */
    private List<Integer> mPendingMessages = new ArrayList<>(0);
    /**
     * Last storage metadata reported to the listener, so read() calls onTrackUpdated only when the
     * metadata differs.
     */
    private Metadata mLastMetadata;

    /**
     * Collector callbacks are turned into handler messages so that stream lists and state
     * transitions are handled on the cache thread.
     */
    private StreamCollector.IStreamCollectorListener mStreamCollectorListener = new StreamCollector.IStreamCollectorListener() {

        @Override
        public void onStream(Stream stream) {
            sendMessage(MSG_ON_STREAM_COLLECTED, stream);
        }

        @Override
        public void onStreams(List<Stream> streams) {
            // Uses the payload variant, which drops the message if the handler does not exist yet
            // instead of queueing it.
            sendMessage(MSG_ON_STREAMS_COLLECTED, streams);
        }

        @Override
        public void onError(String errorMessage) {
            // The error text is dropped; OpeningState reports a collect error only if no supported
            // stream has arrived.
            sendMessage(MSG_ON_COLLECT_ERROR);
        }
    };
    /**
     * Last duration and size written to the track; updateTrackParams writes a property only when
     * its value changes, and -1 forces the first write.
     */
    private long mLastDuration = -1;
    private long mLastSize = -1;

    /**
     * Only stores its collaborators; the thread and all other state start in open().
     */
    StationCache(Paths paths, RecordsManager recordsManager) {
        mPaths = paths;
        mRecordsManager = recordsManager;
    }

    /**
     * Called on each underrun: from the second underrun on, each one adds 5 s until the time
     * reaches 30; for example, a counter of 2 at 128000 bit/s moves mBufferTime from 1 to 6 and
     * mBufferSize from 16000 to 96000.
     */
    private void adjustBufferTime() {
        // Do not adjust buffer insignificantly
        if (mBufferRanOutCounter <= 1) {
            return;
        }

        if (mBufferTime < MAX_BUFFER_TIME) {
            mBufferTime += BUFFER_TIME_INCREASE;
            updateBufferSize();
            TuneinLogger.d(TAG, "Increase buffer time by " + BUFFER_TIME_INCREASE + ", and = " + mBufferTime);
        }
    }

    /**
     * Uses hysteresis: buffering begins when available drops to 0 and ends only when it reaches
     * mBufferSize, so with 16000 bytes required, 500 bytes available still reports buffering.
     */
    private void checkBuffering() {
        int available = available();
        if (mIsBuffering && available >= mBufferSize) {
            mIsBuffering = false;
            TuneinLogger.d(TAG, "Buffering completed or cancelled: " + mTrackTitle);
        }
        if (!mIsBuffering && available == 0) {
            TuneinLogger.d(TAG, "Buffer is empty: " + mTrackTitle);
            // An empty buffer right after a recording was saved is not counted as an underrun, and
            // the flag is consumed on that first occurrence.
            if (!mWasRecording) {
                mBufferRanOutCounter++;
                adjustBufferTime();
            } else {
                mWasRecording = false;
            }
            mIsBuffering = true;
        }
        if (mIsBuffering) {
            TuneinLogger.d(TAG, "Buffering... available: " + available + " bufferSize: " + mBufferSize + ": " + mTrackTitle);
        }
    }

    /**
     * After a seek, any available byte ends buffering without waiting for a full mBufferSize, and
     * landing exactly at the end starts it.
     */
    private void checkBufferingOnSeek() {
        int available = available();
        if (mIsBuffering && available > 0) {
            mIsBuffering = false;
            TuneinLogger.d(TAG, "Seeked out of the end of buffer: " + mTrackTitle);
        }
        if (!mIsBuffering && available == 0) {
            TuneinLogger.d(TAG, "Seeked to the end of buffer: " + mTrackTitle);
            mIsBuffering = true;
        }
    }

    private void closeStreamStorage() {
        if (mStreamStorage != null) {
            mStreamStorage.close();
        }
        mStreamStorage = null;
    }

    /**
     * Capacity starts at Long.MAX_VALUE, and the track id is -1 when there is no track.
     */
    private void createStreamStorage() throws IOException {
        int trackID = -1;
        if (mTrack != null) {
            trackID = mTrack.getID();
        }
        mStreamStorage = new StreamStorage(mPaths.getMusicDir(), trackID, Long.MAX_VALUE);
    }

    /**
     * Recording is stopped first because stopRecording reads size and duration from
     * mStreamStorage, which is closed afterwards; the collector's listener is removed so it posts
     * nothing more, and the track is marked valid again.
     */
    private void doClose() {
        if (mIsRecording) {
            stopRecording();
        }
        if (mStreamCollector != null) {
            mStreamCollector.setListener(null);
            mStreamCollector.interrupt();
            if (mWaitForShutdown) {
                try {
                    mStreamCollector.join(SHUTDOWN_TIMEOUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        mStreamCollector = null;
        closeStreamStorage();
        if (mStreams != null) {
            mStreams.clear();
        }
        mStreams = null;
        if (mTrack != null) {
            mTrack.setValid(true);
        }
    }

    /**
     * Divides the byte count by bytes per second before multiplying by 1000, so the result is in
     * whole seconds; for example, 330000 bytes at 128000 bit/s gives 330000 / 16000 = 20, so 20000
     * ms.
     */
    private long getDuration() {
        return getSize() / (mStream.bitrate / 8) * 1000;
    }

    private long getSize() {
        return mStreamStorage.getSize();
    }

    /**
     * Each poll runs checkBuffering, so calling getStateFlags also advances the buffering
     * hysteresis and underrun counting.
     */
    private boolean isBuffering() {
        synchronized (mStateLock) {
            if (mState.getId() == STATE_STREAMING || mState.getId() == STATE_PAUSED) {
                checkBuffering();
                return mIsBuffering;
            }
            return false;
        }
    }

    private boolean isCaching() {
        synchronized (mStateLock) {
            return mState.getId() == STATE_STREAMING;
        }
    }

    private boolean isRecording() {
        synchronized (mStateLock) {
            if (mState.getId() == STATE_STREAMING || mState.getId() == STATE_PAUSED) {
                return mIsRecording;
            }
            return false;
        }
    }

    /**
     * A stream needs a recognised content type; server types 1 and 3 are accepted, type 2 only
     * when its sub type is "mmsh", and any other type is rejected.
     */
    private boolean isStreamSupported(Stream stream) {
        boolean supported = false;
        IMediaStream.StreamMimeType mimeType = MediaStream.getMimeTypeByString(stream.contentType);
        if (mimeType == null) {
            TuneinLogger.w(TAG, "Stream " + stream.stationUrl + " is not supported because of invalid content type: " + stream.contentType + ": " + mTrackTitle);
            return false;
        }

        if (stream.serverType == 1 || stream.serverType == 3) {
            supported = true;
        } else if (stream.serverType == 2) {
            supported = TextUtils.equals(stream.serverSubType, "mmsh");
        }
        return supported;
    }

    /**
     * Puts the message between "!" into the album and artist so the track shows it;
     * ErrorState.onStart runs doClose before the listener hears about the error.
     */
    private void onError(@Nullable ERROR_TYPE errorType, String errorMessage) {
        TuneinLogger.d(TAG, "onStationOpenError: " + mTrackTitle + ", message: " + errorMessage);

        if (mTrack != null) {
            mTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, "!" + errorMessage + "!");
            mTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, "!" + errorMessage + "!");
        }

        setState(STATE_ERROR);
        if (mListener != null) {
            mListener.onError(errorType, errorMessage);
        }
    }

    private void onError(String message) {
        onError(null, message);
    }

    /**
     * Same as onError, but it leaves the track's properties unchanged; the opening state uses it
     * when there is no network.
     */
    private void onErrorWithoutMessageIntoTrack(String message) {
        TuneinLogger.d(TAG, "onStationOpenError: " + mTrackTitle + ", message: " + message);
        setState(STATE_ERROR);
        if (mListener != null) {
            mListener.onError(null, message);
        }
    }

    /**
     * Unsupported streams are only logged, so mStreams never holds a stream that isStreamSupported
     * rejects.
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
     * Posted rather than called directly, so each streaming pass returns to the looper and close,
     * pause and recording messages can run between passes.
     */
    private void processState() {
        sendMessage(MSG_PROCESS_STATE);
    }

    private void processStateDelayed(int delayMS) {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_PROCESS_STATE, delayMS);
        }
    }

    /**
     * Pending codes are posted before the new one, so their order is kept; for example, if close()
     * runs before run(), MSG_CLOSE is queued and then flushed ahead of run()'s MSG_PROCESS_STATE.
     */
    private void sendMessage(int what) {
        if (mHandler != null) {
            synchronized (mPendingMessages) {
                if (!mPendingMessages.isEmpty()) {
                    for (Integer postponedWhat : mPendingMessages) {
                        TuneinLogger.d(TAG, "Send pending message: " + postponedWhat);
                        mHandler.obtainMessage(postponedWhat).sendToTarget();
                    }
                    mPendingMessages.clear();
                }
            }

            mHandler.obtainMessage(what).sendToTarget();
        } else {
            TuneinLogger.d(TAG, "Handler is null, add to pending messages: " + what);
            synchronized (mPendingMessages) {
                mPendingMessages.add(what);
            }
        }
    }

    /**
     * Payload messages sent before the handler exists are dropped, not queued.
     */
    private void sendMessage(int what, Object object) {
        if (mHandler != null) {
            mHandler.obtainMessage(what, object).sendToTarget();
        }
    }

    private void sendMessageDelayed(int what, int delay) {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(what, delay);
        }
    }

    /**
     * STATE_VOID and unknown ids have no case, so they leave the current state unchanged.
     */
    private void setState(int state) {
        switch (state) {
            case STATE_OPENING:
                setState(new OpeningState());
                break;
            case STATE_STREAMING:
                setState(new StreamingState());
                break;
            case STATE_CLOSED:
                setState(new ClosedState());
                break;
            case STATE_PAUSED:
                setState(new PausedState());
                break;
            case STATE_ERROR:
                setState(new ErrorState());
                break;
        }
    }

    /**
     * The old state's onStop runs first, which removes queued streaming messages and closes the
     * client; the swap happens under the lock, and onStart runs outside it and may itself call
     * setState.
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
     * Runs on the cache thread after record() has already set the flag on the caller's thread;
     * capacity is made unbounded for the length of the recording.
     */
    private void startRecording() {
        TuneinLogger.d(TAG, "Start recording:" + mTrackTitle);
        mIsRecording = true;
        mStreamStorage.setCapacity(Long.MAX_VALUE);
    }

    /**
     * Takes size and duration before the save and hands the live storage object to the
     * RecordsManager; the track's duration is reset to 0 and the listener is told, but only when a
     * listener is set.
     */
    private void stopRecording() {
        TuneinLogger.d(TAG, "Stop recording:" + mTrackTitle);
        mIsRecording = false;
        mWasRecording = true;
        long size = getSize();
        long duration = getDuration();
        String title = mTrackTitle;
        CoverCategoryItem cover = null;
        String coverUrl = null;
        try {
            cover = mTrack != null ? mTrack.getCover() : null;
            coverUrl = cover != null && cover.isCoverFromUrl() ?
                    cover.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) : null;
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        StreamStorage stream = mStreamStorage;
        TuneinLogger.d(TAG, "Saving record...: size=" + size + ", duration=" + duration + ", title=" + title);
        int trackID = -1;
        if (mTrack != null) {
            trackID = mTrack.getID();
        }
        mRecordsManager.save(stream, title, trackID, mStream.contentType, mStream.bitrate, size, duration, coverUrl);

        if (mListener != null) {
            if (mTrack != null) {
                mTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, 0);
            }
            mListener.onTrackUpdated(getTrack());
        }
    }

    /**
     * Needs mStream, so it is first called from onOpened after a stream has been selected.
     */
    private void updateBufferSize() {
        mBufferSize = mBufferTime * mStream.bitrate / 8;
    }

    /**
     * Reads mTrack once into a local and does nothing after close(), so a track being cleared on
     * the cache thread does not interfere.
     */
    private void updateTrackParams() {
        BaseTrack track = mTrack;
        if (track != null && !mIsClosed.get()) {
            long duration = getDuration();
            if (duration != mLastDuration) {
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, duration);
                mLastDuration = duration;
            }
            long size = getSize();
            if (size != mLastSize) {
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, size);
                mLastSize = size;
            }
        }
    }

    @Override
    public int available() {
        synchronized (mStateLock) {
            if (mState.getId() == STATE_STREAMING || mState.getId() == STATE_PAUSED) {
                return (int) mStreamStorage.getAvailable();
            }
            return 0;
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            mListener = null;
        }
        mIsClosed.set(true);
        final BaseTrack track = mTrack;
        if (track != null) {
            if (mTrackTitle != null) {
                track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE, mTrackTitle);
            }
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, "");
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, "");
        }
        // Before the handler exists, MSG_CLOSE waits in the pending messages. mIsClosed is set
        // regardless, so the next onProcess pass stops streaming.
        sendMessage(MSG_CLOSE);
        TuneinLogger.d(TAG, "close(): " + mTrackTitle);
    }

    @Override
    public int getStateFlags() {
        int flags = 8;

        if (isCaching()) {
            flags |= 4;
        }

        if (isBuffering()) {
            flags |= 2;
        }

        if (isRecording()) {
            flags |= 1;
        }
        return flags;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return mTrack;
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        switch (state) {
            case PLAY:
                TuneinLogger.d(TAG, "onPlay(): " + mTrackTitle);
                sendMessage(MSG_ON_PLAY);
                break;
            case PAUSE:
                TuneinLogger.d(TAG, "onPause(): " + mTrackTitle);
                sendMessage(MSG_ON_PAUSE);
                break;
            case STOP:
                TuneinLogger.d(TAG, "onStop(): " + mTrackTitle);
                sendMessage(MSG_ON_STOP);
                break;
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        if (track instanceof BaseTrack && ((BaseTrack) track).isStation()) {
            mIsClosed.set(false);
            mListener = listener;
            BaseTrack stationTrack = (BaseTrack) track;
            stationTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, 0);
            stationTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, 0);
            stationTrack.setValid(false);
            mTrackTitle = stationTrack.getTitle();
            mTrack = stationTrack;
            mHasTrackPlayed.set(false);
            TuneinLogger.d(TAG, "open(): " + mTrackTitle);
            start();
        } else {
            throw new IOException("Wrong track type: " + track.getClass().getSimpleName());
        }
    }

    @Override
    public int read(byte[] buffer, int[] length) throws IOException {
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return 0;
            }

            int bytesRead = mStreamStorage.read(buffer, length);
            if (bytesRead >= 0) {
                mStreamStorage.updateTrackMetadata(mTrack);
                if (mTrack != null) {
                    mTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, mTrackTitle);
                }
                Metadata metadata = mStreamStorage.getMetadata();
                if (metadata != null && !metadata.equals(mLastMetadata)) {
                    TuneinLogger.d(TAG, "Metadata changed. Artist: " + metadata.artistName + ". Track: " + metadata.trackName);
                    mLastMetadata = metadata;
                    if (mListener != null) {
                        mListener.onTrackUpdated(getTrack());
                    }
                }
                return bytesRead;
            }
            return 0;
        }

    }

    /**
     * Toggles the flag at once so the return value shows the new recording state, while the actual
     * start or stop runs later on the cache thread; it returns false outside the streaming and
     * paused states.
     */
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


    @Override
    public void run() {
        Looper.prepare();
        mHandler = new StationCacheHandler(this);
        // Posting here also flushes any messages queued before the handler existed.
        processState();
        setState(STATE_OPENING);
        Looper.loop();
    }

    @Override
    public void seek(long index, long position) throws IOException {
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return;
            }
            mStreamStorage.seek(position);
            checkBufferingOnSeek();
        }
    }

    /**
     * Stores the join choice for doClose and then closes as usual.
     */
    public void shutdown(boolean waitForShutdown) {
        mWaitForShutdown = waitForShutdown;
        close();
    }

    @Override
    public long size() throws IOException {
        synchronized (mStateLock) {
            if (mState.getId() != STATE_STREAMING && mState.getId() != STATE_PAUSED) {
                return 0;
            }
            return mStreamStorage.getSize();
        }
    }

    /**
     * setState calls onStart and onStop, and the handler calls onMessage and onProcess, all on the
     * cache thread.
     */
    private interface IState {
        int getId();

        void onMessage(int what, Object obj);

        void onProcess();

        void onStart();

        void onStop();
    }

    /**
     * A weak reference keeps the handler from holding the cache alive; it reads mState without the
     * lock, because mState is only replaced on this same thread.
     */
    private static class StationCacheHandler extends Handler {
        private WeakReference<StationCache> weakRefStationCache;

        private StationCacheHandler(StationCache stationCache) {
            weakRefStationCache = new WeakReference<>(stationCache);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_PROCESS_STATE) {
                TuneinLogger.d(TAG, "StationCacheHandler.handleMessage: " + msg.what);
            }

            StationCache stationCache = weakRefStationCache.get();
            if (stationCache != null) {
                if (msg.what != MSG_PROCESS_STATE) {
                    stationCache.mState.onMessage(msg.what, msg.obj);
                } else {
                    stationCache.mState.onProcess();
                }
            }
        }
    }

    /**
     * The final state: it tears everything down, quits the looper so run() returns and the thread
     * ends, and ignores all later messages.
     */
    private class ClosedState implements IState {
        @Override
        public int getId() {
            return STATE_CLOSED;
        }

        @Override
        public void onMessage(int what, Object obj) {
        }

        @Override
        public void onProcess() {

        }

        @Override
        public void onStart() {
            TuneinLogger.d(TAG, "STATE_CLOSED: " + mTrackTitle);
            doClose();
            mTrack = null;
            // The looper is reached through mHandler, so it must quit before the field is cleared;
            // later sendMessage(int) calls then only fill the pending list.
            mHandler.getLooper().quit();
            mHandler = null;
            interrupt();
        }

        @Override
        public void onStop() {

        }
    }

    /**
     * Resources are freed on entry, but the looper keeps running until MSG_CLOSE moves the state
     * to ClosedState.
     */
    private class ErrorState implements IState {
        @Override
        public int getId() {
            return STATE_ERROR;
        }

        @Override
        public void onMessage(int what, Object obj) {
            if (what == MSG_CLOSE) {
                setState(STATE_CLOSED);
            }
        }

        @Override
        public void onProcess() {

        }

        @Override
        public void onStart() {
            TuneinLogger.d(TAG, "STATE_ERROR: " + mTrackTitle);
            doClose();
        }

        @Override
        public void onStop() {

        }
    }

    private class OpeningState implements IState {

        /**
         * Set by PAUSE or STOP before streaming starts, so MSG_START_STREAMING then enters
         * PausedState instead of downloading.
         */
        private boolean mGoToPause = false;

        /**
         * Picks the first stream whose type is known and not AAC, otherwise the first stream; for
         * example, [AAC 64k, MP3 128k] selects MP3; a bitrate of 0 becomes 128000 so buffer and
         * duration math have a divisor.
         */
        private void onOpened() {
            mStream = null;
            for (Stream stream : mStreams) {
                // Select not AAC, if available
                IMediaStream.StreamMimeType mimeType = MediaStream.getMimeTypeByString(stream.contentType);
                if (mimeType != null && mimeType != IMediaStream.StreamMimeType.STREAM_MIME_AAC) {
                    mStream = stream;
                    break;
                }
            }
            if (mStream == null) {
                mStream = mStreams.get(0);
            }
            if (mStream.bitrate == 0) {
                mStream.bitrate = 128000;
            }

            BaseTrack track = mTrack;
            if (track != null) {
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_BIT_RATE, mStream.bitrate);
                IMediaStream.StreamMimeType mimeType = MediaStream.getMimeTypeByString(mStream.contentType);
                if (mimeType != null) {
                    track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, mimeType.getValue());
                }
            }
            TuneinLogger.d(TAG, "Opened (selected) stream: bitrate: " + mStream.bitrate + " mime: " + mStream.contentType + " : " + mTrackTitle);

            updateTrackParams();
            updateBufferSize();
            if (track != null) {
                track.setValid(true);
            }
            if (mListener != null) {
                mListener.onOpened(mTrack);
            }
        }

        @Override
        public int getId() {
            return STATE_OPENING;
        }

        @Override
        public void onMessage(int what, Object obj) {
            switch (what) {
                case MSG_CLOSE:
                    setState(STATE_CLOSED);
                    break;
                case MSG_START_STREAMING:
                    if (!mGoToPause) {
                        setState(STATE_STREAMING);
                    } else {
                        setState(STATE_PAUSED);
                    }
                    break;
                case MSG_ON_PLAY:
                    break;
                case MSG_ON_PAUSE:
                    mGoToPause = true;
                    break;
                case MSG_ON_STOP:
                    mGoToPause = true;
                    break;
                case MSG_ON_STREAM_COLLECTED:
                    Stream stream1 = (Stream) obj;
                    onStreamCollected(stream1);
                    // Only the first supported stream starts streaming; streams that arrive later
                    // are added to mStreams without reopening.
                    if (mStreams.size() == 1) {
                        onOpened();
                        sendMessage(MSG_START_STREAMING);
                    }
                    break;
                case MSG_ON_STREAMS_COLLECTED:
                    // This message only detects error cases; an empty list reports NO_STREAM, and
                    // a list with no supported stream reports an unsupported station.
                    List<Stream> streams = (List<Stream>) obj;
                    int supportedStreamCount = 0;
                    if (streams.size() == 0) {
                        onError(ERROR_TYPE.NO_STREAM, TuneinUtils.getString(R.string.tunein_no_streams_to_play));
                        break;
                    }
                    for (Stream stream : streams) {
                        if (isStreamSupported(stream)) {
                            supportedStreamCount++;
                        }
                    }
                    if (supportedStreamCount == 0) {
                        onError(TuneinUtils.getString(R.string.tunein_station_not_supported_yet));
                        break;
                    }
                    break;
                case MSG_ON_COLLECT_ERROR:
                    // A collect error is ignored once any supported stream has been found, because
                    // opening has already gone ahead.
                    if (mStreams.size() == 0) {
                        onError(TuneinUtils.getString(R.string.tunein_error_collecting_streams));
                    }
                    break;
            }
        }

        @Override
        public void onProcess() {

        }

        @Override
        public void onStart() {
            TuneinLogger.d(TAG, "STATE_OPENING: " + mTrackTitle);
            mIsInitialOpening = true;
            try {
                if (!Plugin.getInstance().isInternetAvailable()) {
                    onErrorWithoutMessageIntoTrack(TuneinUtils.getString(R.string.no_network_connection_available));
                    return;
                }
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
            try {
                createStreamStorage();
            } catch (IOException e) {
                e.printStackTrace();
                onError(TuneinUtils.getString(R.string.tunein_error_opening_stream_cache) + ": " + e.getMessage());
                return;
            }
            mStreamCollector = StreamCollector.collectStreams(mPaths, mTrack, mStreamCollectorListener);
        }

        @Override
        public void onStop() {

        }
    }

    /**
     * No network reading happens here, but read(), seek() and size() still serve cached data; only
     * PLAY resumes downloading and marks a stream break first.
     */
    private class PausedState implements IState {

        @Override
        public int getId() {
            return STATE_PAUSED;
        }

        @Override
        public void onMessage(int what, Object obj) {
            switch (what) {
                case MSG_CLOSE:
                    setState(STATE_CLOSED);
                    break;
                case MSG_ON_PLAY:
                    mHasTrackPlayed.set(true);
                    mIsPlayerPaused = false;
                    mStreamStorage.addStreamBreak("Started streaming after pause");
                    setState(STATE_STREAMING);
                    break;
                case MSG_STOP_RECORDING:
                    stopRecording();
                    break;
            }
        }

        @Override
        public void onProcess() {

        }

        @Override
        public void onStart() {
            TuneinLogger.d(TAG, "STATE_PAUSED: " + mTrackTitle);
        }

        @Override
        public void onStop() {

        }
    }

    /**
     * Each entry creates a new instance, so the client and buffer state start fresh;
     * MSG_START_STREAMING while streaming re-enters the state, closing the client in onStop and
     * connecting again.
     */
    private class StreamingState implements IState {

        private IRadioClient mRadioClient;

        private byte[] mBuffer = new byte[CHUNK_SIZE];
        private int mBytesRead = 0;
        /**
         * True when storage refused the last chunk; the chunk stays in mBuffer and is written
         * again before any new data is read.
         */
        private boolean mNeedWriteBuffer = false;
        /**
         * Time of the last onCaching call, used to limit progress reports to one per second.
         */
        private long mOnCachingNotifyTime = 0;
        private String mArtistName;
        private String mTrackName;

        /**
         * Records a break in storage and schedules a reconnect after attempts * 1000 ms, capped at
         * 15000; during the initial opening the tenth failure turns into an error instead.
         */
        private void onStreamError(String message) {
            TuneinLogger.d(TAG, "onStreamError: " + message + ": " + mTrackTitle);
            mStreamStorage.addStreamBreak(message);
            mStreamOpenAttempts++;
            if (mIsInitialOpening && mStreamOpenAttempts >= MAX_STREAM_OPEN_ATTEMPTS) {
                TuneinLogger.d(TAG, "Max number of stream open attempts " + MAX_STREAM_OPEN_ATTEMPTS + " has reached, stop attempting. isInitialOpening: " + mIsInitialOpening + ": " + mTrackTitle);
                onError(TuneinUtils.getString(R.string.tunein_error_opening_stream));
                return;
            }
            int timeout = mStreamOpenAttempts * 1000;
            if (timeout >= MAX_STREAM_OPEN_TIMEOUT * 1000) {
                timeout = MAX_STREAM_OPEN_TIMEOUT * 1000;
            }
            TuneinLogger.d(TAG, "Will try to reopen stream in: " + timeout / 1000 + " seconds");
            sendMessageDelayed(MSG_START_STREAMING, timeout);
        }

        @Override
        public int getId() {
            return STATE_STREAMING;
        }

        @Override
        public void onMessage(int what, Object obj) {
            switch (what) {
                case MSG_CLOSE:
                    setState(STATE_CLOSED);
                    break;
                case MSG_START_STREAMING:
                    setState(STATE_STREAMING);
                    break;
                case MSG_ON_STREAM_COLLECTED:
                    Stream stream = (Stream) obj;
                    onStreamCollected(stream);
                    break;
                case MSG_START_RECORDING:
                    startRecording();
                    break;
                case MSG_STOP_RECORDING:
                    stopRecording();
                    break;
                case MSG_ON_PLAY:
                    mHasTrackPlayed.set(true);
                    mIsPlayerPaused = false;
                    break;
                case MSG_ON_PAUSE:
                    mIsPlayerPaused = true;
                    break;
                case MSG_ON_STOP:
                    try {
                        seek(0, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    setState(STATE_PAUSED);
                    break;
            }
        }

        /**
         * Each pass checks the pause limits, retries a pending write, reads one chunk, reports
         * progress, writes the chunk, records changed metadata and queues the next pass; an early
         * return stops the loop until a delayed message restarts it.
         */
        @Override
        public void onProcess() {
            if (mRadioClient == null) {
                TuneinLogger.e(TAG, "Ignore onProcess since mRadioClient is null");
                return;
            }
            if (mIsClosed.get()) {
                TuneinLogger.d(TAG, "Don't process, should to close");
                return;
            }
            if (mIsPlayerPaused) {
                // A player that paused before it ever played stops downloading immediately, so
                // nothing is cached for it.
                if (!mHasTrackPlayed.get()) {
                    TuneinLogger.d(TAG, "Track has never played, go to STATE_PAUSED");
                    setState(STATE_PAUSED);
                    return;
                }

                long pauseBufferSize = CACHING_PAUSE_TIMEOUT * mStream.bitrate / 8;
                if (mStreamStorage.getAvailable() > pauseBufferSize) {
                    TuneinLogger.d(TAG, "Cached " + pauseBufferSize + " bytes while StreamPlayer in pause, pause streaming....");
                    setState(STATE_PAUSED);
                    return;
                }
            }
            if (mNeedWriteBuffer) {
                try {
                    // On a second refusal the pass is retried in 5 s without reading more data
                    // from the network.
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
            if (mBytesRead == -1) {
                onStreamError("Stream ended (-1)");
                return;
            }
            long notifyingInterval = System.currentTimeMillis() - mOnCachingNotifyTime;
            if (notifyingInterval > 1000) {
                if (mListener != null) {
                    int storageSG;
                    if (!mIsRecording) {
                        // Percent of capacity used, for example 5 MB of 10 MB gives 50; while
                        // recording the capacity is Long.MAX_VALUE, so -1 is sent instead.
                        storageSG = (int) (mStreamStorage.getSize() * 100 / mStreamStorage.getCapacity());
                    } else {
                        storageSG = -1;
                    }
                    mListener.onCaching(storageSG);
                }
                mOnCachingNotifyTime = System.currentTimeMillis();
            }
            try {
                mNeedWriteBuffer = !mStreamStorage.write(mBuffer, mBytesRead);
                if (mNeedWriteBuffer) {
                    processStateDelayed(3 * 1000);
                    return;
                }
            } catch (IOException e) {
                TuneinLogger.e(TAG, "Error writing data to the storage, stop streaming: " + e.toString());
                onError(TuneinUtils.getString(R.string.tunein_error_writing_to_storage));
                return;
            }
            String artistName = mRadioClient.getArtist();
            String trackName = mRadioClient.getTitle();

            // Metadata is compared with the previous values so only changes are handled, and it is
            // stored only when the artist or title is non-empty.
            if (!TextUtils.equals(artistName, mArtistName) || !TextUtils.equals(trackName, mTrackName)) {
                mArtistName = artistName;
                mTrackName = trackName;
                TuneinLogger.d(TAG, "new metadata: " + artistName + " - " + trackName);

                if (!TextUtils.isEmpty(artistName) || !TextUtils.isEmpty(trackName)) {
                    if (mStreamStorage != null) {
                        mStreamStorage.addMetaData(artistName, trackName);
                    }
                }
            }

            updateTrackParams();
            // Queues the next pass right away, so downloading continues as fast as the client
            // returns data.
            processState();
        }

        @Override
        public void onStart() {
            TuneinLogger.d(TAG, "STATE_STREAMING: " + mTrackTitle);
            try {
                mRadioClient = RadioClientFactory.create(mStream.serverType);
                mRadioClient.init(mStream);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.e(TAG, "Error creating client for stream: " + mStream);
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
            mIsInitialOpening = false;
            mStreamOpenAttempts = 0;
            processState();
        }

        @Override
        public void onStop() {
            mHandler.removeMessages(MSG_START_STREAMING);
            mHandler.removeMessages(MSG_PROCESS_STATE);
            if (mRadioClient != null) {
                mRadioClient.close();
            }
            mRadioClient = null;
        }

    }

    /**
     * Placeholder state between construction and run(): its id makes every accessor return empty
     * results, and it ignores all messages.
     */
    private static class VoidState implements IState {
        @Override
        public int getId() {
            return STATE_VOID;
        }

        @Override
        public void onMessage(int what, Object obj) {
        }

        @Override
        public void onProcess() {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }
    }
}
