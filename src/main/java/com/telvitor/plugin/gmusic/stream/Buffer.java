/*
 * Caches a streamed track in one temporary file that is written through one stream and read back
 * through a second stream on the same file, so playback can trail the download. mReadPosition
 * counts the bytes consumed by read(), and addStreamBreak records the written size at points the
 * caller marks. read() reports those marks as offsets inside each chunk it returns. update() opens
 * both streams (the constructor calls it), and close() releases them and deletes the cache file.
 */
package com.telvitor.plugin.gmusic.stream;

import com.telvitor.core.player.utils.FileUtils;
import com.telvitor.core.player.utils.PluginsUtils;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class Buffer {
    public static final String TAG = Buffer.class.getSimpleName();
    /**
     * Returned by available(), read() and skip() when no input stream is open, and by available()
     * and read() after an IOException; distinct from the -1 that read() passes on at the current
     * end of written data.
     */
    public static final int ERROR_STREAM = -2;
    private FileInputStream mInputS;
    private FileOutputStream mOutputS;
    private File mCacheFile;
    private Track mTrack;
    /**
     * Absolute file offset of the next byte read(); skip() sets it directly so break offsets stay
     * relative to the file start.
     */
    private long mReadPosition;
    /**
     * Written sizes at which breaks were marked, in the order added; addStreamBreak and
     * getStreamBreaks synchronize on this list.
     */
    private List<Long> mStreamBreaks = new ArrayList<>();

    public Buffer(Track track) throws FileNotFoundException {
        mTrack = track;
        update();
    }

    private void closeInputStream() {
        try {
            if (null != mInputS) {
                mInputS.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        mInputS = null;
    }

    private void closeOutputStream() {
        try {
            if (null != mOutputS) {
                mOutputS.flush();
                mOutputS.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        mOutputS = null;
    }

    /**
     * Destination is a directory named by the current track's URL, created if absent, holding a
     * file named by the track's file name. An existing file is deleted and recreated empty; if
     * deletion fails this is only logged and the old file is returned to be overwritten.
     */
    private File getFileByTrack(Track track)
            throws FileUtils.FileException, FileUtils.NotCreatedFolder, IOException {
        File directory = new File(mTrack.getURL());
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new FileUtils.NotCreatedFolder("[directory] not created directory");
            }
        }

        File file = new File(directory, track.getFileName());
        if (file.exists() && !file.delete()) {
            Logger.e(TAG, "not deleted file: " + file.getAbsolutePath());
        } else if (!file.createNewFile()) {
            throw new FileUtils.FileException("[file track] not create file");
        }

        return file;
    }

    /**
     * positions[0] receives the count and positions[1..count] the breaks in [startPos, endPos)
     * relative to startPos; at most length-1 fit. Example: breaks {500, 1200, 2000}, startPos
     * 1000, endPos 2000 give [1, 200]; 2000 belongs to the next chunk.
     */
    public static void getStreamBreaks(List<Long> streamBreaks, long startPos, long endPos, int[] positions) {
        int pos = 0;
        positions[pos] = pos;
        if (streamBreaks != null && streamBreaks.size() > 0) {
            synchronized (streamBreaks) {
                for (long p : streamBreaks) {
                    if (p >= startPos && p < endPos) {
                        positions[pos + 1] = (int) (p - startPos);
                        pos++;
                        if (pos >= positions.length - 1)
                            break;
                    }
                }
            }
        }
        positions[0] = pos;
    }

    /**
     * The info text is unused. Nothing is recorded before any data is written, or when a break
     * already exists at this size, so two marks with no data between them count once.
     */
    public void addStreamBreak(String info) {
        synchronized (mStreamBreaks) {
            long pos = size();
            if (pos == 0)
                return;

            /* The same position, return */
            for (long p : mStreamBreaks) {
                if (p == pos)
                    return;
            }

            mStreamBreaks.add(pos);
        }
    }

    public int available() {
        try {
            if (null != mInputS) {
                return mInputS.available();
            }
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
        return ERROR_STREAM;
    }

    public void close() {
        mStreamBreaks.clear();
        closeInputStream();
        closeOutputStream();
        if (null != mCacheFile) {
            mCacheFile.delete();
            mCacheFile = null;
        }
    }

    /**
     * Advances mReadPosition by the count read; e.g. 4096 bytes from offset 8192 with a break at
     * 10000 give positions [1, 1808]. When the result is -1 (reader caught up with writer) or
     * ERROR_STREAM, positions is left untouched.
     */
    public int read(byte[] buffer, int[] positions) {
        int bytes = ERROR_STREAM;
        if (null != mInputS) {
            try {
                bytes = mInputS.read(buffer);
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        } else if (Logger.DEBUG) {
            Logger.e(TAG, "[buffer] read, inputStream is null");
        }

        if (bytes >= 0) {
            long startPos = mReadPosition;
            mReadPosition += bytes;
            getStreamBreaks(mStreamBreaks, startPos, mReadPosition, positions);
        }

        return bytes;
    }

    /**
     * Copies only when a track is set, no break was recorded and the cache is judged complete; on
     * any exception the partial destination is deleted and false returned. The cache streams stay
     * open.
     */
    public boolean saveCacheByTack() {
        boolean result = true;
        if (null == mTrack) {
            result = false;
            Logger.e(TAG, "[not saved cache by track] track is NULL");
        } else if (mStreamBreaks.size() > 0) {
            result = false;
            Logger.e(TAG, String.format("Can't save cache for track since buffer has stream breaks: %s",
                    mTrack.getTitle()));
        } else if (null == mCacheFile
                || !com.telvitor.plugin.gmusic.utils.FileUtils.isSongFileComplete(mCacheFile, mTrack)) {
            result = false;
            Logger.e(TAG, "[not saved cache by track] file not Complete, track: " + mTrack.toString());
        } else {
            FileChannel inChannel = null, outChannel = null;
            File file = null;
            try {
                inChannel = new FileInputStream(mCacheFile).getChannel();

                file = getFileByTrack(mTrack);
                outChannel = new FileOutputStream(file).getChannel();
                outChannel.transferFrom(inChannel, 0, inChannel.size());

                if (Logger.DEBUG) {
                    Logger.i(TAG, "[saved cache by track] track: " + mTrack.toString());
                }
            } catch (Exception e) {
                result = false;
                Logger.e(TAG, "[not saved cache by track] " + e.getMessage(), e);

                if ((null != file) && (file.exists() && !file.delete())) {
                    Logger.e(TAG, "Not deleted file: " + file.getAbsolutePath());
                }
            } finally {
                if (null != inChannel) {
                    try {
                        inChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != outChannel) {
                    try {
                        outChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Bytes written so far; 0 when the output stream is absent, including after a failed write in
     * writen().
     */
    public long size() {
        try {
            if (null != mOutputS) {
                return mOutputS.getChannel().size();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reopening the input and skipping from the file start makes byteCount an absolute offset,
     * which is why mReadPosition is set to it rather than increased.
     */
    public long skip(long byteCount) throws IOException {
        //закрываем чтобы сбросить буфферы.
        if (null != mInputS) {
            //TODO: может упасть
            mInputS.close();
            mInputS = new FileInputStream(mCacheFile);
        }

        mReadPosition = byteCount;
        return (null != mInputS) ? mInputS.skip(byteCount) : ERROR_STREAM;
    }

    /**
     * The output stream is opened first because it creates or truncates the cache file, which the
     * input stream then needs to exist.
     */
    public void update() throws FileNotFoundException {
        close();
        mReadPosition = 0;
        mStreamBreaks.clear();
        mCacheFile = PluginsUtils.getCachePlayingTrack();
        if (null != mCacheFile) {
            mOutputS = new FileOutputStream(mCacheFile);
            mInputS = new FileInputStream(mCacheFile);
        }
    }

    /**
     * After an IOException the output stream is dropped, so later writes are ignored with a
     * warning.
     */
    public void writen(byte[] buffer, int length) {
        if (null == mOutputS) {
            Logger.w(TAG, "[writen] outputS is null");
            return;
        }

        try {
            mOutputS.write(buffer, 0, length);
        } catch (IOException e) {
            closeOutputStream();
            Logger.e(TAG, e.getMessage(), e);
        }
    }
}
