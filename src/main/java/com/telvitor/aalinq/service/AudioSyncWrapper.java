/*
 * ExoPlayer AudioSink that either passes calls to a wrapped sink or, when the media stream reports
 * hardware bulk mode, feeds PCM to the stream's hardware track. The mode is asked of the stream on
 * each call rather than stored. In bulk mode, configure builds a Configuration and sets the track
 * to 44100 Hz, two channels and 16-bit samples. handleBuffer then resamples the input, passes mono
 * input through the channel mapper and copies the bytes into the track, refusing input while the
 * track queue is full. handleBuffer, flush and getCurrentPositionUs share the ended flag, the
 * start-time state, the last presentation time and the pending output, and flush or reset clears
 * them.
 */
package com.telvitor.aalinq.service;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.AuxEffectInfo;
import com.google.android.exoplayer2.audio.SonicAudioProcessor;
import com.google.android.exoplayer2.util.NonNullApi;
import com.google.android.exoplayer2.util.Util;
import com.telvitor.media.HardwareTrack;
import com.telvitor.media.IMediaStream;
import com.telvitor.utils.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;

public class AudioSyncWrapper implements AudioSink {

    private static final String TAG = AudioSyncWrapper.class.getSimpleName();

    /**
     * Receives every call outside bulk mode. It also receives volume, attributes, session, effect,
     * tunneling, skip-silence and format calls in both modes.
     */
    private final AudioSink mDefaultAudioSync;
    /**
     * The track counts as full above three times its minimum data size, and handleBuffer refuses
     * input past that point.
     */
    private static final int MIN_BUFFERS_QUEUE_SIZE_HW = 3;
    /**
     * Fixed track format: setBitRate gets 44100 * 2 * 16 = 1411200.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_SAMPLE_SIZE = 16;
    private static final int DEFAULT_CHANNEL_COUNT = 2;

    /**
     * Set only by configure in bulk mode and cleared by reset. While it is null, handleBuffer
     * returns false and configureAudioProcessors does nothing.
     */
    private Configuration mConfiguration;

    private final SonicAudioProcessor mResampleAudioProcessor;
    private final ChannelMappingAudioProcessor mChannelMappingAudioProcessor;
    private final IMediaStream mMediaStream;
    /**
     * Set by playToEndOfStream and cleared by flush. In bulk mode the sink is ended only once this
     * is set and the track holds no data.
     */
    private boolean mEnded;
    /**
     * First presentation time taken after a flush, clamped to at least 0.
     */
    private long startMediaTimeUs;
    /**
     * Goes from START_NOT_SET to START_IN_SYNC on the first accepted bulk-mode buffer, and flush
     * sets it back.
     */
    private static final int START_NOT_SET = 0;
    private static final int START_IN_SYNC = 1;
    private static final int START_NEED_SYNC = 2;
    private int startMediaTimeState;
    /**
     * Compile-time switch that silences logd.
     */
    private static final boolean LOG_ENABLED = false;

    /**
     * Last value given to setPlaybackParameters; bulk mode returns it as-is instead of asking the
     * wrapped sink.
     */
    private PlaybackParameters mPlaybackParameters;

    /**
     * Copy array for track writes. It is replaced only when a write needs more room, so a
     * 4096-byte write after 2048-byte ones replaces it, and a later 1024-byte write reuses it.
     */
    private byte[] mBuffer;

    /**
     * Processed output the hardware track did not take. Its input is already consumed, so the
     * next call writes this first. Cleared by flush.
     */
    private ByteBuffer mPendingOutput;

    /**
     * Presentation time of the last buffer fully written to the track, which serves as the
     * bulk-mode clock; flush sets it to 0.
     */
    private long mLastPresentationTime;

    /**
     * Fixed record of the bulk-mode format: frame sizes come from the input encoding and channel
     * count, and the output rate is always 44100.
     */
    private static final class Configuration {

        public final boolean isInputPcm;
        public final int inputPcmFrameSize;
        public final int inputSampleRate;
        public final int outputPcmFrameSize;
        public final int outputSampleRate;
        public final int inputChannelCount;
        public final int outputEncoding;
        public final int bufferSize;

        public Configuration(
                boolean isInputPcm,
                int inputPcmFrameSize,
                int inputSampleRate,
                int outputPcmFrameSize,
                int outputSampleRate,
                int inputChannelCount,
                int outputEncoding,
                int bufferSize) {
            this.isInputPcm = isInputPcm;
            this.inputPcmFrameSize = inputPcmFrameSize;
            this.inputSampleRate = inputSampleRate;
            this.outputPcmFrameSize = outputPcmFrameSize;
            this.outputSampleRate = outputSampleRate;
            this.inputChannelCount = inputChannelCount;
            this.outputEncoding = outputEncoding;
            this.bufferSize = bufferSize;
        }

        /**
         * Integer division truncates: at 44100 Hz, 10000 us gives 441 frames.
         */
        public long durationUsToFrames(long durationUs) {
            return (durationUs * outputSampleRate) / C.MICROS_PER_SECOND;
        }

        public long framesToDurationUs(long frameCount) {
            return (frameCount * C.MICROS_PER_SECOND) / outputSampleRate;
        }

        public long inputFramesToDurationUs(long frameCount) {
            return (frameCount * C.MICROS_PER_SECOND) / inputSampleRate;
        }

    }

    /**
     * Both processors are built once and are reconfigured on each bulk-mode configure and flush.
     */
    public AudioSyncWrapper(AudioSink audioSink, IMediaStream mediaStream) {
        this.mDefaultAudioSync = audioSink;
        mMediaStream = mediaStream;
        mResampleAudioProcessor = new SonicAudioProcessor();
        mChannelMappingAudioProcessor = new ChannelMappingAudioProcessor();
        startMediaTimeState = START_NOT_SET;
    }

    private static void logd(String message) {
        if (LOG_ENABLED) Logger.d(TAG, message);
    }

    /**
     * Sets the resampler to turn the input rate into 44100 Hz and sets the mapper at 44100 Hz.
     * Both are flushed so no earlier samples remain. A format they reject is only printed.
     */
    private void configureAudioProcessors() {
        if (mMediaStream.isHWBulkMode()) {
            if (mConfiguration == null) return;
            try {
                mResampleAudioProcessor.setOutputSampleRateHz(DEFAULT_SAMPLE_RATE);
                mResampleAudioProcessor.configure(new AudioProcessor.AudioFormat(mConfiguration.inputSampleRate, mConfiguration.inputChannelCount, mConfiguration.outputEncoding));
                mResampleAudioProcessor.flush();
                // Only mono input gets a map, {0, 0}, which matches handleBuffer using the mapper
                // only for one input channel.
                if (mConfiguration.inputChannelCount == 1) {
                    // mono mode
                    mChannelMappingAudioProcessor.setChannelMap(new int[]{0, 0});
                }
                // The mapper follows the resampler, so its input rate is 44100 rather than the
                // source rate.
                mChannelMappingAudioProcessor.configure(new AudioProcessor.AudioFormat(DEFAULT_SAMPLE_RATE, mConfiguration.inputChannelCount, mConfiguration.outputEncoding));
                mChannelMappingAudioProcessor.flush();
            } catch (AudioProcessor.UnhandledAudioFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls every 3 ms while the hardware is connected and its queue holds more than maxQueueSize
     * minimum sizes, for at most 300 polls, about 0.9 s. It returns true if the queue drained or
     * the hardware disconnected in time, and false on timeout or interrupt.
     */
    private boolean waitForHardwareTrack(float maxQueueSize) {
        int waitTimes = 100 * 3;
        while (true) {
            if (mMediaStream.isHWConnected()
                    && mMediaStream.getHardwareTrack().getDataSize() > HardwareTrack.getMinDataSize() * maxQueueSize
                    && waitTimes > 0) {
                try {
                    Thread.sleep(3, 0);
                } catch (InterruptedException e) {
                    return false;
                }
                waitTimes--;
            } else {
                break;
            }
        }
        return waitTimes > 0;
    }

    @Override
    public boolean supportsFormat(Format format) {
        return mDefaultAudioSync.supportsFormat(format);
    }

    @Override
    public int getFormatSupport(Format format) {
        return mDefaultAudioSync.getFormatSupport(format);
    }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException {
        @C.Encoding int inputEncoding = inputFormat.pcmEncoding;
        int inputChannelCount = inputFormat.channelCount;
        int inputSampleRate = inputFormat.sampleRate;
        logd(String.format(Locale.ENGLISH, "configure(): inputEncoding: %d. inputChannelCount: %d. inputSampleRate: %d",
                inputEncoding, inputChannelCount, inputSampleRate));
        // The wrapped sink is configured in both modes, and an encoding other than 16-bit is only
        // logged.
        mDefaultAudioSync.configure(inputFormat, specifiedBufferSize, outputChannels);

        if (inputEncoding != C.ENCODING_PCM_16BIT)
            Logger.e(TAG, "configure(): unsupported encoding=" + inputEncoding);
        if (mMediaStream.isHWBulkMode()) {
            boolean isInputPcm = Util.isEncodingLinearPcm(inputEncoding);
            // Non-PCM input leaves both frame sizes as C.LENGTH_UNSET. 16-bit stereo gives 2 * 2 =
            // 4 bytes.
            int inputPcmFrameSize =
                    isInputPcm ? Util.getPcmFrameSize(inputEncoding, inputChannelCount) : C.LENGTH_UNSET;
            int outputPcmFrameSize = isInputPcm ? Util.getPcmFrameSize(inputEncoding, inputChannelCount) : C.LENGTH_UNSET;
            mConfiguration = new Configuration(isInputPcm, inputPcmFrameSize, inputSampleRate, outputPcmFrameSize,
                    DEFAULT_SAMPLE_RATE, inputChannelCount, inputEncoding, specifiedBufferSize);

            // The track format does not depend on the input, which is why handleBuffer resamples
            // and maps mono input before writing.
            mMediaStream.getHardwareTrack().setParameters(
                    DEFAULT_SAMPLE_RATE,
                    DEFAULT_CHANNEL_COUNT,
                    DEFAULT_SAMPLE_SIZE);
            mMediaStream.getHardwareTrack().setBitRate(DEFAULT_SAMPLE_RATE * DEFAULT_CHANNEL_COUNT * DEFAULT_SAMPLE_SIZE);

            configureAudioProcessors();
        }
    }

    @NonNullApi
    @Override
    public PlaybackParameters getPlaybackParameters() {
        if (mMediaStream.isHWBulkMode()) return mPlaybackParameters;
        else return mDefaultAudioSync.getPlaybackParameters();
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.mPlaybackParameters = playbackParameters;
        mDefaultAudioSync.setPlaybackParameters(playbackParameters);
    }

    @Override
    public void play() {
        logd("play()");
        if (mMediaStream.isHWBulkMode()) {
            mMediaStream.getHardwareTrack().play();
        } else {
            mDefaultAudioSync.play();
        }
    }

    @Override
    public void handleDiscontinuity() {
        logd("handleDiscontinuity()");
        if (mMediaStream.isHWBulkMode()) {

        } else {
            mDefaultAudioSync.handleDiscontinuity();
        }
    }

    /**
     * Returning false means the buffer was not fully taken and will be offered again. In bulk
     * mode, calls before configure always return false, and an empty buffer counts as taken once
     * no processed output is pending.
     */
    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) throws InitializationException, WriteException {
        if (mMediaStream.isHWBulkMode()) {
            if (mConfiguration == null) return false;

            // Empty input with nothing pending is taken at once, without touching the track.
            if (!buffer.hasRemaining() && mPendingOutput == null)
                return true;

            // Backpressure: while the track is full the buffer is refused without blocking and
            // comes back later.
            if (mMediaStream.getHardwareTrack().getDataSize() > HardwareTrack.getMinDataSize() * MIN_BUFFERS_QUEUE_SIZE_HW)
                return false;

            // The first accepted buffer after a flush sets the start time, and a negative time
            // becomes 0.
            if (startMediaTimeState == START_NOT_SET) {
                startMediaTimeUs = Math.max(0, presentationTimeUs);
                startMediaTimeState = START_IN_SYNC;
            }

            // Leftover processed output goes out before any new input. The caller's buffer is kept
            // in input so the code can later tell it apart from processed output.
            final ByteBuffer input = buffer;
            final ByteBuffer pending = mPendingOutput;
            mPendingOutput = null;
            if (pending != null)
                buffer = pending;

            // Pending output has already been processed, so both processors are skipped for it. If
            // the resampler has no output yet, the call returns false so the caller tries again.
            if (pending == null && mConfiguration.inputSampleRate != DEFAULT_SAMPLE_RATE && mResampleAudioProcessor.isActive()) {
                mResampleAudioProcessor.queueInput(buffer);
                buffer = mResampleAudioProcessor.getOutput();
                if (!buffer.hasRemaining())
                    return false;
            }

            // Mono input then passes through the channel mapper, with the same early return when
            // no output comes yet.
            if (pending == null && mConfiguration.inputChannelCount == 1 && mChannelMappingAudioProcessor.isActive()) {
                mChannelMappingAudioProcessor.queueInput(buffer);
                buffer = mChannelMappingAudioProcessor.getOutput();
                if (!buffer.hasRemaining())
                    return false;
            }

            int remaining = buffer.remaining();
            int handled = 0;

            if (mBuffer == null || mBuffer.length < remaining)
                mBuffer = new byte[remaining];

            // The start position is kept so that after a partial write the buffer moves to just
            // past the bytes the track took.
            int position = buffer.position();
            buffer.get(mBuffer, 0, remaining);
            // A write happens only if the queue drains within the wait or the hardware is gone. On
            // timeout handled stays 0 and the buffer position is restored.
            if (waitForHardwareTrack(MIN_BUFFERS_QUEUE_SIZE_HW)) {
                handled = mMediaStream.getHardwareTrack().write(mBuffer, 0, remaining);
                String message = String.format(Locale.ENGLISH,
                        "handleBuffer(%d): remaining=%d, handled=%b, size=%d",
                        presentationTimeUs, remaining, handled == remaining, mMediaStream.getHardwareTrack().getDataSize());
                if (mConfiguration.inputSampleRate != DEFAULT_SAMPLE_RATE)
                    message += ". Resampling=" + mResampleAudioProcessor.isActive();
                if (mConfiguration.inputChannelCount == 1) {
                    message += ". Channel mapping=" + mChannelMappingAudioProcessor.isActive();
                }
                logd(message);
                // Only a complete write counts as handled and moves the clock read by
                // getCurrentPositionUs.
                if (handled == remaining) {
                    mLastPresentationTime = presentationTimeUs;
                    return true;
                }
            }
            // A negative write result counts as 0 bytes. For example, 4096 remaining and 1024
            // handled from position 0 leaves position 1024 and 3072 bytes to retry.
            buffer.position(position + Math.max(handled, 0));
            // Processor output or leftover output is kept for the next call. When the buffer is
            // the caller's own input, the caller resubmits its remaining bytes.
            if (buffer != input)
                mPendingOutput = buffer;
            return false;
        } else {
            // remaining is read before the wrapped sink handles the buffer, for the log line.
            int remaining = buffer.remaining();
            boolean handled = mDefaultAudioSync.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
            String message = String.format(Locale.ENGLISH,
                    "handleBuffer(%d): remaining=%d, handled=%b",
                    presentationTimeUs, remaining, handled);
            logd(message);
            return handled;
        }
    }

    @Override
    public void playToEndOfStream() throws WriteException {
        logd("playToEndOfStream()");
        // In bulk mode only the processors hear of the end of input. mEnded is set in both modes,
        // but only bulk-mode isEnded reads it.
        if (mMediaStream.isHWBulkMode()) {
            mResampleAudioProcessor.queueEndOfStream();
            mChannelMappingAudioProcessor.queueEndOfStream();
        } else {
            mDefaultAudioSync.playToEndOfStream();
        }
        mEnded = true;
    }

    @Override
    public boolean isEnded() {
        boolean isEnded = mMediaStream.isHWBulkMode() ? mEnded && !hasPendingData() : mDefaultAudioSync.isEnded();
        logd("isEnded(): " + isEnded);
        return isEnded;
    }

    @Override
    public boolean hasPendingData() {
        // In bulk mode, any byte still queued in the hardware track counts as pending.
        return mMediaStream.isHWBulkMode()
                ? mMediaStream.getHardwareTrack().getDataSize() > 0
                : mDefaultAudioSync.hasPendingData();
    }

    @Override
    public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
        mDefaultAudioSync.setSkipSilenceEnabled(skipSilenceEnabled);
    }

    @Override
    public boolean getSkipSilenceEnabled() {
        return mDefaultAudioSync.getSkipSilenceEnabled();
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes) {
        mDefaultAudioSync.setAudioAttributes(audioAttributes);
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
        mDefaultAudioSync.setAudioSessionId(audioSessionId);
    }

    @Override
    public void setAuxEffectInfo(AuxEffectInfo info) {
        mDefaultAudioSync.setAuxEffectInfo(info);
    }

    @Override
    public void enableTunnelingV21() {
        mDefaultAudioSync.enableTunnelingV21();
    }

    @Override
    public void disableTunneling() {
        mDefaultAudioSync.disableTunneling();
    }

    @Override
    public void setVolume(float volume) {
        mDefaultAudioSync.setVolume(volume);
    }

    @Override
    public void pause() {
        logd("pause()");
        if (mMediaStream.isHWBulkMode()) {
            mMediaStream.getHardwareTrack().pause();
        } else {
            mDefaultAudioSync.pause();
        }
    }

    @Override
    public void flush() {
        logd("flush()");
        // Reconfiguring first also flushes both processors. Clearing the start state then lets the
        // next buffer set a new start time.
        if (mMediaStream.isHWBulkMode()) {
            configureAudioProcessors();
            mEnded = false;
            startMediaTimeState = START_NOT_SET;
            mLastPresentationTime = 0;
            mPendingOutput = null;
            mMediaStream.getHardwareTrack().flush();
        } else {
            mDefaultAudioSync.flush();
        }
    }

    @Override
    public void experimentalFlushWithoutAudioTrackRelease() {
        // In bulk mode this runs the same steps as flush.
        if (mMediaStream.isHWBulkMode()) {
            flush();
        } else {
            mDefaultAudioSync.experimentalFlushWithoutAudioTrackRelease();
        }
    }

    @Override
    public void reset() {
        logd("reset()");
        // Flushes, then invalidates the track. Clearing the configuration in both modes makes
        // bulk-mode handleBuffer refuse input until configure runs again.
        if (mMediaStream.isHWBulkMode()) {
            flush();
            mMediaStream.getHardwareTrack().invalidate();
        } else {
            mDefaultAudioSync.reset();
        }
        mConfiguration = null;
    }

    @Override
    public void setListener(Listener listener) {
        // In bulk mode the listener is not passed on.
        if (mMediaStream.isHWBulkMode()) {

        } else {
            mDefaultAudioSync.setListener(listener);
        }
    }

    @Override
    public long getCurrentPositionUs(boolean sourceEnded) {
        // Before the first buffer after a flush this returns Long.MIN_VALUE. After that it is the
        // last fully written time minus 200 ms, floored at 0: 1500000 us gives 1300000, and 150000
        // us gives 0.
        if (mMediaStream.isHWBulkMode()) {
            if (startMediaTimeState == START_NOT_SET) return Long.MIN_VALUE;
            final long INTERLEAVE_BUFFER_SIZE_US = 200000;
            long position = mLastPresentationTime - INTERLEAVE_BUFFER_SIZE_US;
            return position >= 0 ? position : 0;
        }
        else return mDefaultAudioSync.getCurrentPositionUs(sourceEnded);
    }
}
