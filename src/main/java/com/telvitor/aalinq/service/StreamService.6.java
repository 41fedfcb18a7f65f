package com.telvitor.aalinq.service;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.config.Config;
import com.telvitor.connect.AALinQConnect;
import com.telvitor.dashlinq.routes.RouteManager;
import com.telvitor.dashlinq.utils.cover.CoverHelper;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.cover.ImageSize;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginManager;
import com.telvitor.utils.Logger;
import com.telvitor.vline.VLineManager;
import com.telvitor.vline.VLineVBaseManager;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class StreamService extends Service implements IStreamService {

    private final Handler mServiceHandler = new Handler(Looper.getMainLooper(), new StreamServiceHandlerCallback());

    private boolean mDashLinQMediaActive = false;
    private LoadMoreTracksTask mLoadMoreTracksTask = null;
    private LoadTracksTask mLoadTracksTask = null;
    private MediaSessionCompat mMediaSession;

    private volatile boolean mIsServiceInitialized;

    /**
     * Playback position of the track saved when temporary control was granted
     */
    private long mTemporaryControlSavedTrackPosition;

    // mandatory services
    private final StreamPlayer mStreamPlayer = new StreamPlayer();
    private final RouteManager mRouteManager = new RouteManager();
    private final PluginManager mPluginManager = new PluginManager();
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();
    private final AALinQConnect mAALinQConnect = new AALinQConnect();
    private final StreamPlayerCallback mStreamPlayerCallback = new StreamPlayerCallback();

    /**
     * Callbacks may be added or removed from other threads.
     */
    private final Set<IStreamServiceCallback> mServiceCallbacks =
            Collections.synchronizedSet(new HashSet<IStreamService.IStreamServiceCallback>());

    // Очередь запросов на временное управление медиаконтентом
    private final Queue<AudioMediaControlRequest> mAudioMediaRequests = new ConcurrentLinkedQueue<>();

    /**
     * The state of the player before playing TTS
     */
    private IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackStateBeforeTts = null;
    /**
     * The cache of the stream before TTS starting
     */
    private IStreamCache mStreamCacheBeforeTts = null;
    /*Playback state flags*/
    private EnumSet<RestoreFlags> mRestoreFlags = EnumSet.noneOf(RestoreFlags.class);

    /**
     * Медиа-синхронизатор, применяемый в местах использования TTS
     */
    final Object mMediaSync = new Object();

    enum RestoreFlags {
        Restore
    }

    public void play() {
        Logger.d("StreamService", "play()");
        if (Config.isVLine()) {
            mDashLinQMediaActive = true;
        }

        // Audio focus and an active session come before playback starts.
        requestAudioFocus();
        activateMediaSession(true);

        setSessionState(true, 0L);

        mStreamPlayer.play();
        sendBroadcast(new Intent("com.telvitor.aalinq.musicservicecommand.togglepause"));
        sendBroadcastMediaState();
    }

    public void stop() {
        Logger.d("StreamService", "stop()");

        if (Config.isVLine()) {
            mDashLinQMediaActive = false;
        }

        mStreamPlayer.stopTrack();
        sendBroadcast(new Intent("com.telvitor.aalinq.musicservicecommand.togglepause"));
        sendBroadcastMediaState();
        sendBroadcastPlayState();
    }

    public void stopTrack() {
        mStreamPlayer.stopTrack();
    }

    public void seekToMS(long positionMs) {
        mStreamPlayer.seekToMS(positionMs);
        updateSessionState();
    }

    public void setTrack(TrackCategoryItem item, long position) {
        // stop all loaders
        if (mLoadMoreTracksTask != null) {
            // Pending loaders are cancelled so they do not deliver results for the previous track
            // after the switch.
            mLoadMoreTracksTask.cancel(false);
        }

        if (mLoadTracksTask != null) {
            mLoadTracksTask.cancel(false);
        }

        // The error from the previous track is cleared before the new one is set.
        mStreamPlayerCallback.mErrorType = null;
        // The Restore flag applies to one setTrack only: it is read here and cleared below.
        mStreamPlayer.setTrack(item, position, !mRestoreFlags.contains(RestoreFlags.Restore));
        sendBroadcastMediaState();
        sendBroadcast(new Intent("com.telvitor.aalinq.update.widget.and.notification"));
        updateSessionMeta();
        // Cleared after use so later tracks get true again.
        mRestoreFlags.remove(RestoreFlags.Restore);
        maybeLoadMoreTracks();
    }

    @Override
    public void removeCallback(IStreamService.IStreamServiceCallback callback) {
        mServiceCallbacks.remove(callback);
    }

    /**
     * For plugins that throw NotSupportedException, the previously saved cache is left unchanged.
     */
    void saveSteamCacheBeforeTts() {
        IPlugin plugin = mPluginManager.getCurrentPlugin();
        if (plugin != null) {
            try {
                setStreamCacheBeforeTts(plugin.getStreamCache());
            } catch (IPlugin.NotSupportedException e) {
                if (Logger.DEBUG) {
                    Logger.d("StreamService", "StreamCache is not supported for plugin");
                }
            }
        }
    }

    void setPlaybackStateBeforeTts(IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackStateBeforeTts) {
        this.mPlaybackStateBeforeTts = mPlaybackStateBeforeTts;
    }

    void setStreamCacheBeforeTts(IStreamCache mStreamCacheBeforeTts) {
        this.mStreamCacheBeforeTts = mStreamCacheBeforeTts;
    }

    /**
     * Broadcasts the current track's metadata, with the album cover attached when it can be loaded.
     */
    private void sendBroadcastMediaState(boolean playing) {
        final TrackCategoryItem track = getCurrentTrack();
        if (track == null) {
            return;
        }
        final Intent systemIntent = new Intent("com.telvitor.dashlinq.player.metachanged");
        systemIntent.putExtra("track", track.getTitle());
        systemIntent.putExtra("album", track.getAlbumName());
        systemIntent.putExtra("artist", track.getArtistName());
        systemIntent.putExtra("playing", playing);
        systemIntent.putExtra("duration", getDuration());
        systemIntent.putExtra("position", getPosition());
        // Posted to the main looper so the cover load is started from the main thread. Example: a
        // player cover 1200 wide gives min(300, 250) = 250; 800 wide gives 200.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without a cover load started, the intent is sent right away
                if (!CoverHelper.loadBitmap(GlideApp.with(StreamService.this.getApplicationContext()), track,
                        Math.min(ImageSize.PLAYER_COVER.getSize().getWidth() / 4, 250), DownsampleStrategy.b, false,
                        new SimpleTarget<Bitmap>() {
                    // Success and failure both end here, so the intent goes out once per finished
                    // load, with or without a cover.
                    private void onFinish(Bitmap bitmap) {
                        if (bitmap != null) {
                            try {
                                // If the cover cannot be attached, the error is logged and the
                                // intent is still sent without it.
                                systemIntent.putExtra("albumCoverBitmap", bitmap);
                            } catch (Exception e) {
                                Logger.e("StreamService", e.getMessage());
                            }
                        }
                        StreamService.this.sendBroadcastWithService(systemIntent);
                    }

                    @Override
                    public void onLoadFailed(Drawable drawable) {
                        onFinish(null);
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        onFinish(bitmap);
                    }
                })) {
                    // No cover load was started, so nothing else will send the intent.
                    StreamService.this.sendBroadcastWithService(systemIntent);
                }
            }
        });
    }

    @Override
    public PluginManager getPluginManager() throws NotInitializedException {
        // Throws until initialization; the flag is volatile, so this check can run on any thread.
        if (!mIsServiceInitialized) {
            throw new NotInitializedException("Service is not initialized");
        }
        return mPluginManager;
    }

    @Override
    public RouteManager getRouteManager() throws NotInitializedException {
        if (!mIsServiceInitialized) {
            throw new NotInitializedException("Service is not initialized");
        }
        return mRouteManager;
    }

    private void onEventMediaControl(final IMediaControl.MEDIA_CONTROL_ORIGIN origin,
            final IMediaControl.MEDIA_CONTROL_EVENT event, final int value) {
        getMediaControl().onEvent(origin, event, value);
    }

    /**
     * Pending messages for the same action are dropped first, so repeated calls within the delay
     * lead to a single delivery.
     */
    private void sendIntoServiceHandler(int action, int sendDelay) {
        mServiceHandler.removeMessages(action);
        mServiceHandler.sendEmptyMessageDelayed(action, sendDelay);
    }

    private void sendStreamServiceEvent(final IMediaControl.MEDIA_CONTROL_ORIGIN origin,
            final IMediaControl.MEDIA_STATE_CHANGED_EVENT event, final IMediaControl.MediaState state) {
        for (IStreamServiceCallback callback : mServiceCallbacks) {
            callback.onMediaStateChanged(origin, event, state);
        }
    }

    /**
     * Only the head of the queue counts, compared without regard to case, and only while control
     * is granted.
     */
    boolean isAudioMediaControlGranted(final String pluginId) {
        return !mAudioMediaRequests.isEmpty() &&
                mAudioMediaRequests.peek().getComponentId().equalsIgnoreCase(pluginId) &&
                isAudioMediaControlGranted();
    }

    /**
     * Only the head request is updated; an empty queue is left as is.
     */
    void setPlaybackStateForFirstRequest(IMediaControl.MEDIA_PLAYBACK_STATE state) {
        if (!isRequestsQueueEmpty()) {
            mAudioMediaRequests.peek().setPlaybackState(state);
        }
    }

    /**
     * Only play and fast rewind or forward resume as play; pause and stop leave the player
     * untouched. The state must not be null.
     */
    void restorePlaybackState(IMediaControl.MEDIA_PLAYBACK_STATE state) {
        Logger.d("StreamService", "Restore playback state: " + state.name());
        if (state == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY ||
                state == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_FAST_REWIND ||
                state == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_FAST_FORWARD) {
            mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        }
    }

    @Override
    public void onUIEvent(final UI_EVENT uiEvent, final Object plugin, final Object mediaDb, final Bundle extras) {
        Logger.d("StreamService", "UI event: " + uiEvent.name());
        // The whole request is handled under mMediaSync so queue checks, the saved state and the
        // grant cannot interleave with TTS handling. Requests missing the component id, control or
        // database are ignored silently.
        if (uiEvent == UI_EVENT.UI_EVENT_REQUEST_TEMPORARY_CONTROL && extras != null && extras.containsKey("EXTRA_COMPONENT_ID") && plugin instanceof IMediaControl && mediaDb instanceof IMediaDB) {
            synchronized (mMediaSync) {
                final String componentId = extras.getString("EXTRA_COMPONENT_ID");
                IMediaControl iMediaControl = (IMediaControl) plugin;
                IMediaDB iMediaDB = (IMediaDB) mediaDb;
                if (TextUtils.isEmpty(componentId)) return;

                // Если временное управление уже получено
                if (isAudioMediaControlGranted()) {
                    // Если запрос своевременно не добавлен в очередь
                    if (!isAudioMediaControlRequested(componentId)) {
                        // Добавить в конец
                        addAudioMediaRequest(componentId, iMediaControl, iMediaDB, null);
                    }
                    // While control is already granted, a new request is only queued, never
                    // granted at once.
                    return;
                }

                // Если выполняется воспроизведение через TTT
                if (isTttActive()) {
                    // Если запрос своевременно не добавлен в очередь
                    if (!isAudioMediaControlRequested(componentId)) {
                        addAudioMediaRequest(componentId, iMediaControl, iMediaDB, null);
                    }
                    // During TTS a request is likewise only queued.
                    return;
                }

                // Получить состояние воспроизведения штатного потока
                final IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

                Logger.d("StreamService", "Saved mediastate: " + mediaState.toString());
                Logger.d("StreamService", "Is playing in save: " + mediaState.mPlaybackState.name());

                // Сохранить текущее состояние воспроизведения медиаконтента
                mMediaControlWrapper.saveMediaState(mediaState);
                // Read before the pause below, so it is the position at the moment control was
                // requested.
                mTemporaryControlSavedTrackPosition = mediaState.mTrackPlaybackPosition;

                // Only the first request in an empty queue stores the playback state seen now;
                // requests added later store null.
                if (isRequestsQueueEmpty()) {
                    // Добавить в конец
                    addAudioMediaRequest(componentId, iMediaControl, iMediaDB, mediaState.mPlaybackState);
                } else {
                    // Если запрос не первый и своевременно не добавлен в очередь
                    if (!isRequestFirstInQueue(componentId) && !isAudioMediaControlRequested(componentId)) {
                        // Добавить в конец
                        addAudioMediaRequest(componentId, iMediaControl, iMediaDB, null);
                    }

                    // With other requests waiting, control goes to the request returned by
                    // getNextRequest, whose control and database replace the caller's; the caller
                    // has only been appended above.
                    final AudioMediaControlRequest nextRequest = getNextRequest();

                    iMediaControl = nextRequest.getIMediaControl();
                    iMediaDB = nextRequest.getMediaDB();

                    // The head request gets the state saved above, whichever request the caller
                    // was.
                    setPlaybackStateForFirstRequest(mediaState.mPlaybackState);
                }

                // Приостановить логику воспроизведения штатного потока
                if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE && mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP) {
                    mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                }
                // Attach before the two events so they report the newly attached control's state.
                mAALinQConnect.attach(iMediaControl, iMediaDB, true);
                mAALinQConnect.onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK, iMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                mAALinQConnect.onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE, iMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));

                sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_TEMPORARY_CONTROL_GRANTED, null);
            }
        }
    }

    @Override
    public void onUIEvent(UI_EVENT uiEvent, Object o, Bundle extras) {
        Logger.d("StreamService", "UI event: " + uiEvent.name());
        if (uiEvent == UI_EVENT.UI_EVENT_TTS_STARTED) {
            synchronized (mMediaSync) {
                if (!(o instanceof IStreamCache)) return;
                // Track covers are not shown while TTS plays.
                mAALinQConnect.applyIsDenyDisplayTrackCover(true);

                final IStreamCache streamCache = (IStreamCache) o;

                // State is saved only on the first TTS start; later starts only switch the cache,
                // so the saved state stays the one from before any TTS.
                if (!isTttActive()) {
                    final IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    Logger.d("StreamService", "Saved mediastate: " + mediaState.toString());

                    saveSteamCacheBeforeTts();
                    setPlaybackStateBeforeTts(mediaState.mPlaybackState);

                    // Сохранить текущее состояние воспроизведения медиаконтента
                    mMediaControlWrapper.saveMediaState(mediaState);

                    // Приостановить логику воспроизведения штатного потока
                    if (!isAudioMediaControlGranted()) {
                        mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                    }
                    mStreamPlayer.removeCallback();
                }
                // The cache is switched on every TTS start, including nested ones.
                mStreamPlayer.setStreamCache(streamCache, false);
            }
        } else if (uiEvent == UI_EVENT.UI_EVENT_TTS_SET_TRACK) {
            synchronized (mMediaSync) {
                if (!(o instanceof TrackCategoryItem))
                    return;
                TrackCategoryItem trackCategoryItem = (TrackCategoryItem) o;
                // TTS tracks always start at 0 and pass true, unlike setTrack, which depends on
                // the Restore flag.
                mStreamPlayer.setTrack(trackCategoryItem, 0L, true);
                mStreamPlayer.play();
                IMediaControl.MEDIA_CONTROL_ORIGIN origin = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;

                // Only the playback state is set; the other fields keep their defaults.
                IMediaControl.MediaState state = new IMediaControl.MediaState();
                state.mPlaybackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;

                mAALinQConnect.onMediaStateChanged(origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE, state);
                mAALinQConnect.onMediaStateChanged(origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_SEEK, state);
            }
        }
    }

    /**
     * Removes only the head request, and only when its id matches; a matching request further back
     * stays queued.
     */
    void removeAudioMediaRequest(final String pluginId) {
        if (!mAudioMediaRequests.isEmpty() && mAudioMediaRequests.peek().getComponentId().equalsIgnoreCase(pluginId))
            mAudioMediaRequests.remove();
    }

    /**
     * The head request is not removed here; it is replayed through onUIEvent and passes the same
     * granted and TTS checks as a new request.
     */
    void processNextAudioMediaControlRequest() {
        if (isRequestsQueueEmpty()) {
            return;
        }

        final AudioMediaControlRequest audioMediaRequest = mAudioMediaRequests.peek();

        final Bundle extras = new Bundle();
        extras.putString("EXTRA_COMPONENT_ID", audioMediaRequest.getComponentId());

        onUIEvent(UI_EVENT.UI_EVENT_REQUEST_TEMPORARY_CONTROL, audioMediaRequest.getIMediaControl(),
                audioMediaRequest.getMediaDB(), extras);
    }

    /**
     * Nothing is sent unless a track is loaded, it is playing, and VBase is connected.
     */
    private void sendInfoToVBase() {
        TrackCategoryItem currentTrack = mStreamPlayer.getCurrentTrack();
        if (currentTrack == null || !isPlaying()) return;
        if (VLineManager.getInstance() != null) {
            VLineVBaseManager vBaseManager = VLineManager.getInstance().getVBaseManager();
            if (vBaseManager.isConnected()) {
                trySendToVBaseTrackTitlesInfo(
                        vBaseManager,
                        currentTrack.getTitle(),
                        currentTrack.getArtistName(),
                        currentTrack.getAlbumName(),
                        currentTrack.getGenreName());
                trySendToVBaseCurrentTrack(
                        vBaseManager,
                        currentTrack,
                        getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                trySendToVBaseTrackTime(
                        vBaseManager,
                        (int) getPosition(),
                        (int) getDuration());
            }
        }
    }

    private void updateSessionMeta(final MediaMetadata metadata, final Bitmap bmap) {
        if (Logger.DEBUG) {
            Logger.d("StreamService", "Updating session metadata: " + metadata.getId());
        }
        updateSessionMeta(metadata, bmap, true);
    }

    /**
     * On running out of memory, retries once with the cover at half size, then without a cover.
     */
    private void updateSessionMeta(final MediaMetadata metadata, final Bitmap bmap, boolean tryScale) {
        if (mMediaSession != null) {
            MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
            // A null or recycled bitmap is replaced by the default album art.
            Bitmap currentBitmap = (bmap != null && !bmap.isRecycled()) ? bmap : BitmapFactory.decodeResource(getResources(), com.telvitor.dashlinq.R.drawable.albumart_mp_unknown);
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadata.getAlbum());
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.getArtist());
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.getTitle());
            metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, metadata.getDuration());
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentBitmap);

            MediaMetadataCompat mediaMetadata = metaBuilder.build();
            try {
                mMediaSession.setMetadata(mediaMetadata);
            } catch (OutOfMemoryError e) {
                if (tryScale) {
                    Bitmap scaledBitmap = null;
                    try {
                        // Example: 1000x800 becomes 500x400. If scaling fails, the retry gets null
                        // and falls back to the default art.
                        scaledBitmap = Bitmap.createScaledBitmap(currentBitmap, currentBitmap.getWidth() / 2, currentBitmap.getHeight() / 2, false);
                    } catch (Throwable e1) {
                        /*NOP*/
                    }
                    // The bitmap is recycled before the retry, including one passed in by the
                    // caller, so callers must not reuse it.
                    currentBitmap.recycle();
                    updateSessionMeta(metadata, scaledBitmap, false);
                } else {
                    // The second failure publishes the metadata with no art.
                    metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
                    mMediaSession.setMetadata(metaBuilder.build());
                }
            }
        }
    }

}
