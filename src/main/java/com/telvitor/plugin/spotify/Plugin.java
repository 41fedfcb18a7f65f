/*
 * Implements the Spotify plugin for the host media app. It keeps one live static instance, a user
 * manager, a media database wrapper and a composite stream cache, and passes host events to them.
 * setEventCallback must run before activate2, because it creates the UserManager that activate2,
 * deactivate2 and getUser use without a null check. activate2 builds the cache and database,
 * activates the current user and registers with MediaCacheManager, and deactivate2 releases all of
 * this and clears the static instance. Finished downloads mark tracks offline and push
 * per-playlist UI updates, and internet-status events schedule a delayed reconnect or download
 * resume.
 */
package com.telvitor.plugin.spotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.spotify.api.SpotifyAPI;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.category.LibraryTrack;
import com.telvitor.plugin.spotify.category.User;
import com.telvitor.plugin.spotify.category.UserManager;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.stream.CompositeCache;
import com.telvitor.plugin.spotify.ui.PluginPreferencesActivity;
import com.telvitor.plugin.spotify.ui.UsersDialog;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.plugin.spotify.utils.SpotifyUtils;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Size;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class Plugin extends BasePlugin {

    public static final String TAG = "Plugin";
    /**
     * Set by setEventCallback and activate2 and cleared at the end of deactivate2. It is volatile
     * so that static helpers such as deleteCache and SearchCategory.isOnline read the latest value
     * through getInstance, which throws instead of returning null.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Plugin instance = null;

    /**
     * Bound to the looper of the thread that constructs the plugin. It is used only for the
     * delayed reconnect in updateInternetStatus, and each status event cancels anything still
     * pending on it.
     */
    private final Handler handler = new Handler();
    private MediaDB mediaDB;
    private UserManager userManager;
    /**
     * Holds the last value read from EVENT_ARG_INTERNET_STATUS. It stays false until the first
     * non-null status bundle arrives.
     */
    private boolean internetOnline;
    private CompositeCache compositeCache;
    /**
     * Rebuilt by refreshInstancePreferences whenever the current user may have changed, so that it
     * always points at the set keyed by the current user id.
     */
    private PluginPreferences instancePreferences;
    private PluginPreferences globalPreferences;
    /**
     * Registered in activate2 and removed in deactivate2. Only the finish and error callbacks do
     * any work; start and progress are ignored.
     */
    private MediaCacheManager.ProgressListener progressListener = new MediaCacheManager.ProgressListener() {
        @Override
        public void onDownloadStarted(String uri) {
        }

        @Override
        public void onDownloadFinished(String uri, int result, boolean isCancel) {
            // A cancelled download, or one that ended with an error code (any result but 0), leaves
            // the track's offline flag unchanged.
            if (isCancel || result != 0) {
                return;
            }

            try {
                // The download uri is mapped to a track uri and then to a library track id. An id
                // of -1 means the track is not in the library, so there is nothing to flag.
                final String trackUri = MediaCacheManager.getTrackUri(uri);
                final int trackId = SpotifyLibraryDB.getInstance().findTrackIdByUrl(trackUri);
                if (trackId == -1) {
                    return;
                }

                SpotifyLogger.debug(TAG, "Mark track for offline: " + uri);

                // Mark track as offline
                final LibraryTrack track = SpotifyLibraryDB.getInstance().getTrack(trackId);
                track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 1);

                // notify the playlists that contain the track
                for (int playListId : SpotifyLibraryDB.getInstance().getOfflinePlaylistIds()) {
                    if (SpotifyLibraryDB.getInstance().isTrackInPlaylist(playListId, trackId)) {
                        notifyPlaylistItemChanged(playListId);
                    }
                }
            } catch (Exception e) {
                // Any exception is printed and dropped here instead of being thrown back into
                // MediaCacheManager's callback.
                e.printStackTrace();
            }
        }

        @Override
        public void onProgress(String uri, int bytes) {
        }

        @Override
        public void onError(String uri, int error) {
            final int errorRes;
            // Only the storage and track-not-available errors show a toast built from their
            // message resource. Every other error code maps to -1 and is silent.
            switch (error) {
                case MediaCacheManager.Error.STORAGE:
                case MediaCacheManager.Error.TRACK_NOT_AVAILABLE:
                    errorRes = MediaCacheManager.Error.getMessageResId(error);
                    break;

                default:
                    errorRes = -1;
                    break;
            }
            if (errorRes != -1) {
                SpotifyUtils.showToast(errorRes);
            }
        }
    };
    /**
     * Rebuilds the instance preferences before announcing the change, so listeners that read
     * preferences see the new user's set. If no callback is set yet, both the rebuild and the
     * event are skipped.
     */
    private UserManager.UserChangedListener userChangedListener = new UserManager.UserChangedListener() {
        @Override
        public void onUserChanged(String id) {
            final IPluginEventCallback eventCallback = getCallback();
            if (eventCallback == null) {
                return;
            }

            refreshInstancePreferences();

            eventCallback.onEventDispatched(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_USER_CHANGED, null);
        }
    };

    @SuppressWarnings("unused")
    public Plugin(Context context) {
        globalPreferences = new PluginPreferences(getID(), PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);

        // userManager does not exist yet at this point, so the instance preferences start under
        // the id "null" until setEventCallback refreshes them.
        refreshInstancePreferences();
    }

    /**
     * Makes browsing restart at the top. For each category of the media DB it resets the browsed
     * item id to -1 and removes the saved list positions and offsets, with keys built from the
     * category type such as "list_view_offset_item_" + type. It needs mediaDB, so activate2 calls
     * it only after creating the database.
     */
    private void clearBrowsePositions() {
        final PluginPreferences instancePreferences = getPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
        final Category[] categories = getMediaDB().getCategories();
        for (Category category : categories) {
            instancePreferences.applyInt("category_item_id_brows_" + category.getType(), -1);

            instancePreferences.removeKey("list_view_position_item_" + category.getType());
            instancePreferences.removeKey("list_view_offset_item_" + category.getType());
            instancePreferences.removeKey("list_view_position_category_" + category.getType());
            instancePreferences.removeKey("list_view_offset_category_" + category.getType());
        }
    }

    /**
     * Cancels downloads, removes every offline playlist, then clears all offline tracks, and
     * finally sends a single category-wide refresh for playlists. Only NotInitializedException is
     * caught; it is printed and the remaining steps are skipped.
     */
    public static void deleteCache() {
        try {
            MediaCacheManager.getInstance().cancelDownloads();
            final int cachedPlaylistIds[] = SpotifyLibraryDB.getInstance().getOfflinePlaylistIds();
            SpotifyLogger.debug(TAG, "Delete cache: " + cachedPlaylistIds.length);
            for (int playListId : cachedPlaylistIds) {
                SpotifyUtils.removeOfflinePlaylist(SpotifyLibraryDB.getInstance().getPlaylist(playListId));
            }
            removeOfflineTracks();

            Plugin.getInstance().notifyCategoryChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current user id, or the literal "null" when there is no user manager or the id
     * is empty. All states without a user therefore share one instance preference set.
     */
    private String buildInstanceId() {
        if (getUserManager() == null) {
            return "null";
        }

        final String userId = userManager.getCurrentUserId();
        return TextUtils.isEmpty(userId) ? "null" : userId;
    }

    public static Plugin getInstance() throws NotInitializedException {
        final Plugin plugin = instance;
        if (plugin == null) {
            throw new NotInitializedException("Plugin static instance is not initialized");
        }
        return plugin;
    }

    private void refreshInstancePreferences() {
        instancePreferences = new PluginPreferences(getID(), PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
        instancePreferences.setInstanceID(buildInstanceId());
    }

    /**
     * Scans every library track. Each offline track gets its flag reset to 0 and its cache id
     * collected, then removeTracks is called once with the whole list, which may be empty.
     * Afterwards the permanent folder, if there is one, is emptied. Any exception is printed and
     * swallowed, and flags already reset stay reset.
     */
    public static void removeOfflineTracks() {
        try {
            MediaCacheManager.getInstance().cancelDownloads();

            final int tracks[] = SpotifyLibraryDB.getInstance().getTrackIds();
            final List<String> ids = new ArrayList<>();

            for (int trackId : tracks) {
                final LibraryTrack track = SpotifyLibraryDB.getInstance().getTrack(trackId);
                if (track.isOffline()) {
                    track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE, 0);
                    ids.add(MediaCacheManager.resolveTrackId(track.getURL()));
                }
            }
            MediaCacheManager.getInstance().removeTracks(ids);

            final File permanentFolder = MediaCacheManager.getInstance().getPermanentFolder();
            if (permanentFolder != null) {
                FileUtils.clearFolder(permanentFolder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDescription() {
        final IPlugin.IPluginUser user = getUser();
        // The description is the current user's id, or an empty string when there is no user.
        return user != null ? user.getID() : "";
    }

    @Override
    public IStreamCache getStreamCache() {
        return compositeCache;
    }

    @Override
    public void deinit() {
        super.deinit();

        SpotifyLogger.debug(TAG, "deinit()");
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        // Reports five capabilities, including use of the host's default media DB; getMediaDB
        // returns a wrapper built around that DB in activate2.
        return EnumSet.of(PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USERS,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_COVER_CACHE_DISABLED);
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        final List<NavigationDrawerView.DRAWER_ITEM> drawerItems = new ArrayList<>();

        drawerItems.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS);
        drawerItems.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);

        return drawerItems;
    }

    @Override
    public PluginID getID() {
        return PluginID.SPOTIFY;
    }

    @Override
    public IMediaControl getMediaControl() throws NotSupportedException {
        // Playback control is not offered through this plugin; the method always throws.
        throw new NotSupportedException();
    }

    @Override
    public IMediaDB getMediaDB() {
        return mediaDB;
    }

    @Override
    public String getName() {
        return "Spotify";
    }

    @Override
    public String getPackage() {
        return "com.telvitor.plugin.spotify";
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_spotify;
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public boolean isInternetOnline() {
        return internetOnline;
    }

    /**
     * The current user is deactivated and removed from the manager before MediaCacheManager
     * disconnects and clears its cache. The instance preferences are then rebuilt, so they follow
     * whatever id getCurrentUserId reports after the removal.
     */
    public void switchUser() {
        userManager.deactivateCurrentUser();
        userManager.removeUser(userManager.getCurrentUserId());
        MediaCacheManager.getInstance().requestDisconnect();
        MediaCacheManager.getInstance().clearCache();

        refreshInstancePreferences();

        final IPluginEventCallback eventCallback = getCallback();
        if (eventCallback != null) {
            eventCallback.onEventDispatched(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_USER_CHANGED, null);
        }
    }

    /**
     * Acts as init. It publishes the instance and creates a UserManager backed by the global
     * preferences and the change listener. Each call replaces the previous UserManager.
     */
    @Override
    public void setEventCallback(final IPluginEventCallback eventCallback) {
        super.setEventCallback(eventCallback);

        SpotifyLogger.debug(TAG, "init()");

        instance = this;
        userManager = new UserManager(userChangedListener, globalPreferences);
        refreshInstancePreferences();
    }

    /**
     * The order matters: a fresh cache and database come first, clearBrowsePositions then uses the
     * new mediaDB, and the user is activated against the host DB. The progress listener is added
     * and the cache manager initialized, and the cache user changes only when there is a non-empty
     * id. Last, the internet state is read from savedInstanceState, which is ignored when null.
     */
    @Override
    public void activate2(IPluginArgs pluginArgs, Bundle savedInstanceState) {
        super.activate2(pluginArgs, savedInstanceState);

        SpotifyLogger.debug(TAG, "activate()");

        instance = this;

        SpotifyAPI.getInstance().clearTokenUpdating();

        compositeCache = new CompositeCache();
        mediaDB = new MediaDB(pluginArgs.getMediaDB2());
        clearBrowsePositions();

        final String currentUserId = userManager.getCurrentUserId();
        userManager.activateCurrentUser(currentUserId, pluginArgs.getMediaDB2());

        refreshInstancePreferences();

        MediaCacheManager.getInstance().addProgressListener(progressListener);
        MediaCacheManager.getInstance().initialize();

        if (!TextUtils.isEmpty(currentUserId)) {
            MediaCacheManager.getInstance().changeUser(currentUserId);
        }
        updateInternetStatus(savedInstanceState);
    }

    /**
     * A click is handled only when a bundle exists, the context is an Activity and
     * "EXTRA_ONCLICK_ITEM_TYPE" holds a drawer item. Internet status bundles go to
     * updateInternetStatus, and every other event goes to the base class.
     */
    @Override
    public void onManagerEvent(MANAGER_EVENT event, android.content.Context context, Bundle objData) {
        switch (event) {
            case MANAGER_EVENT_UI_ONCLICK_ITEM:
                if (objData != null && context instanceof Activity) {
                    final Serializable eItemType = objData.getSerializable("EXTRA_ONCLICK_ITEM_TYPE");
                    if (eItemType instanceof NavigationDrawerView.DRAWER_ITEM) {
                        handleDrawerItemClick((Activity) context, (NavigationDrawerView.DRAWER_ITEM) eItemType);
                    }
                }
                break;
            case MANAGER_EVENT_INTERNET_STATUS_CHANGED:
                updateInternetStatus(objData);
                break;

            default:
                super.onManagerEvent(event, context, objData);
                break;
        }
    }

    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE type) {
        super.deactivate2(type);

        SpotifyLogger.debug(TAG, "deactivate()");

        // Only the NORMAL deactivate type counts as an unload, and that flag is passed to
        // MediaCacheManager.shutdown.
        final boolean isUnload = type == PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_NORMAL;

        if (compositeCache != null) {
            compositeCache.close();
        }

        userManager.deactivate();
        SpotifyLibraryDB.release();
        SpotifyBrowser.release();

        if (mediaDB != null) {
            mediaDB.release();
            mediaDB = null;
        }

        SpotifyAPI.getInstance().clearTokenUpdating();

        MediaCacheManager.getInstance().removeProgressListener(progressListener);
        MediaCacheManager.getInstance().shutdown(isUnload);

        // The instance is cleared last, so getInstance throws for every caller from here on.
        instance = null;

        SpotifyLogger.debug(TAG, "deactivate() done");
    }

    public void notifyCategoryChanged(IMediaDB.CATEGORY_TYPE categoryType) {
        // Update whole category
        sendPluginEvent(categoryType, -1);
    }

    /**
     * An id of -1 means the whole category, sent as UPDATE_UI without an item id. Any other id
     * sends UPDATE_ITEM with the id attached; for example, notifyPlaylistItemChanged(7) sends
     * UPDATE_ITEM for PLAYLISTS with id 7. Without a callback the event is logged and dropped.
     */
    private void sendPluginEvent(IMediaDB.CATEGORY_TYPE categoryType, int id) {
        final IPluginEventCallback eventCallback = getCallback();
        if (eventCallback != null) {
            SpotifyLogger.debug(TAG, "sendPluginEventUpdateUI = " + categoryType.toString() + ", id = " + id);
            final Bundle extraInfo = new Bundle();
            extraInfo.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE", categoryType);
            if (id != -1) {
                extraInfo.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_ITEM_ID", id);
            }

            eventCallback.onEventDispatched(id == -1 ? IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_UPDATE_UI : IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_UPDATE_ITEM, extraInfo);
        } else {
            SpotifyLogger.error(TAG, "Not send ui event, EventCallback is NULL");
        }
    }

    private void notifyPlaylistItemChanged(int playlistId) {
        // Update one playlist item
        notifyCategoryItemChanged(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlistId);
    }

    public void notifyCategoryItemChanged(IMediaDB.CATEGORY_TYPE categoryType, int itemId) {
        // Update only one item with ID
        sendPluginEvent(categoryType, itemId);
    }

    private void handleDrawerItemClick(Activity activity, NavigationDrawerView.DRAWER_ITEM item) {
        // Accounts opens the users dialog and settings starts the preferences activity. Any other
        // drawer item is ignored.
        switch (item) {
            case OPTIONS_ACCOUNTS:
                UsersDialog.launch(activity);
                return;

            case OPTIONS_APP_SETTINGS:
                activity.startActivity(new Intent(activity, PluginPreferencesActivity.class));
                break;
        }
    }

    private void updateInternetStatus(Bundle eventData) {
        // A null bundle leaves both the stored status and any pending reconnect untouched. A
        // bundle without the key counts as offline.
        if (eventData == null) {
            return;
        }
        final boolean isConnected = eventData.getBoolean("EVENT_ARG_INTERNET_STATUS", false);

        SpotifyLogger.debug(TAG, "updateInternetStatus: " + isConnected);

        internetOnline = isConnected;
        if (userManager != null) {
            userManager.setInternetConnected(isConnected);
        }
        // Every status event cancels a reconnect that is still pending. For example, an online
        // event followed by an offline one within 2000 ms means no connect attempt happens.
        handler.removeCallbacksAndMessages(null);

        if (isInternetOnline()) {
            final UserManager userManager = getUserManager();
            if (userManager != null) {
                final User user = userManager.getCurrentUser();
                // A reconnect is scheduled only for a current user who has a non-empty native
                // token. That user object is captured and used when the task runs.
                if (user != null && !TextUtils.isEmpty(user.getNativeToken())) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The status is checked again after the delay. If the cache is already
                            // connected, interrupted downloads resume; otherwise a connect is
                            // requested with the captured user's id and token.
                            if (isInternetOnline()) {
                                if (MediaCacheManager.getInstance().isConnected()) {
                                    MediaCacheManager.getInstance().resumeInterruptedDownload();
                                } else {
                                    MediaCacheManager.getInstance().requestConnect(user.getID(), user.getNativeToken(), false);
                                }
                            }
                        }
                    }, 2000);
                }
            }
        }
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY property) throws NotSupportedException {
        // Only the default media DB encoding is supported. It is read from the global "fix_tags"
        // key, with "windows-1251" as the default, and every other property throws.
        switch (property) {
            case PLUGIN_PROPERTY_STR_DEFAULT_MEDIADB_ENCODING:
                return globalPreferences.getString("fix_tags", "windows-1251");
        }

        throw new NotSupportedException("Property " + property + " is not supported");
    }

    @Override
    public IPlugin.IPluginUser getUser() {
        // Depends on the UserManager created in setEventCallback.
        return getUserManager().getCurrentUser();
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE type) {
        // The INSTANCE_ID type returns the current user's set; any other type returns the global
        // preferences.
        if (type == PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID) {
            return instancePreferences;
        }

        return globalPreferences;
    }
}
