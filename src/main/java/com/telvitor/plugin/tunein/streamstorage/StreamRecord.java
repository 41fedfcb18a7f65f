/*
 * Plays back a saved stream record from a directory that holds audio.dat and, optionally, meta.dat
 * and breaks.dat. load opens the audio file and parses the two side files into lists through
 * Utils. read pulls audio in order and keeps a byte count, which each call uses to look up the
 * current metadata and to report breaks in the range just read. seek reopens the audio file and
 * skips forward. close releases the stream and clears the lists.
 */
package com.telvitor.plugin.tunein.streamstorage;

import com.telvitor.media.IStreamCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StreamRecord {

    private static final String TAG = "StreamRecord";

    private File mAudioFile;
    private InputStream mInputStream;
    private List<StreamBreak> mStreamBreaks = new ArrayList<>(0);
    private List<Metadata> mMetadata = new ArrayList<>(0);
    private Metadata mCurrentMetadata = null;
    private long mBytesRead = 0;

    public static StreamRecord load(File dir, String guideId) throws IOException {
        StreamRecord streamRecord = new StreamRecord();
        streamRecord.intLoad(dir, guideId);
        return streamRecord;
    }

    private void intLoad(File dir, String guideId) throws IOException {
        // A missing directory is an error, while missing meta or breaks files leave the lists
        // empty.
        if (!dir.exists()) {
            throw new IOException("Record dir doesn't exist: " + dir);
        }
        mAudioFile = new File(dir, Const.AUDIO_FILE);
        try {
            openInputStream();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Audio open failures surface as the record-specific exception, while side-file
            // failures become a plain IOException.
            throw new IStreamCache.UnableToOpenRecordAudioDataException(e);
        }

        FileInputStream metaStream;
        File metaDataFile = new File(dir, Const.META_FILE);
        if (metaDataFile.exists()) {
            try {
                metaStream = new FileInputStream(metaDataFile);
                mMetadata = Utils.loadMetadata(metaStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new IOException("Unable to open record meta data : " + e.getMessage());
            }
            try {
                metaStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File breaksFile = new File(dir, Const.BREAKS_FILE);
        if (breaksFile.exists()) {
            try {
                metaStream = new FileInputStream(breaksFile);
                mStreamBreaks = Utils.loadStreamBreaks(metaStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new IOException("Unable to open record breaks data : " + e.getMessage());
            }
            try {
                metaStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing any previous stream first means each call restarts reading at byte 0 of audio.dat.
     */
    private void openInputStream() throws IOException {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mInputStream = new FileInputStream(mAudioFile);
    }

    /**
     * Ends use of the record: the stream, the file reference and both lists are dropped.
     */
    public void close() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mInputStream = null;
        mAudioFile = null;
        if (mMetadata != null) {
            mMetadata.clear();
        }
        mMetadata = null;
        if (mStreamBreaks != null) {
            mStreamBreaks.clear();
        }
        mStreamBreaks = null;
    }

    public Metadata getMetadata() {
        return mCurrentMetadata;
    }

    public int read(final byte[] buffer, final int[] breakReason) throws IOException {
        // offset holds the count before this read, so the range from offset to mBytesRead covers
        // the bytes just returned; Utils fills breakReason for that range.
        final long offset = mBytesRead;
        final int read = mInputStream.read(buffer);

        mBytesRead += read;

        mCurrentMetadata = Utils.getMetaData(mMetadata, mBytesRead);
        Utils.getStreamBreaks(mStreamBreaks, offset, mBytesRead, breakReason);

        return read;
    }

    /**
     * FileInputStream cannot move backwards, so a seek reopens the file and skips from the start;
     * mBytesRead is set to the target so metadata and break lookups continue from there.
     */
    public void seek(long position) throws IOException {
        openInputStream();

        //noinspection ResultOfMethodCallIgnored
        mInputStream.skip(position);
        mBytesRead = position;
    }
}
