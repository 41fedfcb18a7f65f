package com.telvitor.aalinq.service;
import android.app.Service;
import android.os.AsyncTask;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Logger;

public final class StreamService extends Service implements IStreamService {

    private static final boolean DEBUG = Logger.DEBUG;

    private LoadMoreTracksTask mLoadMoreTracksTask = null;
    private LoadTracksTask mLoadTracksTask = null;

    private final StreamPlayer mStreamPlayer = new StreamPlayer();
    private final MediaPlaybackHelper mMediaPlaybackHelper = new MediaPlaybackHelper();
    private volatile IPlugin mCurrentFocusedPlugin;


    /**
     * Routes every control call either to the attached media control, when one is set, or to the
     * local stream player and playback helper. It never accepts outside callbacks.
     */
    private final class MediaControlWrapper implements IMediaControl {

        private IMediaControl mControllableMediaControl;
        private boolean mIsControllable = false;
        private boolean mControllableHasStreamCache;

        private long mLastMediaControlSeekTime;
        private MEDIA_CONTROL_ORIGIN mLastMediaControlSeekOrigin;

        private final IMediaControlCallback mControllableMediaControlCallback = new MediaControlCallback();

        private void setControllable(IMediaControl mediaControl, boolean hasStreamCache) {
            // The callback is detached from the previous control before it is attached to the new
            // one, so a replaced control stops reporting. Passing null detaches and makes the
            // wrapper handle events locally again.
            IMediaControl prev = mControllableMediaControl;
            if (null != prev) {
                prev.removeCallback(mControllableMediaControlCallback);
            }

            if (null != mediaControl)
                mediaControl.addCallback(mControllableMediaControlCallback);

            mControllableMediaControl = mediaControl;
            mControllableHasStreamCache = hasStreamCache;
            mIsControllable = (null != mControllableMediaControl);
        }

        @Override
        public void addCallback(IMediaControlCallback mediaControlCallback) {
            // Callers cannot register on the wrapper. Only the wrapper's own callback is ever
            // attached, to the current control.
            throw new RuntimeException("addCallback not supported");
        }

        @Override
        public void removeCallback(IMediaControlCallback mediaControlCallback) {
            throw new RuntimeException("addCallback not supported");
        }

        @Override
        public MediaState getMediaState(MEDIA_CONTROL_ORIGIN origin) {
            // The field is read once, so the null check and the delegation use the same control
            // even if it is replaced meanwhile.
            IMediaControl mediaControl = mControllableMediaControl;
            if (null == mediaControl) {
                MediaState mediaState = new MediaState();
                if (isPlaying()) {
                    mediaState.mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                } else if (isStop()) {
                    mediaState.mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                } else {
                    mediaState.mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                }
                mediaState.mTrackPlaybackPosition = mStreamPlayer.getPosition();
                // Waiting is reported while the player buffers, while a running load-more task
                // will start the next track, or while any tracks load is still running. Cancelled
                // or finished tasks do not count.
                mediaState.mIsWaiting = mStreamPlayer.isWaiting() ||
                        (null != mLoadMoreTracksTask && !mLoadMoreTracksTask.isCancelled() && mLoadMoreTracksTask.getStatus() != AsyncTask.Status.FINISHED && mLoadMoreTracksTask.isPlayNextTrack()) ||
                        (null != mLoadTracksTask && !mLoadTracksTask.isCancelled() && mLoadTracksTask.getStatus() != AsyncTask.Status.FINISHED);
                mediaState.mWaitingMessage = mStreamPlayer.getWaitingMessage();
                mediaState.mWaitingProgress = mStreamPlayer.getWaitingProgress();
                mediaState.mCachingProgress = mStreamPlayer.getCachingProgress();
                mediaState.mTrack = mMediaPlaybackHelper.getCurrentTrack();
                mediaState.mCategory = mMediaPlaybackHelper.getCategory(origin);
                mediaState.mTrackIndex = mMediaPlaybackHelper.getTrackIndex();
                mediaState.mControlEvent = mMediaPlaybackHelper.getPrevControlNavigationEvent();
                mediaState.mPathCategoryItem = mMediaPlaybackHelper.getPathCategoryItems();
                mediaState.mCategoryItem = mMediaPlaybackHelper.getCurrentCategoryItem();
                mediaState.mNeedAutoplay = isNeedAutoplay();
                mediaState.mPlayerModeFlags = mMediaPlaybackHelper.getPlayerModeFlags();
                return mediaState;
            } else {
                return mediaControl.getMediaState(origin);
            }
        }

        @Override
        public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event) {
            try {
                PLAYER_CONTROL_ERROR err = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
                // The field is read once, so the null check and the delegation use the same
                // control even if it is replaced meanwhile.
                final IMediaControl mediaControl = mControllableMediaControl;
                if (null == mediaControl) {
                    switch (event) {
                        case MEDIA_CONTROL_NEXT_CATEGORY_ITEM:
                            try {
                                // Switching category item re-enters as a set-track event that
                                // starts the item from position 0. If there is no next item, the
                                // current one is repeated instead of reporting an error.
                                onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mMediaPlaybackHelper.getCategoryType(origin),
                                        MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getNextCategoryItem(getCategoryForCurrentCategoryItem(origin))), 0, 0);
                            } catch (MediaDBException e) {
                                if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND) {
                                    repeatCurrentCategoryItem(origin);
                                } else {
                                    e.printStackTrace();
                                    err = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_INSTANCE_NOT_FOUND;
                                }
                            }
                            break;
                        case MEDIA_CONTROL_PREV_CATEGORY_ITEM:
                            try {
                                // If there is no previous item, the current one is repeated
                                // instead of reporting an error.
                                onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mMediaPlaybackHelper.getCategoryType(origin),
                                        com.telvitor.dashlinq.utils.MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getPrevCategoryItem(getCategoryForCurrentCategoryItem(origin))), 0, 0);
                            } catch (MediaDBException e) {
                                if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND) {
                                    repeatCurrentCategoryItem(origin);
                                } else {
                                    e.printStackTrace();
                                    err = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_INSTANCE_NOT_FOUND;
                                }
                            }
                            break;
                        case MEDIA_CONTROL_PLAY:
                            play();
                            break;
                        case MEDIA_CONTROL_PAUSE:
                            pause();
                            break;
                        case MEDIA_CONTROL_STOP:
                            stopTrack();
                            break;
                        case MEDIA_CONTROL_NEXT_TRACK: {
                            try {
                                setTrack(mMediaPlaybackHelper.getNextTrack(getCategoryForCurrentCategoryItem(origin)), 0);
                            } catch (MediaDBException e) {
                                // Missing cache data is not an error: more tracks are loaded and
                                // the next track plays when they arrive. Any other failure stops
                                // playback.
                                if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA) {
                                    CategoryItem item = mMediaPlaybackHelper.getCurrentCategoryItem();
                                    if (null != item) {
                                        if (Logger.DEBUG)
                                            Logger.d("StreamService", "Load more tracks for item: " + item.getID());
                                        loadMoreTracks(origin, item, true);
                                    }
                                } else {
                                    e.printStackTrace();
                                    stopTrack();
                                    err = IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                                }
                            } finally {
                                // The track-changed callback fires even when the step failed or is
                                // still waiting for more tracks.
                                onCallbackEvent(origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK, getMediaState(origin));
                            }
                        }
                        break;
                        case MEDIA_CONTROL_PREV_TRACK:
                            try {
                                setTrack(mMediaPlaybackHelper.getPrevTrack(getCategoryForCurrentCategoryItem(origin)), 0);
                            } catch (MediaDBException e) {
                                e.printStackTrace();
                                stopTrack();
                                err = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                            } finally {
                                onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK, getMediaState(origin));
                            }
                            break;
                    }

                    // The volatile field is read once, so both checks use the same plugin.
                    IPlugin currentFocusedPlugin = mCurrentFocusedPlugin;
                    if (null != currentFocusedPlugin && currentFocusedPlugin.getID() != PluginID.REMOTECTRL) {
                        switch (event) {
                            case MEDIA_CONTROL_PLAY:
                            case MEDIA_CONTROL_PAUSE:
                            case MEDIA_CONTROL_STOP:
                                // Only play, pause and stop store the playback state. Navigation
                                // events instead reset the stored position to 0, since the new
                                // track starts there.
                                currentFocusedPlugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).
                                        savePlaybackState(getMediaState(origin).mPlaybackState);
                                break;

                            case MEDIA_CONTROL_NEXT_TRACK:
                            case MEDIA_CONTROL_PREV_TRACK:
                            case MEDIA_CONTROL_NEXT_CATEGORY_ITEM:
                            case MEDIA_CONTROL_PREV_CATEGORY_ITEM:
                                saveMediaStateTrackPlaybackPosition(0);
                                break;

                        }
                    }
                } else {
                    err = mediaControl.onEvent(origin, event);
                }

                // The full state is stored only on success. The event-based save in the finally
                // block still runs on every path, including exceptions and delegated events.
                if (err == PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR) {
                    MediaState mediaState = getMediaState(origin);
                    saveMediaState(mediaState);
                }

                return err;
            } finally {
                saveMediaStateByMediaControlEvent(event);
            }
        }

        @Override
        public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, int param1) {
            try {
                final IMediaControl mediaControl = mControllableMediaControl;
                if (null == mediaControl) {
                    switch (event) {
                        case MEDIA_CONTROL_SEEK:
                            // A GUI seek arriving within a second of a hardware seek is ignored
                            if ((mLastMediaControlSeekOrigin != MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW || origin != MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI ||
                                    (mLastMediaControlSeekTime + 1000) <= System.currentTimeMillis())) {
                                // Time and origin are recorded only for seeks that are applied, so
                                // a dropped GUI seek does not extend the window.
                                mLastMediaControlSeekTime = System.currentTimeMillis();
                                mLastMediaControlSeekOrigin = origin;
                                seekToMS(param1);
                                MediaState mediaState = getMediaState(origin);
                                onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_SEEK, mediaState);
                            }
                            break;
                        case MEDIA_CONTROL_SET_RANDOM:
                            // A param1 of 0 turns random mode off. Any other value selects
                            // selection mode.
                            PLAYER_MODE_RANDOM prmRandom = param1 == 0 ? PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF : PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_SELECTION;
                            mMediaPlaybackHelper.setRandomMode(prmRandom);
                            MediaState mediaState = getMediaState(origin);
                            saveMediaState(mediaState);
                            onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE, mediaState);
                            break;
                        case MEDIA_CONTROL_SET_REPEAT:
                            // A param1 of 0 turns repeat mode off. Any other value selects
                            // selection mode.
                            PLAYER_MODE_REPEAT prmRepeat = param1 == 0 ? PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF : PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SELECTION;
                            mMediaPlaybackHelper.setRepeatMode(prmRepeat);
                            mediaState = getMediaState(origin);
                            saveMediaState(mediaState);
                            onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE, mediaState);
                            break;
                    }

                    // When handled locally, this overload reports no error for every event,
                    // including ones it does not handle.
                    return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
                } else {
                    return mediaControl.onEvent(origin, event, param1);
                }
            } finally {
                saveMediaStateByMediaControlEvent(event);
            }
        }

    }

}
