// Part of the stand-in for Spotify's streaming engine (see MediaCacheManager): reads one track's audio from the file
// the engine keeps or is still fetching, as far as it has arrived.
package com.telvitor.plugin.spotify.playback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileReader {

    private final File file;
    private final Runnable onClose;
    private RandomAccessFile input;
    private volatile long received;
    private volatile long total = -1;
    private volatile long bitrate;
    private volatile boolean pending;
    private volatile boolean complete;
    private volatile boolean failed;
    private volatile boolean closed;
    private long offset;

    /**
     * A file that is there whole.
     */
    FileReader(File file, long bitrate) {
        this.file = file;
        this.onClose = null;
        this.bitrate = bitrate;
        this.received = file.length();
        this.total = received;
        this.complete = true;
    }

    /**
     * A file the engine is about to fetch; onClose runs when the reader is closed.
     */
    FileReader(File file, long bitrate, Runnable onClose) {
        this.file = file;
        this.onClose = onClose;
        this.bitrate = bitrate;
        this.pending = true;
    }

    File getFile() {
        return file;
    }

    void started(long length, long bitrate) {
        total = length;
        if (bitrate > 0) {
            this.bitrate = bitrate;
        }
        pending = false;
    }

    long received(int bytes) {
        received += bytes;
        return received;
    }

    void finished() {
        total = received;
        complete = true;
    }

    void failed() {
        failed = true;
        pending = false;
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Bytes the audio of ms milliseconds takes; the whole file's size while its bitrate is unknown.
     */
    public long timeToBytes(long ms) {
        if (bitrate > 0) {
            return ms * bitrate / 8000;
        }
        return getDataSize();
    }

    public long getByteRate(long ms) {
        return ms > 0 ? timeToBytes(ms) / ms : 0;
    }

    public long getBitrate() {
        return bitrate;
    }

    public long getDataSize() {
        return total >= 0 ? total : received;
    }

    public long getRemaining() {
        return Math.max(0, received - offset);
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isDownloaded() {
        return complete;
    }

    public boolean isDownloadedPartially() {
        return failed && received > 0;
    }

    /**
     * Bytes read; 0 while more is still coming, -1 at the end of the audio.
     */
    public synchronized int read(byte[] buffer, int position, int length) {
        if (closed) {
            return -1;
        }
        long available = received - offset;
        if (available <= 0) {
            return complete || failed ? -1 : 0;
        }
        int count = (int) Math.min(length, available);
        try {
            if (input == null) {
                input = new RandomAccessFile(file, "r");
            }
            input.seek(offset);
            input.readFully(buffer, position, count);
        } catch (IOException e) {
            return -1;
        }
        offset += count;
        return count;
    }

    public synchronized void seek(long position) {
        offset = Math.max(0, position);
    }

    public synchronized void closeFile() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {
        }
        MediaCacheManager.getInstance().closed(this);
        if (onClose != null) {
            onClose.run();
        }
    }
}
