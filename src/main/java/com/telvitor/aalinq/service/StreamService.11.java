package com.telvitor.aalinq.service;
import android.app.Service;
import android.os.AsyncTask;
import android.os.Binder;
import android.text.TextUtils;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;
import com.telvitor.utils.Logger;
import java.util.Calendar;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class StreamService extends Service implements IStreamService {

    private static final boolean DEBUG = Logger.DEBUG;

    private long mTemporaryControlSavedTrackPosition;

    @Nullable
    private LoadMoreTracksTask mLoadMoreTracksTask = null;

    @Nullable
    private LoadTracksTask mLoadTracksTask = null;

    private final MediaPlaybackHelper mMediaPlaybackHelper = new MediaPlaybackHelper();

    /**
     * Stands in as the media control. It handles track selection itself until a controllable
     * control is attached, and from then on forwards every event to that control.
     */
    private final class MediaControlWrapper implements IMediaControl {

        @Nullable
        private IMediaControl mControllableMediaControl;

        private boolean mControllableHasStreamCache;


        /**
         * Receives state changes from the attached control and mirrors them into this service.
         */
        private final class MediaControlCallback implements IMediaControlCallback {

            /**
             * Starts at STOP, so a first STOP report does not refresh the notification and
             * widgets.
             */
            private MEDIA_PLAYBACK_STATE mPrevPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;

            @Override
            public void onMediaStateChanged(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event, @Nonnull MediaState state) {
                switch (event) {
                    case MEDIA_STATE_CHANGED_TRACK_STATE:
                        // Local play, pause and stop follow the attached control only when that
                        // control reports a stream cache.
                        if (mControllableHasStreamCache) {
                            switch (state.mPlaybackState) {
                                case MEDIA_PLAYBACK_PLAY:
                                    play();
                                    break;
                                case MEDIA_PLAYBACK_PAUSE:
                                    pause();
                                    break;
                                case MEDIA_PLAYBACK_STOP:
                                    stop();
                                    break;
                                default:
                                    // Do nothing
                                    break;
                            }
                        }

                        // The previous state is recorded for every new state. Notification and
                        // widgets refresh only when the state actually changes to play, pause or
                        // stop.
                        if (mPrevPlaybackState != state.mPlaybackState) {
                            mPrevPlaybackState = state.mPlaybackState;

                            switch (state.mPlaybackState) {
                                case MEDIA_PLAYBACK_PLAY:
                                case MEDIA_PLAYBACK_PAUSE:
                                case MEDIA_PLAYBACK_STOP:
                                    updateNotificationAndWidgets();
                                    break;
                                default:
                                    // Do nothing
                                    break;
                            }
                        }
                        break;
                    case MEDIA_STATE_CHANGED_TRACK:
                        // A new track is adopted only with a stream cache, and a null track is
                        // skipped. The refresh below still runs in every case.
                        if (mControllableHasStreamCache) {
                            final TrackCategoryItem track = state.mTrack;
                            final long playBackPosition = state.mTrackPlaybackPosition;
                            if (track != null) {
                                setTrack(track, playBackPosition);
                            }
                        }

                        updateNotificationAndWidgets();
                        break;
                    case MEDIA_STATE_CHANGED_SEEK:
                    default:
                        // Do nothing
                        break;
                }

                // Every event is forwarded, including seeks and event types the switch ignores.
                onCallbackEvent(origin, event, state);
                sendInfoToVBase(state);
            }
        }


        @Override
        public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_CONTROL_EVENT event, @Nullable IMediaDB.CATEGORY_TYPE rootCategoryType, @Nullable MediaPathItem[] items, int itemIndex, int seekToMS) {
            PLAYER_CONTROL_ERROR res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
            try {
                // With no attached control, only SET_TRACK is acted on. Any other event returns
                // NO_ERROR and only saves state in the finally block.
                if (mControllableMediaControl == null) {
                    if (event == MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK) {
                        if (DEBUG) {
                            Logger.d("origin= " + origin + ", event= " + event + ", rootCategoryType= " + rootCategoryType + ", Item= " +
                                    ((items != null) ? TextUtils.join(", ", items) : "null") +
                                    ", itemIndex= " + itemIndex + ", seekToMS= " + seekToMS);
                        }
                        if (rootCategoryType == null) {
                            res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_NOT_FOUND;
                            Logger.e("category is NULL");
                        } else if (items == null || items.length == 0) {
                            res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_INSTANCE_NOT_FOUND;
                            Logger.e("categoryItem is NULL");
                        } else {
                            // Any running load-more task is cancelled before the selection
                            // changes.
                            if (mLoadMoreTracksTask != null) {
                                mLoadMoreTracksTask.cancel(false);
                            }
                            IMediaDB mediaDB = null;
                            try {
                                mediaDB = getMediaDB();
                                final MediaPath path = new MediaPath(rootCategoryType, items);
                                final Category category = MediaPathUtils.getRootCategory(origin, path, mediaDB);
                                final CategoryItem[] pathItems = MediaPathUtils.getPath(origin, path, mediaDB);
                                // The target item is the last path element. An empty path gives
                                // null, which leads to NO_TRACK_IN_CATEGORY.
                                final CategoryItem categoryItem = pathItems.length > 0 ? pathItems[pathItems.length - 1] : null;

                                if (categoryItem != null) {
                                    boolean loadTracks = shouldLoadTracksForCategoryItem(categoryItem);
                                    if (loadTracks) {
                                        // Load all category data in background
                                        if (mLoadTracksTask == null || mLoadTracksTask.isCancelled() || (mLoadTracksTask.getStatus() == AsyncTask.Status.FINISHED)) {
                                            mLoadTracksTask = new LoadTracksTask(origin, rootCategoryType, items, categoryItem);
                                            mLoadTracksTask.execute();
                                        } else if (!mLoadTracksTask.getCategoryItem().itemEquals(categoryItem)) {
                                            mLoadTracksTask.cancel(false);
                                            mLoadTracksTask = new LoadTracksTask(origin, rootCategoryType, items, categoryItem);
                                            mLoadTracksTask.execute();
                                        }
                                        // Playback does not start on this path. NO_CACHE_DATA is
                                        // returned even when the task for this item was already
                                        // running.
                                        res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_CACHE_DATA;
                                    } else {
                                        if (mLoadTracksTask != null) {
                                            mLoadTracksTask.cancel(false);
                                        }
                                        CategoryItem playlistCategoryItem = null;
                                        try {
                                            // A lookup failure is ignored and null is passed on as
                                            // the playlist item.
                                            playlistCategoryItem = mediaDB.getCategory(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(0);
                                        } catch (MediaDBException ignored) {
                                        }

                                        try {
                                            mMediaPlaybackHelper.setCurrentTrack(origin, mediaDB, category, pathItems, itemIndex, playlistCategoryItem);
                                            final TrackCategoryItem track = mMediaPlaybackHelper.getCurrentTrack();
                                            if (track != null) {
                                                boolean isFromBT = false;

                                                // Check temporary saved playback position for hardware control
                                                if (seekToMS == 0 && mTemporaryControlSavedTrackPosition > 0 && origin == MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW) {
                                                    isFromBT = true;
                                                    seekToMS = (int) mTemporaryControlSavedTrackPosition;
                                                    mTemporaryControlSavedTrackPosition = 0;
                                                }

                                                final long seekPosition = seekToMS;
                                                setTrack(track, seekPosition);
                                                category.setActive();

                                                // Update real trackInfo
                                                track.setLastTimeListened(Calendar.getInstance().getTimeInMillis());
                                                final MediaState mediaState = getMediaState(origin);
                                                // The track event goes out with the caller's origin.
                                                // A restored position then follows as a separate
                                                // GUI-origin seek event.
                                                onCallbackEvent(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK, mediaState);
                                                // Report the restored position as a seek
                                                if (isFromBT) {
                                                    mediaState.mTrackPlaybackPosition = seekPosition;
                                                    onCallbackEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_SEEK, mediaState);
                                                }

                                                // State is saved only after listeners have been
                                                // notified, using the same state object that carries
                                                // any restored position.
                                                saveMediaState(mediaState);
                                                saveMediaStateTrackPlaybackPosition(seekPosition);

                                            } else {
                                                res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                                                Logger.e("Track is NULL");
                                            }
                                        } catch (MediaDBException e) {
                                            // Invalid-parameter errors are logged as warnings and
                                            // all others as errors. The result then depends only
                                            // on whether the cause was missing cache data.
                                            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID) {
                                                Logger.w(e.getMessage());
                                            } else {
                                                Logger.e("StreamService", e.getMessage(), e);
                                            }
                                            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA) {
                                                res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_CACHE_DATA;
                                            } else {
                                                res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                                            }
                                        }
                                    }
                                } else {
                                    res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_TRACK_IN_CATEGORY;
                                }
                            } catch (MediaDBException | NotInitializedException e) {
                                res = PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_CATEGORY_NOT_FOUND;
                            }
                        }
                    }
                } else {
                    // Once attached, the control's own result is returned unchanged.
                    res = mControllableMediaControl.onEvent(origin, event, rootCategoryType, items, itemIndex, seekToMS);
                }
            } finally {
                // Runs on every path, including delegation, early error results and thrown
                // exceptions.
                saveMediaStateByMediaControlEvent(event);
            }

            return res;
        }

    }

    /**
     * Hands the bound service instance to local clients.
     */
    class StreamBinder extends Binder {
        public StreamService getService() {
            return StreamService.this;
        }
    }

}
