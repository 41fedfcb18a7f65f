/*
 * Holds the bytes of one track in a cache file. The constructor prepares an empty file and calls
 * reopen, which opens an output and an input stream on it. write and addStreamBreak grow the file
 * and the list of break offsets, and read and seek consume the file. Each read reports the break
 * offsets that fall inside the bytes it just returned. addStreamBreak and fillStreamBreaks guard
 * the shared break list by locking on the list itself. Once the file is nearly complete and has no
 * breaks, saveToTrackFile moves it to the track's own location.
 */
package com.telvitor.plugin.gmusic;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File-backed buffer for a track that is written and read at the same time
 * and keeps track of stream break positions.
 */

class Buffer {

    /**
     * Supplies the expected size, the destination folder and the file name used by
     * saveToTrackFile.
     */
    private final TrackCategoryItem track;
    /**
     * The single file that output writes into and input reads from. reset deletes it and reopen
     * creates it again.
     */
    private final File cacheFile;
    /**
     * Byte offsets from the start of the file at which addStreamBreak was called. The list holds
     * no zero and no duplicates.
     */
    private final List<Long> streamBreaks;
    private FileOutputStream output;
    private FileInputStream input;
    /**
     * File offset of the next byte that read will return. seek sets it and read advances it, and
     * it is the reference point for reporting breaks.
     */
    private long position;

    /**
     * Checks run in order. A null track or null file fails before any disk work. Then the parent
     * folder is created if needed, a non-empty old file is removed, and an empty file is ensured
     * before reopen opens the streams.
     */
    Buffer(TrackCategoryItem track, final File cacheFile) throws IOException {
        if (track == null) {
            throw new IOException("track is null");
        }
        this.track = track;
        streamBreaks = new ArrayList<>();
        if (cacheFile == null) {
            throw new FileNotFoundException("cache file is null");
        }
        final File directory = cacheFile.getParentFile();
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new FileNotFoundException("cache file is null");
            }
        }
        // Only a non-empty leftover is deleted; an existing empty file is kept.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            if (!cacheFile.delete()) {
                throw new FileNotFoundException("cache file not empty and not deleted");
            }
        }
        if (!cacheFile.exists()) {
            if (!cacheFile.createNewFile()) {
                throw new FileNotFoundException("cache file not create");
            }
        }
        this.cacheFile = cacheFile;
        // reopen calls reset, which deletes the file just prepared; the FileOutputStream in reopen
        // then creates it again, empty.
        reopen();
    }

    private void closeInput() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            Logger.e("CacheManager: " + this.getClass().getSimpleName(), e.getMessage(), e);
        }
        input = null;
    }

    /**
     * Flushing before close pushes buffered bytes to the file so input can read them. The field is
     * nulled even when closing fails, after which write warns and returns and getWrittenSize
     * reports 0.
     */
    private void closeOutput() {
        try {
            if (output != null) {
                output.flush();
                output.close();
            }
        } catch (IOException e) {
            Logger.e("CacheManager: " + this.getClass().getSimpleName(), e.getMessage(), e);
        }
        output = null;
    }

    /**
     * Records the current end of the written data as a break; for example, after 4096 bytes are
     * written the break sits at offset 4096. Nothing is recorded at offset 0, and the same offset
     * is never recorded twice.
     */
    void addStreamBreak(final String url) {
        synchronized (streamBreaks) {
            final long wsize = getWrittenSize();
            if (wsize == 0) {
                return;
            }
            for (Long streamBreakPosition : streamBreaks) {
                // The Long element is unboxed here, so values are compared, not references.
                if (streamBreakPosition == wsize) {
                    return;
                }
            }
            streamBreaks.add(wsize);
        }
    }

    /**
     * After this both streams are null: reads return -2 and writes are dropped with a warning
     * until reopen is called.
     */
    void reset() {
        streamBreaks.clear();
        closeInput();
        closeOutput();
        cacheFile.delete();
    }

    /**
     * Moves the cache file into place only if no break was recorded and the file is nearly
     * complete. Any failed step is logged and makes the method return false.
     */
    boolean saveToTrackFile() {
        if (streamBreaks.size() > 0) {
            Logger.e("CacheManager: " + this.getClass().getSimpleName(), String.format("Can't save cache for track since buffer has stream breaks: %s", track.getTitle()));
            return false;
        }
        final float limitSize = track.getSize();
        // The file counts as complete at 90% or more of the track's reported size. For a size of
        // 10,000,000 the threshold is 10,000,000 - 1,000,000 = 9,000,000 bytes, so a cache of
        // 8,999,999 bytes is rejected.
        final boolean completed = cacheFile.exists() && cacheFile.length() >= (long) (limitSize - (limitSize * 0.1f));
        if (!completed) {
            Logger.e("CacheManager: " + this.getClass().getSimpleName(), String.format(Locale.US, "[not saved cache] file not Complete. Size: track=%d, cache=%d. track: %s",
                    track.getSize(),
                    cacheFile.length(),
                    track.toString()
            ));
            return false;
        }

        boolean result;

        // The track URL is used as a folder path here and is created if absent; getFileName names
        // the file inside it.
        final File directory = new File(track.getURL());
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Logger.e("CacheManager: " + this.getClass().getSimpleName(), "[not saved cache] directory " + directory.getAbsolutePath() + "not created");
                return false;
            }
        }

        final File targetFile = new File(directory, track.getFileName());
        // Any old target is removed and a fresh empty one is created before the move; failure at
        // either step ends the save with false.
        if (targetFile.exists()) {
            if (!targetFile.delete()) {
                Logger.e("CacheManager: " + this.getClass().getSimpleName(), "[not saved cache] not deleted file: " + targetFile.getAbsolutePath());
                return false;
            }
        }

        try {
            result = targetFile.createNewFile();
        } catch (IOException e) {
            Logger.e("CacheManager: " + this.getClass().getSimpleName(), "[not saved cache]" + e.getMessage(), e);
            result = false;
        }
        if (!result) {
            Logger.e("CacheManager: " + this.getClass().getSimpleName(), "[not saved cache] file not create " + targetFile.getAbsolutePath());
            return false;
        }

        // The result of FileUtils.moveFile becomes the method's result.
        result = FileUtils.moveFile(cacheFile, targetFile);
        if (result) {
            if (Logger.DEBUG) {
                Logger.i("CacheManager: " + this.getClass().getSimpleName(), "[saved cache] " + track.toString());
            }
        } else {
            Logger.e("CacheManager: " + this.getClass().getSimpleName(), "[not saved cache] " + track.toString());
        }
        return result;
    }

    /**
     * Measures the output file through its channel. Because reopen recreated the file empty, this
     * equals the bytes written since then. It is 0 when output is closed or the size can't be
     * read.
     */
    long getWrittenSize() {
        try {
            return (output != null ? output.getChannel().size() : 0);
        } catch (IOException e) {
            Logger.v(e.getMessage());
        }
        return 0;
    }

    /**
     * Order matters. reset closes both streams and deletes the file; the output stream is then
     * opened first so the file exists again, empty, before the input stream opens it.
     */
    void reopen() throws FileNotFoundException {
        reset();
        position = 0;
        streamBreaks.clear();
        output = new FileOutputStream(cacheFile);
        input = new FileInputStream(cacheFile);

    }

    /**
     * -2 marks a missing input or a failed query, keeping it apart from 0, which means no bytes
     * are ready yet.
     */
    int available() {
        try {
            return (input != null ? input.available() : -2);
        } catch (IOException e) {
            Logger.e("CacheManager: " + this.getClass().getSimpleName(), e);
        }
        return -2;
    }

    /**
     * Seeks are absolute: input is reopened at the start of the file and offset bytes are skipped.
     * position is set to offset even if skip moved fewer bytes. The return value is the count
     * actually skipped, or -2 when there is no input.
     */
    long seek(long offset) throws IOException {
        if (input != null) {
            input.close();
            input = new FileInputStream(cacheFile);
        }
        position = offset;
        return input != null ? input.skip(offset) : -2;
    }

    /**
     * Reads up to size bytes into buffer at offset and returns the byte count, -1 at the end of
     * the written data, or -2 when input is missing or fails.
     */
    int read(byte[] buffer, int[] stream_breaks, int offset, int size) {
        int rc;
        if (input != null) {
            try {
                rc = input.read(buffer, offset, size);
            } catch (IOException e) {
                rc = -2;
                Logger.e("CacheManager: " + this.getClass().getSimpleName(), e.getMessage(), e);
            }
        } else {
            rc = -2;
            if (Logger.DEBUG) {
                Logger.e("CacheManager: " + this.getClass().getSimpleName(), "[buffer] read, inputStream is null");
            }
        }
        // Only a real count moves position and refreshes stream_breaks; after -1 or -2 both are
        // left as they were.
        if (rc >= 0) {
            final long oldPosition = position;
            position += rc;
            // For example, with a break recorded at 5000, a read of 200 bytes from position 4900
            // sets stream_breaks[0]=1 and stream_breaks[1]=100.
            fillStreamBreaks(streamBreaks, oldPosition, position, stream_breaks);
        }
        return rc;
    }

    /**
     * Finds all stream break locations between readBegin (inclusive) and readEnd (exclusive)
     * and writes them to <code>stream_breaks</code> relative to readBegin.
     *
     * @param streamBreakPositionsToSkipBytes buffer data list
     * @param readBegin                       pos before reading data from buffer
     * @param readEnd                         pos after reading data
     * @param stream_breaks                   <ul>
     *                                        <li><code>stream_breaks[0]</code> - <ul>
     *                                        <li>=0 - not find
     *                                        <li>>0 - number of found breaks</ul> </li>
     *                                        <li><code>stream_breaks[1...]</code> - positions of break in bytes
     *                                        </ul>
     */
    private static void fillStreamBreaks(List<Long> streamBreakPositionsToSkipBytes,
                                         long readBegin, long readEnd, int[] stream_breaks) {
        stream_breaks[0] = 0; // not find
        // With no breaks recorded, the count stays 0 and no lock is taken.
        if (streamBreakPositionsToSkipBytes != null && streamBreakPositionsToSkipBytes.size() > 0) {
            synchronized (streamBreakPositionsToSkipBytes) {
                int count = 0;
                for (Long streamBreakLocationInBytes : streamBreakPositionsToSkipBytes) {
                    if (streamBreakLocationInBytes >= readBegin && streamBreakLocationInBytes < readEnd) {
                        // The cast to int fits, because the offset lies inside a single read whose
                        // length is an int.
                        stream_breaks[++count] = (int) (streamBreakLocationInBytes - readBegin);
                        // Stops once the array is full. An array of length 3 holds the count plus
                        // at most two offsets, and any further breaks in the range are not
                        // reported.
                        if (count >= stream_breaks.length - 1) {
                            break;
                        }
                    }
                }
                stream_breaks[0] = count;
            }
        }
    }

    /**
     * Appends the first size bytes of buffer. While output is null, the data is dropped with a
     * warning.
     */
    void write(byte[] buffer, int size) {
        if (output == null) {
            Logger.w("CacheManager: " + this.getClass().getSimpleName(), "[writen] outputS is null");
            return;
        }
        try {
            output.write(buffer, 0, size);
        } catch (IOException e) {
            // A failed write closes the output until reopen. Later writes are dropped and
            // getWrittenSize falls to 0, so addStreamBreak records nothing more.
            closeOutput();
            Logger.e("CacheManager: " + this.getClass().getSimpleName(), e.getMessage(), e);
        }
    }
}
