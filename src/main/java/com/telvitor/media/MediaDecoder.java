/*
 * Implements IDecoder on the platform codec. create() opens the file with MediaExtractor and picks
 * its first audio track. start() configures a MediaCodec for that track's format. Each decode()
 * call feeds at most one compressed sample and drains at most one output buffer into a pending
 * byte array, which is then handed out across as many calls as the caller's buffer size needs. The
 * calls must run create, start, decode and, last, stop; after stop the extractor is released and
 * the instance cannot be used again. resampleTo44100 is a pure helper that uses none of this
 * state.
 */
package com.telvitor.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.telvitor.utils.Logger;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Decodes a local file with the platform's MediaExtractor and MediaCodec to 16-bit PCM. It reads
 * the file itself, so the source bytes handed to decode() are not used.
 */
public class MediaDecoder implements IDecoder {

    private static final String TAG = "MediaDecoder";
    /**
     * Each dequeue waits at most 10 ms, so a decode() call blocks for at most about 20 ms.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int SAMPLE_RATE_44100 = 44100;

    private final MediaExtractor mExtractor;
    private final MediaFormat mFormat;
    private final String mExtension;
    private MediaCodec mCodec;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Set once the end-of-stream input buffer has been queued; no more samples are read after
     * that.
     */
    private boolean mInputDone;
    /**
     * PCM from the last output buffer; bytes before mPendingOffset have already been handed out,
     * and mPendingOffset never exceeds its length.
     */
    private byte[] mPending = new byte[0];
    private int mPendingOffset;

    private MediaDecoder(MediaExtractor extractor, MediaFormat format, String extension) {
        mExtractor = extractor;
        mFormat = format;
        mExtension = extension;
    }

    /**
     * Returns null when the file cannot be read or has no audio track the platform can decode;
     * the caller then uses the native Decoder.
     */
    public static IDecoder create(String path, IMediaStream.StreamMimeType mimeType, String extension) {
        // Returns before any extractor is created, so there is nothing to release.
        if (path == null || !new File(path).canRead()) {
            return null;
        }

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // The first audio track wins; selecting it makes readSampleData return only that
            // track's samples.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    return new MediaDecoder(extractor, format, extension);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Unable to open " + path + " (" + mimeType + "): " + e);
        }
        // Reached on an exception or when the file has no audio track; the extractor is released
        // either way.
        extractor.release();
        return null;
    }

    @Override
    public Info start() {
        // Releases any codec from an earlier start and clears the pending state, so a second start
        // does not leak a codec.
        releaseCodec();
        try {
            mCodec = MediaCodec.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME));
            mCodec.configure(mFormat, null, null, 0);
            mCodec.start();
        } catch (Exception e) {
            // A codec failure throws here instead of returning null, unlike create().
            throw new RuntimeException("Cannot start media decoder", e);
        }

        Info info = new Info(mExtension, "UTF-8");
        info.channels = mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        info.sampleRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Bit rate is 0 when the track format does not give one.
        info.bitRate = mFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? mFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
        return info;
    }

    /**
     * Releases the codec and the file; the decoder cannot be started again.
     */
    @Override
    public void stop() {
        releaseCodec();
        mExtractor.release();
    }

    private void releaseCodec() {
        if (mCodec != null) {
            // The codec is stopped before it is released.
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
        mInputDone = false;
        mPending = new byte[0];
        mPendingOffset = 0;
    }

    /**
     * Fills dst with up to dstBytes of PCM. Returns the number of bytes written, 0 when nothing
     * is ready yet and -1 at the end of the stream.
     */
    @Override
    public int decode(byte[] src, int srcPos, byte[] dst, int dstBytes) {
        // Before start() or after stop() decoding reports end of stream.
        if (mCodec == null) {
            return -1;
        }

        // The loop runs only once every pending byte has been handed out.
        while (mPendingOffset >= mPending.length) {
            if (!mInputDone) {
                // A negative index means no input buffer came free within the timeout; this round
                // then only tries the output side.
                int inIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer in = mCodec.getInputBuffer(inIndex);
                    int size = mExtractor.readSampleData(in, 0);
                    if (size < 0) {
                        // An empty buffer carrying the end-of-stream flag is queued once, after
                        // the extractor runs out of samples.
                        mCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mInputDone = true;
                    } else {
                        // The sample time from the extractor becomes the presentation time;
                        // advance() then moves to the next sample.
                        mCodec.queueInputBuffer(inIndex, 0, size, mExtractor.getSampleTime(), 0);
                        mExtractor.advance();
                    }
                }
            }

            int outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (outIndex >= 0) {
                ByteBuffer out = mCodec.getOutputBuffer(outIndex);
                // Copying the PCM into a fresh array lets the codec buffer be released straight
                // away.
                mPending = new byte[mBufferInfo.size];
                mPendingOffset = 0;
                out.position(mBufferInfo.offset);
                out.get(mPending, 0, mBufferInfo.size);
                mCodec.releaseOutputBuffer(outIndex, false);
                // An end-of-stream buffer that still holds data is returned first; the next call
                // then ends through the try-again branch.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && mPending.length == 0) {
                    return -1;
                }
            } else if (mInputDone && outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return -1;
            } else {
                // Try-again before the input is done, and other negative codes such as a format
                // change, return 0 so the caller calls again.
                return 0;
            }
        }

        // With 4096 pending bytes and dstBytes 1500 this returns 1500, 1500 and 1096, and only the
        // call after that decodes more. Bytes always go to dst from index 0, and src and srcPos
        // are not read.
        int count = Math.min(dstBytes, mPending.length - mPendingOffset);
        System.arraycopy(mPending, mPendingOffset, dst, 0, count);
        mPendingOffset += count;
        return count;
    }

    @Override
    public StreamInfo getStreamInfo(int streamNum) {
        StreamInfo streamInfo = new StreamInfo();
        streamInfo.streamNum = streamNum;
        // The same values start() reports, taken from the selected track's format.
        streamInfo.sampleRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        streamInfo.channels = mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        streamInfo.bitRate = mFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? mFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
        return streamInfo;
    }

    /**
     * Converts srcBytes of 16-bit PCM with the given channel count and sample rate to 44100 Hz
     * stereo by linear interpolation.
     */
    @Override
    public byte[] resampleTo44100(byte[] src, int srcBytes, int channels, int sampleRate) {
        // Invalid parameters give null, whereas no whole frame gives an empty array.
        if (channels < 1 || sampleRate <= 0) {
            return null;
        }
        // A frame is 2 bytes per channel, and a trailing partial frame is dropped: 10 bytes of
        // stereo give 2 frames.
        int inFrames = srcBytes / (2 * channels);
        if (inFrames == 0) {
            return new byte[0];
        }
        // The long product avoids int overflow; 48000 frames at 48000 Hz give 44100, and 1000
        // frames at 22050 Hz give 2000.
        int outFrames = (int) ((long) inFrames * SAMPLE_RATE_44100 / sampleRate);
        byte[] dst = new byte[outFrames * 4];
        for (int i = 0; i < outFrames; i++) {
            // Output frame i sits at input position i × sampleRate / 44100; at 48000 Hz, i = 1
            // gives 1.088, so i0 is 1 and frac is 0.088.
            double pos = (double) i * sampleRate / SAMPLE_RATE_44100;
            int i0 = (int) pos;
            // Clamped so the last output frames interpolate against the final input frame.
            int i1 = Math.min(i0 + 1, inFrames - 1);
            double frac = pos - i0;
            for (int ch = 0; ch < 2; ch++) {
                // Mono is copied to both channels; with more than two channels only the first two
                // are read.
                int inCh = channels == 1 ? 0 : ch;
                int s0 = sample(src, (i0 * channels + inCh) * 2);
                int s1 = sample(src, (i1 * channels + inCh) * 2);
                // The result lies between s0 and s1, so it fits in 16 bits.
                int value = (int) Math.round(s0 + (s1 - s0) * frac);
                // Stored little-endian, the low byte first, 4 bytes per stereo frame.
                dst[(i * 2 + ch) * 2] = (byte) value;
                dst[(i * 2 + ch) * 2 + 1] = (byte) (value >> 8);
            }
        }
        return dst;
    }

    private static int sample(byte[] data, int offset) {
        // The low byte is masked, the high byte is shifted in with its sign, and the short cast
        // keeps 16 bits: bytes 0xFF 0xFF give -1.
        return (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
    }

    @Override
    public void resync() {
        if (mCodec != null) {
            // flush() drops the buffers already queued in the codec, so the output follows the
            // extractor's current position.
            mCodec.flush();
        }
        // Clearing the flag lets input be fed again, even after end of stream was reached.
        mInputDone = false;
        mPending = new byte[0];
        mPendingOffset = 0;
    }

    /**
     * The position is a byte offset into the file; it is turned into a time from the bit rate.
     */
    @Override
    public void seek(int position) {
        int bitRate = mFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? mFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
        // At 128000 bit/s, byte 160000 maps to 160000 × 8 × 1000000 / 128000 = 10000000 µs, that
        // is 10 s; without a bit rate the seek goes to the start.
        long timeUs = bitRate > 0 ? position * 8L * 1000000L / bitRate : 0;
        // Lands on a sync sample near the target, not necessarily on it.
        mExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    /**
     * The platform decoder has no equalizer.
     */
    @Override
    public void setEQ(int type, byte[] data) {
    }
}
