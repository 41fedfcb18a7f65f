package com.telvitor.aalinq.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaSessionCompat;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.receiver.MediaButtonIntentReceiver;
import com.telvitor.dashlinq.routes.RouteManager;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginManager;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;
import com.telvitor.vline.VLineManager;
import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings({"FieldCanBeLocal"})
public final class StreamService extends Service implements IStreamService {

    private static final String TAG = "StreamService";

    private static final String SESSION_KEY = "StreamServiceSession";

    private boolean mDashLinQMediaActive = false;
    private LoadMoreTracksTask mLoadMoreTracksTask = null;

    private final StreamPlayer mStreamPlayer = new StreamPlayer();
    private final RouteManager mRouteManager = new RouteManager();
    private final IRouteManager.IRouteManagerCallback mRouteManagerCallback = new RouteManagerCallback();

    private final PluginManager mPluginManager = new PluginManager();
    private final IPluginManager.IPluginManagerCallback mPluginManagerCallback = new PluginManagerCallback();

    private final MediaPlaybackHelper mMediaPlaybackHelper = new MediaPlaybackHelper();
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();

    private final StreamPlayerCallback mStreamPlayerCallback = new StreamPlayerCallback();
    private final MediaStream mMediaStream = new MediaStream();

    private AudioManager mAudioManager;

    private MediaSessionCompat mMediaSession;

    private ComponentName mMediaButtonReceiver;
    private final Handler mAutoStartHandler = new Handler();

    private SharedPreferences mPreferences;

    private volatile IPlugin mCurrentFocusedPlugin;
    private volatile boolean mIsServiceInitialized;

    private static class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Weak reference so the registered receiver does not keep the service reachable.
         * Broadcasts after the service is collected are dropped.
         */
        private WeakReference<StreamService> mStreamService;

        ConnectivityReceiver(StreamService streamService) {
            mStreamService = new WeakReference<>(streamService);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    final StreamService streamService = mStreamService.get();
                    if (streamService != null) {
                        streamService.onInternetStatusChanged();
                    }
                }
            }
        }
    }

    private int mHashCurrentTrack = -1;
    private int mHashCurrentTrackTitle = -1;
    private int mHashCurrentTrackTime = -1;

    // stops media autostart when GROM mode is turned off
    private BroadcastReceiver mVLineServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getInstance() is checked for null and then called again for the media state.
            if ("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED".equals(intent.getAction())
                    && VLineManager.getInstance() != null) {
                final boolean mediaState = VLineManager.getInstance().getVBaseManager().getMediaState();
                Logger.d(TAG, "VLineServiceReceiver: GROM mode = " + mediaState);
                if (!mediaState) {
                    // Drops any pending delayed autostart before GROM mode off is handled.
                    mAutoStartHandler.removeCallbacksAndMessages(null);
                    processGromModeOff();
                }
            }
        }
    };

    private final Queue<AudioMediaControlRequest> mAudioMediaRequests = new ConcurrentLinkedQueue<>();
    private IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackStateBeforeTts = null;
    private IStreamCache mStreamCacheBeforeTts = null;

    enum RestoreFlags {
        Restore
    }

    private EnumSet<RestoreFlags> mRestoreFlags = EnumSet.noneOf(RestoreFlags.class);

    private ConnectivityManager mConnectivityManager;
    private ConnectivityReceiver mConnectivityReceiver;


    private void abandonAudioFocus() {
        // Local copy so the null check and the call use the same reference.
        final AudioManager am = mAudioManager;
        if (am != null) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "abandonAudioFocus");
            }
            am.abandonAudioFocus(mAudioFocusListener);
        }
    }

    private void activate() {

        Logger.d(TAG, "activate(): isPlayerFocused: " + isPlayerFocused() + " isPlaying: " + isPlaying());

        // Runs only when the stored "isPlayerFocused" preference is true and nothing is playing.
        // activateForRestorePlugin skips the focus check.
        if(isPlayerFocused() && !isPlaying()) {
            Logger.d(TAG, "activating session...");
            requestAudioFocus();
            activateMediaSession(true);
            // Called with true and then false, so the last state published is the false one, at
            // position 0.
            setSessionState(true, 0l);
            setSessionState(false, 0l);
            sendBroadcastMediaState();
        }
    }

    private void activateForRestorePlugin() {

        if (Logger.DEBUG) Logger.d(TAG, "activate(): isPlaying: " + isPlaying());

        if(!isPlaying()) {
            if (Logger.DEBUG) Logger.d(TAG, "activating session...");
            requestAudioFocus();
            activateMediaSession(true);
            setSessionState(true, 0l);
            setSessionState(false, 0l);
            sendBroadcastMediaState();
        }
    }

    private void activateMediaSession(boolean active) {
        MediaSessionCompat mediaSession = mMediaSession;
        if (mediaSession != null) {
            mediaSession.setActive(active);
        }
    }

    @SuppressWarnings("deprecation")
    private void createMediaSession() {
        // The old session is released first, so only one session exists at a time.
        releaseMediaSession();
        mMediaSession = new MediaSessionCompat(this, SESSION_KEY, mMediaButtonReceiver, null);
        // The session takes both media buttons and transport controls through
        // mMediaSessionCallback.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(mMediaSessionCallback);
    }

    private void dislikeTrack(@Nullable final CategoryItem categoryItem, @Nullable final MediaPath mediaPath) throws StreamServiceException {
        if (categoryItem == null) {
            Logger.w(TAG, "not toggled favorite flag, CategoryItem is NULL");
            return;
        }
        long disliked = 0;
        try {
            final long val = categoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DISLIKED);
            // Toggle: 0 becomes 1 and any other stored value becomes 0.
            disliked = val == 0 ? 1 : 0;
            categoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DISLIKED, disliked);
            // Setting dislike clears like, so both flags are never 1 after a dislike.
            if (disliked == 1) {
                if (categoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED) == 1) {
                    categoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED, 0);
                }
            }
        } catch (MediaDBException e) {
            throw new IStreamService.StreamServiceException(e.getMessage());
        }
        // Clearing a dislike only updates the flag; the selection and playback are left as they
        // are.
        if (disliked == 0) {
            return;
        }
        final CategoryItem currentCategoryItem = mMediaPlaybackHelper.getCurrentCategoryItem();
        if (currentCategoryItem != null) {
            int countTracks = 0;
            try {
                countTracks = currentCategoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
            } catch (MediaDBException e) {
                //
            }
            // A one-track selection cannot lose its track. The toast and full state callback put
            // the GUI back. If the count query threw, countTracks stays 0, this guard is skipped
            // and lastTrackIndex becomes -1.
            if (countTracks == 1) {
                IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                boolean passed = false;
                if (mediaState.mTrack != null) {
                    passed = true;
                    if (mediaPath != null) {
                        if (!MediaPathUtils.equalsMediaPath(mediaPath, mediaState)) {
                            passed = false;
                        }
                    } else {
                        if (!mediaState.mTrack.itemEquals(categoryItem)) {
                            passed = false;
                        }
                    }

                }
                // the last track of the selection can not be removed
                if (passed) {
                    ViewUtils.showToast(this, R.string.cannot_remove_last_track_from_selection);
                    mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL,
                            mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    return;
                }
            }
            final IMediaDB.CATEGORY_TYPE categoryType = mMediaPlaybackHelper.getCategoryType(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            final MediaPathItem[] mediaPathItems = MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getPathCategoryItems());
            // index in tracks
            int trackIndex = mMediaPlaybackHelper.getTrackIndex();

            final int lastTrackIndex = countTracks - 1;

            try {
                // next track after removed track
                int nextTrackIndex = trackIndex == lastTrackIndex ? trackIndex - 1 : trackIndex;
                // get all id tracks
                int[] tracks = currentCategoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                // A negative index means there is no current position, so the track list is not
                // edited. A failure to store the shortened list is ignored.
                if (trackIndex >= 0) {
                    // remove track from selection
                    try {
                        tracks = ArrayUtils.remove(tracks, trackIndex);
                        currentCategoryItem.setTracks(tracks);
                    } catch (MediaDBException e) {
                        //
                    }
                }
                if (categoryItem.itemEquals(mMediaPlaybackHelper.getCurrentTrack())) {
                    // Jump to nextTrackIndex only when the helper's track count differs from the
                    // count read before the removal.
                    if (countTracks != mMediaPlaybackHelper.getCurrentCategoryItemCountTracks()) {
                        mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                                categoryType, mediaPathItems, nextTrackIndex, 0);
                    }
                }
            } catch (MediaDBException e) {
                throw new StreamServiceException(e.getMessage());
            }
            // Sends the full state to the GUI after every dislike that reaches this point, whether
            // or not the track changed.
            mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL,
                    mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
        }
    }

    private PluginID getActivePlugin() {
        // The volatile field is read once, so the null check and getID() use the same plugin.
        final IPlugin plugin = mCurrentFocusedPlugin;
        if (plugin != null) {
            return plugin.getID();
        }
        return null;
    }

    @Nullable
    private Category getCategoryForCurrentCategoryItem(IMediaControl.MEDIA_CONTROL_ORIGIN origin)
            throws MediaDBException {
        final CategoryItem item = mMediaPlaybackHelper.getCurrentCategoryItem();
        if (item == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        try {
            IMediaDB mediaDB = getMediaDB();
            if (mediaDB == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
            }
            // A database failure inside getCategory returns null. A missing current item or
            // database, or an uninitialized service, throws instead.
            return mediaDB.getCategory(origin, item.getType());
        } catch (NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        } catch (MediaDBException e) {
            return null;
        }
    }

    private PendingIntent getPendingIntentForStartLauncher() {
        Intent intent = new Intent(getApplicationContext(), Launcher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code and flags are both 0, so each call describes the same PendingIntent for
        // Launcher.
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    private Intent getPlayerIntent(String packageName) {
        Intent intent = null;
        if (packageName != null) {
            try {
                PackageManager pm = getApplicationContext().getPackageManager();
                intent = pm.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
            } catch (Throwable e) {
                intent = null;
            }
        }
        return intent;
    }

    // Maps the last stream-player error. Returns null when there is no error or the type is not
    // one of the three listed.
    private IMediaControl.PLAYER_CONTROL_ERROR getStreamPlayerError() {
        final IStreamCache.ERROR_TYPE errorType = mStreamPlayerCallback.mErrorType;
        if (errorType != null) {
            switch (errorType) {
                case LICENSE:
                    return IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_LICENSE;
                case NETWORK:
                    return IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_NETWORK;
                case NO_STREAM:
                    return IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_STREAM;
            }
        }
        return null;
    }

    private void initService() {

        // Runs once. The flag is set before any step, so an exception partway through leaves it
        // set and a later call returns at once.
        if (mIsServiceInitialized) {
            return;
        }

        mIsServiceInitialized = true;

        this.mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Each callback is registered before its init or initialize call, so callbacks raised
        // during init have a receiver.
        mStreamPlayer.setCallback(mStreamPlayerCallback);
        mStreamPlayer.init(mMediaStream);

        mRouteManager.addCallback(mRouteManagerCallback);
        mRouteManager.init(this, mPreferences);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectivityReceiver = new ConnectivityReceiver(StreamService.this);
        // Unregistering this receiver is required before it is registered again. initService
        // registers it only once because of the flag.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mPluginManager.registerCallback(mPluginManagerCallback);
        mPluginManager.initialize(this);
        // Seeds the plugin manager with the current connectivity, since the receiver only reports
        // later changes.
        mPluginManager.setInternetStatus(isInternetAvailable());

        // Must be set before createMediaSession, which passes this component to
        // MediaSessionCompat.
        mMediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        createMediaSession();

        registerWidgetReceiver(this);
        registerVLineServiceReceiver(this);

        // Must follow createMediaSession; activateMediaSession does nothing while the session is
        // null.
        activate();

        // Plugins start only after the session, receivers and activation are in place.
        mPluginManager.start();
    }

    private boolean isPlayerFocused() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPlayerFocused", false);
    }

    private boolean isStoppedPlayerByAction() {
        final SharedPreferences preferences = mPreferences;
        if (preferences != null)
            return preferences.getBoolean("isStoppedPlayerByAction", false);
        return false;
    }

    private void launchPlayDelayedForPluginExists(final IPlugin plugin) {
        // Only one autostart can be pending; a newer request replaces an older one.
        mAutoStartHandler.removeCallbacksAndMessages(null);
        mAutoStartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IPlugin currentPlugin = mPluginManager.getFocusedPlugin();
                // After 1000 ms, play only if the same plugin is still focused. The argument says
                // whether that plugin uses internet.
                if (currentPlugin != null && currentPlugin.getID() == plugin.getID()) {
                    playIfNeed(currentPlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET));
                }
            }
        }, 1000);
    }

    private void loadMoreTracks(@NonNull final IMediaControl.MEDIA_CONTROL_ORIGIN origin,
                                @NonNull final CategoryItem categoryItem, final boolean playNextTrack) {
        // A running task for the same item with the same playNextTrack flag is kept. Otherwise it
        // is cancelled without interrupting, and a new task starts.
        if (mLoadMoreTracksTask != null &&
                !mLoadMoreTracksTask.isCancelled() &&
                mLoadMoreTracksTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (mLoadMoreTracksTask.getCategoryItem().itemEquals(categoryItem) && mLoadMoreTracksTask.isPlayNextTrack() == playNextTrack) {
                return;
            } else {
                mLoadMoreTracksTask.cancel(false);
            }
        }
        mLoadMoreTracksTask = new LoadMoreTracksTask(origin, categoryItem, playNextTrack);
        mLoadMoreTracksTask.execute();
    }

    private void maybeLoadMoreTracks() {
        final int trackIndex = mMediaPlaybackHelper.getTrackIndex();
        final int count = mMediaPlaybackHelper.getTracksCountForCurrentCategoryItem();
        final IMediaControl.MEDIA_CONTROL_ORIGIN origin = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
        if (count == 0) {
            return;
        }
        // current song is not the last one in the list
        if (trackIndex != count - 1) {
            return;
        }
        final CategoryItem categoryItem = mMediaPlaybackHelper.getCurrentCategoryItem();
        if (categoryItem == null) {
            return;
        }
        try {
            categoryItem.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (MediaDBException e) {
            // Only a cache miss starts a background load, which does not auto-advance. Other
            // database errors are ignored.
            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA) {
                if (Logger.DEBUG) {
                    Logger.d(TAG, "Load more tracks for item: " + categoryItem.getID());
                }
                loadMoreTracks(origin, categoryItem, false);
            }
        }
    }

    private void onCommandFastForward() {
        startFastForward();
    }

    private void onCommandNext() {
        onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
    }

    private void onCommandNextList() {
        onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_CATEGORY_ITEM);
    }

    private void onCommandPause() {
        // Pause is sent only while playing, but the toggle broadcast is always sent.
        // onCommandResumeIfPaused mirrors this.
        if (mStreamPlayer.isPlaying()) {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        }
        sendBroadcastTogglePauseAction();
    }

    private void onCommandPrevious() {
        if (StreamServiceConnection.get().getPlugin() == PluginID.A2DPSINK) {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
        } else {
            // Within the first 5000 ms, go to the previous track; later, restart the current one.
            // The A2DP sink always gets previous track.
            if (mStreamPlayer.getPosition() < 5000) {
                onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
            } else {
                mStreamPlayer.seekToMS(1);
                play();
            }
        }
    }

    private void onCommandPreviousList() {
        onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_CATEGORY_ITEM);
    }

    private void onCommandResumeIfPaused() {
        if (!mStreamPlayer.isPlaying()) {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        }
        sendBroadcastTogglePauseAction();
    }

    private void onCommandRewind() {
        startRewind();
    }

    private void onCommandStop() {
        Logger.d(TAG, "stop() 2");
        if (Config.isVLine()) mDashLinQMediaActive = false;
        // Stop is pause plus a seek to the start. In VLine mode the DashLinQ media flag is also
        // cleared.
        mStreamPlayer.pause();
        mStreamPlayer.seekToMS(0);
        sendBroadcastTogglePauseAction();
    }

    private void onCommandStopSeek() {
        stopRewind();
        stopFastForward();
    }

    final Object mMediaSync = new Object();

}
