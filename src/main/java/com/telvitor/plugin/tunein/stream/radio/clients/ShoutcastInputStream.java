/*
 * Strips the metadata blocks that arrive after every metaInterval audio bytes from a stream, so
 * callers read only audio, and parses each block for an artist and title. Every read path goes
 * through read(byte[], int, int), which counts audio bytes in bytesSinceMeta. Once the count
 * reaches metaInterval, that method consumes the length byte and the block before returning.
 * getTitle and getArtist return the parsed values, which keep their last values until a block with
 * a recognised separator arrives.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ShoutcastInputStream extends InputStream {
    private final static String logTag = ShoutcastInputStream.class.getSimpleName();
    /**
     * Tried in this order when decoding metadata; the first one that decodes the bytes without
     * error is used.
     */
    private final static String[] charsets = {
            "utf-8", "cp1251"
    };

    private InputStream source;
    private int metaInterval = 0;
    /**
     * Audio bytes returned since the last metadata block; reset to 0 once a block has been
     * consumed.
     */
    private int bytesSinceMeta = 0;
    private Pattern metaPattern;
    private String title;
    private String artist;

    ShoutcastInputStream(InputStream source, int metaInterval) {
        metaPattern = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");
        this.source = source;
        this.metaInterval = metaInterval;
    }

    private boolean isValidCharset(byte[] data, String charsetName) {
        try {
            // A fresh decoder reports malformed input by throwing, so this fails for bytes that
            // are not valid in the charset; an unknown charset name also lands in the catch.
            Charset.forName(charsetName).newDecoder().decode(ByteBuffer.wrap(data));
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private void readFully(byte[] b) throws IOException {
        int len = b.length;
        int off = 0;

        // A single read may return fewer bytes than asked for, so the loop runs until the array is
        // full.
        while (off < len) {
            int bytesRead = source.read(b, off, len - off);
            if (bytesRead < 0) {
                throw new EOFException();
            }

            off += bytesRead;
        }
    }

    public void close() {
        try {
            source.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        int status = read(b, 0, 1);
        if (status != -1) {
            // Masking gives 0..255, so a byte such as 0xFF is not returned as -1, which would look
            // like the end of the stream.
            status = b[0] & 0xff;
        }

        return status;
    }

    private void parseMetadata(byte[] meta) {
        String metaString = null;
        String charset = null;

        for (String charsetItem : charsets) {
            if (isValidCharset(meta, charsetItem)) {
                charset = charsetItem;
                break;
            }
        }
        TuneinLogger.debug(logTag, "Valid charset: " + charset);
        // Neither charset decoded the block, so title and artist stay unchanged.
        if (charset == null) {
            return;
        }

        try {
            metaString = new String(meta, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            metaString = "";
        }

        TuneinLogger.debug(logTag, "Metastring: " + metaString);

        Matcher matcher;
        Map<String, String> rawMetadata = new HashMap<>();

        // Example: StreamTitle='A - B';StreamUrl='' gives StreamTitle -> A - B and StreamUrl -> an
        // empty string.
        String[] tmpMeta = metaString.split(";");
        for (int i = 0; i < tmpMeta.length; i++) {
            matcher = metaPattern.matcher(tmpMeta[i]);
            if (matcher.find()) {
                rawMetadata.put(matcher.group(1), matcher.group(2));
            }
        }

        if (!rawMetadata.containsKey("StreamTitle")) {
            return;
        }

        String metadataTitle = rawMetadata.get("StreamTitle");
        String[] metadataParts = null;
        // ' - ' is checked before ' || '. The first part becomes the artist and the second the
        // title, and any further parts are ignored. Example: 'Band - Song - Live' gives artist
        // Band and title Song.
        if (metadataTitle.contains(" - ")) {
            metadataParts = metadataTitle.split(" - ");
        } else if (metadataTitle.contains(" || ")) {
            metadataParts = metadataTitle.split(" \\|\\| ");
        }

        if (metadataParts != null) {
            title = "";
            artist = "";

            if (metadataParts.length >= 1) {
                artist = metadataParts[0].trim();
            }

            if (metadataParts.length >= 2) {
                title = metadataParts[1].trim();
            }
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (this.metaInterval == 0) {
            return source.read(b, off, len);
        }

        // Never reads past the next metadata block. Example: with an interval of 16000, 15990
        // bytes already read and len 4096, toRead is 10.
        int toRead = len > metaInterval - bytesSinceMeta ? metaInterval - bytesSinceMeta : len;
        int status = source.read(b, off, toRead);
        bytesSinceMeta += status;

        if (bytesSinceMeta == this.metaInterval) {
            // The byte after each interval gives the block length in 16-byte units. For example, 3
            // means 48 bytes, and 0 means no metadata this time.
            int length = source.read() * 16;
            if (length > 0) {
                byte[] metaArray = new byte[length];
                try {
                    readFully(metaArray);
                } catch (EOFException e) {
                    return -1;
                }
                parseMetadata(metaArray);
            }
            bytesSinceMeta = 0;
        }

        return status;
    }

    public int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    public String getArtist() {
        return artist;
    }
}
