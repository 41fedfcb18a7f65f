/*
 * Wraps an audio body in which the server inserts a metadata block after every metaint audio
 * bytes, returning only the audio and parsing each block for the current artist and title.
 * read(byte[],int,int) caps each read at the bytes left before the next block; when the count
 * reaches metaint it reads a length byte, reads the block fully, decodes it with the first of
 * utf-8 or cp1251 that decodes cleanly, and splits StreamTitle into artist and track. With metaint
 * 0, bytes pass through untouched. getArtist() and getTrack() return null until a title containing
 * a separator has been parsed.
 */
package com.telvitor.plugin.tunein.radio.clients;

import android.support.annotation.NonNull;

import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* package */ class ShoutcastInputStream extends InputStream {
    private static final String TAG = ShoutcastInputStream.class.getSimpleName();
    /**
     * Tried in this order; the first charset that decodes the block without error is used.
     */
    private static final String[] sCharsets = {"utf-8", "cp1251"};
    private InputStream mInputStream;
    private int mMetaint = 0;
    private int mAudioBytesRead = 0;
    /**
     * Matches one key='value' field, e.g. StreamTitle='Artist - Song' gives group 1 StreamTitle
     * and group 2 Artist - Song.
     */
    private Pattern mMetaPattern = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");
    private String mArtist;
    private String mTrack;

    ShoutcastInputStream(InputStream inputStream, int metaint) {
        mInputStream = inputStream;
        mMetaint = metaint;
    }

    /**
     * A decoder from newDecoder() throws on malformed or unmappable input, so returning true means
     * the bytes decode cleanly in that charset.
     */
    private boolean isValidCharset(byte[] metaDataBytes, String charsetName) {
        try {
            Charset charset = Charset.forName(charsetName);
            CharsetDecoder decoder = charset.newDecoder();
            decoder.decode(ByteBuffer.wrap(metaDataBytes));
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    private void parseMeta(byte[] metaDataBytes) {
        String detectedCharset = null;
        for (String charset : sCharsets) {
            if (isValidCharset(metaDataBytes, charset)) {
                detectedCharset = charset;
                break;
            }
        }

        TuneinLogger.d(TAG, "Valid charset: " + detectedCharset);

        // If neither charset fits, the block is dropped and the previous artist and track remain.
        if (detectedCharset == null) {
            return;
        }

        String metaString = "";
        try {
            metaString = new String(metaDataBytes, detectedCharset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        TuneinLogger.d(TAG, "Metastring: " + metaString);

        Map<String, String> metaDataMap = new HashMap<String, String>();
        // Each ';'-separated field that fits the pattern goes into the map, and a later duplicate
        // key overwrites an earlier one.
        String[] parts = metaString.split(";");
        for (int i = 0; i < parts.length; i++) {
            Matcher matcher = mMetaPattern.matcher(parts[i]);
            if (matcher.find()) {
                metaDataMap.put(matcher.group(1), matcher.group(2));
            }
        }


        if (!metaDataMap.containsKey("StreamTitle")) {
            return;
        }

        String streamTitle = metaDataMap.get("StreamTitle");

        // The title is split on " - " or, failing that, " || "; e.g. "Artist - Song" gives artist
        // "Artist" and track "Song", and parts beyond the second are ignored. A title with neither
        // separator leaves the previous values in place.
        String[] titleParts = null;
        if (streamTitle.contains(" - ")) {
            titleParts = streamTitle.split(" - ");
        } else if (streamTitle.contains(" || ")) {
            titleParts = streamTitle.split(" \\|\\| ");
        }

        if (titleParts != null) {
            mArtist = "";
            mTrack = "";
            if (titleParts.length >= 1) {
                mArtist = titleParts[0].trim();
            }
            if (titleParts.length >= 2) {
                mTrack = titleParts[1].trim();
            }
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked; hitting end of stream before
     * the buffer is full throws EOFException.
     */
    private void readFully(byte[] buf) throws IOException {
        int readLen = 0;
        int off = 0;
        while (off < buf.length) {
            readLen = mInputStream.read(buf, off, buf.length - off);
            if (readLen < 0) {
                throw new EOFException();
            }
            off += readLen;
        }
    }

    @Override
    public void close() {
        try {
            mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getArtist() {
        return mArtist;
    }

    public String getTrack() {
        return mTrack;
    }

    @Override
    public int read() throws IOException {
        // Delegates to the block read and masks the byte to 0–255, so only end of stream returns
        // -1.
        byte[] b = new byte[1];
        int ret = read(b, 0, 1);
        if (ret != -1) {
            return b[0] & 0xFF;
        }
        return ret;
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (mMetaint == 0) {
            return mInputStream.read(buffer, byteOffset, byteCount);
        }

        /* Audio data is interleaved with a metadata block every mMetaint bytes */
        int toRead = mMetaint - mAudioBytesRead;
        // E.g. with metaint 16000, 15000 bytes already delivered and a 4096-byte request, at most
        // 1000 bytes are read, so a read never runs into a metadata block.
        int count = toRead < byteCount ? toRead : byteCount;
        int size = mInputStream.read(buffer, byteOffset, count);
        mAudioBytesRead += size;

        if (mAudioBytesRead == mMetaint) {
            // The length byte counts 16-byte units, so 2 means a 32-byte block; 0 means no
            // metadata this interval, and only the counter is reset.
            int metaLen = mInputStream.read() * 16;
            if (metaLen > 0) {
                byte[] metaDataBytes = new byte[metaLen];
                try {
                    readFully(metaDataBytes);
                } catch (EOFException e) {
                    // A block cut short by end of stream is reported to the caller as end of
                    // stream.
                    return -1;
                }

                parseMeta(metaDataBytes);
            }

            // Starts counting the next interval of metaint audio bytes.
            mAudioBytesRead = 0;
        }

        return size;
    }
}
