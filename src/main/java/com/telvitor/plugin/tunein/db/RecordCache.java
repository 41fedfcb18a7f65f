/*
 * Serves a stored stream recording as an IStreamCache. open accepts only a BaseTrack marked as a
 * record, loads its StreamRecord from the records directory and marks the cache active. read,
 * seek, size and available work only while the cache is active; otherwise they log and return 0.
 * Each read checks the record's metadata and, when it changes, writes the song and artist into the
 * track and notifies the listener. close deactivates the cache, releases the StreamRecord and
 * restores the track's original title.
 */
package com.telvitor.plugin.tunein.db;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.streamstorage.Metadata;
import com.telvitor.plugin.tunein.streamstorage.StreamRecord;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class RecordCache implements IStreamCache {

    private final static String TAG = "RecordCache";

    private final RecordsManager mRecordsManager;
    private BaseTrack mTrack;
    private IStreamCacheListener mListener;

    /**
     * Set only after a successful open and cleared first in close; each playback call checks it
     * before it touches mStreamRecord or mTrack.
     */
    private AtomicBoolean mIsActive = new AtomicBoolean(false);

    private StreamRecord mStreamRecord;

    /**
     * The track's title captured in open. It is shown as the album while the record plays and is
     * written back as the title on close.
     */
    private String mTrackTitle;
    /**
     * Last metadata applied to mTrack, so metadata that has not changed between reads causes no
     * property writes or listener calls.
     */
    private Metadata mLastMetadata;

    RecordCache(final RecordsManager recordsManager) {
        mRecordsManager = recordsManager;
    }

    /**
     * Called after every read. It skips null metadata and metadata equal to mLastMetadata.
     * Otherwise the title becomes the current song name, the album becomes the record's own title
     * and the artist becomes the current artist.
     */
    private void checkMetadataUpdated() {
        Metadata metadata = mStreamRecord.getMetadata();
        if (metadata != null && !metadata.equals(mLastMetadata)) {
            TuneinLogger.d(TAG, "Metadata changed. Artist: "
                    + metadata.artistName
                    + ". Track: " + metadata.trackName);

            mTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE,
                    metadata.trackName);
            mTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM,
                    mTrackTitle);

            mTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST,
                    metadata.artistName);

            mLastMetadata = metadata;

            if (mListener != null) {
                mListener.onTrackUpdated(getTrack());
            }
        }
    }

    private synchronized boolean isActive() {
        return mIsActive.get();
    }

    @Override
    public int available() {
        if (isActive()) {
            // Reports the whole recording size, cast to int, and not a count of bytes buffered
            // ahead of the read position.
            return (int) mTrack.getSize();
        }

        TuneinLogger.d(TAG, "Failed to invoke available(): Cache not active: " + mTrackTitle);
        return 0;
    }

    @Override
    public void close() {
        TuneinLogger.d(TAG, "close()");
        // Deactivated before the record is released, so any read, seek, size or available call
        // after this returns early.
        mIsActive.set(false);

        if (mStreamRecord != null) {
            mStreamRecord.close();
        }

        mStreamRecord = null;

        // Undoes the overlay from checkMetadataUpdated: the title goes back to the value captured
        // in open, and album and artist are cleared.
        if (mTrack != null) {
            if (mTrackTitle != null) {
                mTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE,
                        mTrackTitle);
            }
            mTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM, "");
            mTrack.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST, "");
            mTrackTitle = null;
        }
    }

    @Override
    public int getStateFlags() {
        return 0;
    }

    @Override
    public TrackCategoryItem getTrack() {
        return mTrack;
    }

    @Override
    public void onEvent(PLAYBACK_STATE state) {
        TuneinLogger.d(TAG, "onEvent = " + state);
        // Stopping rewinds the record. seek ignores its first argument, so the second 0 is what
        // moves the position.
        if (state == PLAYBACK_STATE.STOP) {
            try {
                TuneinLogger.d(TAG, "onStop() = seek(0,0);");
                seek(0, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        TuneinLogger.d(TAG, "open()");
        mListener = listener;
        // Any other track type fails with an IOException and leaves the cache inactive.
        if (track instanceof BaseTrack && ((BaseTrack) track).isRecord()) {
            mTrack = (BaseTrack) track;

            mTrackTitle = mTrack.getTitle();

            final String fileName = mTrack.getFileName();
            try {
                File file = mRecordsManager.getRecordDir(fileName);
                // Thrown inside the try, so the catch below still tries the old record directory.
                if (file == null) {
                    throw new IOException("Record dir is null, probably external storage is unmounted");
                }
                mStreamRecord = StreamRecord.load(file, fileName);
            } catch (IOException e) {
                // Falls back to the older records location. If that also fails, close resets the
                // state and a single IOException carries both causes.
                try {
                    File oldFile = mRecordsManager.getOldRecordDir(fileName);
                    mStreamRecord = StreamRecord.load(oldFile, fileName);
                } catch (IOException e1) {
                    close();
                    throw new IOException("Unable to load record: " + e + "/" + e1);
                }
            }

            TuneinLogger.d(TAG, "on opened()");
            mIsActive.set(true);
            mListener.onOpened(track);
        } else {
            throw new IOException("Wrong track type: " + track.getClass().getSimpleName());
        }
    }

    @Override
    public int read(byte b[], int bi[]) throws IOException {
        if (!isActive()) {
            TuneinLogger.d(TAG, "Failed to invoke read(): Cache not active: " + mTrackTitle);
            return 0;
        }
        // Metadata is checked after each read so that the track properties follow the data just
        // read.
        int read = mStreamRecord.read(b, bi);
        checkMetadataUpdated();
        return read;

    }

    @Override
    public void seek(long position, long availableSize) throws IOException {
        TuneinLogger.d(TAG, "Seek = " + position + ", " + availableSize);
        if (isActive()) {
            // Only availableSize is passed to the record; position is logged but not used.
            mStreamRecord.seek(availableSize);
        } else {
            TuneinLogger.d(TAG, "Failed to invoke seek(): Cache not active: " + mTrackTitle);
        }
    }

    /**
     * Same effect as close.
     */
    public void shutdown() {
        close();
    }

    @Override
    public long size() throws IOException {
        if (isActive()) {
            return mTrack.getSize();
        }
        TuneinLogger.d(TAG, "Failed to invoke size(): Cache not active: " + mTrackTitle);
        return 0;
    }
}
