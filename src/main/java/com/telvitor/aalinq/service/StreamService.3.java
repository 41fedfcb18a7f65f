package com.telvitor.aalinq.service;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.service.LocationService;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.utils.StreamServiceUtils;
import com.telvitor.dashlinq.utils.cover.CoverHelper;
import com.telvitor.dashlinq.utils.cover.CustomNotificationTarget;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.cover.ImageSize;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginManager;
import com.telvitor.utils.Logger;
import com.telvitor.utils.NotificationManagerUtils;
import com.telvitor.utils.ServiceUtils;
import com.telvitor.vline.VLineManager;
import com.telvitor.vline.VLineVBaseManager;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class StreamService extends Service implements IStreamService {

    private static final String TAG = "StreamService";

    // delay before the play state is saved for autoplay on startup
    private static final long SAVE_STATE_FOR_AUTOPLAY_ON_STARTUP_DELAY = 1000 + 500;

    private static final String ACTION_UPDATE_MEDIA_SESSION = "telvitor.action.UPDATE_MEDIA_SESSION";

    private static final String NOTIFICATION_ACTION_TOGGLE_PAUSE = "togglepause";
    private static final String NOTIFICATION_ACTION_NEXT = "next";
    private static final String NOTIFICATION_ACTION_PREV = "previous";

    private volatile boolean mIsServiceInitialized;

    // set once the active plugin has been deactivated on mode off
    private volatile boolean isVlineModeOff;

    private AudioManager mAudioManager;

    private MediaSessionCompat mMediaSession;
    private SharedPreferences mPreferences;

    /**
     * Tracks mIntentReceiver so a second registration first unregisters it.
     */
    private boolean mIsRecevierRegistered = false;

    private EventHandler mEventHandler = new EventHandler(Looper.getMainLooper());

    private final Handler mServiceHandler = new Handler(Looper.getMainLooper(), new StreamServiceHandlerCallback());

    private long mStartSeekPos = 0;
    private long mStartSeekTime = 0;

    private final StreamPlayer mStreamPlayer = new StreamPlayer();
    private final PluginManager mPluginManager = new PluginManager();
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();
    private final StreamPlayerCallback mStreamPlayerCallback = new StreamPlayerCallback();
    private final Set<IStreamServiceCallback> mServiceCallbacks = Collections.synchronizedSet(new HashSet<IStreamServiceCallback>());

    private final Handler mAutoStartHandler = new Handler();
    /**
     * Set while a start waits for internet. Cleared once playback is started, or found running or
     * not needed.
     */
    private volatile boolean mPendingForStartPlayback = false;

    private Handler mDelayHandlerPlayStateSaver = new Handler();

    /**
     * Set when focus was wanted during a transient duck loss.
     */
    private boolean mIsNeedRequestAudioFocusAfterAudioFocusCanDuck = false;
    private boolean mIsAudioFocusLassTransientCanDuck = false;

    private void onCommandTogglePause() {
        // Any state other than PLAY, including STOP, leads to a play event.
        if (mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        } else {
            onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        }
        sendBroadcastTogglePauseAction();
    }

    private void onEventMediaControl(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_CONTROL_EVENT event) {
        getMediaControl().onEvent(origin, event);
    }

    private void onInternetStatusChanged() {
        final boolean isInternetAvailable = isInternetAvailable();
        // The plugin manager is told the new status before callbacks and before any restore.
        mPluginManager.setInternetStatus(isInternetAvailable);
        final Bundle data = new Bundle();
        data.putBoolean("com.telvitor.StreamService.extra.INTERNET", isInternetAvailable);
        sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_INTERNET_STATUS_CHANGED, data);
        final IPlugin focusedPlugin = mPluginManager.getFocusedPlugin();
        // restore an internet plugin that is in the error state once the internet is back
        if (focusedPlugin != null && isInternetAvailable) {
            // Restoring happens only after an error on a plugin that uses the internet. A pending
            // start is then resumed at once, without the delay.
            if (mStreamPlayerCallback.mIsErrorState) {
                if (focusedPlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET)) {
                    mMediaControlWrapper.restoreState();
                    if (mPendingForStartPlayback) {
                        playIfNeed(false);
                    }
                }
            }
        }
    }


    private void playIfNeed(boolean delay) {
        // Any pending delayed attempt is cancelled first, so at most one autostart is queued.
        mAutoStartHandler.removeCallbacksAndMessages(null);
        if (delay) {
            mAutoStartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playIfNeed(false);
                }
            }, 3000);
        } else {
            if (getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                final IPlugin focusedPlugin = mPluginManager.getFocusedPlugin();
                if (focusedPlugin != null) {
                    getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                    // The play event has already been sent. If the plugin needs internet and none
                    // is available, the pending flag keeps the start alive so
                    // onInternetStatusChanged can retry it.
                    if (focusedPlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET) && !isInternetAvailable()) {
                        mPendingForStartPlayback = true;
                        return;
                    }
                }
            }
            // Reached when playback is already running, no plugin is focused, or internet is not
            // needed or is available.
            mPendingForStartPlayback = false;
        }
    }

    /**
     * Deactivating active plugin
     */
    private void processGromModeOff() {
        // The flag makes repeated mode-off calls a no-op. Only the first call deactivates the
        // plugin and notifies callbacks.
        if (!isVlineModeOff) {
            Logger.e("processGromModeOff: deactivate active plugin");
            final IPlugin activePlugin = mPluginManager.getFocusedPlugin();
            // The playing state is read before the plugin is deactivated. It is then used both for
            // the autoplay preference and for the stopped-by-action preference.
            final boolean isPlaying = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
            // Must run before isVlineModeOff is set to true on the next line.
            // saveNeedAutoPlayOnStart does nothing once that flag is set, so swapping the two
            // lines would never store the autoplay state.
            saveNeedAutoPlayOnStart(activePlugin, isPlaying);
            isVlineModeOff = true;
            mPluginManager.deactivateActivePlugin();
            sendStreamServiceEvent(SERVICE_EVENT.SERVICE_EVENT_SCREEN_OFF, null);
            if (activePlugin != null) {
                savePlayerStoppedByAction(isPlaying);
                // Only controllable plugins get the synthetic STOP state sent to callbacks.
                if (activePlugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE)) {
                    IMediaControl.MediaState mediaState = new IMediaControl.MediaState();
                    mediaState.mPlaybackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                    sendStreamServiceEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL, mediaState);
                }
            }
        } else {
            Logger.e("processGromModeOff: in the GROM_MODE_STATUS_OFF already");
        }
    }

    /**
     * Register receiver from service connect status
     */
    private void registerVLineServiceReceiver(Context context) {
        if (Config.isVLine()) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED");
            context.registerReceiver(mVLineServiceReceiver, intentFilter);
        }
    }

    /**
     * Register receiver from widget
     */
    private void registerWidgetReceiver(Context context) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvitor.aalinq.musicservicecommand");
        filter.addAction("com.telvitor.aalinq.musicservicecommand.togglepause");
        filter.addAction("com.telvitor.aalinq.update.widget.and.notification");
        filter.addAction(ACTION_UPDATE_MEDIA_SESSION);

        // Unregistering first keeps the receiver from being registered twice when this is called
        // again.
        if (mIsRecevierRegistered)
            context.unregisterReceiver(mIntentReceiver);

        context.registerReceiver(mIntentReceiver, filter);
        mIsRecevierRegistered = true;
    }

    private void releaseMediaSession() {
        if (mMediaSession != null) {
            mMediaSession.b();
        }
    }

    private void rememberCarPosition() {
        try {
            // The location service is started only with location permission and with location
            // services enabled. Failures are logged and do not propagate.
            if (LocationService.hasLocationPermission(this) && LocationService.isLocationServicesEnabled(this)) {
                final Intent intent = new Intent(this, LocationService.class);
                intent.putExtra("rememberCarPosition", true);
                ContextCompat.startForegroundService(this, intent);
            }
        } catch (final Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * request audio focus
     */
    private boolean requestAudioFocus() {
        // While focus is transiently lost with ducking allowed, no request is made and false is
        // returned.
        if (mIsAudioFocusLassTransientCanDuck) {
            // focus is transiently lost with ducking: remember to request it later
            mIsNeedRequestAudioFocusAfterAudioFocusCanDuck = true;
            return false;
        }

        if (Logger.DEBUG) {
            Logger.v(TAG, "requestAudioFocus, STREAM_MUSIC, AUDIOFOCUS_GAIN");
        }
        final int requestAudioFocusResult;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestAudioFocusResult =
                    mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            final AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(mAudioFocusListener, mEventHandler)
                    .build();
            requestAudioFocusResult = mAudioManager.requestAudioFocus(audioFocusRequest);
        }
        if (requestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (Logger.DEBUG) {
                Logger.v(TAG, "AUDIOFOCUS_REQUEST_GRANTED");
            }
            // The focused flag is stored only when focus is granted right away.
            savePlayerFocused(true);
            return true;
        }

        return false;
    }

    private void saveNeedAutoPlayOnStart(IPlugin plugin, boolean isPlaying) {
        // Stored only for a non-null plugin, while not in mode off, after service initialization,
        // and in a VLine configuration.
        if (plugin != null && !isVlineModeOff && mIsServiceInitialized && Config.isVLine()) {
            plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).
                    applyNeedAutoPlayOnStart(isPlaying);
            Logger.e("saveNeedAutoPlayOnStart isNeedAutoPlay:" + isPlaying);
        }
    }

    private void saveNeedAutoPlayOnStartDelayed() {
        // Repeated calls restart the 1500 ms wait, so only the last call within that window saves.
        mDelayHandlerPlayStateSaver.removeCallbacksAndMessages(null);
        mDelayHandlerPlayStateSaver.postDelayed(mSaveStateRunnable, SAVE_STATE_FOR_AUTOPLAY_ON_STARTUP_DELAY);
    }

    private void savePlayerFocused(boolean isFocused) {
        if (mPreferences != null) {
            final SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("isPlayerFocused", isFocused);
            editor.apply();
        }
    }

    private void savePlayerStoppedByAction(boolean isStopped) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean("isStoppedPlayerByAction", isStopped).apply();
        }
    }

    // Seek backward with a speed that grows with the time held;
    // past the start of the track, move to the previous track and continue from its end
    private void scanBackward() {
        final IMediaControl mediaControl = getMediaControl();
        long delta = System.currentTimeMillis() - mStartSeekTime;
        long sPrevScanSpeed;
        // Speed grows with hold time: delta * 10 for the first 5 s, then 50000 + (delta - 5000) *
        // 40. Both formulas give 50000 at 5 s, so the curve is continuous. For example, holding 2
        // s moves 20000 ms and holding 7 s moves 130000 ms.
        if (delta < 5000) {
            sPrevScanSpeed = delta * 10;
        } else {
            long d1 = 50000;
            long d2 = (delta - 5000) * 40;
            sPrevScanSpeed = d1 + d2;
        }
        // The offset is measured from mStartSeekPos, not from the current position, so each step
        // jumps further from the same origin.
        long newpos = mStartSeekPos - sPrevScanSpeed;
        if (newpos < 0) {
            // move to previous track
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
            final TrackCategoryItem track = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;
            final long duration = track != null ? track.getDuration() : 0;
            mStartSeekTime = System.currentTimeMillis();
            // newpos is negative here, so the overshoot is carried into the previous track counted
            // back from its end. For example, duration 180000 and newpos -20000 give 160000. The
            // start time is reset, so the speed starts low again.
            mStartSeekPos = duration + newpos;
            return;
        }

        Logger.d(TAG, "seekTo: position=" + newpos);
        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, (int) newpos);
    }

    // Seek to the next track if the seek speed is about to move past the end of the current track
    // Otherwise, seek to the new position
    private void scanForward() {

        final IMediaControl mediaControl = getMediaControl();

        long delta = System.currentTimeMillis() - mStartSeekTime;
        long sForwardScanSpeed;
        if (delta < 5000) {
            sForwardScanSpeed = delta * 10;
        } else {
            long d1 = 50000;
            long d2 = (delta - 5000) * 40;
            sForwardScanSpeed = d1 + d2;
        }

        final TrackCategoryItem track = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;

        long duration = track != null ? track.getDuration() : 0;

        long newpos = mStartSeekPos + sForwardScanSpeed;
        // With no current track, the duration is 0, so every step skips to the next track. After a
        // skip, seeking restarts from position 0 at the lowest speed.
        if (newpos >= duration) {
            // move to next track
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
            mStartSeekPos = 0;
            mStartSeekTime = System.currentTimeMillis();
            return;
        }
        // The position is narrowed to int for the seek event.
        mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, (int) newpos);
    }

    private void sendBroadcastMediaState() {
        final boolean isPlaying = isPlaying();
        sendBroadcastMediaState(isPlaying);
    }

    private void sendBroadcastPlayState() {
        final TrackCategoryItem track = getCurrentTrack();
        // No broadcast is sent without a current track.
        if (track == null) {
            return;
        }

        Intent intent = new Intent("com.telvitor.dashlinq.player.playstatechanged");
        final boolean isPlaying = isPlaying();
        intent.putExtra("playing", isPlaying);
        intent.putExtra("position", getPosition());
        sendBroadcast(intent);
    }

    private void sendBroadcastTogglePauseAction() {

        getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

        final Intent intent = new Intent("com.telvitor.aalinq.musicservicecommand.togglepause");

        sendBroadcast(intent);
    }

    private void sendBroadcastWithService(Intent intent) {
        try {
            sendBroadcast(intent);
        } catch (final Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    private void sendCommandIntoServiceHandler(String command) {
        // Any command still queued is dropped, so only the latest command is handled.
        mServiceHandler.removeMessages(16);
        mServiceHandler.obtainMessage(16, command).sendToTarget();
    }

    private void sendInfoToVBase(IMediaControl.MediaState request) {
        // Track info is sent only while playing, with a current track and a connected manager.
        if (request.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
            if (VLineManager.getInstance() != null) {
                final TrackCategoryItem item = request.mTrack;
                if (item != null) {
                    final VLineVBaseManager vBaseManager = VLineManager.getInstance().getVBaseManager();
                    if (vBaseManager.isConnected()) {
                        trySendToVBaseTrackTitlesInfo(vBaseManager, item.getTitle(), item.getArtistName(), item.getAlbumName(), item.getGenreName());
                        {
                            trySendToVBaseCurrentTrack(vBaseManager, item, request);
                        }
                        {
                            // A negative playback position is sent as 0. The position and duration
                            // are narrowed to int.
                            final long track_time = request.mTrackPlaybackPosition < 0 ? 0 : request.mTrackPlaybackPosition;
                            int duration = (int) item.getDuration();
                            trySendToVBaseTrackTime(vBaseManager, (int) track_time, duration);
                        }
                    }
                }
            }
        }
    }

    private void sendIntoServiceHandler(int id) {
        // Same replacement rule as for commands: one pending message per id.
        mServiceHandler.removeMessages(id);
        mServiceHandler.obtainMessage(id).sendToTarget();
    }

    private void sendStreamServiceEvent(SERVICE_EVENT event, Bundle eventData) {
        for (IStreamServiceCallback cb : mServiceCallbacks) {
            cb.onEvent(event, eventData);
        }
    }


    private void setSessionState(boolean isPlaying, long pos) {
        int newState = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

        final PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        long playbackActions = PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_PLAY_PAUSE;

        playbackStateBuilder.a(playbackActions);
        // Speed 1.0 with the elapsedRealtime timestamp lets session controllers extrapolate the
        // position while playing.
        playbackStateBuilder.setState(newState, pos, 1.0f, SystemClock.elapsedRealtime());
        final PlaybackStateCompat state = playbackStateBuilder.build();

        // Failures to publish the session state are ignored.
        try {
            mMediaSession.setPlaybackState(state);
        } catch (Exception ignored) {
        }
    }

    private static boolean shouldLoadTracksForCategoryItem(CategoryItem categoryItem) {
        try {
            // an unknown track count means the tracks still have to be loaded
            categoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
        } catch (UnknownCountException e) {
            return true;
        } catch (OutdatedCountException ignored) {
        }
        // Also returned when the count is known.
        return false;
    }

    private void startFastForward() {
        // Seeking is anchored to the position and time captured here. Message 24 is posted to the
        // event handler after 250 ms.
        mStartSeekPos = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrackPlaybackPosition;
        mStartSeekTime = System.currentTimeMillis();

        Message msg = mEventHandler.obtainMessage(24);
        mEventHandler.sendMessageDelayed(msg, 250);
    }

    private void startForegroundAndEmptyNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceUtils.startForegroundAndNotification(this, getString(com.telvitor.dashlinq.R.string.widget_initial_text), getPendingIntentForStartLauncher());
        }
    }

    private void startForegroundAndNotification() {
        final TrackCategoryItem track = mStreamPlayer.getCurrentTrack();
        // With no track or no launcher intent, the plain notification is shown instead. That
        // happens only on Android O and later.
        if (track == null) {
            startForegroundAndEmptyNotification();
            return;
        }

        final PendingIntent resultPendingIntent = getPendingIntentForStartLauncher();
        if (resultPendingIntent == null) {
            startForegroundAndEmptyNotification();
            return;
        }

        final String songName = track.getTitle();

        final String artistName = track.getArtistName();

        NotificationCompat.Builder notificationBuilder = NotificationManagerUtils.createNotificationCompatBuilder(StreamService.this);
        notificationBuilder.b(com.telvitor.vline.R.drawable.ic_logo_icon_white);
        notificationBuilder.a(resultPendingIntent);
        notificationBuilder.c(true);
        notificationBuilder.a(0L);

        // Building notification
        final Notification notification = notificationBuilder.a();
        notification.contentView = new RemoteViews(getPackageName(), com.telvitor.dashlinq.R.layout.album_notifywidget);

        // The target receives the same id 1 that startForeground uses below. If loadBitmap returns
        // false, the unknown album art is set directly.
        if (!CoverHelper.loadBitmap(GlideApp.with(getApplicationContext()), track, ImageSize.TRACK_SMALL_COVER.getSize().getWidth(), DownsampleStrategy.e, false,
                com.telvitor.dashlinq.R.drawable.albumart_mp_unknown, new CustomNotificationTarget(getApplicationContext(), com.telvitor.dashlinq.R.id.cover_art, notification.contentView, notification,
                        1))) {
            notification.contentView.setImageViewResource(com.telvitor.dashlinq.R.id.cover_art, com.telvitor.dashlinq.R.drawable.albumart_mp_unknown);
        }

        notification.contentView.setTextViewText(com.telvitor.utils.R.id.title, songName);
        notification.contentView.setTextViewText(com.telvitor.dashlinq.R.id.artist, artistName);
        // The control starts with the pause icon, and its click sends the toggle-pause command.
        notification.contentView.setImageViewResource(com.telvitor.dashlinq.R.id.control_play, android.R.drawable.ic_media_pause);
        notification.contentView.setOnClickPendingIntent(com.telvitor.dashlinq.R.id.control_play, StreamServiceUtils.getIntentCommand(this, "notification", NOTIFICATION_ACTION_TOGGLE_PAUSE));
        notification.contentView.setOnClickPendingIntent(com.telvitor.dashlinq.R.id.control_next, StreamServiceUtils.getIntentCommand(this, "notification", NOTIFICATION_ACTION_NEXT));
        notification.contentView.setOnClickPendingIntent(com.telvitor.dashlinq.R.id.control_prev, StreamServiceUtils.getIntentCommand(this, "notification", NOTIFICATION_ACTION_PREV));

        startForeground(1, notification);
    }

    private void startLauncher() {

        if (Logger.DEBUG)
            Logger.d(TAG, "start Launcher...");

        SplashActivity.startLauncher(null);
    }

}
