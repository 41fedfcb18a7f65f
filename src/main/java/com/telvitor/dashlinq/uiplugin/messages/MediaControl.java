/*
 * Adapts the media-control interface so that previous-track and next-track events become DOWN and
 * UP clicks on a listener given at construction. The reported media state starts as a fixed
 * placeholder (track 1, playing) and changes only through updateMediaStateToIndex, which puts a
 * new track and its ID into that same state object. getMediaState and updateMediaStateToIndex are
 * both synchronized on the instance. Callback registration and the other event overloads do
 * nothing beyond logging, and every event returns no error.
 */
package com.telvitor.dashlinq.uiplugin.messages;

import com.telvitor.dashlinq.uiplugin.messages.mediadb.SimpleCategoryItem;
import com.telvitor.dashlinq.uiplugin.messages.mediadb.SimpleTrack;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;

public class MediaControl implements IMediaControl {

    private static final String TAG = "MediaControl";

    /**
     * Never null: it is set once in the constructor and then only has its fields changed, so every
     * getMediaState call returns this same object.
     */
    private MediaState mMediaState;
    private OnClickListener mOnClickListener;

    MediaControl(OnClickListener listener) {
        mOnClickListener = listener;
        mMediaState = new DummyMediaState();
    }

    /**
     * Placeholder state: track with ID 1 at index 1, position 0, playing, with an empty waiting
     * message.
     */
    private static class DummyMediaState extends IMediaControl.MediaState {
        private DummyMediaState() {
            mTrack = new SimpleTrack(1);
            mCategoryItem = new SimpleCategoryItem();
            mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
            mControlEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY;
            mWaitingMessage = "";
            mTrackPlaybackPosition = 0;
            mTrackIndex = 1;
        }
    }

    @Override
    public synchronized MediaState getMediaState(MEDIA_CONTROL_ORIGIN from) {
        return mMediaState;
    }

    /**
     * Callbacks are not stored, so registered callbacks get no notifications from this class.
     */
    @Override
    public void addCallback(IMediaControlCallback callback) {

    }

    @Override
    public void removeCallback(IMediaControlCallback callback) {

    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN from, MEDIA_CONTROL_EVENT type) {
        MessagesLogger.d(TAG, String.format("onEvent: %s %s", from.name(), type.name()));
        // Previous track maps to DOWN and next track maps to UP; any other event type is only
        // logged.
        if (type == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK) {
            mOnClickListener.onClick(OnClickListener.Button.DOWN);
        } else if (type == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) {
            mOnClickListener.onClick(OnClickListener.Button.UP);
        }
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * The track must not be null, since its ID becomes the index; for example, a track with ID 5
     * sets mTrackIndex to 5.
     */
    synchronized void updateMediaStateToIndex(SimpleTrack track) {
        mMediaState.mTrack = track;
        mMediaState.mTrackIndex = track.getID();
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN from, MEDIA_CONTROL_EVENT type, int index) {
        MessagesLogger.d(TAG, String.format("onEvent: %s %s", from.name(), type.name()));
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN from, MEDIA_CONTROL_EVENT type, IMediaDB.CATEGORY_TYPE category,
                                        MediaPathItem[] path, int value, int index) {
        MessagesLogger.d(TAG, String.format("onEvent: %s %s", from.name(), type.name()));
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    interface OnClickListener {

        enum Button {
            UP,
            DOWN
        }

        void onClick(Button button);
    }

}
