/*
 * Keeps one station's audio buffer together with two position-indexed side lists: metadata records
 * (artist and title) and stream breaks (labels). The constructor opens a FileBuffer and reloads
 * both lists from per-station files in the storage directory. addMetadata and addBreak stamp new
 * entries with the buffer's total written length and rewrite their file. After each successful
 * write, both lists are shifted back by the bytes the buffer trimmed. Each read picks the current
 * metadata and reports the breaks crossed in the bytes just read. Both lists are guarded by
 * locking the list objects themselves, which Utils also locks while scanning.
 */
package com.telvitor.plugin.tunein.stream;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class StreamStorage {
    private static final String TAG = StreamStorage.class.getSimpleName();

    /**
     * Replaced by loadBreaks in the constructor; after that, this same list object is the lock for
     * addBreak, advanceBreaks and Utils.collectBreaks.
     */
    private List<StreamBreak> breaks = new ArrayList<>(0);
    private List<Metadata> metadataList = new ArrayList<>(0);
    /**
     * Set only by read; it stays null until a read ends at or beyond some record's timestamp, and
     * applyMetadata does nothing while it is null.
     */
    private Metadata currentMetadata = null;

    // Storage dir
    private File directory;

    // Station Id
    private int id;

    // Backing file buffer
    private FileBuffer buffer;

    // Number of trimmed bytes
    private long pendingBytes;

    /**
     * Load IOExceptions are caught and logged, so a missing or corrupt side file leaves that list
     * empty; an IOException thrown from here comes from the FileBuffer constructor.
     */
    StreamStorage(File dir, int id, long size) throws IOException {
        this.directory = dir;
        this.id = id;
        this.buffer = new FileBuffer(dir, id, size);
        loadMetadata();
        loadBreaks();
    }

    private void loadMetadata() {
        FileInputStream fis = null;
        try {
            File file = new File(directory, Metadata.getMetaFileName(this.id));
            if (file.exists()) {
                fis = new FileInputStream(file);
                // The initial empty list is replaced only when the whole parse succeeds; an
                // IOException partway through keeps the empty list.
                metadataList = Utils.readMetadata(fis);
                TuneinLogger.debug(TAG, "Load meta ok, id: " + this.id + ", size: " + metadataList.size());
            } else {
                TuneinLogger.debug(TAG, "No meta file: " + this.id);
            }
        } catch (IOException e) {
            TuneinLogger.debug(TAG, "Loading meta failed: " + this.id);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private void loadBreaks() {
        FileInputStream fis = null;
        try {
            File file = new File(directory, StreamBreak.getBreakFileName(id));
            if (file.exists()) {
                fis = new FileInputStream(file);
                breaks = Utils.readBreaks(fis);
                TuneinLogger.debug(TAG, "Load breaks ok, id: " + id + ", size: " + breaks.size());
            } else {
                TuneinLogger.debug(TAG, "No stream breaks file: " + id);
            }
        } catch (IOException e) {
            TuneinLogger.debug(TAG, "Loading stream breaks failed: " + id);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private void deleteMetadataFile() {
        File file = new File(directory, Metadata.getMetaFileName(this.id));
        file.delete();
    }

    private void deleteBreaksFile() {
        File file = new File(directory, StreamBreak.getBreakFileName(this.id));
        file.delete();
    }

    private void saveMetadata() {
        TuneinLogger.debug(TAG, "Try to save meta: " + this.id);
        FileOutputStream fos = null;
        try {
            // An empty list writes nothing, so an existing file is neither truncated nor removed.
            if (metadataList.size() > 0) {
                File file = new File(directory, (Metadata.getMetaFileName(this.id)));
                // append is false, so the file is truncated and holds exactly the current list
                // after the write.
                fos = new FileOutputStream(file, false);
                Utils.writeMetadata(metadataList, fos);
            }
        } catch (IOException e) {
            TuneinLogger.error(TAG, e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignored) {

                }
            }
        }
    }

    private void saveBreaks() {
        TuneinLogger.debug(TAG, "Try to save breaks: " + this.id);
        FileOutputStream fos = null;
        try {
            if (breaks.size() > 0) {
                File file = new File(directory, (StreamBreak.getBreakFileName(this.id)));
                fos = new FileOutputStream(file, false);
                Utils.writeBreaks(breaks, fos);
            }
        } catch (IOException e) {
            TuneinLogger.error(TAG, e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignored) {

                }
            }
        }
    }

    /**
     * Only the buffer is closed; neither list is written here.
     */
    public void close() {
        TuneinLogger.debug(TAG, "close()");
        if (buffer != null) {
            buffer.close();
        }
    }

    void seek(long position) throws IOException {
        buffer.seek(position);
    }

    void setMaxSize(long maxSize) {
        buffer.setMaxSize(maxSize);
    }

    List<File> getFiles() {
        return buffer.getCacheFiles();
    }

    long getBufferSize() {
        return buffer.getMaxSize();
    }

    public Metadata getMetadata() {
        return currentMetadata;
    }

    /**
     * This is the buffer's total written length, the same value used to stamp new metadata and
     * breaks.
     */
    public long getPosition() {
        return buffer.getTotalLength();
    }

    /**
     * Trims are batched: trimmed byte counts accumulate in pendingBytes, and timestamps are
     * reduced only once the total passes 16000. Between batches, timestamps have not yet been
     * reduced by up to 16000 trimmed bytes.
     */
    private void trimMetadata(long bytes) {
        synchronized (metadataList) {
            // Move metadata records on buffer size
            pendingBytes += bytes;

            // Time to actual trim
            if (pendingBytes > 16000) {
                int firstToKeep = 0;

                // Update metadata time stamp
                for (int i = 0; i < metadataList.size(); i++) {
                    // Find first to keep
                    Metadata m = metadataList.get(i);
                    // Example: with pendingBytes 20000 and timestamps 5000, 15000, 30000, entry 0
                    // goes negative and clamps to 0. Its successor's 15000 - 20000 is also at or
                    // below 0, so the flag is set. Entry 1 then clamps too, and entry 2 becomes
                    // 10000. The head is dropped, leaving 0 and 10000.
                    m.timestamp -= pendingBytes;
                    if (m.timestamp < 0) {
                        m.timestamp = 0;

                        // If next metadata already valid use it
                        Metadata n = null;
                        try {
                            // The successor has not been reduced yet at this point, so it is
                            // tested with pendingBytes subtracted; on the last entry get throws
                            // and n stays null.
                            n = metadataList.get(i + 1);
                        } catch (IndexOutOfBoundsException ignore) {

                        }
                        if (n != null && (n.timestamp - pendingBytes <= 0)) {
                            firstToKeep = 1;
                        }
                    }
                }

                // Remove old meta
                if (firstToKeep > 0) {
                    // Only the head is removed per batch, even when several entries clamped to 0;
                    // the others stay at 0 and may be removed in later batches. The file is
                    // rewritten only here, so reduced timestamps reach disk only when a record is
                    // dropped.
                    metadataList.remove(0);
                    saveMetadata();
                }

                // Drop counter
                pendingBytes = 0;
            }
        }
    }

    // Update breaks on buffer trim
    private void advanceBreaks(long offset) {
        // Unlike metadata, breaks shift at once by the full offset. A break pushed below 0 is
        // removed through the iterator so the loop does not throw ConcurrentModificationException,
        // and the file is rewritten after each removal.
        synchronized (breaks) {
            for (Iterator<StreamBreak> iterator = breaks.iterator(); iterator.hasNext(); ) {
                StreamBreak streamBreak = iterator.next();
                streamBreak.position -= offset;
                if (streamBreak.position < 0) {
                    iterator.remove();
                    saveBreaks();
                }
            }
        }
    }

    /**
     * Returns the buffer's available bytes, unlike getPosition, which returns the total written
     * length.
     */
    public long getLength() {
        return buffer.getAvailableBytes();
    }

    /**
     * Only files change here: the cache files are renamed and both side files are deleted, while
     * metadataList, breaks and currentMetadata keep their in-memory contents.
     */
    void reset(String newName) {
        buffer.renameCacheFiles(newName);
        deleteMetadataFile();
        deleteBreaksFile();
    }

    /**
     * Read offsets are taken before and after the buffer read. The later offset selects the
     * current metadata, and the pair bounds the breaks copied into splits as offsets relative to
     * the read start. When read is negative, currentMetadata and splits are left as they were.
     */
    public int read(byte[] data, final int[] splits, final int readOffset, final int size) throws IOException {
        final long fromBufferOffset = buffer.getReadOffset();
        final int read = buffer.read(data, readOffset, size);
        final long toBufferOffset = buffer.getReadOffset();
        if (read >= 0) {
            currentMetadata = Utils.findMetadata(metadataList, toBufferOffset);
            Utils.collectBreaks(breaks, fromBufferOffset, toBufferOffset, splits);
        }
        return read;
    }

    public boolean write(byte[] data, int length) throws IOException {
        // On false, neither list is touched and false is returned. On true, the trimmed byte count
        // reported by the buffer shifts both metadata and breaks.
        if (buffer.writeChunk(data, length)) {
            final long delta = buffer.takeTrimmedDelta();
            trimMetadata(delta);
            advanceBreaks(delta);
            return true;
        }
        return false;
    }

    /**
     * The byte count goes to buffer.seek unchanged, the same call seek makes.
     */
    public void skip(long bytes) throws IOException {
        buffer.seek(bytes);
    }

    /**
     * Nothing is set while no metadata has been found. A MediaDBException is only logged, and it
     * may come after the artist was already set.
     */
    void applyMetadata(TrackCategoryItem track) {
        try {
            if (currentMetadata != null) {
                track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, currentMetadata.artist);
                track.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE, currentMetadata.title);
            }
        } catch (MediaDBException e) {
            TuneinLogger.debug(TAG, "Cannot set track metadata: " + e.toString());
        }
    }

    /**
     * Breaks are stamped at the total written length. None is added at position 0, and a break at
     * an existing position is ignored, so positions stay unique.
     */
    void addBreak(String bannerUrl) {
        synchronized (breaks) {
            final long position = buffer.getTotalLength();

            // No break at zero position
            if (position == 0) {
                return;
            }

            // Check for previous break in place
            for (StreamBreak br : breaks) {
                if (br.position == position) {
                    return;
                }
            }

            // Add StreamBreak
            breaks.add(StreamBreak.create(position, bannerUrl));
            saveBreaks();
        }
    }

    /**
     * Unlike addBreak, position 0 and repeated positions are accepted. Records are appended in
     * call order, and findMetadata scans them assuming ascending timestamps.
     */
    void addMetadata(String artist, String title) {
        synchronized (metadataList) {
            final long position = buffer.getTotalLength();
            metadataList.add(Metadata.create(position, artist, title));
            saveMetadata();
        }
    }

    /**
     * Copies the buffered audio into audio.dat inside dir, and each side list into meta.dat or
     * breaks.dat only when it is non-empty. Any IOException deletes what was created and is
     * rethrown as a new IOException carrying the original message.
     */
    public void saveRecord(File dir, String trackId) throws IOException {
        TuneinLogger.debug(TAG, "save(): " + dir.getPath());

        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create record directory");
        }

        IOException error;
        File audioFile = null;
        File metaFile = null;
        File breaksFile = null;
        try {
            audioFile = new File(dir, "audio.dat");
            // audioFile is assigned before the copy, so a partly written audio.dat is deleted on
            // failure.
            buffer.appendCacheFilesTo(audioFile);

            if (metadataList.size() > 0) {
                metaFile = new File(dir, "meta.dat");
                FileOutputStream fos = new FileOutputStream(metaFile);
                try {
                    Utils.writeMetadata(metadataList, fos);
                } finally {
                    fos.close();
                }
            }

            if (breaks.size() > 0) {
                breaksFile = new File(dir, "breaks.dat");
                FileOutputStream fos = new FileOutputStream(breaksFile);
                try {
                    Utils.writeBreaks(breaks, fos);
                } finally {
                    fos.close();
                }
            }
            // Returning inside the try skips the cleanup below, which is reached only through the
            // catch.
            return;
        } catch (IOException e) {
            error = e;
        }

        error.printStackTrace();
        dir.delete();
        if (audioFile != null) {
            audioFile.delete();
        }
        if (metaFile != null) {
            metaFile.delete();
        }
        if (breaksFile != null) {
            breaksFile.delete();
        }
        throw new IOException("Unable to save record data: " + error.getMessage());
    }
}
