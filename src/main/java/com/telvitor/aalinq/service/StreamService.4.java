package com.telvitor.aalinq.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.config.Config;
import com.telvitor.connect.AALinQConnect;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.dashlinq.utils.cover.CoverHelper;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.cover.ImageSize;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginManager;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;
import com.telvitor.utils.ViewUtils;
import com.telvitor.vline.VLineVBaseManager;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * StreamService is responsible for stream music and handle request from the UI
 */
public final class StreamService extends Service implements IStreamService {

    private volatile IPlugin mCurrentFocusedPlugin;

    private boolean mIsNeedCloseSystemDialog;
    private MediaSessionCompat mMediaSession;
    private MediaMetadata mLastMediaMetadata = null;
    private ConnectivityManager mConnectivityManager;
    private boolean mDashLinQMediaActive = false;
    private EventHandler mEventHandler = new EventHandler(Looper.getMainLooper());

    private boolean mPausedByTransientLossOfFocus = false;

    private long mStartSeekPos = 0;
    private long mStartSeekTime = 0;

    private void startRewind() {
        mStartSeekPos = getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrackPlaybackPosition;
        mStartSeekTime = System.currentTimeMillis();
        // Rewind steps run from message 23 every 250 ms, measured from the position and time saved
        // here. stopRewind cancels them by removing that message.
        Message msg = mEventHandler.obtainMessage(23);
        mEventHandler.sendMessageDelayed(msg, 250L);
    }

    private void stopFastForward() {
        // Fast-forward steps are message 24. Removing pending ones ends the sequence.
        mEventHandler.removeMessages(24);
    }

    private void stopRewind() {
        mEventHandler.removeMessages(23);
    }

    private void toggleFavoriteFlagForTrack(CategoryItem trackCategoryItem, MediaPath playlistMediaPath) throws StreamServiceException {

        if (trackCategoryItem == null) {
            Logger.w("StreamService", "not toggled favorite flag, CategoryItem is NULL");
            return;
        }

        long newFavorite = (trackCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE) == 0) ? 1 : 0;
        // Setting the flag never shrinks the current selection, so no playback adjustment is
        // needed and a database error is only logged. Clearing it below rethrows as
        // StreamServiceException.
        if (newFavorite == 1) {
            try {
                trackCategoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, newFavorite);
            } catch (MediaDBException e) {
                Logger.e("StreamService", e.getMessage(), e);
            }
        } else {
            int curCategoryItemCountTracks = 0;
            CategoryItem currentCategoryItem = mMediaPlaybackHelper.getCurrentCategoryItem();
            try {
                curCategoryItemCountTracks = currentCategoryItem != null ? currentCategoryItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) : 0;
            } catch (MediaDBException e) {
                // do nothing :-[
            }

            // Removing the only remaining track would leave the GUI with nothing to play, so the
            // change is refused when that track is the one playing. The state is then re-sent so
            // the UI puts the favorite flag back.
            if (curCategoryItemCountTracks == 1) {
                // don't stop playing on the gui if only one track left
                IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

                boolean delete = true;
                if (mediaState.mTrack != null) {
                    // With a playlist path, "the same track" means the playing path matches.
                    // Without one, the items themselves are compared.
                    delete = playlistMediaPath != null ? !MediaPathUtils.equalsMediaPath(playlistMediaPath, mediaState) : !mediaState.mTrack.itemEquals(trackCategoryItem);
                }

                if (!delete) {
                    ViewUtils.showToast(this, R.string.cannot_remove_last_track_from_selection);
                    mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL, mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
                    return;
                }
            }


            IMediaDB.CATEGORY_TYPE categoryType = mMediaPlaybackHelper.getCategoryType(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            MediaPathItem[] pathCategoryItems = MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getPathCategoryItems());
            int trackIndex = mMediaPlaybackHelper.getTrackIndex();
            // Unfavoriting drops the track from the favorites list, so a last-position index is
            // stepped back one to stay in range. Example: 5 tracks, index 4 becomes 3.
            if (trackIndex == curCategoryItemCountTracks - 1) {
                trackIndex -= 1;
            }

            try {
                int initCount = mMediaPlaybackHelper.getCurrentCategoryItemCountTracks();
                trackCategoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, newFavorite);
                CategoryItem currentTrack = mMediaPlaybackHelper.getCurrentTrack();
                if (trackCategoryItem.itemEquals(currentTrack)) {
                    // A changed track count means the favorite change removed the playing track
                    // from the current category, so playback restarts at the adjusted index from
                    // position 0.
                    if (initCount != mMediaPlaybackHelper.getCurrentCategoryItemCountTracks()) {
                        mMediaControlWrapper.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, categoryType, pathCategoryItems, trackIndex, 0);
                    }
                }
            } catch (MediaDBException e) {
                throw new StreamServiceException(e.getMessage());
            }
            mMediaControlWrapper.onCallbackEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL, mMediaControlWrapper.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
        }
    }

    private void trySendToVBaseCurrentTrack(VLineVBaseManager vBaseManager, TrackCategoryItem track, IMediaControl.MediaState mediaState) {
        int artist = 0;

        try {
            // Artist stays 0 when the folder lookup fails for any reason, and album falls back to
            // it when the state has no category item.
            artist = track.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, 0).getID();
        } catch (Exception e) {
            /* not matter */
        }

        int album = artist;
        if (mediaState.mCategoryItem != null) {
            album = mediaState.mCategoryItem.getID();
        }

        // Packs the three ids into one change key. Example: track 3, album 12, artist 5 gives
        // 31205. It is resent only when the key differs from the last one sent.
        int hash = Math.abs(track.getTrackNum() * 10000 + album * 100 + artist);
        if (hash != mHashCurrentTrack) {
            vBaseManager.sendCurrentTrack(track.getTrackNum(), album, artist);
            mHashCurrentTrack = hash;
        }
    }

    private void trySendToVBaseTrackTime(VLineVBaseManager vBaseManager, int milliSecondsTime, int milliSecondsTotal) {
        int totalSeconds = milliSecondsTime / 1000;
        // The key is the whole elapsed second, so at most one send happens per second of playback.
        // A change in the total alone does not trigger a send.
        int hash = Math.abs(totalSeconds);
        if (hash != mHashCurrentTrackTime) {
            int hours = milliSecondsTime / 3600000;
            int minutes = milliSecondsTime / 60000;

            int hoursTotal = milliSecondsTotal / 3600000;
            int minutesTotal = milliSecondsTotal / 60000;

            minutes = minutes - hours * 60;
            minutesTotal = minutesTotal - hoursTotal * 60;

            // Example: 3,725,000 ms gives hours 1, minutes 62-60=2, seconds 3725-120-3600=5. The
            // total is split the same way.
            int seconds = totalSeconds - minutes * 60 - hours * 3600;
            int secondsTotal = milliSecondsTotal / 1000 - minutesTotal * 60 - hoursTotal * 3600;

            vBaseManager.sendCurrentTrackTime(seconds, minutes, hours, secondsTotal, minutesTotal, hoursTotal);
            mHashCurrentTrackTime = hash;
        }
    }

    private void trySendToVBaseTrackTitlesInfo(VLineVBaseManager vBaseManager, String track, String artist, String genre, String album) {
        // All four strings must be non-null, since hashCode is called on each. The sum only gates
        // resending and is not sent.
        int titles_hash = Math.abs(track.hashCode() + artist.hashCode() + genre.hashCode() + album.hashCode());
        if (titles_hash != mHashCurrentTrackTitle) {
            vBaseManager.sendCurrentTrackTitle(track, artist, genre, album);
            mHashCurrentTrackTitle = titles_hash;
        }
    }

    private void unregisterVLineServiceReceiver(Context context) {
        if (Config.isVLine()) {
            context.unregisterReceiver(mVLineServiceReceiver);
        }
    }

    private void updateNotification() {
        // TTS playback counts as not playing for the notification.
        boolean isPlaying = (mStreamPlayer.isPlaying() && !isTttActive());

        if (Logger.DEBUG) {
            Logger.v("StreamService", "updateNotification: playing= " + isPlaying);
        }

        if (!isPlaying) {
            // remove Notification
            if (!mPausedByTransientLossOfFocus) {
                stopForeground(true);
            }
            if (mIsNeedCloseSystemDialog) {
                // The flag is cleared first so the close-dialogs broadcast goes out once per
                // request.
                mIsNeedCloseSystemDialog = false;

                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
            return;
        }

        startForegroundAndNotification();
    }

    private void updateNotificationAndWidgets() {
        // Message 18 is queued before 17, so they are handled in that order.
        sendIntoServiceHandler(18);
        sendIntoServiceHandler(17);
    }

    private void updateSession() {
        updateSessionState();
        updateSessionMeta();
    }

    private void updateSessionMeta() {
        if (mMediaSession == null) {
            return;
        }

        final TrackCategoryItem track = mStreamPlayer.getCurrentTrack();
        if (track == null) {
            return;
        }

        final MediaMetadata newMetadata = new MediaMetadata(track.getID(), track.getTitle(),
                track.getAlbumName(), track.getArtistName(), track.getDuration());

        // The metadata is recorded before artwork loads, so repeated calls for the same track skip
        // the reload.
        if (newMetadata.equals(mLastMediaMetadata)) {
            return;
        }
        mLastMediaMetadata = newMetadata;

        // A short synchronous attempt comes first. Only if it returns no bitmap is an asynchronous
        // load posted to the main thread.
        Bitmap bitmap = CoverHelper.loadBitmap(GlideApp.with(this), track, ImageSize.PLAYER_COVER.getSize().getWidth(), DownsampleStrategy.e, false, 10L);
        if (bitmap != null) {
            updateSessionMeta(newMetadata, bitmap);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final boolean started = CoverHelper.loadBitmap(GlideApp.with(getApplicationContext()), track, ImageSize.PLAYER_COVER.getSize().getWidth(), DownsampleStrategy.e, false, new SimpleTarget<Bitmap>() {

                        private void onFinish(Bitmap bitmap) {
                            CategoryItem trackCI = mStreamPlayer.getCurrentTrack();
                            // The track may have changed while the cover loaded. Stale results are
                            // dropped by comparing track ids.
                            if (trackCI != null && newMetadata.getId() == trackCI.getID()) {
                                updateSessionMeta(newMetadata, bitmap);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failed load still publishes the metadata, just without artwork.
                            onFinish(null);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            onFinish(resource);
                        }

                    });
                    // If the load could not be started, no callback will come, so the metadata is
                    // published without artwork here.
                    if (!started) {
                        updateSessionMeta(newMetadata, null);
                    }
                }
            });
        }
    }

    private void updateSessionState() {
        setSessionState(isPlaying(), getPosition());
    }

    private final StreamPlayer mStreamPlayer = new StreamPlayer();
    private final PluginManager mPluginManager = new PluginManager();
    private final MediaPlaybackHelper mMediaPlaybackHelper = new MediaPlaybackHelper();
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();
    private final AALinQConnect mAALinQConnect = new AALinQConnect();

    /**
     * A synchronized set locks single calls only. Iterating it requires holding the set's own
     * lock.
     */
    private final Set<IStreamServiceCallback> mServiceCallbacks = Collections.synchronizedSet(new HashSet<IStreamServiceCallback>());

    // Vars for check if VBase data changed or not
    private int mHashCurrentTrack = -1;
    private int mHashCurrentTrackTitle = -1;
    private int mHashCurrentTrackTime = -1;

    private final Queue<AudioMediaControlRequest> mAudioMediaRequests = new ConcurrentLinkedQueue<>();

    /**
     * Both stay null until playback state is saved for TTS.
     */
    private IMediaControl.MEDIA_PLAYBACK_STATE mPlaybackStateBeforeTts = null;
    private IStreamCache mStreamCacheBeforeTts = null;

    AudioMediaControlRequest getNextRequest() {
        return mAudioMediaRequests.peek();
    }

    boolean isAudioMediaControlGranted() {
        // The head of the queue holds control. It counts as granted only when it saved a playback
        // state.
        return !mAudioMediaRequests.isEmpty() && mAudioMediaRequests.peek().getPlaybackState() != null;
    }

    IMediaControl.MEDIA_PLAYBACK_STATE getPlaybackStateBeforeControlGranted() {
        if (mAudioMediaRequests.isEmpty()) {
            return null;
        } else {
            return mAudioMediaRequests.peek().getPlaybackState();
        }
    }

    boolean isRequestFirstInQueue(String componentId) {
        if (!mAudioMediaRequests.isEmpty()) {
            AudioMediaControlRequest mostPrioizied = mAudioMediaRequests.peek();
            // Component ids are matched ignoring case, here and in isAudioMediaControlRequested.
            return mostPrioizied.getComponentId().equalsIgnoreCase(componentId);
        }
        return false;
    }


    boolean isRequestsQueueEmpty() {
        return mAudioMediaRequests.isEmpty();
    }

    void addAudioMediaRequest(String value, IMediaControl mediaControl, IMediaDB mediaDB, IMediaControl.MEDIA_PLAYBACK_STATE state) {
        mAudioMediaRequests.add(new AudioMediaControlRequest(value, mediaControl, mediaDB, state));
    }

    boolean isAudioMediaControlRequested(String value) {
        for (AudioMediaControlRequest mediaControlRequest : mAudioMediaRequests) {
            if (mediaControlRequest.getComponentId().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addCallback(IStreamServiceCallback callback) {
        mServiceCallbacks.add(callback);
    }

    @Override
    public Bitmap getCurrentPluginIconBitmap() {
        // The volatile field is read once, so the null check and the call use the same plugin.
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (focusedPlugin != null) {
            return focusedPlugin.renderIcon((Size) null);
        }
        return null;
    }

    @Override
    public int getCurrentPluginIconRes() {
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (focusedPlugin != null) {
            return focusedPlugin.getIcon();
        }
        return -1;
    }

    @Override
    public String getCurrentPluginName() {
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (
                focusedPlugin != null
            ) {
            return focusedPlugin.getName();
        }
        return null;
    }

    @Override
    public String getCurrentPluginPkg() {
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (
                focusedPlugin != null
            ) {
            return focusedPlugin.getPackage();
        }
        return null;
    }

    @Deprecated
    public PluginID getPlugin() {
        return getActivePlugin();
    }

    @Override
    public IMediaControl getMediaControl() {
        return mMediaControlWrapper;
    }


    @Override
    public IMediaDB getMediaDB() throws NotInitializedException {
        IPlugin focusedPlugin = null;
        try {
            focusedPlugin = getPluginManager().getFocusedPlugin();
            // Returns null when no plugin is focused or the plugin does not support a media DB.
            if (focusedPlugin != null) {
                return focusedPlugin.getMediaDB();
            }
        } catch (IPlugin.NotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public TrackCategoryItem getCurrentTrack() {
        return mStreamPlayer.getCurrentTrack();
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        IPlugin focusedPlugin = mCurrentFocusedPlugin;
        if (focusedPlugin != null) {
            List<NavigationDrawerView.DRAWER_ITEM> drawerItems = focusedPlugin.getDrawerItem(activity);
            if (drawerItems.contains(NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS)) {

                try {
                    IPlugin.IPluginUser user = focusedPlugin.getUser();

                    // OPTIONS_ACCOUNTS is an enum constant, so this description is shared by every
                    // user of it until set again.
                    NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS.setDescription(user == null ? getString(R.string.not_logged) : user.getName());
                } catch (IPlugin.NotSupportedException e) {
                    NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS.setDescription(null);
                }

            }
            return drawerItems;
        }
        return null;
    }

    public long getDuration() {
        return mStreamPlayer.getDuration();
    }

    @Override
    public Intent getIntentByCurrentPlugin(Context context, String plugin) {


        //here's a way to guess which plugin needed if multiple plugins running and active at the same time
        IPlugin needed = null;
        if (plugin != null) {
            // Old package names are mapped first. When both plugins match, the focused one wins
            // because it is checked last.
            plugin = PluginsUtils.translateFromOldPackage(plugin);
            IPlugin active = mPluginManager.getActivePlugin();
            if (active != null && active.getPackage().equals(plugin))
                needed = active;

            IPlugin focused = mPluginManager.getFocusedPlugin();
            if (focused != null && focused.getPackage().equals(plugin))
                needed = focused;
        } else {
            // Without a package, the focused plugin is preferred and the active one is the
            // fallback.
            needed = mPluginManager.getFocusedPlugin();
            if (needed == null)
                needed = mPluginManager.getActivePlugin();
        }

        if (needed != null) {

            // The capability checks run in order. A personal UI gets an intent whose action is the
            // plugin package, no-player plugins get null, and all others except REMOTECTRL open
            // SplashActivity.
            if (needed.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_PERSONAL_UI)) {
                Intent intent = new Intent();
                intent.setAction(needed.getPackage());
                intent.putExtra("EXTRA_BROADCAST_VALUE", "EXTRA_BROADCAST_VALUE");
                return intent;
            }

            if (needed.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_NOPLAYER_UI)) {
                return null; // <- this plugin doesn't have a player
            }

            PluginID id = needed.getID();
            needed.getPackage();

            if (id != PluginID.REMOTECTRL) {
                return new Intent(context, SplashActivity.class);
            }

            String property = null;
            try {
                property = needed.getProperty(IPlugin.PLUGIN_PROPERTY.PLUGIN_PROPERTY_STR_LAUNCH_PACKAGE);
            } catch (IPlugin.NotSupportedException e) {
                e.printStackTrace();
                Logger.e("StreamService", "Remotectrl plugin doesn't have launch package for external player");
            }

            Intent intent = null;
            // REMOTECTRL opens the external player named by its launch-package property. The
            // result is null if the property is missing or the package has no launch intent.
            if (property != null) {
                intent = getPackageManager().getLaunchIntentForPackage(property);
            }

            if (intent != null) {
                return intent;
            }
        }

        return null;
    }

    @Override
    public PluginPreferences getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        IPlugin focusedPlugin = null;
        try {
            focusedPlugin = getPluginManager().getFocusedPlugin();
            if (focusedPlugin != null) {
                return focusedPlugin.getPreferences(type);
            }
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
        return null;
    }

    IMediaControl.MEDIA_PLAYBACK_STATE getPlaybackStateBeforeTts() {
        return mPlaybackStateBeforeTts;
    }

    public long getPosition() {
        return mStreamPlayer.getPosition();
    }

    IStreamCache getStreamCacheBeforeTts() {
        return mStreamCacheBeforeTts;
    }


    @Override
    public boolean isHWConnection() {
        return mAALinQConnect.isHWConnection();
    }

    @Override
    public boolean isHasPluginOnlyPlayerUi(String packageName) {
        try {
            // An unknown package counts as not player-only.
            return mPluginManager.getPlugin(packageName).getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_ONLY_PLAYER_UI);
        } catch (IPluginManager.PluginNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isInternetAvailable() {
        // Reports offline until the connectivity manager is set.
        if (mConnectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    public boolean isNeedAutoplay() {
        return mDashLinQMediaActive;
    }


    public boolean isPlaying() {
        return mStreamPlayer.isPlaying();
    }

    public boolean isStop() {
        return mStreamPlayer.isStop();
    }
}
