/*
 * Supplies the active track's cover, as raw RGB_565 pixels in a ByteBuffer, to a reader that polls
 * for it in chunks. readCover returns INVALID_STATE while detached or without a track and returns
 * bytes once a cover of the requested size is held. Otherwise it records the size, starts
 * loadCover and returns PREPARING_STATE so the caller asks again. loadCover tries
 * CoverHelper.getHWCover, falls back to CoverHelper.loadHWCover on failure or a non-RGB_565
 * bitmap, and uses the default art when both fail or a five-second timeout fires first. Callbacks
 * pass through isThisLoading, so results for a replaced track or a cancelled load are ignored.
 */
package com.telvitor.connect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.utils.cover.CoverHelper;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.ScalingUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class HWCoverLoader {

    /**
     * mCoverSize keeps this until readCover records a requested size; cacheCover does nothing
     * while it is unset.
     */
    static final int UNDEFINED_COVER_SIZE = -1;

    /**
     * Both states are negative, so callers can tell them from a byte count, which is zero or more.
     */
    static final int INVALID_STATE = -1;
    static final int PREPARING_STATE = -2;

    /**
     * Keeps the track ID that was current when the request was made, so its callbacks can check it
     * against the active track.
     */
    private static abstract class IdentificationTarget extends SimpleTarget<Bitmap> {
        private final int mId;

        protected IdentificationTarget(int id) {
            super();
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Posted five seconds after a load starts; if that same track is still loading, it substitutes
     * the default art at the requested size.
     */
    private class TimeoutRunnable implements Runnable {
        private final int mId;
        private final int mSize;

        public TimeoutRunnable(final int id, int size) {
            mId = id;
            mSize = size;
        }

        @Override
        public void run() {
            if (isThisLoading(mId)) {
                notifyLoadedBitmap(getDefaultArtCover(mSize));
            }
        }
    }

    private volatile boolean mIsAttached;
    /**
     * True from loadCover until a result is stored or the load is cancelled; loadCover will not
     * start a second load while it is set.
     */
    private volatile boolean mIsLoading;
    private TrackCategoryItem mTrackCategoryItem;
    private ByteBuffer mBitmapByteCoverBuffer;
    private Bitmap mDefaultArtCover;
    private int mCoverSize = UNDEFINED_COVER_SIZE;
    /**
     * Height of the cached cover; isLoadedCover compares only this with the requested size.
     */
    private int mBitmapSize;

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Bound to the looper of the thread that builds this object; it only ever runs
     * TimeoutRunnable.
     */
    private final Handler mTimeoutHandler = new Handler();

    /**
     * Copies one chunk, starting at byte offset of the cover, into the start of data. Example: a
     * 100×100 RGB_565 cover is 20000 bytes; offset 19900 with readSize 512 copies 100 bytes and
     * returns 100, and offset 20000 returns 0, marking the end. The position is set on every call,
     * so wherever copyPixelsToBuffer left it does not matter.
     */
    private int read(final byte data[], int offset, int readSize) {
        if (mBitmapByteCoverBuffer == null || offset >= mBitmapByteCoverBuffer.limit()) {
            return 0;
        }
        ((Buffer) mBitmapByteCoverBuffer).position(offset);
        if (readSize > mBitmapByteCoverBuffer.remaining()) {
            readSize = mBitmapByteCoverBuffer.remaining();
        }
        if (readSize == 0) {
            return 0;
        }
        mBitmapByteCoverBuffer.get(data, 0, readSize);
        return readSize;
    }

    /**
     * After this, readCover returns INVALID_STATE until a track is set again, and pending
     * callbacks fail isThisLoading.
     */
    void deactivate() {
        mIsAttached = false;
        mTrackCategoryItem = null;
        cancelLoad();
    }

    /**
     * Discards any earlier buffer and load, so the next readCover loads afresh.
     */
    void activate() {
        mIsAttached = true;
        cancelLoad();
    }

    private void loadCover(final int size) {
        if (mIsLoading || mTrackCategoryItem == null)
            return;

        mIsLoading = true;
        // Clears any older timeout so only this load's deadline is pending.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mTimeoutHandler.postDelayed(new TimeoutRunnable(mTrackCategoryItem.getID(), size), 5 * 1000);
        CoverHelper.getHWCover(mUiHandler, mTrackCategoryItem, size, new IdentificationTarget(mTrackCategoryItem.getID()) {

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (isThisLoading(getId())) {
                    // Second attempt through loadHWCover, with the same size and track ID.
                    CoverHelper.loadHWCover(mUiHandler, mTrackCategoryItem, size, new IdentificationTarget(mTrackCategoryItem.getID()) {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if (isThisLoading(getId())) {
                                onAsyncErrorLoad(getId(), size);
                            }
                        }

                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            if (isThisLoading(getId())) {
                                // A bitmap in another config counts as a failure of this attempt,
                                // which ends in the default art through onAsyncErrorLoad.
                                if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
                                    onLoadFailed(null);
                                    return;
                                }
                                onAsyncLoaded(bitmap, getId());
                            }
                        }
                    });
                }
            }

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (isThisLoading(getId())) {
                    // A bitmap not in RGB_565 takes the same fallback path as a failed load.
                    if (resource.getConfig() != Bitmap.Config.RGB_565) {
                        onLoadFailed(null);
                        return;
                    }
                    notifyLoadedBitmap(resource);
                }
            }
        });
    }

    /**
     * Switching to a different track drops the old cover and load, while setting the same track
     * keeps the cached buffer. cacheCover then starts loading at once if a size was requested
     * earlier.
     */
    void setActiveTrack(TrackCategoryItem trackCategoryItem) {
        if (mTrackCategoryItem != null && !mTrackCategoryItem.equals(trackCategoryItem)) {
            cancelLoad();
        }
        mTrackCategoryItem = trackCategoryItem;
        cacheCover();
    }

    void onOpenConnection() {
        // A new link must ask for a size through readCover before cacheCover preloads anything.
        mCoverSize = UNDEFINED_COVER_SIZE;
    }

    private void cancelLoad() {
        mIsLoading = false;
        // The buffer is dropped too, so a cover of an old track is never served for a new one.
        mBitmapByteCoverBuffer = null;
        mTimeoutHandler.removeCallbacksAndMessages(null);
    }

    //In case we have already requested cover and we are waiting for cache callback
    void cacheCover() {
        // Needs attachment, a track, a size from an earlier readCover, and no cover of that size
        // already held.
        if (mIsAttached && mTrackCategoryItem != null && mCoverSize != UNDEFINED_COVER_SIZE && !isLoadedCover(mCoverSize)) {
            loadCover(mCoverSize);
        }
    }

    private Bitmap getDefaultArtCover(int size) {
        // Decoded again only when missing, recycled or of another size. It is scaled when the
        // decoder does not return exactly size×size, so the default served is always square at the
        // requested size.
        if (mDefaultArtCover == null || mDefaultArtCover.isRecycled() || mDefaultArtCover.getWidth() != size || mDefaultArtCover.getHeight() != size) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            final Bitmap defaultCover = ScalingUtils.decodeResource(App.get().getResources()
                    , com.telvitor.dashlinq.R.drawable.albumart_mp_unknown
                    , size
                    , size
                    , options
                    , ScalingUtils.ScalingLogic.FIT);
            if (defaultCover.getHeight() != size || defaultCover.getWidth() != size) {
                mDefaultArtCover = Bitmap.createScaledBitmap(defaultCover, size, size, false);
            }
            else {
                mDefaultArtCover = defaultCover;
            }
        }
        return mDefaultArtCover;
    }

    /**
     * Request track cover
     *
     * @param size     - Cover dimensions
     * @param data     - Cover bytes will be stored here
     * @param offset   - Offset in the cover data to read from
     * @param readSize - Number of bytes to read
     * @return INVALID_STATE, PREPARING_STATE or number of bytes read
     */
    int readCover(int size, byte[] data, int offset, int readSize) {
        if (!mIsAttached || mTrackCategoryItem == null) {
            return INVALID_STATE;
        } else if (isLoadedCover(size)) {
            // Serving bytes ends any loading state; the cover stays cached for the following
            // chunks.
            mIsLoading = false;
            return read(data, offset, readSize);
        }
        // Recorded so cacheCover can load this size for the next track without a new request.
        mCoverSize = size;
        loadCover(size);
        return PREPARING_STATE;
    }

    private boolean isLoadedCover(int size) {
        return mBitmapByteCoverBuffer != null && mBitmapSize == size;
    }

    /**
     * Check the specified ID against the track whose cover is being loaded
     *
     * @param localTrackID - track ID to be checked
     * @return TRUE if it's the ID of the track from which the cover was loaded
     */
    private boolean isThisLoading(int localTrackID) {
        // Also false once loading has finished or been cancelled, so late callbacks are dropped
        // even for the same track.
        return mIsLoading && mTrackCategoryItem != null && mTrackCategoryItem.getID() == localTrackID;
    }

    /**
     * called when track cover loader failed to load track cover
     *
     * @param trackID
     */
    private void onAsyncErrorLoad(int trackID, int size) {
        //stop loading if we detached
        if (!mIsAttached || mTrackCategoryItem == null) {
            // Clearing the flag lets a later readCover start a new load.
            mIsLoading = false;
            return;
        }

        // check if is this the same track from witch cover loaded
        if (mIsLoading && mTrackCategoryItem.getID() == trackID) {
            notifyLoadedBitmap(getDefaultArtCover(size));
        }
    }

    private void notifyLoadedBitmap(final Bitmap bitmap) {
        //If we have detached
        if (!mIsAttached) return;
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mIsLoading = false;
        // An RGB_565 bitmap takes two bytes per pixel, so a 120×120 cover fills 28800 bytes; only
        // its height is kept as the cached size.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        mBitmapByteCoverBuffer = buffer;
        mBitmapSize = bitmap.getHeight();
    }

    /**
     * called when track cover loaded with success
     * it will change cover loading mIsLoading state otherwise cover can be never loaded
     *
     * @param trackID
     */
    private void onAsyncLoaded(final Bitmap bitmap, int trackID) {
        //do nothing if we detached
        if (!mIsAttached || mTrackCategoryItem == null) {
            // Ends the load without storing anything, so the next readCover after attaching starts
            // over.
            mIsLoading = false;
            return;
        }

        // check if is this the same track from witch cover loaded
        if (mIsLoading && mTrackCategoryItem.getID() == trackID) {
            notifyLoadedBitmap(bitmap);
        }
    }
}
