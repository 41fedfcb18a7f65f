package com.telvitor.aalinq.service;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.utils.EqualizerHelper;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaStream;
import com.telvitor.utils.Logger;
import java.lang.ref.WeakReference;

public final class StreamService extends Service implements IStreamService {

    private static final boolean DEBUG = Logger.DEBUG;

    private LoadTracksTask mLoadTracksTask = null;
    private final EqualizerHelper mEqualizerHelper = new EqualizerHelper();

    /**
     * Bound to the main looper, so every EventHandler message, including the delayed seek and
     * track-completed ones, is handled on the main thread.
     */
    private EventHandler mEventHandler = new EventHandler(Looper.getMainLooper());


    private final StreamPlayer mStreamPlayer = new StreamPlayer();

    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();

    private final MediaStream mMediaStream = new MediaStream();

    enum RestoreFlags {
        Restore
    }

    /**
     * Main-thread handler for playback events. The callback below posts here instead of acting
     * directly, and removes pending copies first so each kind is coalesced.
     */
    private final class EventHandler extends Handler {
        private static final int MSG_UPDATE_PROGRESS = 11;
        private static final int MSG_UPDATE_TRACK = 22;
        private static final int MSG_REWIND = 23;
        private static final int MSG_FAST_FORWARD = 24;
        private static final int MSG_TRACK_COMPLETED = 25;

        private EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TRACK_COMPLETED:
                    // If advancing to the next track is refused, listeners get a FINISHED state
                    // instead, so the UI doesn't wait on a track that will never start.
                    if (mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK) !=
                            IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR) {
                        mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_FINISHED,
                                mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    }
                    break;

                case MSG_FAST_FORWARD:
                    scanForward();

                    // Fast-forward repeats itself every 250 ms. Scanning keeps going until
                    // MSG_FAST_FORWARD is removed from the queue.
                    msg = mEventHandler.obtainMessage(MSG_FAST_FORWARD);
                    mEventHandler.sendMessageDelayed(msg, 250);
                    break;

                case MSG_REWIND:
                    scanBackward();

                    // Same self-repeating 250 ms loop as fast-forward, ended only by removing
                    // MSG_REWIND.
                    msg = mEventHandler.obtainMessage(MSG_REWIND);
                    mEventHandler.sendMessageDelayed(msg, 250);
                    break;

                case MSG_UPDATE_PROGRESS:
                    onUpdateProgress();
                    break;

                case MSG_UPDATE_TRACK:
                    updateSessionMeta();
                    sendBroadcastMediaState();

                    mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK,
                            mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    break;

                default:
                    Logger.e("StreamService", "Unknown event " + msg.what + " in handler");
            }
        }

        private void onUpdateProgress() {
            // May be null. The position callback below is still sent in that case, and only the
            // widget refresh is skipped.
            final TrackCategoryItem item = mStreamPlayer.getCurrentTrack();
            if (Config.isVLine()) {
                sendInfoToVBase();
            }

            mMediaControlWrapper
                    .onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION,
                            mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));

            // Refresh widgets and notification only when the track info changes
            if (item != null &&
                    (!item.getTitle().equals(mTrackTitle) ||
                            !item.getArtistName().equals(mTrackArtistName) ||
                            !item.getAlbumName().equals(mTrackAlbumName))) {
                final Intent update = new Intent("com.telvitor.aalinq.update.widget.and.notification");
                sendBroadcast(update);
                mTrackTitle = item.getTitle();
                mTrackArtistName = item.getArtistName();
                mTrackAlbumName = item.getAlbumName();
            }
        }
    }

    private String mTrackTitle;
    private String mTrackArtistName;
    private String mTrackAlbumName;

    /**
     * Runs on the player's side and forwards work to mEventHandler or the service handler. The
     * error fields are cleared by any new track, start or completion.
     */
    private class StreamPlayerCallback implements StreamPlayer.IStreamPlayerCallback {
        private static final long SKIP_STREAM_DELAY = 2000;
        private static final long LOAD_STREAM_DELAY = 700;

        private IStreamCache.ERROR_TYPE mErrorType;
        private boolean mIsErrorState;

        @Override
        public void onUpdateTrack(TrackCategoryItem item) {
            mErrorType = null;
            mIsErrorState = false;
            final long duration =
                    item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION);
            // Only a track with zero duration is passed to setTrack here, with 0 as the second
            // argument.
            if (duration == 0) {
                setTrack(item, 0);
            }

            // Drops a pending update that hasn't run yet, so a burst of track changes yields one
            // metadata and state refresh.
            mEventHandler.removeMessages(EventHandler.MSG_UPDATE_TRACK);
            Message msg = mEventHandler.obtainMessage(EventHandler.MSG_UPDATE_TRACK);
            msg.sendToTarget();
        }

        @Override
        public void onUpdateProgress(int playerState, int currentProgress, long durationInMs, int bitSize, boolean isTrackError, boolean isQueueFailing, int volume, String streamErrorText) {
            // remove prev pending message to prevent
            // messages queue flooding
            mEventHandler.removeMessages(EventHandler.MSG_UPDATE_PROGRESS);
            Message msg = mEventHandler.obtainMessage(EventHandler.MSG_UPDATE_PROGRESS);
            msg.sendToTarget();
        }

        private void updateEqualizer() {
            // On VLine the equalizer is never attached.
            if (Config.isVLine()) {
                return;
            }
            final int sessionId = mMediaStream.getAudioSessionId();
            // Only a positive session id is passed on, so the helper keeps its previous session
            // while the stream reports none.
            if (sessionId > 0) {
                mEqualizerHelper.setAudioSessionId(sessionId);
            }
        }

        @Override
        public void onStateChanged() {
            if (DEBUG) {
                Logger.v("StreamService", "StreamPlayerCallback: onStateChanged");
            }

            sendIntoServiceHandler(StreamServiceHandlerCallback.MSG_MEDIACONTROL_CALLBACK);
            updateNotificationAndWidgets();
        }

        @Override
        public void onTrackCompleted() {
            mErrorType = null;
            mIsErrorState = false;
            // Completion acts after a 700 ms delay. onTrackStarted removes this message, so a
            // track that starts within that window cancels the automatic advance.
            mEventHandler.removeMessages(EventHandler.MSG_TRACK_COMPLETED);
            mEventHandler.sendEmptyMessageDelayed(EventHandler.MSG_TRACK_COMPLETED, LOAD_STREAM_DELAY);
        }

        @Override
        public void onTrackStarted() {
            mErrorType = null;
            mIsErrorState = false;
            // Cancels any pending auto-advance, whether it came from completion or from a LICENSE
            // or NO_STREAM error.
            mEventHandler.removeMessages(EventHandler.MSG_TRACK_COMPLETED);
            updateEqualizer();
        }

        @Override
        public void onError(final Throwable throwable) {
            final String message;
            if (throwable instanceof IStreamCache.UnableToOpenRecordAudioDataException) {
                message = getString(com.telvitor.dashlinq.R.string.unable_to_read_media);
            } else {
                // getMessage() may be null, and that null is passed through as the error text.
                message = throwable.getMessage();
            }
            onError(IStreamCache.ERROR_TYPE.ERROR_TYPE_OTHER, message);
        }

        @Override
        public void onError(IStreamCache.ERROR_TYPE errorCode, String errorMessage) {
            if (DEBUG) {
                Logger.e("message= " + errorMessage);
            }

            mErrorType = errorCode;
            mIsErrorState = true;

            final Bundle bundleData = new Bundle();
            bundleData.putString("com.telvitor.StreamService.extra.ERROR_MESSAGE", errorMessage);
            sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_ERROR_MESSAGE, bundleData);

            // These two errors skip ahead after 2000 ms through the same MSG_TRACK_COMPLETED path
            // as a finished track. A track that starts first cancels the skip.
            if (errorCode == IStreamCache.ERROR_TYPE.LICENSE ||
                    errorCode == IStreamCache.ERROR_TYPE.NO_STREAM) {
                mEventHandler.removeMessages(EventHandler.MSG_TRACK_COMPLETED);
                mEventHandler.sendEmptyMessageDelayed(EventHandler.MSG_TRACK_COMPLETED, SKIP_STREAM_DELAY);

            } else if (errorCode == IStreamCache.ERROR_TYPE.SELECTION_EXPIRED) {
                // Reload the tracks of the current category
                final IMediaControl.MediaState currentState =
                        getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                // Without both a category and an item there is nothing to reload, so the expired
                // selection is left as is.
                if (currentState.mCategory == null || currentState.mCategoryItem == null) {
                    return;
                }

                // At most one LoadTracksTask runs at a time. A live task for the same item is kept
                // rather than restarted.
                if (mLoadTracksTask != null &&
                        !mLoadTracksTask.isCancelled() &&
                        mLoadTracksTask.getStatus() != AsyncTask.Status.FINISHED) {
                    if (mLoadTracksTask.getCategoryItem().itemEquals(currentState.mCategoryItem)) {
                        return;
                    }

                    // Cancel current loading queue
                    mLoadTracksTask.cancel(false);
                }

                mLoadTracksTask = new LoadTracksTask(
                        IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        currentState.mCategory.getType(),
                        MediaPathUtils.convertPathItems(currentState.mPathCategoryItem),
                        currentState.mCategoryItem);
                mLoadTracksTask.execute();
            }
        }
    }


    /**
     * The component id, control and database are fixed at construction. Only the playback state
     * can change afterwards.
     */
    static final class AudioMediaControlRequest {
        private final String mComponentId;
        private final IMediaControl mIMediaControl;
        private final IMediaDB mMediaDB;
        private IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackState;

        public String getComponentId() {
            return mComponentId;
        }

        public IMediaControl getIMediaControl() {
            return mIMediaControl;
        }

        public IMediaDB getMediaDB() {
            return mMediaDB;
        }

        public IMediaControl.MEDIA_PLAYBACK_STATE getPlaybackState() {
            return mPlaybackState;
        }

        public void setPlaybackState(IMediaControl.MEDIA_PLAYBACK_STATE state) {
            mPlaybackState = state;
        }

        private AudioMediaControlRequest(final String componentId, final IMediaControl mediaControl, final IMediaDB mediadb,
                                         final IMediaControl.MEDIA_PLAYBACK_STATE playbackState) {
            mComponentId = componentId;
            mIMediaControl = mediaControl;
            mMediaDB = mediadb;
            mPlaybackState = playbackState;
        }
    }

    /**
     * equals and hashCode dereference title, album and artist, so all three must be non-null.
     */
    private static final class MediaMetadata {
        private int mId;
        private String mTitle;
        private String mAlbum;
        private String mArtist;
        private long mDuration;

        private MediaMetadata(final int id, final String title, final String album, final String artist, final long duration) {
            mId = id;
            mTitle = title;
            mAlbum = album;
            mArtist = artist;
            mDuration = duration;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MediaMetadata)) {
                return false;
            }

            final MediaMetadata that = (MediaMetadata) o;

            if (mId != that.mId) {
                return false;
            }
            if (mDuration != that.mDuration) {
                return false;
            }
            if (!mTitle.equals(that.mTitle)) {
                return false;
            }
            if (!mAlbum.equals(that.mAlbum)) {
                return false;
            }
            return mArtist.equals(that.mArtist);

        }

        @Override
        public int hashCode() {
            int result = mId;
            result = 31 * result + mTitle.hashCode();
            result = 31 * result + mAlbum.hashCode();
            result = 31 * result + mArtist.hashCode();
            // Folds the 64-bit duration into an int. For example, 0x1_0000_0002 becomes
            // 0x1_0000_0002 ^ 0x1, and the cast to int keeps 3.
            result = 31 * result + (int) (mDuration ^ (mDuration >>> 32));
            return result;
        }

        public String getAlbum() {
            return mAlbum;
        }

        public String getArtist() {
            return mArtist;
        }

        public long getDuration() {
            return mDuration;
        }

        public int getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    private static class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Held weakly so the registered receiver doesn't keep the service alive. Broadcasts that
         * arrive after it is collected are ignored.
         */
        private WeakReference<StreamService> mStreamService;

        ConnectivityReceiver(final StreamService service) {
            mStreamService = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity-change broadcasts are handled. A null intent or any other action
            // is ignored.
            if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }

            final StreamService service = mStreamService.get();
            if (service == null) {
                return;
            }
            service.onInternetStatusChanged();
        }
    }

    private final class StreamServiceHandlerCallback implements Handler.Callback {
        private static final int MSG_COMMAND = 16;
        private static final int MSG_UPDATE_NOTIFICATION = 17;
        private static final int MSG_MEDIACONTROL_CALLBACK = 19;
        private static final int MSG_UPDATE_SESSION = 20;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SESSION:
                    updateSession();
                    break;
                case MSG_UPDATE_NOTIFICATION:
                    updateNotification();
                    break;
                case MSG_MEDIACONTROL_CALLBACK:
                    final IMediaControl.MediaState state =
                            mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    if (DEBUG) {
                        Logger.v("StreamService", "Player state changed, mediaState= " + state);
                    }
                    mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE, state);
                    break;
                case MSG_COMMAND:
                    // A command whose obj is not a String is silently ignored. Unknown strings are
                    // only logged.
                    if (msg.obj instanceof String) {
                        String cmd = (String) msg.obj;
                        switch (cmd) {
                            case "resumeifpaused": {
                                onCommandResumeIfPaused();
                                break;
                            }
                            case "pause": {
                                onCommandPause();
                                break;
                            }
                            case "stopseek": {
                                onCommandStopSeek();
                                break;
                            }
                            case "stop": {
                                onCommandStop();
                                break;
                            }
                            case "togglepause": {
                                onCommandTogglePause();
                                break;
                            }
                            case "next": {
                                onCommandNext();
                                break;
                            }
                            case "previous": {
                                onCommandPrevious();
                                break;
                            }
                            case "rewind": {
                                onCommandRewind();
                                break;
                            }
                            case "fastforward": {
                                onCommandFastForward();
                                break;
                            }
                            case "nextlist": {
                                onCommandNextList();
                                break;
                            }
                            case "previouslist": {
                                onCommandPreviousList();
                                break;
                            }
                            default: {
                                Logger.w("StreamService", "Not supported command: " + cmd);
                                break;
                            }
                        }
                    }
                    break;
                default:
            }
            // Returning false lets the Handler's own handleMessage run after this callback for
            // every message.
            return false;
        }

    }

}
