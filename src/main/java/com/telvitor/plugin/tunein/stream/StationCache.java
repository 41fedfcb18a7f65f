/*
 * StationCache runs its own thread and Looper and buffers one radio station's audio into a
 * StreamStorage. The player reads that storage from another thread through read, seek, size and
 * available. Every control request becomes a message code. StationCacheHandler passes each code to
 * the current IState object (opening, streaming, paused, error or closed), and those objects do
 * the work on the cache thread. Opening asks the tune endpoint for candidate streams, falls back
 * to a StreamCollector, picks one stream and saves the choice in plugin preferences. Streaming
 * then moves bytes from an IRadioClient into storage one tick message at a time. open() calls
 * Thread.start(), so an instance can be opened only once, and close() ends it by quitting the
 * looper.
 */
package com.telvitor.plugin.tunein.stream;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.ServerSettings;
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
import com.telvitor.plugin.tunein.category.BaseTrack;
import com.telvitor.plugin.tunein.stream.radio.StationStreams;
import com.telvitor.plugin.tunein.stream.radio.Stream;
import com.telvitor.plugin.tunein.stream.radio.clients.IRadioClient;
import com.telvitor.plugin.tunein.stream.radio.clients.RadioClientFactory;
import com.telvitor.plugin.tunein.utils.HLSHelper;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The cache is itself the worker thread: run() prepares the looper, and the state objects change
 * only on that thread, while the public reader methods take `lock` to read `state` and `storage`.
 */
class StationCache extends Thread implements IStreamCache {

    private static final String TAG = StationCache.class.getSimpleName();

    /**
     * State ids returned by each IState.getId(); reader methods compare against these under `lock`
     * instead of checking the state's class.
     */
    private static final int STATE_VOID = 100;
    private static final int STATE_OPENING = 101;
    private static final int STATE_STREAMING = 102;
    private static final int STATE_PAUSED = 103;
    private static final int STATE_CLOSED = 104;
    private static final int STATE_ERROR = 105;

    /**
     * Message codes routed by StationCacheHandler: MSG_TICK goes to the current state's onTick,
     * every other code goes to its onMessage.
     */
    private static final int MSG_CLOSE = 2;
    private static final int MSG_TICK = 3;
    private static final int MSG_OPEN_STREAM = 4;
    private static final int MSG_START_RECORDING = 5;
    private static final int MSG_STOP_RECORDING = 6;
    private static final int MSG_PLAY = 7;
    private static final int MSG_PAUSE = 8;
    private static final int MSG_STOP = 9;
    private static final int MSG_STREAM_ADDED = 11;
    private static final int MSG_STREAMS_READY = 12;
    private static final int MSG_NO_STREAM = 13;
    private static final int MSG_RECONNECT_STREAM = 14;

    /**
     * Preference keys holding the last chosen stream as Gson JSON and the station id it belonged
     * to; pickStream and the offline branch of OpeningState.onStart read them back.
     */
    private static final String PREF_LAST_STREAM = "last_stream";
    private static final String PREF_LAST_STATION = "last_station";

    /**
     * Writes a null URL as an empty string, and reads both an empty string and a JSON null back as
     * null, so a Stream saved to preferences without a URL parses again.
     */
    private static TypeAdapter<URL> URL_ADAPTER = new TypeAdapter<URL>() {
        @Override
        public void write(JsonWriter out, URL value) throws IOException {
            out.value(value == null ? "" : value.toString());
        }

        @Override
        public URL read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            try {
                String nextString = in.nextString();
                if ("".equals(nextString)) {
                    return null;
                }
                return new URL(nextString);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
    };

    /**
     * Shared by the tune GET and the streams POST; connect, write and read timeouts are each 5
     * seconds.
     */
    private final OkHttpClient httpClient;
    private final String userId;
    /**
     * Set in open() and cleared only in ClosedState; the title, album and artist below are copies
     * taken at open so close() can put them back after read() and reportErrorType have overwritten
     * the track's album and artist.
     */
    private BaseTrack track;
    private String title;
    private String album;
    private String artist;
    /**
     * Created by OpeningState.onStart and replaced by pickStream; written on the cache thread and
     * read by the player thread inside `lock`.
     */
    private StreamStorage storage;
    private Stream stream;
    /**
     * Candidate streams not yet tried: pickStream removes the one it chooses, so a later
     * pickStream from onStreamError moves on to the next; doClose sets it to null.
     */
    private List<Stream> streams;
    private IStreamCacheListener listener;
    private Handler handler;
    private IState state = new VoidState();
    /**
     * Guards the `state` reference and the storage reads made by the player thread; setState holds
     * it only for the assignment.
     */
    private final Object lock = new Object();
    private final Paths paths;
    /**
     * True from OpeningState.onStart until StreamingState.onStart gets past its connect attempt;
     * only while it is true does onStreamError escalate to another stream, to collecting, or to an
     * error.
     */
    private boolean initialOpening;
    /**
     * Drives the retry back-off in onStreamError and reconnect: delay = attempts × 1000 ms, capped
     * at 15000 ms.
     */
    private int reconnectAttempts;
    private int emptyBufferCount = 0;
    /**
     * bufferSize is in bytes and is derived from bufferTime (seconds) by updateBufferSize; with
     * 128000 bit/s and bufferTime 1 it is 16000 bytes.
     */
    private int bufferSize;
    private int bufferTime = 1;
    private boolean buffering = false;
    private boolean recording = false;
    /**
     * Set after a record is handed to the records manager, so that the next empty buffer is not
     * counted toward growing the buffer time.
     */
    private boolean recordSaved = false;
    private StreamsCollectingState collectingState = StreamsCollectingState.NOT_STARTED;
    /**
     * Set when the first stream is picked and consumed by StreamingState.onStart, so
     * listener.onOpened fires once per open and not on every reconnect.
     */
    private boolean openNotifyPending;
    private final Gson gson;
    private final RecordsManager recordsManager;

    /**
     * Set by close() and cleared by open(); updateProperties and onTick check it so that no more
     * work is done while MSG_CLOSE is still queued.
     */
    private AtomicBoolean closing = new AtomicBoolean(false);
    /**
     * When true, doClose waits up to 5 s for the collector thread to finish; closeWaiting(false)
     * skips the wait.
     */
    private boolean waitOnClose = true;
    /**
     * Set by MSG_PAUSE while streaming; the download keeps running until StreamingState.onTick
     * decides that enough is cached.
     */
    private boolean paused = false;
    private Metadata metadata;
    /**
     * Holds the pending tune request so doClose can cancel it; tuneCallback returns early for
     * cancelled calls.
     */
    AtomicReference<Call> currentCall = new AtomicReference<>(null);
    private StreamCollector collector;
    /**
     * Becomes true on the first MSG_PLAY; a pause that arrives before any play sends streaming
     * straight to the paused state.
     */
    private AtomicBoolean hasPlayed = new AtomicBoolean(false);
    /**
     * Duration in milliseconds, filled in by computeDuration and read by updateProperties and
     * stopRecording.
     */
    private long duration;
    /**
     * Message codes sent before run() has created the handler; guarded by its own monitor and
     * flushed in arrival order by run() or by the next sendMessage.
     */
    private final List<Integer> pendingMessages = new ArrayList<>(0);
    /**
     * Last values written to the track; -1 makes the first updateProperties always write, and
     * later calls write only when a value changes.
     */
    private long lastDuration = -1L;
    private long lastSize = -1L;

    /**
     * The Gson instance is lenient, writes nulls and uses URL_ADAPTER; it parses the tune
     * response, the saved last stream, and the JSON body of sendStreams.
     */
    StationCache(Paths paths, RecordsManager recordsManager, String userId) {
        this.streams = new ArrayList<>(0);
        this.paths = paths;
        this.recordsManager = recordsManager;
        this.userId = userId;
        this.gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(URL.class, URL_ADAPTER)
                .setLenient()
                .create();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.writeTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);

        httpClient = builder.build();
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    /**
     * Reports the storage length only while streaming or paused, narrowed to int; in every other
     * state it reports 0, which checkBuffering treats as an empty buffer.
     */
    @Override
    public int available() {
        synchronized (lock) {
            if (state.getId() == STATE_STREAMING || state.getId() == STATE_PAUSED) {
                return (int) storage.getLength();
            }

            TuneinLogger.debug(TAG, "available return 0 for state: " + state.getId());
            return 0;
        }
    }

    /**
     * Callable from any thread; the listener is cleared first under this object's monitor so that
     * callbacks raised later on the cache thread find null.
     */
    @Override
    public void close() {
        synchronized (this) {
            listener = null;
        }

        // close() itself only restores the track and posts MSG_CLOSE; teardown runs in doClose on
        // the cache thread. Without a handler the message is queued until run() creates one.
        closing.set(true);
        // Puts back the metadata captured at open, because read() replaces the album with the
        // station title and reportErrorType writes error text into the album and artist.
        final BaseTrack track = this.track;
        if (track != null) {
            if (title != null) {
                track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE, title);
            }
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, album == null ? "" : album);
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, artist == null ? "" : artist);
        }

        sendMessage(MSG_CLOSE);

        TuneinLogger.debug(TAG, "close(): " + title);
    }

    /**
     * Runs on the cache thread from ErrorState and again from ClosedState, so every step tolerates
     * an already-cleared field. Recording is stopped first so the records manager receives the
     * still-open storage. Closing then waits for the save, polling every 5 ms for about 5 s
     * (roughly 1000 polls), before the storage is closed. Finally the track is marked valid again,
     * undoing the setValid(false) done in open().
     */
    private void doClose() {
        TuneinLogger.debug(TAG, "doClose(): start");

        if (recording) {
            stopRecording();
        }

        if (collector != null) {
            collector.setListener(null);
            collector.interrupt();
            if (waitOnClose) {
                try {
                    collector.join(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        collector = null;

        Call currentCall = this.currentCall.get();
        if (currentCall != null) {
            currentCall.cancel();
        }
        this.currentCall.set(null);

        try {
            int millisecondsLeft = 5000;
            while (recordsManager.isSaving() && millisecondsLeft >= 0) {
                TuneinLogger.debug(TAG, "Waiting recording to save..., " + recordsManager.isSaving());
                Thread.sleep(5L);
                millisecondsLeft -= 5;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        closeStorage();

        if (streams != null) {
            streams.clear();
        }
        streams = null;

        if (track != null) {
            track.setValid(true);
        }

        TuneinLogger.debug(TAG, "doClose(): end");
    }

    @Override
    public int getStateFlags() {
        // Flags start at 12 when streaming and 8 otherwise, then OR in 2 for buffering, 1 for
        // recording and 0x10 for HLS; for example streaming + buffering + not recording + non-HLS
        // gives 12 | 2 = 14.
        int stateFlags = 0;

        if (isStreaming()) {
            stateFlags = 12;
        } else {
            stateFlags = 8;
        }
        if (isBuffering()) {
            stateFlags |= 2;
        }
        if (isRecording()) {
            stateFlags |= 1;
        }
        if (isHlsStream()) {
            stateFlags |= 0x10;
        }
        return stateFlags;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return track;
    }

    @Override
    public long length() {
        // For HLS the length is the stored byte count so far; every other stream reports
        // Integer.MAX_VALUE as an open-ended length.
        if (isHlsStream()) {
            return size();
        }

        return java.lang.Integer.MAX_VALUE;
    }

    @Override
    public void onEvent(PLAYBACK_STATE event) {
        // Player events are only queued here; the current state decides on the cache thread what
        // PLAY, PAUSE and STOP mean.
        switch (event) {
            case PLAY:
                TuneinLogger.debug(TAG, "onPlay(): " + title);
                sendMessage(MSG_PLAY);
                break;
            case PAUSE:
                TuneinLogger.debug(TAG, "onPause(): " + title);
                sendMessage(MSG_PAUSE);
                break;
            case STOP:
                TuneinLogger.debug(TAG, "onStop(): " + title);
                sendMessage(MSG_STOP);
                break;
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        // Accepts only favoritable BaseTrack items; any other track is rejected with an
        // IOException naming its class.
        if (!(track instanceof BaseTrack) || !((BaseTrack) track).isFavoritable()) {
            throw new IOException("Wrong track type: " + track.getClass().getSimpleName());
        }

        closing.set(false);
        this.listener = listener;

        BaseTrack tuneinTrack = (BaseTrack) track;
        // Duration and size start at 0 and the track stays invalid until pickStream marks it valid
        // once a stream has been chosen.
        tuneinTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, 0);
        tuneinTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, 0);
        tuneinTrack.setValid(false);

        title = tuneinTrack.getTitle();
        album = tuneinTrack.getAlbumName();
        artist = tuneinTrack.getArtistName();

        this.track = tuneinTrack;

        collectingState = StreamsCollectingState.NOT_STARTED;
        hasPlayed.set(false);

        TuneinLogger.debug(TAG, "open(): " + title);

        // Starts run(); because Thread.start may be called only once, a second open() on the same
        // instance throws.
        start();
    }

    /**
     * Runs on the player thread and serves data only while streaming or paused. A negative read
     * from storage becomes 0. After each successful read, storage metadata is applied to the track
     * and the album is set back to the station title. When storage reports Metadata that differs
     * by equals from the last one seen, the listener gets onTrackUpdated.
     */
    @Override
    public int read(byte[] buffer, int[] metaData, int offset, int length) throws IOException {
        synchronized (lock) {
            if (!(state.getId() == STATE_STREAMING || state.getId() == STATE_PAUSED)) {
                return 0;
            }

            int bytes = storage.read(buffer, metaData, offset, length);

            if (bytes < 0) {
                return 0;
            }

            storage.applyMetadata(track);

            if (track != null) {
                track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, this.title);
            }

            Metadata metadata = storage.getMetadata();

            if (metadata != null && !metadata.equals(this.metadata)) {
                TuneinLogger.debug(TAG, "Metadata changed. Artist: " + metadata.artist + ". Track: " + metadata.title);
                this.metadata = metadata;
                if (listener != null) {
                    listener.onTrackUpdated(getTrack());
                }
            }

            return bytes;
        }
    }

    @Override
    public void run() {
        // The looper must be prepared before the handler is built, so that the handler binds to
        // this thread.
        Looper.prepare();

        // The handler is created inside the pendingMessages monitor, so a concurrent sendMessage
        // either queues before the flush or sees the new handler; the flushed codes are queued
        // ahead of anything sent later.
        synchronized (pendingMessages) {
            handler = new StationCacheHandler(this);
            for (Integer message : pendingMessages) {
                TuneinLogger.debug(TAG, "Send pending message: " + message);
                handler.obtainMessage(message).sendToTarget();
            }
            pendingMessages.clear();
        }

        // OpeningState.onStart runs directly here, before the loop starts, so codes flushed above
        // (for example an early MSG_CLOSE) are handled only after opening has begun.
        changeState(STATE_OPENING);

        Looper.loop();
    }

    @Override
    public void seek(long currentPosition, long position) throws IOException {
        // Seeks only while streaming or paused; checkSeekBuffer then recalculates whether the
        // player has to wait for data.
        synchronized (lock) {
            if (!(state.getId() == STATE_STREAMING || state.getId() == STATE_PAUSED)) {
                return;
            }

            TuneinLogger.debug(TAG, "seek(): " + position);
            storage.seek(position);
            checkSeekBuffer();
        }
    }

    @Override
    public long size() {
        synchronized (lock) {
            if (!(state.getId() == STATE_STREAMING || state.getId() == STATE_PAUSED)) {
                return 0L;
            }

            // storage.getPosition() is the same value getStorageSize uses as the number of bytes
            // stored.
            return storage.getPosition();
        }
    }

    /**
     * Skipped once closing starts. A stored duration of 0 falls back to computeDuration, and each
     * track property is written only when it differs from the last value written.
     */
    private void updateProperties() {
        if (track == null || closing.get()) {
            return;
        }

        long duration = getDuration();
        if (duration == 0) {
            duration = computeDuration();
        }
        if (duration != lastDuration) {
            track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, duration);
            lastDuration = duration;
        }

        long size = getStorageSize();
        if (size != lastSize) {
            track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, size);
            lastSize = size;
        }
    }

    /**
     * HLS durations come from HLSHelper over the storage files; a negative result yields 0 and
     * leaves the field unchanged. Other streams use the bitrate estimate, which is also stored in
     * the field.
     */
    private long computeDuration() {
        if (isHlsStream()) {
            long duration = HLSHelper.getTotalDuration(storage.getFiles());
            if (duration >= 0) {
                this.duration = duration;
                return duration;
            }
            return 0;
        }
        return duration = estimateDuration();
    }

    /**
     * Integer division happens before the ×1000, so the result is whole seconds in milliseconds:
     * at 128000 bit/s, bytesPerSecond is 16000, and 40000 stored bytes give 2 × 1000 = 2000 ms.
     * The bitrate must be at least 8; pickStream replaces a bitrate of 0 with 128000.
     */
    private long estimateDuration() {
        long bytesPerSecond = stream.bitrate / 8;
        long storageSize = getStorageSize();

        return (storageSize / bytesPerSecond) * 1000;
    }

    private long getDuration() {
        return this.duration;
    }

    private long getStorageSize() {
        return storage.getPosition();
    }

    /**
     * Each call re-runs checkBuffering, so polling getStateFlags also updates the buffering flag
     * and the empty-buffer counter.
     */
    private boolean isBuffering() {
        synchronized (lock) {
            if (state.getId() == STATE_STREAMING || state.getId() == STATE_PAUSED) {
                checkBuffering();
                return buffering;
            }

            return false;
        }
    }

    boolean isStreaming() {
        synchronized (lock) {
            return state.getId() == STATE_STREAMING;
        }
    }

    private boolean isHlsStream() {
        return stream != null && stream.serverType == 4;
    }

    /**
     * Hysteresis: buffering starts when nothing is available and ends only once available reaches
     * bufferSize. Each new empty buffer is counted unless it directly follows a record save; the
     * second and later counts grow bufferTime. Example at 128 kbit/s: the first empty buffer only
     * counts, and the second raises bufferTime to 6, making bufferSize 96000.
     */
    private void checkBuffering() {
        int available = available();

        if (buffering && available >= bufferSize) {
            buffering = false;
            TuneinLogger.debug(TAG, "Buffering completed or cancelled: " + title);
        }

        if (!buffering && available == 0) {
            TuneinLogger.debug(TAG, "Buffer is empty: " + title);
            if (!recordSaved) {
                ++emptyBufferCount;
                increaseBufferTime();
                TuneinLogger.debug(TAG, "checkBuffering adjustBufferTime counter: " + emptyBufferCount);
            } else {
                recordSaved = false;
            }
            buffering = true;
        }

        if (buffering) {
            TuneinLogger.debug(TAG, "Buffering... available: " + available + " bufferSize: " + bufferSize + ": " + title);
        }
    }

    /**
     * After a seek, any available data ends buffering, but if less than bufferSize is left,
     * buffering starts again; with bufferSize 16000 and 5000 bytes available, buffering ends up
     * true.
     */
    private void checkSeekBuffer() {
        int available = available();

        if (buffering && available > 0) {
            buffering = false;
            TuneinLogger.debug(TAG, "Seeked out of the end of buffer: " + title);
        }

        if (!buffering && available == 0) {
            TuneinLogger.debug(TAG, "Seeked to the end of buffer: " + title);
            buffering = true;
        } else if (!buffering && bufferSize > available) {
            TuneinLogger.debug(TAG, "Seeked to the of buffer area: " + title);
            buffering = true;
        }
    }

    /**
     * The first empty buffer is ignored; after that each one adds 5 s while bufferTime is below
     * 30, so bufferTime goes 1, 6, 11, 16, 21, 26, 31 and then stops growing.
     */
    private void increaseBufferTime() {
        if (emptyBufferCount <= 1) {
            return;
        }
        if (bufferTime < 30) {
            bufferTime += 5;
            updateBufferSize();
            TuneinLogger.debug(TAG, "Increase buffer time by 5, and = " + bufferTime);
        }
    }

    private void closeStorage() {
        TuneinLogger.debug(TAG, "closeStreamStorage()");

        if (storage != null) {
            storage.close();
        }
        storage = null;
    }

    /**
     * Storage lives in the music folder and is tagged with the station id, or -1 without a track;
     * its size limit starts unbounded. Callers close any previous storage themselves.
     */
    private void createStorage() throws IOException {
        TuneinLogger.debug(TAG, "createStreamStorage()");

        int stationID = -1;
        if (track != null) {
            stationID = track.getID();
        }
        storage = new StreamStorage(getStorageFile(), stationID, java.lang.Long.MAX_VALUE);
    }

    private File getStorageFile() {
        return paths.getMusicFolder();
    }

    /**
     * A missing track reports MSG_NO_STREAM at once. Otherwise the GET is sent asynchronously and
     * kept in currentCall so doClose can cancel it, and tuneCallback handles the result on an
     * OkHttp thread.
     */
    private void sendTuneRequest() {
        final BaseTrack track = this.track;
        if (track == null) {
            sendMessage(MSG_NO_STREAM);
            return;
        }

        final OkHttpClient httpClient = this.httpClient;

        Request.Builder builder = new Request.Builder();
        builder.url(buildTuneUrl(ServerSettings.get("server_tunein_tune", "https://api.example/radio") + "/tune.php", track));
        builder.get();

        Request request = builder.build();
        Call call = httpClient.newCall(request);

        currentCall.set(call);
        call.enqueue(tuneCallback);
    }

    /**
     * Runs on an OkHttp thread. A failure, a non-2xx status, an empty list or any parse exception
     * falls back to startCollecting. A response body that Gson turns into null throws inside the
     * try and takes the same path. Parsed streams are added to the list here, and only the first
     * is posted as MSG_STREAM_ADDED; OpeningState adds it again, which addStream ignores as a
     * duplicate, and then picks a stream.
     */
    private final okhttp3.Callback tuneCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            if (call.isCanceled()) {
                return;
            }

            if (track == null) {
                sendMessage(MSG_NO_STREAM);
            } else {
                TuneinLogger.debug(TAG, "Can't connect to the server, start collecting streams: " + e.getMessage());
                startCollecting();
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (call.isCanceled()) {
                return;
            }

            if (!response.isSuccessful()) {
                TuneinLogger.debug(TAG, "Response is not successful, start collecting streams: " + response.code());
                startCollecting();
                return;
            }

            boolean streamsNotFound = true;

            try {
                String responseString = response.body().string();
                Type listType = new TypeToken<ArrayList<Stream>>() {
                }.getType();
                ArrayList<Stream> streamsList = gson.fromJson(responseString, listType);

                if (!streamsList.isEmpty()) {
                    for (Stream stream : streamsList) {
                        addStream(stream);
                    }
                    streamsNotFound = false;

                    TuneinLogger.debug(TAG, "Streams from server: " + responseString);

                    postMessage(MSG_STREAM_ADDED, streamsList.get(0));
                }
            } catch (Exception ignored) {

            }

            if (streamsNotFound) {
                startCollecting();
            }
        }
    };

    /**
     * Chooses in this order: the saved last stream if it is still in the list, then the first
     * stream with a known MIME type other than AAC, then the first stream. The list must not be
     * empty. If the saved stream is gone but the station is the same as last time, the top-level
     * files in the storage folder are deleted and the storage is recreated, so the new stream's
     * data is not appended to the old one's.
     */
    private void pickStream() {
        stream = null;

        List<Stream> streams = this.streams;

        try {
            // Preference errors, including an uninitialised plugin, are logged and skipped, and
            // selection continues with the MIME-based fallback.
            PluginPreferences preferences = Plugin.getInstance().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
            Stream lastStream = gson.fromJson(preferences.getString(PREF_LAST_STREAM, ""), Stream.class);
            int lastStationId = preferences.getInt(PREF_LAST_STATION, -1);
            if (lastStream != null) {
                for (Stream stream : streams) {
                    if (stream.equals(lastStream)) {
                        this.stream = stream;

                        TuneinLogger.debug(TAG, "pickStream(): last stream found=" + this.stream);

                        break;
                    }
                }

                if (this.stream == null && track.getID() == lastStationId) {
                    TuneinLogger.error(TAG, "pickStream(): last stream not found for the same station");

                    if (storage != null) {
                        storage.close();
                    }

                    File streamStorage = getStorageFile();
                    if (FileUtils.isDirectoryExists(streamStorage)) {
                        File[] files = streamStorage.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (file != null) {
                                    file.delete();
                                }
                            }
                        }
                    }

                    createStorage();
                }
            }
        } catch (Exception e1) {
            TuneinLogger.debug(TAG, e1.getMessage());
        }

        if (this.stream == null) {
            for (Stream stream : streams) {
                IMediaStream.StreamMimeType mimeType = MediaStream.getMimeTypeByString(stream.contentType);
                if (mimeType != null && mimeType != IMediaStream.StreamMimeType.STREAM_MIME_AAC) {
                    this.stream = stream;
                    break;
                }
            }
        }

        if (this.stream == null) {
            this.stream = streams.get(0);
        }

        // The choice leaves the candidate list, so after repeated failures onStreamError can call
        // pickStream again to try the next stream.
        this.streams.remove(this.stream);

        // A missing bitrate is replaced by 128000 so that estimateDuration and updateBufferSize
        // never divide or multiply by 0.
        if (this.stream.bitrate == 0) {
            this.stream.bitrate = 128000;
        }

        BaseTrack track = this.track;
        if (track != null) {
            track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_BIT_RATE, this.stream.bitrate);
            IMediaStream.StreamMimeType streamMimeType = MediaStream.getMimeTypeByString(this.stream.contentType);
            if (streamMimeType != null) {
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, streamMimeType.getValue());
            }
        }

        TuneinLogger.debug(TAG, "Opened (selected) stream: bitrate: " + this.stream.bitrate + " mime: " + this.stream.contentType + " : " + this.title);

        updateProperties();
        updateBufferSize();

        if (track != null) {
            track.setValid(true);
        }

        // The choice is saved for the next open, which pickStream then prefers and the offline
        // path of OpeningState.onStart can reuse.
        try {
            PluginPreferences preferences = Plugin.getInstance().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
            preferences.applyString(PREF_LAST_STREAM, gson.toJson(this.stream));
            preferences.applyInt(PREF_LAST_STATION, this.track.getID());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Integer bytes: with bufferTime 6 and a bitrate of 128000 the size is 6 × 128000 / 8 = 96000.
     */
    private void updateBufferSize() {
        this.bufferSize = bufferTime * stream.bitrate / 8;
    }

    /**
     * Goes through sendMessage, so a tick sent without a handler is queued, unlike
     * sendTickDelayed, which drops it.
     */
    private void sendTick() {
        sendMessage(MSG_TICK);
    }

    /**
     * The collector runs on its own thread (doClose joins it) and reports through
     * collectorListener.
     */
    private void startCollecting() {
        collectingState = StreamsCollectingState.COLLECTING;
        collector = StreamCollector.startCollecting(paths, track, collectorListener);
    }

    private void startRecording() {
        TuneinLogger.debug(TAG, "Start recording:" + this.title);
        recording = true;
        // toggleRecording has already set `recording`; this only lifts the storage size limit on
        // the cache thread.
        storage.setMaxSize(java.lang.Long.MAX_VALUE);
    }

    /**
     * Hands the live storage, title, station id, stream type, bitrate, size, duration and cover
     * URL to recordsManager.startSave. The cover URL is included only when the cover came from a
     * URL. The save then runs on its own, and doClose waits for it through isSaving. Afterwards
     * the track duration is reset to 0 and the listener is told about the change.
     */
    private void stopRecording() {
        TuneinLogger.debug(TAG, "Stop recording:" + this.title);

        long storageSize = getStorageSize();
        long duration = getDuration();
        String recordTitle = this.title;
        String coverUrl = null;

        try {
            CoverCategoryItem cover = null;
            BaseTrack track = this.track;
            if (track != null) {
                cover = track.getCover();
            }

            if (cover != null && cover.isCoverFromUrl()) {
                coverUrl = cover.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        StreamStorage storage = this.storage;
        TuneinLogger.debug(TAG, "Saving record...: size=" + storageSize + ", duration=" + duration + ", title=" + recordTitle);

        int stationID = -1;
        if (track != null) {
            stationID = track.getID();
        }
        recordsManager.startSave(storage, recordTitle, stationID, stream.contentType, stream.bitrate, storageSize, duration, coverUrl);
        recording = false;
        recordSaved = true;

        if (listener != null) {
            if (track != null) {
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, 0);
            }
            listener.onTrackUpdated(this.getTrack());
        }
    }

    /**
     * Each transition builds a fresh state object, so per-state fields such as pendingPause or the
     * streaming buffer start over; STATE_VOID and unknown ids leave the state unchanged.
     */
    private void changeState(int state) {
        switch (state) {
            default:
            case STATE_VOID:
                break;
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
        }
    }

    /**
     * Flips the flag right away under `lock` so isRecording answers at once, then lets the cache
     * thread start or stop; returns the new value, or false when neither streaming nor paused.
     */
    public boolean toggleRecording() {
        synchronized (lock) {
            if (!(state.getId() == STATE_STREAMING || state.getId() == STATE_PAUSED)) {
                return false;
            }

            if (recording) {
                recording = false;
                sendMessage(MSG_STOP_RECORDING);
            } else {
                recording = true;
                sendMessage(MSG_START_RECORDING);
            }

            return recording;
        }
    }

    public void closeWaiting(boolean wait) {
        waitOnClose = wait;
        close();
    }

    /**
     * Queued codes are sent before the new one so the order is kept. The handler is checked again
     * inside the monitor, so a code is not lost if run() creates the handler between the first
     * check and the lock. Only bare codes are queued; postMessage, postDelayedMessage and
     * sendTickDelayed drop their message when there is no handler.
     */
    private void sendMessage(int what) {
        Handler h = handler;
        if (h != null) {
            synchronized (pendingMessages) {
                if (!pendingMessages.isEmpty()) {
                    for (Integer message : pendingMessages) {
                        TuneinLogger.debug(TAG, "Send pending message: " + message);
                        h.obtainMessage(message).sendToTarget();
                    }
                    pendingMessages.clear();
                }
            }
            h.obtainMessage(what).sendToTarget();
        } else {
            TuneinLogger.debug(TAG, "Handler is null, add to pending messages: " + what);
            synchronized (pendingMessages) {
                Handler late = handler;
                if (late != null) {
                    late.obtainMessage(what).sendToTarget();
                } else {
                    pendingMessages.add(what);
                }
            }
        }
    }

    private void sendTickDelayed(int delay) {
        final Handler handler = this.handler;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(MSG_TICK, delay);
        }
    }

    private void postMessage(int what, Object obj) {
        final Handler handler = this.handler;
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    private void postDelayedMessage(int what, int delay) {
        final Handler handler = this.handler;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(what, delay);
        }
    }

    public boolean isRecording() {
        synchronized (lock) {
            if (state.getId() == STATE_STREAMING || state.getId() == STATE_PAUSED) {
                return recording;
            }

            return false;
        }
    }

    /**
     * The old state's onStop runs before the swap, and only the assignment is inside `lock`.
     * onStart runs outside it on the cache thread and may itself change state again, for example
     * when opening fails and enters ErrorState.
     */
    private void setState(IState state) {
        if (this.state != null) {
            this.state.onStop();
        }

        synchronized (lock) {
            this.state = state;
        }

        this.state.onStart();
    }

    /**
     * The weak reference keeps queued messages from holding the cache alive; once the cache has
     * been collected, messages are dropped.
     */
    private static class StationCacheHandler extends Handler {

        private WeakReference<StationCache> cacheRef;

        private StationCacheHandler(StationCache cache) {
            this.cacheRef = new WeakReference<>(cache);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_TICK) {
                TuneinLogger.debug(TAG, "StationCacheHandler.handleMessage: " + msg.what);
            }

            StationCache cache = cacheRef.get();
            if (cache == null) {
                return;
            }

            if (msg.what != MSG_TICK) {
                cache.state.onMessage(msg.what, msg.obj);
            } else {
                cache.state.onTick();
            }
        }
    }

    /**
     * Enters the error state without touching the track's album or artist and passes a null error
     * type to the listener.
     */
    private void reportOpenError(String message) {
        TuneinLogger.debug(TAG, "onStationOpenError: " + title + ", message: " + message);
        changeState(STATE_ERROR);
        IStreamCacheListener listener = this.listener;
        if (listener != null) {
            listener.onError(null, message);
        }
    }

    private void reportError(String message) {
        reportErrorType(null, message);
    }

    /**
     * Shows the error on the track by writing "!message!" into the album and artist; close()
     * restores the originals.
     */
    private void reportErrorType(ERROR_TYPE type, String message) {
        TuneinLogger.debug(TAG, "onStationOpenError: " + title + ", message: " + message);

        BaseTrack track = this.track;
        if (track != null) {
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, "!" + message + "!");
            track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, "!" + message + "!");
        }

        changeState(STATE_ERROR);
        IStreamCacheListener listener = this.listener;
        if (listener != null) {
            listener.onError(type, message);
        }
    }

    /**
     * Called from the collector thread: each stream found is posted for OpeningState to add, the
     * final list is posted as MSG_STREAMS_READY, and a failure sends MSG_NO_STREAM.
     */
    private final StreamCollector.IStreamCollectorListener collectorListener = new StreamCollector.IStreamCollectorListener() {
        @Override
        public void onStreams(List<Stream> streams) {
            collectingState = StreamsCollectingState.FINISHED;
            postMessage(MSG_STREAMS_READY, streams);
        }

        @Override
        public void onError(String message) {
            collectingState = StreamsCollectingState.FINISHED;
            sendMessage(MSG_NO_STREAM);
        }

        @Override
        public void onStream(Stream stream) {
            postMessage(MSG_STREAM_ADDED, stream);
        }
    };

    /**
     * A stream needs a MIME type that MediaStream recognises and a serverType of 1, 3 or 4, or 2
     * with subtype "mmsh"; everything else is logged and rejected.
     */
    private boolean isSupported(Stream stream) {
        IMediaStream.StreamMimeType mimeType = MediaStream.getMimeTypeByString(stream.contentType);
        if (mimeType == null) {
            TuneinLogger.warn(TAG, "Stream " + stream.stationUrl + " is not supported because of invalid content type: " + stream.contentType + ": " + this.title);
            return false;
        }

        if (stream.serverType == 1 || stream.serverType == 3
                || (stream.serverType == 2 && TextUtils.equals(stream.serverSubType, "mmsh"))
                || stream.serverType == 4) {
            return true;
        }

        return false;
    }

    /**
     * POSTs the supported collected streams, with the track's title and alternative id, as JSON to
     * the same tune URL; the response is ignored, and the call is not stored in currentCall, so
     * doClose does not cancel it.
     */
    private void sendStreams(List<Stream> streams) {
        BaseTrack track = this.track;
        if (track == null) {
            return;
        }

        StationStreams stationStreams = new StationStreams(track.getTitle(), track.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID), streams);

        String bodyString = gson.toJson(stationStreams);
        TuneinLogger.debug(TAG, "Send streams: " + bodyString);

        final OkHttpClient httpClient = this.httpClient;

        Request.Builder builder = new Request.Builder();
        builder.url(buildTuneUrl(ServerSettings.get("server_tunein_tune", "https://api.example/radio") + "/tune.php", track));
        builder.post(RequestBody.create(MediaType.parse("application/json"), bodyString));

        Request request = builder.build();
        Call call = httpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {

            }
        });
    }

    /**
     * For alternative id "s1" and user "u1" this gives baseUrl + "?guid_id=s1&user_id=u1"; the
     * values are joined as they are.
     */
    private String buildTuneUrl(String baseUrl, BaseTrack track) {
        String token = "guid_id=" + track.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
        return baseUrl + "?" + token + "&user_id=" + userId;
    }

    /**
     * NOT_STARTED until a failed tune request or onStreamError starts the collector, COLLECTING
     * while it runs, FINISHED once it reports a list or an error.
     */
    private enum StreamsCollectingState {
        NOT_STARTED,
        COLLECTING,
        FINISHED
    }

    /**
     * Unsupported streams are only logged, and a stream already present by equals is not added
     * twice.
     */
    private void addStream(Stream newStream) {
        if (isSupported(newStream)) {
            final int position = streams.indexOf(newStream);
            if (position == -1) {
                streams.add(newStream);
            }

            TuneinLogger.debug(TAG, "* Found stream: bitrate: " + newStream.bitrate + ", mimeType: " + newStream.contentType + ", type: " + newStream.serverType + ", url:" + newStream.url);
        } else {
            TuneinLogger.debug(TAG, "* Found unsupported stream: bitrate: " + newStream.bitrate + ", mimeType: " + newStream.contentType + ", type: " + newStream.serverType + ", url:" + newStream.url);
        }
    }


    /**
     * The current state gets onStart after it becomes current, onStop before it is replaced,
     * onTick for MSG_TICK and onMessage for every other code, all on the cache thread.
     */
    private interface IState {

        void onMessage(int what, Object obj);

        void onStart();

        void onTick();

        void onStop();

        int getId();

    }

    private abstract class BaseState implements IState {

        /**
         * Shared fallback: a finished collection's supported streams are reported to the server
         * through sendStreams, and the candidate list is not changed; every other code is ignored.
         */
        @Override
        public void onMessage(int what, Object obj) {
            switch (what) {
                case MSG_STREAMS_READY:
                    final List<Stream> streams = (List<Stream>) obj;

                    final List<Stream> supported = new ArrayList<>();
                    int supportedCount = 0;
                    if (!streams.isEmpty()) {
                        for (Stream stream : streams) {
                            if (isSupported(stream)) {
                                supported.add(stream);
                                ++supportedCount;
                            }
                        }

                        if (supportedCount > 0) {
                            sendStreams(supported);
                        }
                    }
            }
        }
    }

    /**
     * Placeholder until run() enters opening; messages sent before then are held in
     * pendingMessages rather than reaching this state.
     */
    private class VoidState extends BaseState {

        @Override
        public void onMessage(int what, Object obj) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onTick() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public int getId() {
            return STATE_VOID;
        }
    }

    private class OpeningState extends BaseState {
        /**
         * Records a pause or stop that arrives before the connection opens, so that opening ends
         * in the paused state instead of streaming.
         */
        private boolean pendingPause = false;

        @Override
        public void onMessage(int what, Object obj) {
            switch (what) {
                case MSG_OPEN_STREAM:
                    if (!pendingPause) {
                        changeState(STATE_STREAMING);
                    } else {
                        changeState(STATE_PAUSED);
                    }
                    break;
                // The first supported stream to arrive picks a stream and queues MSG_OPEN_STREAM;
                // the switch to streaming happens on a later loop pass, and an unsupported stream
                // leaves the list empty and changes nothing.
                case MSG_STREAM_ADDED:
                    final Stream stream = (Stream) obj;

                    addStream(stream);

                    if (streams.size() >= 1) {
                        handleOpened();
                        openNotifyPending = true;
                        sendMessage(MSG_OPEN_STREAM);
                    }

                    break;
                // The streams themselves already arrived one at a time through MSG_STREAM_ADDED;
                // here the complete list only decides between the "no streams" error, the "not
                // supported" error, or reporting the supported ones to the server.
                case MSG_STREAMS_READY:
                    final List<Stream> streams = (List<Stream>) obj;

                    if (streams.size() == 0) {
                        reportErrorType(ERROR_TYPE.NO_STREAM, App.get().getString(R.string.tunein_no_streams_to_play));
                        return;
                    }

                    int supportedCount = 0;
                    for (Stream stream1 : streams) {
                        if (isSupported(stream1)) {
                            ++supportedCount;
                        }
                    }

                    if (supportedCount == 0) {
                        reportError(App.get().getString(R.string.tunein_station_not_supported_yet));
                        return;
                    }

                    super.onMessage(what, obj);
                    break;
                // Collection failed; this is an error only if no candidate stream is left to try.
                case MSG_NO_STREAM:
                    if (StationCache.this.streams.size() == 0) {
                        reportError(App.get().getString(R.string.tunein_error_collecting_streams));
                    }
                    break;
                case MSG_CLOSE:
                    changeState(STATE_CLOSED);
                    break;
                case MSG_PAUSE:
                case MSG_STOP:
                    pendingPause = true;
                    break;
                default:
                    super.onMessage(what, obj);
                    break;
            }
        }

        private void handleOpened() {
            TuneinLogger.debug(TAG, "onOpened()");

            pickStream();
        }

        /**
         * Resets the collection state, candidates and duration, then creates the storage. Online,
         * it asks the tune endpoint. Offline, it reuses the saved last stream, but only when the
         * storage already holds data; otherwise it reports that no network is available.
         */
        @Override
        public void onStart() {
            TuneinLogger.debug(TAG, "STATE_OPENING: " + title);

            collectingState = StreamsCollectingState.NOT_STARTED;

            initialOpening = true;
            final boolean online = isOnline();

            streams.clear();
            duration = 0;

            try {
                createStorage();
            } catch (IOException e) {
                e.printStackTrace();
                reportError(App.get().getString(R.string.tunein_error_opening_stream_cache) + ": " + e.getMessage());
                return;
            }

            if (online) {
                sendTuneRequest();
            } else {
                if (storage.getPosition() > 0) {
                    try {
                        Plugin plugin = Plugin.getInstance();
                        PluginPreferences preferences = plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
                        Stream lastStream = gson.fromJson(preferences.getString(PREF_LAST_STREAM, ""), Stream.class);
                        if (track != null && lastStream != null) {
                            TuneinLogger.debug(TAG, "Opening state: cache exists, no network");
                            // The handler already exists here because run() builds it before
                            // entering this state, so this posted stream is not dropped.
                            postMessage(MSG_STREAM_ADDED, lastStream);
                            return;
                        }
                    } catch (Exception e) {
                        TuneinLogger.debug(TAG, e.getMessage());
                    }
                }

                reportOpenError(App.get().getString(R.string.no_network_connection_available));
            }
        }

        @Override
        public void onTick() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public int getId() {
            return STATE_OPENING;
        }
    }

    private class ErrorState extends BaseState {

        @Override
        public void onMessage(int what, Object obj) {
            switch (what) {
                case MSG_CLOSE:
                    changeState(STATE_CLOSED);
                    break;
                default:
                    super.onMessage(what, obj);
                    break;
            }
        }

        /**
         * Tears down at once but keeps the looper alive; the thread ends only when MSG_CLOSE moves
         * to ClosedState.
         */
        @Override
        public void onStart() {
            TuneinLogger.debug(TAG, "STATE_ERROR: " + title);
            doClose();
        }

        @Override
        public void onTick() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public int getId() {
            return STATE_ERROR;
        }
    }

    private class PausedState extends BaseState {

        @Override
        public void onMessage(int what, Object obj) {
            switch (what) {
                // Resuming marks a break in the storage and builds a new StreamingState, which
                // creates and connects a new radio client.
                case MSG_PLAY:
                    hasPlayed.set(true);
                    paused = false;
                    storage.addBreak("Started streaming after pause");
                    changeState(STATE_STREAMING);
                    break;
                case MSG_START_RECORDING:
                    startRecording();
                    break;
                case MSG_STOP_RECORDING:
                    stopRecording();
                    break;
                case MSG_STREAM_ADDED:
                    addStream((Stream) obj);
                    break;
                case MSG_CLOSE:
                    changeState(STATE_CLOSED);
                    break;
                default:
                    super.onMessage(what, obj);
                    break;
            }
        }

        @Override
        public void onStart() {
            TuneinLogger.debug(TAG, "STATE_PAUSED: " + title);
        }

        @Override
        public void onTick() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public int getId() {
            return STATE_PAUSED;
        }
    }

    private class StreamingState extends BaseState {

        /**
         * buffer starts at 1 MiB and grows to the client's buffer size; bufferLength counts bytes
         * read but not yet written; clientOpened stays true after a (re)connect until a read is
         * found not to duplicate stored data.
         */
        private IRadioClient radioClient;
        private byte[] buffer = new byte[1024 * 1024];
        private int bufferLength = 0;
        private boolean writePending = false;
        private long lastProgressTime = 0;
        private String lastArtist;
        private String lastTitle;
        private boolean clientOpened;

        @Override
        public void onMessage(int what, Object obj) {
            switch (what) {
                case MSG_START_RECORDING:
                    startRecording();
                    break;
                case MSG_STOP_RECORDING:
                    stopRecording();
                    break;
                // Replaces this state with a new StreamingState, so onStop closes the client and
                // onStart connects again; onStreamError relies on this for its delayed retries.
                case MSG_OPEN_STREAM:
                    changeState(STATE_STREAMING);
                    break;
                case MSG_RECONNECT_STREAM:
                    reconnect();
                    break;
                // Only records the pause; onTick decides when downloading actually stops.
                case MSG_PAUSE:
                    paused = true;
                    break;
                case MSG_STOP:
                    // Rewinds the storage to 0 directly on this thread before switching to the
                    // paused state.
                    try {
                        seek(0, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    changeState(STATE_PAUSED);
                    break;
                case MSG_STREAM_ADDED:
                    Stream stream = (Stream) obj;
                    addStream(stream);
                    break;
                case MSG_PLAY:
                    hasPlayed.set(true);
                    paused = false;
                    break;
                case MSG_CLOSE:
                    changeState(STATE_CLOSED);
                    break;
                default:
                    super.onMessage(what, obj);
                    break;
            }
        }

        @Override
        public void onStart() {
            TuneinLogger.debug(TAG, "STATE_STREAMING: " + title);
            // Notifies the listener once per open; reconnects that come through MSG_OPEN_STREAM
            // find the flag already cleared.
            if (openNotifyPending) {
                if (listener != null) {
                    listener.onOpened(track);
                }
                openNotifyPending = false;
            }

            computeDuration();

            IRadioClient radioClient;
            try {
                radioClient = RadioClientFactory.create(stream.serverType);
                radioClient.setStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.error(TAG, "Error creating client for stream: " + stream);
                reportError(App.get().getString(R.string.tunein_error_creating_stream_client));
                return;
            }

            try {
                radioClient.connect();
                clientOpened = true;
                this.radioClient = radioClient;
            } catch (IOException e) {
                // Setting the attempts to 10 means onStreamError's increment reaches 11, so the
                // 10-attempt limit for the initial opening is hit at once.
                if (e instanceof UnknownHostException || e instanceof UnknownServiceException) {
                    TuneinLogger.debug(TAG, "Can't recover from this exception, skip: " + e.getClass().getName());
                    reconnectAttempts = 10;
                }
                e.printStackTrace();
                TuneinLogger.error(TAG, "Error opening stream: " + stream.name + ": " + e.getMessage());
                // With cached data and no network, it falls through to the end of onStart: the
                // tick loop starts but stops at the null-client check, until reconnect() sets a
                // client and ticks again.
                if (storage.getPosition() > 0 && !isOnline()) {
                    TuneinLogger.debug(TAG, "Streaming state: cache exists, try to reconnect");
                    reconnectAttempts++;
                    sendMessage(MSG_RECONNECT_STREAM);
                } else {
                    onStreamError(e.getMessage());
                    return;
                }
            }

            initialOpening = false;
            reconnectAttempts = 0;

            sendTick();
        }

        /**
         * Each call handles one chunk and ends by sending the next tick, so other messages are
         * handled between chunks. Pending data is flushed before reading more. If storage refuses
         * a write, a tick comes back in 3 s and no new data is read.
         */
        @Override
        public void onTick() {
            if (closing.get()) {
                TuneinLogger.debug(TAG, "Don't process, should to close");
                return;
            }

            if (paused) {
                if (!hasPlayed.get()) {
                    TuneinLogger.debug(TAG, "Track has never played, go to STATE_PAUSED");
                    changeState(STATE_PAUSED);
                    return;
                }

                // Keeps downloading while paused until about 300 s of audio is stored: at 128000
                // bit/s that is 128000 × 300 / 8 = 4,800,000 bytes.
                long cacheSize = stream.bitrate * 300 / 8;
                if (storage.getLength() > cacheSize) {
                    TuneinLogger.debug(TAG, "Cached " + cacheSize + " bytes while StreamPlayer in pause, pause streaming....");
                    changeState(STATE_PAUSED);
                    return;
                }
            }

            if (!writeBuffer()) {
                return;
            }

            final IRadioClient radioClient = this.radioClient;
            if (radioClient == null) {
                TuneinLogger.error(TAG, "Ignore onProcess since mRadioClient is null");
                return;
            }

            try {
                final int bufferSize = radioClient.getBufferSize();
                if (bufferSize > buffer.length) {
                    buffer = new byte[bufferSize];
                }

                bufferLength = this.radioClient.read(buffer, bufferSize);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.error(TAG, "Error reading stream: " + e);
                onStreamError("Error reading stream: " + e);
                return;
            }

            if (bufferLength == -1) {
                onStreamError("Stream ended (-1)");
                return;
            }

            if (System.currentTimeMillis() - lastProgressTime > 1000) {
                if (listener != null) {
                    int progress = -1;
                    // Progress is the stored position as a percentage of storage.getBufferSize(),
                    // sent at most about once a second; while recording it is -1.
                    if (!recording) {
                        progress = (int) (100 * storage.getPosition() / storage.getBufferSize());
                    }
                    listener.onCaching(progress);
                }
                lastProgressTime = System.currentTimeMillis();
            }

            if (!writeBuffer()) {
                return;
            }

            final String artist = radioClient.getArtist();
            final String title = radioClient.getTitle();
            if (!TextUtils.equals(artist, lastArtist) || !TextUtils.equals(title, lastTitle)) {
                lastArtist = artist;
                lastTitle = title;
                TuneinLogger.debug(TAG, "new metadata: " + artist + " - " + title);
                // Metadata is stored only when it changes and at least one of artist or title is
                // non-empty; storage hands it to read() later.
                if (!TextUtils.isEmpty(artist) || !TextUtils.isEmpty(title)) {
                    if (storage != null) {
                        storage.addMetadata(artist, title);
                    }
                }
            }

            updateProperties();
            sendTick();
        }

        // After a (re)connect, checks whether the data just read is already present
        // at the end of the last storage file, so it is not written twice.
        private boolean shouldSkipBuffer() {
            if (!clientOpened) {
                return false;
            }

            if (storage == null) {
                return false;
            }

            if (storage.getPosition() == 0) {
                return false;
            }

            if (bufferLength == 0) {
                return false;
            }

            final List<File> files = storage.getFiles();
            if (files.isEmpty()) {
                return false;
            }

            final File file = files.get(files.size() - 1);
            if (file == null) {
                return false;
            }

            // Only the last 1 MiB of the newest file is searched: for a 3 MiB file the offset is 2
            // MiB and checkSize is 1 MiB; if the file is smaller than the data just read, no check
            // is made.
            final long fileLength = file.length();
            final int bufferLimit = 1024 * 1024;
            int checkSize = (int) Math.min(bufferLimit, fileLength);
            if (checkSize < bufferLength) {
                return false;
            }

            int offset = 0;
            if (fileLength > bufferLimit) {
                offset = (int) (fileLength - bufferLimit);
            }

            FileInputStream inputStream = null;
            // The chunk counts as a duplicate unless Utils.indexOf returns -1; once it is not
            // found, clientOpened is cleared so later chunks are no longer checked, and any read
            // error means write.
            boolean skip = true;
            try {
                final byte[] check = new byte[checkSize];
                inputStream = new FileInputStream(file);
                inputStream.skip(offset);
                inputStream.read(check);
                if (Utils.indexOf(check, Arrays.copyOf(buffer, bufferLength)) == -1) {
                    skip = false;
                }

                if (!skip) {
                    clientOpened = false;
                }
            } catch (Exception e) {
                TuneinLogger.error(TAG, "shouldSkipBuffer() error: " + e.getMessage());
                skip = false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return skip;
        }

        /**
         * Returns false to end the current tick. If storage refuses the data, bufferLength is kept
         * for a retry 3 s later; a duplicate chunk is dropped; an IOException ends streaming with
         * an error.
         */
        private boolean writeBuffer() {
            try {
                if (shouldSkipBuffer()) {
                    TuneinLogger.debug(TAG, "Duplicated data found, skip buffer: " + bufferLength);
                    bufferLength = 0;
                    writePending = false;
                } else {
                    writePending = !storage.write(buffer, bufferLength);
                    if (writePending) {
                        sendTickDelayed(3000);
                        return false;
                    }

                    bufferLength = 0;
                    computeDuration();
                }
            } catch (IOException e) {
                TuneinLogger.error(TAG, "Error writing data to the storage, stop streaming: " + e.toString());
                reportError(App.get().getString(R.string.tunein_error_writing_to_storage));
                return false;
            }

            return true;
        }

        /**
         * Retries without limit. Success resets the attempts and restarts the tick loop. Failure
         * waits attempts × 1000 ms, capped at 15 s (1 s, 2 s, … 15 s), and sends
         * MSG_RECONNECT_STREAM again.
         */
        private void reconnect() {
            TuneinLogger.debug(TAG, "Reconnect: " + reconnectAttempts);

            IRadioClient radioClient;
            try {
                radioClient = RadioClientFactory.create(stream.serverType);
                radioClient.setStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.error(TAG, "Error creating client for stream: " + stream);
                reportError(App.get().getString(R.string.tunein_error_creating_stream_client));
                return;
            }

            try {
                radioClient.connect();
                clientOpened = true;
                reconnectAttempts = 0;
                this.radioClient = radioClient;
                TuneinLogger.debug(TAG, "Reconnect successful");
                sendTick();
            } catch (IOException e) {
                e.printStackTrace();
                TuneinLogger.error(TAG, "Error opening stream: " + stream.name + ": " + e.getMessage());
                reconnectAttempts++;
                int delay = reconnectAttempts * 1000;
                if (delay >= 15000) {
                    delay = 15000;
                }

                TuneinLogger.debug(TAG, "Will try to reopen stream in: " + (delay / 1000) + " seconds");
                postDelayedMessage(MSG_RECONNECT_STREAM, delay);
            }
        }

        /**
         * Marks a break in storage and counts the failure. During the initial opening, from the
         * tenth failure on, it tries the next candidate, starts collecting, waits for collecting,
         * or gives up with an error once collecting is finished. Unless it gives up, it schedules
         * MSG_OPEN_STREAM after attempts × 1000 ms (capped at 15 s), for example 3000 ms on the
         * third failure. After the stream has once opened, retries continue without limit.
         */
        private void onStreamError(String message) {
            TuneinLogger.debug(TAG, "onStreamError: " + message + ": " + title);
            storage.addBreak(message);
            reconnectAttempts++;

            if (initialOpening && reconnectAttempts >= 10) {

                if (!streams.isEmpty()) {
                    TuneinLogger.debug(TAG, "Max number of stream open attempts 10 has reached, but we have more streams to check: " + streams.size());
                    pickStream();
                    reconnectAttempts = 0;
                } else {
                    switch (collectingState) {
                        case NOT_STARTED:
                            TuneinLogger.debug(TAG, "Max number of stream open attempts has reached, but we haven't tried to collect streams, start collecting");
                            startCollecting();
                            break;
                        case COLLECTING:
                            TuneinLogger.debug(TAG, "Max number of stream open attempts has reached, but we're still collecting streams, so do nothing");
                            break;
                        case FINISHED:
                            TuneinLogger.debug(TAG, "Max number of stream open attempts 10 has reached, stop attempting. isInitialOpening: " + initialOpening + ": " + title);
                            reportError(App.get().getString(R.string.tunein_error_opening_stream));
                            return;
                    }
                }
            }

            int delay = reconnectAttempts * 1000;
            if (delay >= 15000) {
                delay = 15000;
            }

            TuneinLogger.debug(TAG, "Will try to reopen stream in: " + (delay / 1000) + " seconds");
            postDelayedMessage(MSG_OPEN_STREAM, delay);
        }

        @Override
        public void onStop() {
            // Removes queued open, reconnect and tick messages so that they do not reach the next
            // state, then closes the client.
            handler.removeMessages(MSG_OPEN_STREAM);
            handler.removeMessages(MSG_RECONNECT_STREAM);
            handler.removeMessages(MSG_TICK);

            if (radioClient != null) {
                radioClient.close();
            }
            radioClient = null;
        }

        @Override
        public int getId() {
            return STATE_STREAMING;
        }
    }

    /**
     * An uninitialised plugin counts as offline.
     */
    private static boolean isOnline() {
        try {
            return Plugin.getInstance().isInternetAvailable();
        } catch (IPlugin.NotInitializedException e) {
            return false;
        }
    }

    private class ClosedState extends BaseState {

        @Override
        public void onMessage(int what, Object obj) {

        }

        /**
         * After teardown the looper is quit so run() returns and the thread ends; with the handler
         * cleared, any later sendMessage goes into pendingMessages, which nothing flushes.
         */
        @Override
        public void onStart() {
            TuneinLogger.debug(TAG, "STATE_CLOSED: " + title);
            doClose();
            track = null;
            handler.getLooper().quit();
            handler = null;
            StationCache.this.interrupt();
        }

        @Override
        public void onTick() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public int getId() {
            return STATE_CLOSED;
        }
    }
}
