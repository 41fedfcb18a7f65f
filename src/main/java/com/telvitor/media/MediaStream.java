/*
 * Decodes compressed audio chunks into PCM and sends the result either to an Android AudioTrack
 * or, in USB bulk mode, to a HardwareTrack, while keeping track of the playback position across
 * seeks. setNewTrack must run before write: it picks a decoder, stores the decoder's Info and
 * marks the sample rate unknown, so the first decoded chunk loads channels and rate from that
 * Info. write then rebuilds the AudioTrack when needed, waits until the queue has room and counts
 * the frames written; getPosition and isEmpty compare that count with the playback head. Counters
 * and the AudioTrack reference are shared between threads through volatile fields and synchronized
 * blocks on this instance. Static tables map file extensions and MIME strings to stream types, and
 * stream types to decoder names.
 */
package com.telvitor.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MediaStream implements IMediaStream {
    private final static String TAG = MediaStream.class.getSimpleName();
    /**
     * Keys are extensions without a dot. Both "flac" and "fla" map to one type, as do several AAC
     * container extensions. Lookups are exact and case-sensitive.
     */
    private final static HashMap<String, StreamMimeType> MIME_EXTENSIONS = new HashMap<>();
    private final static HashMap<String, StreamMimeType> MIME_STRINGS = new HashMap<>();
    /**
     * This table has no entry for STREAM_MIME_PCM, so getDecoderType returns null for PCM.
     */
    private final static HashMap<StreamMimeType, String> DECODER_TYPES = new HashMap<>();

    static {
        MIME_EXTENSIONS.put("wma", StreamMimeType.STREAM_MIME_WMA);
        MIME_EXTENSIONS.put("mp3", StreamMimeType.STREAM_MIME_MP3);
        MIME_EXTENSIONS.put("ogg", StreamMimeType.STREAM_MIME_OGG);
        MIME_EXTENSIONS.put("flac", StreamMimeType.STREAM_MIME_FLAC);
        MIME_EXTENSIONS.put("fla", StreamMimeType.STREAM_MIME_FLAC);
        MIME_EXTENSIONS.put("wav", StreamMimeType.STREAM_MIME_WAV);
        MIME_EXTENSIONS.put("aac", StreamMimeType.STREAM_MIME_AAC);
        MIME_EXTENSIONS.put("m4a", StreamMimeType.STREAM_MIME_AAC);
        MIME_EXTENSIONS.put("m4b", StreamMimeType.STREAM_MIME_AAC);
        MIME_EXTENSIONS.put("m4c", StreamMimeType.STREAM_MIME_AAC);

        MIME_STRINGS.put("x-ms-wma", StreamMimeType.STREAM_MIME_WMA);
        MIME_STRINGS.put("audio/x-ms-wma", StreamMimeType.STREAM_MIME_WMA);
        MIME_STRINGS.put("audio/mpeg3", StreamMimeType.STREAM_MIME_MP3);
        MIME_STRINGS.put("audio/mpeg", StreamMimeType.STREAM_MIME_MP3);
        MIME_STRINGS.put("audio/ogg", StreamMimeType.STREAM_MIME_OGG);
        MIME_STRINGS.put("application/ogg", StreamMimeType.STREAM_MIME_OGG);
        MIME_STRINGS.put("audio/flac", StreamMimeType.STREAM_MIME_FLAC);
        MIME_STRINGS.put("audio/wav", StreamMimeType.STREAM_MIME_WAV);
        MIME_STRINGS.put("audio/aac", StreamMimeType.STREAM_MIME_AAC);
        MIME_STRINGS.put("audio/aacp", StreamMimeType.STREAM_MIME_AAC);

        DECODER_TYPES.put(StreamMimeType.STREAM_MIME_WMA, "wma");
        DECODER_TYPES.put(StreamMimeType.STREAM_MIME_MP3, "mp3");
        DECODER_TYPES.put(StreamMimeType.STREAM_MIME_OGG, "ogg");
        DECODER_TYPES.put(StreamMimeType.STREAM_MIME_FLAC, "flac");
        DECODER_TYPES.put(StreamMimeType.STREAM_MIME_WAV, "wav");
        DECODER_TYPES.put(StreamMimeType.STREAM_MIME_AAC, "aac");
    }

    /**
     * Multiplier applied to the platform minimum buffer, used both to size a new AudioTrack and to
     * decide when write may queue more data. The HW value plays the same role against
     * HardwareTrack's minimum data size.
     */
    private final static float MIN_BUFFERS_QUEUE_SIZE = 2.0f;
    private final static int MIN_BUFFERS_QUEUE_SIZE_HW = 3;
    /**
     * setNewTrack sets this marker. write replaces it with the decoder's rate on the first decoded
     * chunk, and getPosition returns 0 while it is set.
     */
    private final static int SAMPLE_RATE_UNKNOWN = -1;
    private final static int SAMPLE_RATE_44100 = 44100;
    private final static int DEFAULT_SAMPLE_SIZE = 16;
    private final static int ROUTE_USB = 1;
    private final static int ROUTE_BLUETOOTH = 2;
    /**
     * Upper limit in bytes on the AudioTrack buffer. It applies only when the limit is above the
     * platform minimum.
     */
    private final static int OPTIMAL_BUFFER_SIZE = 24808;
    /**
     * Number of decoded chunks that write zeroes out after each seek.
     */
    private final static int SKIP_AUDIO_CHUNKS_COUNT = 1;

    private volatile AudioTrack mAudioTrack = null;
    private volatile int mSampleRate;
    /**
     * Counts frames, not bytes, queued to the current output since the output was created or
     * stopped or the track changed. It is compared with the playback head.
     */
    private volatile int mSamplesWritten;
    /**
     * Value of mSamplesWritten captured at the last seek. It is subtracted from the head position
     * so that position counts from the seek point.
     */
    private volatile int mSeekSamplesWritten;
    /**
     * Seek target in milliseconds, added back in getPosition.
     */
    private volatile int mSeekOffset;
    private volatile int mSkipChunksCount;
    private volatile boolean mPlaying;
    private IDecoder mDecoder = null;
    private IDecoder.Info mInfo = null;
    private TrackCategoryItem mTrack = null;
    private boolean mEOF;
    private boolean mIsAudioModeBulk = false;
    private volatile boolean mHWConnected = false;
    private int mRoute = ROUTE_USB;
    /**
     * Size in bytes of mOutData, and also the output limit passed to every decode call.
     */
    static final int OUT_BUFFER_SIZE_DEFAULT = 300800;
    private byte[] mOutData = new byte[OUT_BUFFER_SIZE_DEFAULT];
    private volatile int mChannels = 2;
    private volatile int mBitsPerSample = DEFAULT_SAMPLE_SIZE;
    /**
     * setNewTrack sets this flag so that the next write rebuilds the AudioTrack for the new
     * track's format.
     */
    private volatile boolean mAudioParamsChanged = false;
    private IMediaStream.StreamMimeType[] mHardwareMimeTypesAvailable = null;
    /**
     * Created once in PCM mode and kept for the object's lifetime. In bulk mode setNewTrack
     * changes its type.
     */
    private final HardwareTrack mHardwareTrack = new HardwareTrack(StreamMimeType.STREAM_MIME_PCM);

    /**
     * Returns null for any type without an entry, including PCM.
     */
    public static String getDecoderType(StreamMimeType mime) {
        return DECODER_TYPES.get(mime);
    }

    /**
     * PCM, and any type without a matching string, map to "audio/wav". When several strings share
     * a type, the one returned depends on HashMap iteration order; for example, MP3 yields either
     * "audio/mpeg3" or "audio/mpeg".
     */
    public static String getMimeString(StreamMimeType mime) {
        if (mime == StreamMimeType.STREAM_MIME_PCM) {
            return "audio/wav";
        }
        for (Map.Entry<String, StreamMimeType> e : MIME_STRINGS.entrySet()) {
            if (e.getValue().equals(mime)) {
                return e.getKey();
            }
        }

        return "audio/wav";
    }

    /**
     * Exact, case-sensitive lookup; an unknown extension yields null.
     */
    public static StreamMimeType getMimeTypeByExtension(String ext) {
        return MIME_EXTENSIONS.get(ext);
    }

    public static StreamMimeType getMimeTypeByString(String mime) {
        return MIME_STRINGS.get(mime);
    }

    /**
     * Chooses a decoder for the track and, as a side effect, starts it and stores its Info in
     * mInfo, which seek and write read later. An AAC track gets a MediaDecoder only when the
     * stream service reports the plugin name checked below; a service exception is swallowed and
     * leaves the decoder null. Whenever MediaDecoder yields null, the decoder named by the
     * extension is tried. If that is also null, mInfo becomes null too.
     */
    private IDecoder createDecoder(TrackCategoryItem track) {
        final String trackExtension = track.getExtensionString();

        if (Logger.DEBUG)
            Logger.d(TAG, "creating decoder... " + trackExtension);

        IDecoder decoder = null;

        if (track.getMimeType() == StreamMimeType.STREAM_MIME_AAC) {
            try {
                String currentPluginName = StreamServiceConnection.getService().getCurrentPluginName();
                if (currentPluginName != null && currentPluginName.equals("Local Music"))
                    decoder = MediaDecoder.create(track.getFullPath(), track.getMimeType(), trackExtension);
            } catch (IStreamService.StreamServiceException ignored) {

            }
        } else {
            decoder = MediaDecoder.create(track.getFullPath(), track.getMimeType(), trackExtension);
        }
        if (decoder == null) {
            Logger.d(TAG, "Create standard decoder");
            decoder = Decoder.createByName(trackExtension, "UTF-8");
        } else {
            Logger.d(TAG, "MediaDecoder created");
        }

        mInfo = (decoder != null) ? decoder.start() : null;

        return decoder;
    }

    //将字节转换为采样
    private int calcFramesInSample(final int bytesCount) {
        // Frames equal bits divided by bits per frame. For example, 4096 bytes of 16-bit stereo
        // gives 4096*8/32 = 1024 frames. A zero channel or bit count falls back to 32 bits per
        // frame instead of dividing by zero.
        return (bytesCount * 8) / (mBitsPerSample * mChannels == 0 ? 32 : mBitsPerSample * mChannels);
    }

    /**
     * Builds a new AudioTrack only when none exists or setNewTrack flagged a format change.
     * Otherwise it returns and leaves the current track untouched.
     */
    private void connectAudioTrack() {
        AudioTrack audioTrack = mAudioTrack;
        //没有AudioTrack或音频参数已变化时重新创建
        if (audioTrack == null || mAudioParamsChanged) {
            Logger.d(TAG, "AudioTrack created " + mSampleRate + " " + mBitsPerSample + " " + mChannels);

            // The old track is released before its replacement is built.
            if (audioTrack != null) {
                audioTrack.release();
            }

            // If the platform rejects the current rate, channel mask or encoding, the catch resets
            // the shared format fields to 44100 Hz stereo 16-bit and tries again. An
            // IllegalArgumentException from that second attempt propagates to write, which returns
            // -6.
            try {
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        mSampleRate,
                        mChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,//缓存的通道配置
                        mBitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,//音频缓存的格式
                        getBufferSize(MIN_BUFFERS_QUEUE_SIZE),//缓冲区的字节大小
                        AudioTrack.MODE_STREAM //流，该模式下，如果要播放就需要将音频传给目标
                );


            } catch (IllegalArgumentException ex) {
                // Fallback
                mSampleRate = SAMPLE_RATE_44100;
                mChannels = 2;
                mBitsPerSample = DEFAULT_SAMPLE_SIZE;
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        mSampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        getBufferSize(MIN_BUFFERS_QUEUE_SIZE),
                        AudioTrack.MODE_STREAM
                );
            }


            // A track that failed to initialize is still stored. write and the other callers check
            // its state before using it.
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.play();
            } else {
                Logger.e(TAG, "audioTrack is UNINITIALIZED, track=" + mTrack);
            }

            Logger.d(TAG, "AudioTrack finished " + mSampleRate + " " + mBitsPerSample);

            // The counters reset together with the swap because a fresh AudioTrack's playback head
            // starts at zero.
            synchronized (this) {
                mAudioTrack = audioTrack;
                mAudioParamsChanged = false;
                mSamplesWritten = 0;
                mSeekSamplesWritten = 0;
            }
        }
    }

    /**
     * Multiplies the platform minimum by the multiplier, but drops the multiplier to 1 when the
     * product would exceed the whole track's PCM size. The result is then capped at
     * OPTIMAL_BUFFER_SIZE when the cap is above the minimum, and rounded to a multiple of 4.
     * Example: a minimum of 14144 with multiplier 2 gives 28288, which is capped to 24808; for a
     * track of only 20000 bytes the size stays at 14144.
     */
    private int getBufferSize(float multiplier) {
        final int minBufferSize = getMinAudioBufSize();
        // The track and its duration are read once, and the duration is used only in the log line.
        final TrackCategoryItem track = mTrack;
        //得到即将播放的音频源的播放总时长
        final long duration = track != null ? track.getDuration() : 0;
        final long totalBytes = getTrackSizeTotal();

        float finalMultiplier = multiplier;
        if (totalBytes > 0 && minBufferSize * multiplier > totalBytes) {
            finalMultiplier = 1.0f;
        }
        final float bufferSize = minBufferSize * finalMultiplier;
        float limitedBufferSize = bufferSize;
        if (bufferSize > OPTIMAL_BUFFER_SIZE && OPTIMAL_BUFFER_SIZE > minBufferSize) {
            limitedBufferSize = OPTIMAL_BUFFER_SIZE;
        }
        // Math.round goes to the nearest value, so 14146 becomes round(3536.5)*4 = 3537*4 = 14148.
        final int bufferSizeResult = Math.round(limitedBufferSize / 4f) * 4;//取整为4的倍数
        Logger.d(TAG, String.format(Locale.US, "minBufferSize: %d, expected multiplier: %.1f, expected bufferSize: %d, duration: %d, totalBytes: %d, final multiplier: %.1f, final bufferSize: %d",
                minBufferSize, multiplier, (int) bufferSize, duration, totalBytes, finalMultiplier, bufferSizeResult));

        return bufferSizeResult;
    }

    private int getMinAudioBufSize() {
        return AudioTrack.getMinBufferSize(
                mSampleRate,
                mChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                mBitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * Estimates the PCM bytes for the whole track from its duration in ms. For example, 1000 ms at
     * 44100 Hz in 16-bit stereo gives 44100 * 32 / 8 = 176400. Returns 0 when the duration or any
     * format value is not positive, which includes the -1 rate marker.
     */
    private long getTrackSizeTotal() {
        final TrackCategoryItem track = mTrack;
        final long duration = track != null ? track.getDuration() : 0; // ms
        if (duration > 0 && mSampleRate > 0 && mBitsPerSample > 0 && mChannels > 0) {
            return ((long) (duration * ((float) mSampleRate / 1000.0f)) * (mBitsPerSample * mChannels)) / 8;
        }
        return 0;
    }

    /**
     * Only stops the decoder; callers clear or replace mDecoder afterwards.
     */
    private void releaseDecoder() {
        Logger.d(TAG, "releasing decoder...");
        final IDecoder decoder = mDecoder;
        if (decoder != null)
            decoder.stop();

        Logger.d(TAG, "releasing decoder done...");
    }

    /**
     * The three format fields are updated together under the lock. The HardwareTrack is informed
     * only while hardware is connected, and its setter takes the rate first, then the channels.
     */
    private void setParameters(int channelsCount, int sampleRate, int bitsPerSample) {
        synchronized (this) {
            mChannels = channelsCount;
            mSampleRate = sampleRate;
            mBitsPerSample = bitsPerSample;
        }
        if (mHWConnected) {
            mHardwareTrack.setParameters(sampleRate, channelsCount, bitsPerSample);
        }
    }

    //等待AudioTrack可以继续写入数据
    private boolean waitForAudioTrack(AudioTrack track, float multiplier) {
        //计算最小缓冲区的采样帧数
        final float framesInMinBuf = calcFramesInSample(getMinAudioBufSize());

        // The longest wait in ms equals the playing time of one minimum buffer. For example, 3536
        // frames at 44100 Hz gives 80 ms, which is about 16 sleeps of 5 ms.
        int maxAudioTrackPause = (int) (framesInMinBuf / mSampleRate * 1000.0f); // to ms

        // Returns false at once, without writing, when the track is not playing, for example after
        // pause.
        while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            final int headPosition;
            try { // just ignore if AudioTrack throws an exception
                headPosition = track.getPlaybackHeadPosition();
            } catch (Exception e) {
                return false;
            }
            // This is the number of frames queued but not yet played. write may proceed once fewer
            // than multiplier minimum buffers remain; with the example above and multiplier 2,
            // that is 7072 frames.
            int difference = mSamplesWritten - headPosition;
            //已写入但未播放的采样少于阈值时，可以继续写入
            if (difference < Math.round(framesInMinBuf * multiplier)) {
                return true;
            }

            try {
                Thread.sleep(5, 0);
            } catch (InterruptedException ex) {
                return false;
            }
            // Once the time budget is spent, the method returns true anyway, so the caller writes
            // instead of waiting on a head that does not move.
            maxAudioTrackPause -= 5;
            if (maxAudioTrackPause <= 0) {
                Logger.d(TAG, "waitForAudioTrack(): Track is playing but something is wrong, ask to push some data in");
                return true;
            }
        }

        return false;
    }

    //等待硬件播放轨道
    private boolean waitForHardwareTrack(float multiplier) {
        // Polls every 3 ms, up to 300 times (about 900 ms), while the hardware queue holds more
        // than multiplier times its minimum. Returns true if the loop ends with tries left for any
        // reason, including disconnection, pause or an unknown rate. Returns false on timeout or
        // interruption.
        int wait = 300;
        //当缓存区的数据达到一定的程度时不会再去往缓冲区写数据
        while (mHardwareTrack.getDataSize() > HardwareTrack.getMinDataSize() * multiplier && mHWConnected && mPlaying && mSampleRate > 0 && wait > 0) {
            try {
                Thread.sleep(3, 0);
                --wait;
            } catch (InterruptedException ex) {
                return false;
            }
        }
        return wait > 0;
    }

    public void connectHardware() {
        // The connection flag feeds isHWBulkMode, which decides where write sends data and where
        // getPosition reads from.
        mHWConnected = true;
        mHardwareTrack.connect();
    }

    public void disconnectHardware() {
        mHWConnected = false;
        mHardwareTrack.disconnect();
    }

    /**
     * Sets the AudioTrack volume to 0.15 while enabled and back to 1.0 otherwise. The
     * HardwareTrack is not affected.
     */
    public void ducking(boolean enable) {
        //同步代码块
        synchronized (this) {
            final AudioTrack audioTrack = mAudioTrack;
            if (audioTrack != null && audioTrack.getState() == android.media.AudioTrack.STATE_INITIALIZED) {
                if (enable) {
                    audioTrack.setVolume(.15f);
                } else {
                    audioTrack.setVolume(1.0f);
                }
            }
        }
    }

    @Override
    public int getAudioSessionId() {
        //会话id
        final AudioTrack audioTrack = mAudioTrack;
        // Returns -1 when no AudioTrack has been built yet.
        return audioTrack != null ? audioTrack.getAudioSessionId() : -1;
    }

    @Override
    public IMediaStream.StreamMimeType getAvailableMimeFormat(IMediaStream.StreamMimeType mimeType) {
        // Returns the requested type only when bulk mode is on, the route is USB and the hardware
        // listed that type. In every other case the stream is sent as decoded PCM. Unlike
        // isHWBulkMode, this check ignores the connection flag.
        final IMediaStream.StreamMimeType[] hardwareMimeTypesAvailable = mHardwareMimeTypesAvailable;
        if (hardwareMimeTypesAvailable != null && mIsAudioModeBulk && mRoute == ROUTE_USB) {
            for (IMediaStream.StreamMimeType type : hardwareMimeTypesAvailable) {
                if (type == mimeType) {
                    return mimeType;
                }
            }
        }

        return IMediaStream.StreamMimeType.STREAM_MIME_PCM;
    }

    @Override
    public HardwareTrack getHardwareTrack() {
        return mHardwareTrack;
    }

    @Override
    public long getPosition() { //milliseconds
        // Milliseconds since track start: frames played since the last seek divided by frames per
        // ms, plus the seek offset. Example: head 132300, snapshot 44100, rate 44100 Hz gives
        // 88200 / 44.1 = 2000 ms, and with a 30000 ms offset the result is 32000. Before the first
        // decoded chunk the rate is -1, and 0 is returned.
        if (mSampleRate != SAMPLE_RATE_UNKNOWN) {
            //硬件批量模式时由硬件轨道提供位置
            if (isHWBulkMode()) {
                return mHardwareTrack.getPositionMS();
            } else if (mSampleRate != 0) {
                AudioTrack audioTrack = mAudioTrack;
                //要求状态为STATE_INITIALIZED
                if (audioTrack != null && audioTrack.getState() == android.media.AudioTrack.STATE_INITIALIZED) {
                    return (long) (((audioTrack.getPlaybackHeadPosition() - (long) mSeekSamplesWritten) / ((float) mSampleRate / 1000.0f)) + mSeekOffset);
                }
            }
        }
        return 0;
    }


    @Override
    public void invalidate() {
        mHardwareTrack.invalidate();
    }

    @Override
    public boolean isEOF() {
        return mEOF;
    }

    /**
     * 判断缓存区的数据是否为空
     * 1.当不被播放的时候肯定代表没有数据
     * 2.当前播放位置已到达写入的采样位置时代表数据已播放完
     */
    @Override
    public boolean isEmpty() {
        // A paused or stopped stream counts as empty whatever data is still queued.
        if (!mPlaying)
            return true;

        if (isHWBulkMode()) {
            return mHardwareTrack.getDataSize() == 0;
        } else {
            synchronized (this) {
                AudioTrack audioTrack = mAudioTrack;
                if (audioTrack != null
                        && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    final int pos = audioTrack.getPlaybackHeadPosition();
                    Logger.d(TAG, String.format(Locale.ENGLISH, "isEmpty(): %s. Samples written: %d, position: %d, mSamplesWritten - position = %d",
                            pos > 0 && mSamplesWritten <= pos, mSamplesWritten, pos, mSamplesWritten - pos));
                    if (pos == 0) {
                        // A head still at 0 normally means the stream is not empty. The exception
                        // is a track whose estimated PCM size is smaller than one minimum buffer,
                        // which is reported empty at once.
                        final int minBufferSize = getMinAudioBufSize();
                        final long totalBytes = getTrackSizeTotal();
                        //判断音频是不是太短
                        if (totalBytes > 0 && minBufferSize > totalBytes) {
                            Logger.d(TAG, String.format(Locale.ENGLISH, "Track is too short. minBufferSize = %d, totalBytes = %d", minBufferSize, totalBytes));
                            return true;
                        }
                    }
                    //当已经写入的数据播放完了缓存区也就为空
                    return pos > 0 && mSamplesWritten <= pos;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isHWBulkMode() {
        return mHWConnected && mIsAudioModeBulk && mRoute == ROUTE_USB;
    }

    @Override
    public boolean isHWConnected() {
        return mHWConnected;
    }

    @Override
    public boolean isValid() {
        // Unlike most callers, this accepts any state except uninitialized.
        return mAudioTrack != null && mAudioTrack.getState() != android.media.AudioTrack.STATE_UNINITIALIZED;
    }

    @Override
    public void pause() {
        Logger.d(TAG, "pause " + (isHWBulkMode() ? "BULK HW" : ""));
        //设置当下未在播放
        mPlaying = false;
        // mPlaying is already false at this point, which also ends a waitForHardwareTrack loop on
        // the writing thread.
        if (isHWBulkMode()) {
            mHardwareTrack.pause();
        } else {
            synchronized (this) {
                AudioTrack audioTrack = mAudioTrack;
                //要求AudioTrack的状态为已初始化，且未处于暂停状态
                if (audioTrack != null && audioTrack.getState() == android.media.AudioTrack.STATE_INITIALIZED) {
                    // An already paused track is not paused again. An IllegalStateException is
                    // logged, not rethrown.
                    if (audioTrack.getPlayState() != android.media.AudioTrack.PLAYSTATE_PAUSED) {
                        try {
                            audioTrack.pause();
                        } catch (IllegalStateException ex) {
                            Logger.e(MediaStream.class.getSimpleName(), ex.getMessage(), ex);
                        }
                    }
                }
            }
        }
        Logger.d(TAG, "pause done");
    }

    @Override
    public void play() {
        Logger.d(TAG, "play");
        if (isHWBulkMode()) {
            mHardwareTrack.play();
        } else {
            synchronized (this) {
                AudioTrack audioTrack = mAudioTrack;
                if (audioTrack != null && audioTrack.getState() != android.media.AudioTrack.STATE_UNINITIALIZED) {
                    // Volume is restored to full before resuming; the nested lock on this is
                    // reentrant. mPlaying is set even when no track exists yet.
                    ducking(false);
                    audioTrack.play();
                }
            }
        }
        //设置当前为正在播放
        mPlaying = true;
        Logger.d(TAG, "play done");
    }

    /**
     * 释放音频流
     */
    @Override
    public void release() {
        Logger.d(TAG, "release");
        mHardwareTrack.release();
        //同步代码块
        synchronized (this) {
            final AudioTrack audioTrack = mAudioTrack;
            // After release the output buffer is gone, so write decodes nothing and returns 0.
            // setNewTrack installs a decoder but does not restore mOutData.
            mAudioTrack = null;
            mSamplesWritten = 0;
            mSeekSamplesWritten = 0;
            if (audioTrack != null) {
                audioTrack.release();
            }
        }
        releaseDecoder();
        mDecoder = null;
        mInfo = null;
        mTrack = null;
        mOutData = null;

        Logger.d(TAG, "release done");
    }

    /**
     * Maps the millisecond offset to a byte offset, treating the bytes after the header as spread
     * evenly over the duration. Example: header 1000, size 5001000, duration 250000 ms and offset
     * 50000 give 1000 + 5000000/250000*50000 = 1001000. Without Info the seek goes to byte 0;
     * without a known duration it goes to just past the header.
     */
    @Override
    public long seek(int offset) {
        if (isHWBulkMode()) {
            mHardwareTrack.seek(offset);
        }
        final IDecoder.Info info = mInfo;
        final TrackCategoryItem track = mTrack;
        long skipHeaderBytes = 0;
        if (info != null) {
            skipHeaderBytes = info.getHeaderLength();
            if (track != null && track.getDuration() > 0) {
                skipHeaderBytes = (long) (skipHeaderBytes + (float) (track.getSize() - info.getHeaderLength()) / (float) track.getDuration() * (float) offset);
                Logger.d(TAG, String.format(Locale.ENGLISH, "seek(). size: %d, headerLength: %d, duration: %d, offset: %d, result: %d",
                        track.getSize(), info.getHeaderLength(), track.getDuration(), offset, skipHeaderBytes));
            }
        }

        synchronized (this) {
            mSeekOffset = offset;
            // The snapshot makes getPosition count frames from here, and the skip count makes
            // write silence the next decoded chunk.
            mSeekSamplesWritten = mSamplesWritten;
            //这里会导致跳过一块数据
            mSkipChunksCount = SKIP_AUDIO_CHUNKS_COUNT;
        }

        final IDecoder decoder = mDecoder;
        if (decoder != null) {
            // The decoder's resync runs before its seek.
            decoder.resync();
            decoder.seek((int) skipHeaderBytes);
        }

        return skipHeaderBytes;
    }

    public void selectBluetoothRoute() {
        mRoute = ROUTE_BLUETOOTH;
    }

    public void selectUSBRoute() {
        mRoute = ROUTE_USB;
    }

    @Override
    public void setAudioModeBulk(boolean audioModeBulk) {
        mIsAudioModeBulk = audioModeBulk;
    }

    @Override
    public void setEOF(boolean eof) {
        mEOF = eof;
    }

    @Override
    public void setHardwareMediaTypes(StreamMimeType[] messageMediaTypes) {
        mHardwareMimeTypesAvailable = messageMediaTypes;
    }

    //设置新的音乐源
    @Override
    public void setNewTrack(TrackCategoryItem track) {
        // In bulk mode the write counters reset here, and the hardware type is chosen now from the
        // track's own type.
        final StreamMimeType originalMimeType = track.getMimeType();
        mTrack = track;
        if (isHWBulkMode()) {
            synchronized (this) {
                mSamplesWritten = 0;
                mSeekSamplesWritten = 0;
            }
            StreamMimeType mimeType = getAvailableMimeFormat(originalMimeType);
            mHardwareTrack.setMimeType(mimeType);
        }
        synchronized (this) {
            mAudioParamsChanged = true;
            // The rate marker and the change flag make the next decoded chunk reload the format
            // from the new decoder's Info and rebuild the AudioTrack.
            mSampleRate = SAMPLE_RATE_UNKNOWN;
            mSeekOffset = 0;
            mSkipChunksCount = 0;
        }
        releaseDecoder();
        // createDecoder also replaces mInfo.
        mDecoder = createDecoder(track);
        mEOF = false;
    }


    @Override
    public void stop() {
        Logger.d(TAG, "stop");
        mHardwareTrack.stop();
        // The counters reset under the lock together with mPlaying, so position restarts from 0
        // until the next seek.
        synchronized (this) {
            final AudioTrack audioTrack = mAudioTrack;
            if (audioTrack != null && audioTrack.getState() == android.media.AudioTrack.STATE_INITIALIZED) {
                // flush discards queued data only while the AudioTrack is paused or stopped, which
                // is why pause comes first.
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
            }
            mPlaying = false;
            mSeekOffset = 0;
            mSamplesWritten = 0;
            mSeekSamplesWritten = 0;
        }
        Logger.d(TAG, "stop done");
    }

    @Override
    public int write(byte[] buffer, int length) {
        // Returns the bytes accepted by the output, 0 when nothing was written or resampling
        // failed, -6 when no AudioTrack could be built, or the decoder's own result when it
        // produced no bytes. Input reaches the decoder only when both the decoder and the output
        // buffer exist.
        int written = 0, bytesDecoded = 0;
        /**
         * 1.buffer:要写入的字节数据
         * 2.length:数据的长度
         * 3.mOutData:解码后的字节数组
         * 4.OUT_BUFFER_SIZE_DEFAULT:解码输出缓冲区的大小
         */
        final IDecoder decoder = mDecoder;
        byte[] outBytes = mOutData;
        if (decoder != null && outBytes != null) {
            /**
             * 返回解码后的字节数
             * buffer:要解码的字节数据
             * length:要解码的数据长度
             * outBytes:解码后的字节数组
             * OUT_BUFFER_SIZE_DEFAULT:解码输出缓冲区的大小
             */
            bytesDecoded = decoder.decode(buffer, length, outBytes, OUT_BUFFER_SIZE_DEFAULT);
        }

        if (bytesDecoded > 0) {
            //采样率未知时，用解码器信息设置采样率、通道数和采样大小
            if (mSampleRate == SAMPLE_RATE_UNKNOWN) {
                // Channels and rate come from the decoder Info, but the sample size is always 16
                // bits.
                setParameters(mInfo.getChannels(), mInfo.getSampleRate(), DEFAULT_SAMPLE_SIZE);
            }

            //seek之后需要跳过的数据块
            if (mSkipChunksCount > 0) {
                synchronized (this) {
                    // The silenced chunk is still written, as zeros, so the frame counter advances
                    // by its length.
                    --mSkipChunksCount;
                }
                //将解码后的字节数组里面的数据置为零（静音）
                for (int i = 0; i < bytesDecoded; ++i) {
                    outBytes[i] = 0;
                }
            }
            /**
             * 硬件批量模式下写入硬件轨道
             */
            if (isHWBulkMode()) {
                // The hardware path is fed at 44100 Hz. Any other rate, or mono data, is passed
                // through the decoder's resampleTo44100, and a null result drops the chunk and
                // returns 0.
                if (mSampleRate != SAMPLE_RATE_44100 || mChannels == 1) {
                    /**
                     * bytesDecoded:字节长度
                     * mChannels:通道
                     * 得到重采样为44100的字节数组
                     */
                    final byte[] resampledOutData = decoder.resampleTo44100(outBytes, bytesDecoded, mChannels, mSampleRate);
                    if (resampledOutData == null) {
                        return 0;
                    }
                    bytesDecoded = resampledOutData.length;
                    outBytes = resampledOutData;
                }
                // On timeout nothing is written and written stays 0. The bitrate is updated only
                // after a write attempt.
                if (waitForHardwareTrack(MIN_BUFFERS_QUEUE_SIZE_HW)) {
                    TrackCategoryItem track = mTrack;
                    written = mHardwareTrack.write(outBytes, 0, bytesDecoded);
                    if (track != null) {
                        mHardwareTrack.setBitRate(track.getBitRate());
                    }
                }
            } else {
                try {
                    // Rebuilds the track if the format changed. The catch covers the second
                    // attempt made inside connectAudioTrack.
                    connectAudioTrack();
                } catch (IllegalArgumentException ex) {
                    return -6;
                }
                synchronized (this) {
                    final AudioTrack audioTrack = mAudioTrack;
                    // The wait happens inside the lock, so pause, stop, release and isEmpty block
                    // until it ends.
                    if (audioTrack != null
                            && audioTrack.getState() == android.media.AudioTrack.STATE_INITIALIZED
                            // wait while buffer will be less than min. allowed size and track playing
                            && waitForAudioTrack(audioTrack, MIN_BUFFERS_QUEUE_SIZE)
                            ) {
                        // write non-blocking
                        written = audioTrack.write(outBytes, 0, bytesDecoded);
                    }
                }
            }
            synchronized (this) {
                // Short writes are only logged. Frames are counted from what the output accepted;
                // for example, 4096 bytes of 16-bit stereo adds 1024.
                if (written != bytesDecoded) {
                    Logger.e(TAG, "Bytes written: " + written + ", bytes decoded: " + bytesDecoded);
                }
                //累加已写入的采样帧数
                mSamplesWritten += calcFramesInSample(written);
                return written;
            }
        }
        // Reached when the decoder produced 0 or a negative value, or when there was no decoder or
        // buffer to decode into.
        return bytesDecoded;
    }
}
