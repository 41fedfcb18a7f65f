/*
 * Connects YouTube browsing and playback to the host media framework. The constructor prepares
 * preferences, the downloader and a composite stream cache. activate2 then builds a MediaDB
 * wrapper, a local repository backed by the default MediaDB plus a named cache, and the remote
 * repository, and applies the current user, internet status, active flag and quality to it.
 * deactivate2 releases the downloader and marks the repository inactive. The selected user is
 * stored once, as "selected_user" in global preferences, and also keys the instance preferences.
 * Item and category selections are posted to the main thread with throttling and reach the host as
 * plugin events.
 */
package com.telvitor.plugin.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaDB.CacheManager;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.youtube.category.MediaDB;
import com.telvitor.plugin.youtube.playback.IUiCallbacks;
import com.telvitor.plugin.youtube.playback.MediaDownloader;
import com.telvitor.plugin.youtube.repository.ILocalRepository;
import com.telvitor.plugin.youtube.repository.IYoutubeRepository;
import com.telvitor.plugin.youtube.repository.RepositoryFactory;
import com.telvitor.plugin.youtube.storage.StorageFactory;
import com.telvitor.plugin.youtube.stream.CompositeCache;
import com.telvitor.plugin.youtube.ui.PluginPreferencesActivity;
import com.telvitor.plugin.youtube.ui.UsersDialog;
import com.telvitor.plugin.youtube.utils.PluginUtils;
import com.telvitor.utils.Size;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin implements IUiCallbacks {

    /**
     * Shared by every Plugin instance: the wall-clock time at which the most recent throttled post
     * is scheduled to run. It is read and advanced only inside the synchronized postThrottled.
     */
    private static long lastPostTimeMillis;
    private final MediaDownloader mediaDownloader;
    private PluginPreferences instancePreferences;
    /**
     * Global preferences hold "selected_user", which initPreferences and getUser both read to find
     * the current user.
     */
    private PluginPreferences globalPreferences = new PluginPreferences(PluginID.YOUTUBE,
            PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    /**
     * Last internet status reported by the host; it starts false and is kept when an event bundle
     * lacks the status key.
     */
    private boolean internetAvailable;
    /**
     * Null until activate2 creates it, and still null if activate2 returns early or cache opening
     * fails.
     */
    private IYoutubeRepository repository;
    private ILocalRepository localRepository;
    private IMediaDB mediaDB;
    private IStreamCache streamCache;

    /**
     * Builds preferences at construction so getPreferences and getUser work before activate2; the
     * repositories and MediaDB wait for activation.
     */
    public Plugin(Context context) {
        initPreferences();
        mediaDownloader = new MediaDownloader();
        streamCache = new CompositeCache();
    }

    /**
     * Joins getName(), getDescription() and "_cache"; changing either string makes activate2 open
     * a different cache.
     */
    private String getCacheName() {
        return getName() + getDescription() + "_cache";
    }

    /**
     * Points instance preferences at the user stored in global preferences, with a null ID when no
     * user is selected. It runs at construction, activation and user change, so instance settings
     * follow the current user.
     */
    private void initPreferences() {
        instancePreferences = new PluginPreferences(PluginID.YOUTUBE,
                PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
        String selectedUser = globalPreferences.getString("selected_user", null);
        instancePreferences.setInstanceID(selectedUser);
    }

    @Override
    public String getDescription() {
        return PluginID.YOUTUBE.getName();
    }

    @Override
    public IStreamCache getStreamCache() {
        return streamCache;
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USERS);
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        List<NavigationDrawerView.DRAWER_ITEM> items = new ArrayList<>();
        items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS);
        items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        return items;
    }

    @Override
    public PluginID getID() {
        return PluginID.YOUTUBE;
    }

    /**
     * The plugin offers no media control; callers always get NotSupportedException.
     */
    @Override
    public IMediaControl getMediaControl() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public IMediaDB getMediaDB() {
        return mediaDB;
    }

    @Override
    public String getPackage() {
        return PluginID.YOUTUBE.getPackage();
    }

    public ILocalRepository getLocalRepository() {
        return localRepository;
    }

    public MediaDownloader getMediaDownloader() {
        return mediaDownloader;
    }

    public IYoutubeRepository getRepository() {
        return repository;
    }

    /**
     * Does nothing while no event callback is registered. Otherwise it re-keys instance
     * preferences and sets offline-only mode from user presence, the same way activate2 does. It
     * releases repository resources when no user remains, then notifies the host. It relies on
     * activate2 having created the repository.
     */
    public void onUserChanged() {
        IPluginEventCallback eventCallback = getCallback();
        if (eventCallback == null) return;

        initPreferences();
        boolean userPresent = getUser() != null;
        repository.setOfflineOnly(userPresent);
        if (!userPresent) {
            repository.releaseResources();
        }
        eventCallback.onEventDispatched(PLUGIN_EVENT.PLUGIN_EVENT_USER_CHANGED, null);
    }

    /**
     * Passes -1 as the item ID, so sendUiEvent dispatches a whole-category UI update rather than
     * an item update.
     */
    private void showCategory(final IMediaDB.CATEGORY_TYPE type) {
        postThrottled(new Runnable() {
            @Override
            public void run() {
                sendUiEvent(type, -1);
            }
        });
    }

    /**
     * Returns before building anything when the host supplies no MediaDB, leaving mediaDB and both
     * repositories null. Preferences are refreshed first so offline mode matches the current user.
     * Internet status is applied only after the repository exists, so its caching flag is set too.
     */
    @Override
    public void activate2(IPluginArgs pluginArgs, Bundle bundle) {
        super.activate2(pluginArgs, bundle);
        IMediaDB defaultMediaDB = pluginArgs.getMediaDB2();
        if (defaultMediaDB == null) return;
        initPreferences();
        mediaDB = new MediaDB(defaultMediaDB);
        try {
            // A MediaDBException from opening the cache or building storage is only printed; the
            // steps after the try block still run.
            ICache cache = CacheManager.getInstance().open(getCacheName());
            localRepository = RepositoryFactory.createLocalRepository(StorageFactory.createLocalStorage(defaultMediaDB), StorageFactory.createCacheStorage(cache));
            repository = RepositoryFactory.createYoutubeRepository(this, localRepository);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        mediaDownloader.ensurePlaybackExecutor();
        PluginID.YOUTUBE.changeFilesFolder(getDescription());
        repository.setOfflineOnly(getUser() != null);
        // Applies the activation bundle's internet status, if the bundle has one, to the stream
        // cache and the repository.
        onInternetStatus(bundle);
        repository.setActive(true);
        repository.setQuality(PluginUtils.getQuality());
    }

    /**
     * Sends the item's category type with its ID, which sendUiEvent turns into an item update.
     */
    private void showItem(final CategoryItem item) {
        postThrottled(new Runnable() {
            @Override
            public void run() {
                sendUiEvent(item.getType(), item.getID());
            }
        });
    }

    /**
     * Releases the downloader; the null check covers activations that returned before creating the
     * repository.
     */
    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE deactivateType) {
        super.deactivate2(deactivateType);
        mediaDownloader.release();
        if (repository != null) {
            repository.setActive(false);
        }
    }

    /**
     * Internet status events update network access. Click events open settings or the users dialog
     * for the two drawer items listed in getDrawerItem. All other events go to BasePlugin.
     */
    @Override
    public void onManagerEvent(MANAGER_EVENT managerEvent, Context userContext, Bundle bundle) {
        switch (managerEvent) {
            case MANAGER_EVENT_INTERNET_STATUS_CHANGED:
                onInternetStatus(bundle);
                break;
            case MANAGER_EVENT_UI_ONCLICK_ITEM:
                // A click needs both a bundle and an Activity context to start an activity;
                // otherwise it is ignored.
                if (bundle == null || !(userContext instanceof Activity)) break;
                Serializable type = bundle.getSerializable("EXTRA_ONCLICK_ITEM_TYPE");
                Activity activity = (Activity) userContext;
                if (type instanceof NavigationDrawerView.DRAWER_ITEM) {
                    if (type == NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS) {
                        activity.startActivity(new Intent(activity, PluginPreferencesActivity.class));
                    } else {
                        if (type == NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS) {
                            activity.startActivity(new Intent(activity, UsersDialog.class));
                        }
                    }
                }
                break;
            default:
                super.onManagerEvent(managerEvent, userContext, bundle);
                break;
        }
    }

    /**
     * Builds a new User on each call from the "selected_user" global preference; null means no
     * user is selected.
     */
    @Override
    public IPluginUser getUser() {
        final String selectedUser = globalPreferences.getString("selected_user", null);
        if (selectedUser == null) {
            return null;
        }
        return new User(selectedUser);
    }

    /**
     * Every type other than INSTANCE_ID, including null, returns the global preferences.
     */
    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE type) {
        if (type == PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID) {
            return instancePreferences;
        }
        return globalPreferences;
    }

    /**
     * Keeps the previous status when the bundle or key is missing, but still re-applies it to the
     * cache and repository. The cast relies on the constructor having created a CompositeCache.
     */
    private void onInternetStatus(Bundle arguments) {
        if (arguments != null && arguments.containsKey("EVENT_ARG_INTERNET_STATUS")) {
            internetAvailable = arguments.getBoolean("EVENT_ARG_INTERNET_STATUS", false);
            YoutubeLogger.debug("Youtube", "Internet status changed: " + internetAvailable);
        }

        ((CompositeCache) streamCache).setNetworkAllowed(internetAvailable);
        if (repository != null) {
            repository.setCachingEnabled(internetAvailable);
        }
    }

    /**
     * The int parameter carries an item ID, with -1 as a sentinel. -1 sends UPDATE_UI with only
     * the category type; any other value sends UPDATE_ITEM with the ID added. An item whose ID is
     * -1 is therefore shown as a category update. With no callback registered, the event is
     * dropped and logged.
     */
    private void sendUiEvent(IMediaDB.CATEGORY_TYPE category_type, int type) {
        IPluginEventCallback eventCallback = getCallback();
        if (eventCallback != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE", category_type);
            if (type != -1) {
                arguments.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_ITEM_ID", type);
            }
            eventCallback.onEventDispatched(type != -1 ? PLUGIN_EVENT.PLUGIN_EVENT_UPDATE_ITEM : PLUGIN_EVENT.PLUGIN_EVENT_UPDATE_UI, arguments);

        } else YoutubeLogger.error("Youtube", "Not send ui event, EventCallback is NULL");
    }

    // Posts to the main thread, keeping consecutive posts at least 32 ms apart.
    private static synchronized void postThrottled(Runnable runnable) {
        // future is the time since the last scheduled slot and is negative while that slot is
        // still ahead. With the slot at 1000: now 990 gives delay 1000-990+32 = 42 and a new slot
        // of 1032; now 1010 gives delay 22 and slot 1032; now 1050 gives delay 0 and slot 1050.
        long now = System.currentTimeMillis();
        long delay;
        long future = now - lastPostTimeMillis;
        if (future < 0) {
            delay = lastPostTimeMillis - now + 32;
        } else if (future < 32) {
            delay = 32 - future;
        } else {
            delay = 0;
        }
        lastPostTimeMillis = now + delay;
        // A Handler on the main looper is created per call, so runnables run on the UI thread
        // whichever thread posted them.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    /**
     * Selections go through the throttled main-thread post, so rapid selections are spaced out
     * rather than dropped.
     */
    @Override
    public void onItemSelected(CategoryItem item) {
        showItem(item);
    }

    @Override
    public void onCategorySelected(IMediaDB.CATEGORY_TYPE categoryType) {
        showCategory(categoryType);
    }

    /**
     * No rendered icon is supplied; the icon comes from the drawable resource returned by getIcon.
     */
    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY property) {
        return null;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_youtube;
    }

    @Override
    public String getName() {
        return "Youtube";
    }

    /**
     * The stored preference string serves as both the ID and the display name.
     */
    private static final class User implements IPluginUser {
        private final String userId;

        @Override
        public String getID() {
            return userId;
        }

        @Override
        public String getName() {
            return userId;
        }

        private User(String userId) {
            this.userId = userId;
        }
    }
}
