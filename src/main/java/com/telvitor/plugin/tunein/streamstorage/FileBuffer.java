/*
 * Keeps a rolling disk buffer of one track's stream, split into cache files named
 * cache_<trackId>_<n>. write appends to the newest file and opens a new one when a file fills.
 * Once the bytes on disk exceed the capacity, write moves a start offset into the first file, and
 * it deletes that file when the offset covers a whole file. read walks the file list in order, and
 * seek maps a window position to a file and an offset inside it. mPosition and mSize count bytes
 * from the window start, which sits mOffset bytes into the first file. read, write and seek
 * synchronize on the instance.
 */
package com.telvitor.plugin.tunein.streamstorage;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class FileBuffer {

    private static final String TAG = "FileBuffer";
    private static final String SEPARATOR = "_";
    /**
     * write fills each file to exactly this many bytes (10 MiB) before starting the next, and seek
     * relies on that to turn a position into a file index.
     */
    private static final int CACHE_FILE_SIZE = 10 * 1024 * 1024; // 10Mb

    private final File mDir;
    private final int mTrackId;

    /**
     * Reads the file at mCurrentReadFileIndex, while the output stream below appends to the newest
     * file.
     */
    private InputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * This track's cache files, oldest first; index 0 is the file that mOffset points into.
     */
    private List<File> mCacheFiles = new ArrayList<>(0);

    /**
     * Number for the next file name, kept above any number found on disk so new names do not
     * collide.
     */
    private int mCurrentFileNumber = 0;
    /**
     * Bytes in the file being written, used to split a write across a file boundary.
     */
    private int mFileSize = 0;

    /**
     * Bytes held in all files, including the mOffset bytes at the start of the first file that are
     * already outside the window.
     */
    private long mTotalSize = 0;
    private long mOffset = 0;

    /**
     * The reserve is half the capacity, and write refuses data that would leave that many unread
     * bytes or more ahead of the reader.
     */
    private long mCapacity = 0;
    private long mReserve = 0;
    private int mCurrentReadFileIndex = 0;
    /**
     * Bytes in the window, capped at mCapacity.
     */
    private long mSize = 0;
    /**
     * Read position from the window start, lowered whenever the window start moves forward.
     */
    private long mPosition = 0;
    /**
     * Total bytes dropped from the window start; mTotalOffsetPrev holds its value at the last
     * getTotalOffsetDelta call.
     */
    private long mTotalOffset = 0;
    private long mTotalOffsetPrev = 0;

    private long mBytesWritten = 0;
    private long mBytesRead = 0;

    FileBuffer(File dir, int trackId, long capacityBytes) throws IOException {
        mDir = dir;
        mTrackId = trackId;

        setCapacity(capacityBytes);

        // Removes, in the background, files in dir that are not this track's cache, metadata or
        // breaks files.
        new CleanupCacheTask().execute(new CleanupCacheTask.Args(trackId, dir));

        readCache();
        if (mCacheFiles.isEmpty()) {
            prepareCacheFile();
        } else {
            // Files left from an earlier run count fully towards the size, and writing resumes by
            // appending to the newest one.
            for (int i = 0; i < mCacheFiles.size(); i++) {
                mSize += mCacheFiles.get(i).length();
                mTotalSize += mCacheFiles.get(i).length();
            }
            prepareCacheFile(mCacheFiles.get(mCacheFiles.size() - 1));
        }
        // Reading starts at the first file, matching read position 0, for a fresh buffer and for a reused one.
        openInputStream(0);
    }

    /**
     * Track 7 with mCurrentFileNumber 2 gives cache_7_2 and bumps the number to 3; if a file with
     * that name already exists, createNewFile returns false and this throws.
     */
    private File createFile() throws IOException {
        if (!mDir.exists() && !mDir.mkdirs()) {
            throw new IOException("Unable to create directory: " + mDir.toString());
        }
        File file = new File(mDir, String.format(Locale.US, "cache%s%d%s%d", SEPARATOR, mTrackId, SEPARATOR, mCurrentFileNumber));
        TuneinLogger.d(TAG, "Create new cache file: " + file.getAbsolutePath());
        if (file.createNewFile()) {
            mCurrentFileNumber++;
            return file;
        } else {
            throw new IOException("Unable to create file: " + file.toString());
        }
    }

    /**
     * Closes any current reader first, so only one input stream is open; fileIndex must be within
     * mCacheFiles.
     */
    private synchronized void openInputStream(int fileIndex) throws FileNotFoundException {
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        TuneinLogger.d(TAG, "Current cache file: " + mCacheFiles.get(fileIndex));
        mFileInputStream = new BufferedInputStream(new FileInputStream(mCacheFiles.get(fileIndex)));
        mCurrentReadFileIndex = fileIndex;
    }

    /**
     * Returns false when the reader is already on the last file.
     */
    private boolean openNextInputStream() throws FileNotFoundException {
        synchronized (this) {
            if ((mCurrentReadFileIndex + 1) < mCacheFiles.size()) {
                openInputStream(mCurrentReadFileIndex + 1);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Creates the next numbered file, adds it to the list and makes it the write target.
     */
    private synchronized void prepareCacheFile() throws IOException {
        File file = createFile();
        mCacheFiles.add(file);
        prepareCacheFile(file);
    }

    private synchronized void prepareCacheFile(File file) throws IOException {
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        TuneinLogger.d(TAG, "Prepare cache file: " + file.getName() + ". Size = " + file.length());
        // Append mode keeps the bytes already in a reused file, and mFileSize starts from its
        // length so the next write splits at the right point.
        mFileOutputStream = new FileOutputStream(file, true);
        mFileSize = (int) file.length();
    }

    /**
     * The TreeMap orders files by their numeric suffix, so cache_7_10 comes after cache_7_2 even
     * though string order would put it first.
     */
    private void readCache() {
        if (!mDir.exists()) {
            return;
        }

        Map<Integer, File> map = new TreeMap<>();
        int largestNum = 0;

        File[] files = mDir.listFiles();
        if (files != null) {
            TuneinLogger.d(TAG, "Files in cache directory: " + files.length);
            for (File file : files) {
                String[] split = file.getName().split(SEPARATOR);
                // Only names of the form cache_<trackId>_<n> count: splitting on "_" must give
                // exactly three parts.
                if (split.length == 3) {
                    if (split[1].equalsIgnoreCase(Integer.toString(mTrackId))) {
                        int num = Integer.parseInt(split[2]);
                        largestNum = Math.max(largestNum, num);
                        map.put(num, file);

                        TuneinLogger.d(TAG, "Old cache file found: " + file.getName());
                    }
                }
            }
        }

        if (map.isEmpty()) {
            return;
        }

        mCurrentFileNumber = largestNum + 1;

        for (Map.Entry<Integer, File> entry : map.entrySet()) {
            mCacheFiles.add(entry.getValue());
        }
    }

    /**
     * Both streams are closed and cleared; close failures are printed and ignored.
     */
    public synchronized void close() {
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mFileOutputStream = null;

        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mFileInputStream = null;
    }

    /**
     * Unread bytes left in the window.
     */
    public long getAvailable() {
        return mSize - mPosition;
    }

    public long getBytesRead() {
        return mBytesRead;
    }

    public long getBytesWritten() {
        return mBytesWritten;
    }

    long getCapacity() {
        return mCapacity;
    }

    public long getPosition() {
        return mPosition;
    }

    public long getSize() {
        return mSize;
    }

    public long getTotalOffset() {
        return mTotalOffset;
    }

    /**
     * Reports the bytes dropped since the previous call and moves the baseline, so each drop is
     * reported once; a negative difference is reported as 0.
     */
    long getTotalOffsetDelta() {
        long delta = mTotalOffset - mTotalOffsetPrev;
        delta = (delta >= 0) ? delta : 0;
        mTotalOffsetPrev = mTotalOffset;
        return delta;
    }

    /**
     * Append the contents of the buffer to the given file.
     *
     * @throws java.io.IOException if anything goes wrong
     */
    @SuppressWarnings("unused")
    void moveTo(File file) throws IOException {
        // Copies every cache file in order, starting the first at mOffset so bytes outside the
        // window are left out; the cache files stay in place.
        for (int i = 0; i < mCacheFiles.size(); i++) {
            File cacheFile = mCacheFiles.get(i);
            FileChannel dest = null;
            FileChannel source = null;
            try {
                dest = new FileOutputStream(file, true).getChannel();
                source = new FileInputStream(cacheFile).getChannel();
                if (i == 0) {
                    source.position(mOffset);
                }
                // transferFrom writes at an absolute position, so append at the current end
                dest.transferFrom(source, dest.size(), source.size());
            } finally {
                if (source != null) {
                    source.close();
                }
                if (dest != null) {
                    dest.close();
                }
            }
        }
    }

    public synchronized int read(byte[] buffer) throws IOException {
        int bytesRead = mFileInputStream.read(buffer);
        if (bytesRead != -1) {
            mPosition += bytesRead;
            mBytesRead += bytesRead;
        }
        // At the end of the current file, switch to the next file and read once more; -1 comes
        // back when no next file exists or when that file is still empty.
        if (bytesRead == -1) {
            if (openNextInputStream()) {
                bytesRead = mFileInputStream.read(buffer);
                if (bytesRead != -1) {
                    mPosition += bytesRead;
                    mBytesRead += bytesRead;
                }
            } else {
                return -1;
            }
        }
        // Wakes any thread waiting on this buffer's monitor.
        notifyAll();
        return bytesRead;
    }

    /**
     * Renames the files to cache_<title>_<i>, numbered by list position; a failed rename keeps the
     * old entry, and exceptions are logged and swallowed. The new names no longer carry the track
     * id, so readCache for that id will not pick them up.
     */
    void renameFiles(String title) {
        try {
            for (int i = 0; i < mCacheFiles.size(); i++) {
                File newFile = new File(mCacheFiles.get(i).getParentFile(),
                        String.format(Locale.US, "cache%s%s%s%d", SEPARATOR, title, SEPARATOR, i));
                TuneinLogger.d(TAG, "Rename " + mCacheFiles.get(i).getPath() + " to " + newFile.getPath());
                if (mCacheFiles.get(i).renameTo(newFile)) {
                    mCacheFiles.set(i, newFile);
                }
            }
        } catch (Exception e) {
            TuneinLogger.d(TAG, e.getMessage());
        }
    }

    /**
     * Set the read position to the stated offset.
     *
     * @param position The read position
     * @throws IOException If an I/O error occurs
     */
    @SuppressWarnings("resource")
    public synchronized void seek(long position) throws IOException {
        // Positions outside 0..mSize are clamped.
        if (position > mSize) {
            position = mSize;
        }
        if (position < 0) {
            position = 0;
        }
        mPosition = position;
        // With mOffset 1,000 and position 10,485,000, offset is 10,486,000, which gives fileIndex
        // 1 and fileOffset 240.
        long offset = mPosition + mOffset;
        int fileIndex = (int) (offset / CACHE_FILE_SIZE);
        long fileOffset = offset - (CACHE_FILE_SIZE * fileIndex);

        TuneinLogger.d(TAG, "seek: offset=" + offset + ", fileIndex=" + fileIndex + ", fileOffset=" + fileOffset
                + ", position=" + mPosition);

        openInputStream(fileIndex);
        //noinspection ResultOfMethodCallIgnored
        mFileInputStream.skip(fileOffset);
    }

    /**
     * For example, a capacity of 20 MiB gives a 10 MiB reserve.
     */
    synchronized void setCapacity(long bytes) {
        mCapacity = bytes;
        mReserve = mCapacity / 2;
    }

    /**
     * Write the buffer contents to the underlying storage.
     *
     * @return false if there is not enough free space ahead of the read position
     * @throws java.io.IOException if something goes wrong writing the data
     */
    public synchronized boolean write(byte[] buffer, int amount) throws IOException {
        // Refuses when unread data plus this chunk would reach the reserve: with a 10 MiB reserve
        // and 9.9 MiB unread, a 200 KB chunk is rejected and nothing is written.
        if (mSize + amount >= mPosition + mReserve) {
            return false;
        }

        // The part of the chunk beyond the current file's room goes to a new file: with 10,485,000
        // bytes in the file and 1,000 to write, 760 fill it and 240 start the next.
        int overflow = mFileSize + amount - CACHE_FILE_SIZE;
        if (overflow < 0) {
            overflow = 0;
        }
        int toWrite = amount - overflow;

        mFileOutputStream.write(buffer, 0, toWrite);
        mFileSize += toWrite;

        if (overflow > 0) {
            prepareCacheFile();
            mFileOutputStream.write(buffer, toWrite, overflow);
            mFileSize += overflow;
        }

        mBytesWritten += amount;
        mSize += amount;
        // mSize stops at capacity, while mTotalSize keeps counting until whole files are deleted.
        if (mSize >= mCapacity) mSize = mCapacity;

        mTotalSize += amount;
        // Bytes on disk beyond capacity become the new start offset, and only the growth since the
        // last offset is applied. With mTotalSize at 20 MiB + 4,096 and mOffset 0, the start moves
        // forward 4,096 and mPosition drops by 4,096, so the reader stays on the same byte.
        long excessBytes = mTotalSize - mCapacity;
        if (excessBytes >= 0) {
            long bytesToOffset = excessBytes - mOffset;
            mTotalOffset += bytesToOffset;
            mPosition -= bytesToOffset;
            mOffset = excessBytes;
        }
        // Once the offset covers a whole file, that file is deleted and the counters drop by one
        // file; the read index shifts down so it still names the file being read.
        if (mOffset >= CACHE_FILE_SIZE) {
            TuneinLogger.d(TAG, "Deleting excess file...");
            mCacheFiles.get(0).delete();
            mCacheFiles.remove(0);
            mOffset -= CACHE_FILE_SIZE;
            mTotalSize -= CACHE_FILE_SIZE;
            mCurrentReadFileIndex--;
        }

        return true;
    }

    /**
     * Runs as an AsyncTask. For id 7, cache_7_2 and 7_meta.dat stay, while cache_3_0 and
     * 3_meta.dat are deleted.
     */
    private static final class CleanupCacheTask extends AsyncTask<CleanupCacheTask.Args, Void, Void> {

        @Override
        @Nullable
        protected Void doInBackground(Args... args) {
            if (args == null || args.length <= 0) {
                return null;
            }

            try {
                Args a = args[0];
                final int id = a.getId();

                if (a.getDirectory() == null || !a.getDirectory().exists()) {
                    return null;
                }

                File[] files = a.getDirectory().listFiles();

                // If the listing is null, this throws and the outer catch ends the task quietly.
                TuneinLogger.d(TAG, "Clean up cache: " + files.length);

                for (File file : files) {
                    try {
                        String[] split = file.getName().split(SEPARATOR);
                        // The name checks come first because 7_meta.dat splits into only two parts
                        // and would otherwise be deleted.
                        if (file.getName().equals(Metadata.constructFilename(id))
                                || file.getName().equals(StreamBreak.constructFilename(id))) {
                            TuneinLogger.d(TAG, "Meta or breaks file found, continue: " + file.getName());
                        } else if (split.length != 3 || !split[1].equalsIgnoreCase(Integer.toString(id))) {
                            TuneinLogger.d(TAG, "Remove cache file: " + file.getName());
                            file.delete();
                        }
                    } catch (Exception e) {
                        TuneinLogger.d(TAG, "Can't remove cache file: " + file.getName());
                    }
                }
            } catch (Exception e) {
                // ignored;
            }
            return null;
        }

        /**
         * Carries the track id and the cache directory into the background task.
         */
        static final class Args {
            private File mDirectory;
            private int mId;

            private Args(int id, File dir) {
                mId = id;
                mDirectory = dir;
            }

            private File getDirectory() {
                return mDirectory;
            }

            private int getId() {
                return mId;
            }
        }
    }
}
