/*
 * Declares the playback control contract. A caller sends a control event tagged with its origin
 * and gets back an error code, or reads the current MediaState. A caller can also register
 * callbacks that are told which part of the state changed. MediaState is a serializable snapshot
 * of the category path, the track, its position, the playback state and any waiting or caching
 * progress.
 */
package com.telvitor.media;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;

import java.io.Serializable;

public interface IMediaControl {

    enum MEDIA_CONTROL_ORIGIN {
        MEDIA_CONTROL_ORIGIN_GUI,
        MEDIA_CONTROL_ORIGIN_HW,
        MEDIA_CONTROL_ORIGIN_HW_SIMPLE
    }

    enum MEDIA_CONTROL_EVENT {
        MEDIA_CONTROL_PLAY,
        MEDIA_CONTROL_STOP,
        MEDIA_CONTROL_PAUSE,
        MEDIA_CONTROL_SEEK,
        MEDIA_CONTROL_SET_TRACK, // Set next track and start it
        MEDIA_CONTROL_SET_TRACK_PLAYING_NOW,
        MEDIA_CONTROL_NEXT_TRACK,
        MEDIA_CONTROL_PREV_TRACK,
        MEDIA_CONTROL_SET_REPEAT,
        MEDIA_CONTROL_SET_RANDOM,
        MEDIA_CONTROL_NEXT_CATEGORY_ITEM,
        MEDIA_CONTROL_PREV_CATEGORY_ITEM,
        MEDIA_CONTROL_DUCK,
        MEDIA_CONTROL_UNDUCK
    }

    enum MEDIA_PLAYBACK_STATE {
        /**
         * Each state carries an explicit numeric code from 0 to 4, which getValue returns.
         */
        MEDIA_PLAYBACK_STOP(0x00),
        MEDIA_PLAYBACK_PLAY(0x01),
        MEDIA_PLAYBACK_PAUSE(0x02),
        MEDIA_PLAYBACK_FAST_FORWARD(0x03),
        MEDIA_PLAYBACK_FAST_REWIND(0x04);
        private final int mValue;

        MEDIA_PLAYBACK_STATE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    enum PLAYER_MODE_REPEAT {
        PLAYER_MODE_REPEAT_OFF,
        PLAYER_MODE_REPEAT_SINGLE,
        PLAYER_MODE_REPEAT_SELECTION
    }

    enum PLAYER_MODE_RANDOM {
        PLAYER_MODE_RANDOM_OFF,
        PLAYER_MODE_RANDOM_ALL,
        PLAYER_MODE_RANDOM_SELECTION
    }

    /**
     * 0x8 and 0x10 are separate bits, so they can be combined with OR into mPlayerModeFlags; 0
     * means no flags are set.
     */
    int PLAYER_MODE_FLAG_NONE = 0x0;
    int PLAYER_MODE_FLAG_RANDOM_ALL = 0x8;
    int PLAYER_MODE_FLAG_REPEAT_ALL = 0x10;

    enum PLAYER_CONTROL_ERROR {
        PLAYER_CONTROL_ERROR_NO_ERROR,
        PLAYER_CONTROL_ERROR_CATEGORY_TYPE_NOT_FOUND,
        PLAYER_CONTROL_ERROR_CATEGORY_NOT_FOUND,
        PLAYER_CONTROL_ERROR_CATEGORY_INSTANCE_NOT_FOUND,
        PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY,
        PLAYER_CONTROL_ERROR_NO_SERVICE,
        PLAYER_CONTROL_ERROR_NO_STREAM_PLAYER,
        PLAYER_CONTROL_ERROR_NO_MEDIA_DB,
        PLAYER_CONTROL_ERROR_NO_CACHE_DATA,
        PLAYER_CONTROL_ERROR_NO_NETWORK,
        PLAYER_CONTROL_ERROR_NO_STREAM,
        PLAYER_CONTROL_ERROR_NO_LICENSE
    }

    enum MEDIA_STATE_CHANGED_EVENT {
        MEDIA_STATE_CHANGED_CATEGORY_TYPE,
        MEDIA_STATE_CHANGED_CATEGORY,
        MEDIA_STATE_CHANGED_TRACK,
        MEDIA_STATE_CHANGED_POSITION,
        MEDIA_STATE_CHANGED_SEEK,
        MEDIA_STATE_CHANGED_TRACK_STATE,
        MEDIA_STATE_CHANGED_MODE,
        MEDIA_STATE_CHANGED_FINISHED,
        MEDIA_STATE_CHANGED_ALL,
        MEDIA_STATE_CHANGED_PLAYBACK_UPDATE
    }

    /**
     * Java serialization throws NotSerializableException if any non-null referenced object, such
     * as a Category, does not implement Serializable.
     */
    class MediaState implements Serializable {
        public boolean mIsWaiting;
        public int mWaitingProgress;
        public String mWaitingMessage;
        public Category mCategory;
        public CategoryItem[] mPathCategoryItem;
        public CategoryItem mCategoryItem;
        public int mTrackIndex;
        public TrackCategoryItem mTrack;
        public MEDIA_PLAYBACK_STATE mPlaybackState;
        public MEDIA_CONTROL_EVENT mControlEvent;
        public int mCachingProgress;
        public long mTrackPlaybackPosition;
        public boolean mNeedAutoplay;
        /**
         * A bitmask built from the PLAYER_MODE_FLAG constants above.
         */
        public int mPlayerModeFlags;

        @Override
        public String toString() {
            // Prints only part of the fields and shows the category by its type, writing "null"
            // when no category is set.
            return "MediaState{" +
                    "rootCategory=" + ((mCategory != null) ? mCategory.getType() : "null") +
                    ", mCategoryItem=" + mCategoryItem +
                    ", mTrackIndex=" + mTrackIndex +
                    ", mTrack=" + mTrack +
                    ", mTrackPlaybackPosition=" + mTrackPlaybackPosition +
                    ", mPlaybackState=" + mPlaybackState +
                    ", mIsWaiting=" + mIsWaiting +
                    ", mWaitingMessage=" + mWaitingMessage +
                    '}';
        }
    }

    interface IMediaControlCallback {
        /**
         * The event tells the listener which part of mediaState changed, and the origin tells it
         * who caused the change.
         */
        void onMediaStateChanged(MEDIA_CONTROL_ORIGIN controlOrigin, MEDIA_STATE_CHANGED_EVENT mediaStateChangedEvent, MediaState mediaState);
    }

    MediaState getMediaState(final MEDIA_CONTROL_ORIGIN controlOrigin);

    /**
     * The full form carries the category type, the path, the index inside the category and a track
     * position. The overloads below carry one int or nothing extra.
     */
    PLAYER_CONTROL_ERROR onEvent(final MEDIA_CONTROL_ORIGIN controlOrigin, final MEDIA_CONTROL_EVENT controlEvent, final IMediaDB.CATEGORY_TYPE categoryType, final MediaPathItem[] mediaPathItems, final int indexInCategory, final int trackPosition);

    PLAYER_CONTROL_ERROR onEvent(final MEDIA_CONTROL_ORIGIN controlOrigin, final MEDIA_CONTROL_EVENT controlEvent, int int_extra);

    PLAYER_CONTROL_ERROR onEvent(final MEDIA_CONTROL_ORIGIN controlOrigin, final MEDIA_CONTROL_EVENT controlEvent);

    void addCallback(IMediaControlCallback callback);

    void removeCallback(IMediaControlCallback callback);
}
