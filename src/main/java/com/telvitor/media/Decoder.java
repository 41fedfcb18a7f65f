/*
 * Wraps a native audio decoder chosen by a media type string, loading the native library the first
 * time it is needed. createByName asks native code for a format decoder handle and wraps it.
 * start() opens a native decoding context from that handle and the shared Info object. decode,
 * parse, resampleTo44100, resync, seek and setEQ each pass that context handle to native code, and
 * each of them requires the RUNNING state that only a successful start() sets. stop() frees the
 * context and returns to IDLE, and finalize calls stop() so that a context nobody released is
 * still freed.
 */
package com.telvitor.media;

import java.util.NoSuchElementException;

public class Decoder implements IDecoder {

    protected static int STATE_IDLE = 0;
    protected static int STATE_RUNNING = 1;
    /**
     * Static, so one successful load covers every later call to createByName from any instance.
     */
    private static boolean mLibLoaded = false;
    protected int state;
    private Info info;

    /**
     * Format decoder handle from nativeDecoderGetByName. It is non-zero for every constructed
     * Decoder and is reused by each start().
     */
    private long mInputFormatDecoder;
    /**
     * Native decoding context from nativeStart. A value of 0 means no context is open; stop() sets
     * it back to 0.
     */
    private long mDecoderContext;

    protected Decoder(String mediaType, long inputFormatDecoder, String defaultCharset) {
        state = STATE_IDLE;
        info = new Info(mediaType, defaultCharset);

        mInputFormatDecoder = inputFormatDecoder;
        mDecoderContext = 0;
    }

    /**
     * Searches suitable decoder according to provided MIME-type string i.e.
     * 'mp3' 'ape' 'wav' etc. Returns configured decoder on success. and null
     * if there is none configured in the native library
     *
     * @param mimeType input MIME type
     * @param defaultCharset charset used for non-Unicode meta tags
     * @return Decoder interface or null
     */
    public static Decoder createByName(String mimeType, String defaultCharset) {

        if (!mLibLoaded) {
            try {
                System.loadLibrary("aalinqmedia");
            } catch (UnsatisfiedLinkError e) {
                // Without the native library no type has a decoder.
                return null;
            }
        }

        // This line is reached only after the library loaded, because a failed load returns null
        // before it.
        mLibLoaded = true;

        // A result of 0 means native code has no decoder for this type, so the method returns null
        // instead of a Decoder.
        long inputFormatDecoder = nativeDecoderGetByName(mimeType);
        if (inputFormatDecoder != 0) {
            return new Decoder(mimeType, inputFormatDecoder, defaultCharset);
        }

        return null;
    }

    protected static native long nativeDecoderGetByName(String mimeType);

    /*
    (non-Javadoc)
    @see com.telvitor.media.IDecoder#decode(byte[] src, int srcPos, byte[] dst, int dst_bytes)
     */
    @Override
    public int decode(byte[] src, int srcPos, byte[] dst, int dst_bytes) {
        if (state != STATE_RUNNING)
            throw new IllegalStateException();

        // Passes 1 as the full flag; parse() calls the same native entry with 0.
        int decoded = nativeDecode(mDecoderContext, 1, src, srcPos, dst, dst_bytes);
        return decoded;
    }

    protected native int nativeDecode(long dec, int full, byte[] src, int srcPos, byte[] dst, int dst_bytes);

    /*
    (non-Javadoc)
    @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() {
        // Catches any Throwable from stop() and prints it, so finalization itself does not throw.
        try {
            stop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public StreamInfo getStreamInfo(int streamNum) {
        // Checks the context instead of the state. Native code fills the new StreamInfo, and any
        // result other than 1 is reported as a missing stream.
        if (mDecoderContext == 0)
            throw new IllegalStateException();

        StreamInfo streamInfo = new StreamInfo();
        if (nativeGetStreamInfo(mDecoderContext, streamNum, streamInfo) != 1) {
            throw new NoSuchElementException("Stream #" + streamNum + " not found");
        }
        return streamInfo;
    }

    protected native int nativeGetStreamInfo(long dec, int streamNum, StreamInfo streamInfo);

    public int parse(byte[] src, int srcPos, byte[] dst, int dst_bytes) {
        if (state != STATE_RUNNING)
            throw new IllegalStateException();

        // Same native call as decode() but with the full flag 0.
        int parsed = nativeDecode(mDecoderContext, 0, src, srcPos, dst, dst_bytes);
        return parsed;
    }

    protected native void nativeResampleMonoToStereo(long dec, byte[] dst, int dst_bytes);

    /*
    (non-Javadoc)
    @see com.telvitor.media.IDecoder#resampleTo44100(byte[] src, int srcPos, int dst_bytes, int intermediateSampleRate)
     */
    @Override
    public byte[] resampleTo44100(byte[] src, int srcPos, int dst_bytes, int intermediateSampleRate) {
        if (state != STATE_RUNNING)
            throw new IllegalStateException();

        return nativeResampleTo44100(mDecoderContext, src, srcPos, dst_bytes, intermediateSampleRate);
    }

    protected native byte[] nativeResampleTo44100(long dec, byte[] src, int srcPos, int dst_bytes, int intermediateSampleRate);

    /*
    (non-Javadoc)
    @see com.telvitor.media.IDecoder#resync()
     */
    @Override
    public void resync() {
        if (state != STATE_RUNNING)
            throw new IllegalStateException();
        if (mDecoderContext != 0)
            nativeResync(mDecoderContext);
    }

    protected native void nativeResync(long dec);

    /*
    (non-Javadoc)
    @see com.telvitor.media.IDecoder#seek(int position)
     */
    @Override
    public void seek(int position) {
        if (state != STATE_RUNNING)
            throw new IllegalStateException();
        if (mDecoderContext != 0)
            nativeSeek(mDecoderContext, position);
    }

    protected native void nativeSeek(long dec, int position);

    /*
    (non-Javadoc)
    @see com.telvitor.media.IDecoder#setEQ(int type, byte[] data)
     */
    @Override
    public void setEQ(int type, byte[] data) {
        if (state != STATE_RUNNING)
            throw new IllegalStateException();

        // Adds 8 to the caller's type before passing it on; for example, type 2 reaches native
        // code as 10.
        if (mDecoderContext != 0)
            nativeSetEQ(mDecoderContext, 8 + type, data);
    }

    protected native void nativeSetEQ(long dec, int type, byte[] data);

    /*
    (non-Javadoc)
    @see com.telvitor.media.IDecoder#start()
     */
    @Override
    public Info start() {

        // Frees any earlier context first, so calling start() twice does not leave the first
        // native context open.
        stop();

        mDecoderContext = nativeStart(mInputFormatDecoder, info);

        // On failure the state stays IDLE, because stop() has just set it, so the other calls keep
        // throwing IllegalStateException.
        if (mDecoderContext == 0)
            throw new RuntimeException("Cannot start native decoder");

        state = STATE_RUNNING;
        // Returns the same Info instance on every start; it was passed to nativeStart just above.
        return info;
    }

    protected native long nativeStart(long dec, Info info);

    /*
    (non-Javadoc)
    @see com.telvitor.media.IDecoder#stop()
     */
    @Override
    public void stop() {
        if (mDecoderContext != 0) {
            nativeStop(mDecoderContext);
            mDecoderContext = 0;
        }
        state = STATE_IDLE;
    }

    // stop decoding process and release resources
    protected native void nativeStop(long dec);
}
