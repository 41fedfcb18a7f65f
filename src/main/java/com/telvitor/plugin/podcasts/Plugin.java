/*
 * Podcasts plugin that, on activation, wraps the host media database, opens a named cache, builds
 * the local repository from storage over both, and builds the podcasts repository on top of it.
 * The downloader executor is started on activation and shut down on deactivation, and the podcasts
 * repository is switched active and inactive in the same two calls. Internet status, read from the
 * saved state on activation and from manager events later, drives both the composite stream cache
 * and the repository's auto-update. Category and item refreshes are queued through one static
 * throttle onto the main thread, where sendUiEvent hands them to the host callback.
 */
package com.telvitor.plugin.podcasts;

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
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.podcasts.category.MediaDB;
import com.telvitor.plugin.podcasts.playback.IUiCallbacks;
import com.telvitor.plugin.podcasts.playback.MediaDownloader;
import com.telvitor.plugin.podcasts.repository.ILocalRepository;
import com.telvitor.plugin.podcasts.repository.IPodcastsRepository;
import com.telvitor.plugin.podcasts.repository.RepositoryFactory;
import com.telvitor.plugin.podcasts.storage.StorageFactory;
import com.telvitor.plugin.podcasts.stream.CompositeCache;
import com.telvitor.plugin.podcasts.ui.PluginPreferencesActivity;
import com.telvitor.utils.Size;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin implements IUiCallbacks {

    private static final String TAG = "Podcasts";

    private static final long MIN_NOTIFY_MS = 32;
    /**
     * Shared by every instance and guarded by the synchronized postThrottled, so the spacing holds
     * across all instances; it holds the time at which the latest post is scheduled to run, which
     * can lie in the future.
     */
    private static long lastPostTime;

    private MediaDB mediaDB;

    private IPodcastsRepository podcastsRepository;

    private ILocalRepository localRepository;

    private PluginPreferences preferences = new PluginPreferences(PluginID.PODCASTS,
            IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);

    private final MediaDownloader downloader = new MediaDownloader();

    private boolean internetConnected;

    private IStreamCache streamCache = new CompositeCache();

    /**
     * The context argument is not kept; all setup happens in activate2.
     */
    public Plugin(Context context) {
    }

    // Posts to the main thread, keeping successive posts at least MIN_NOTIFY_MS apart.
    private static synchronized void postThrottled(final Runnable r) {
        long now = System.currentTimeMillis();
        long diff = now - lastPostTime;
        long delay = 0;

        // A negative diff means the previous post is still scheduled in the future, or the clock
        // went back, so this one is placed MIN_NOTIFY_MS after it; e.g. last mark 1032 and now
        // 1010 give delay 54 and a new mark of 1064.
        if (diff < 0) {
            delay = lastPostTime - now + MIN_NOTIFY_MS;
        } else if (diff < MIN_NOTIFY_MS) {
            delay = MIN_NOTIFY_MS - diff;
        }

        lastPostTime = now + delay;
        new Handler(Looper.getMainLooper()).postDelayed(r, delay);
    }

    private String getCacheName() {
        // With the fixed name and description this yields "Podcastsdefault_cache", the cache
        // opened in activate2.
        return getName() + getDescription() + "_cache";
    }


    @Override
    public IStreamCache getStreamCache() {
        return streamCache;
    }

    @Override
    public PluginID getID() {
        return PluginID.PODCASTS;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_podcasts;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }

    @Override
    public String getProperty(IPlugin.PLUGIN_PROPERTY id) {
        return null;
    }


    @Override
    public Set<IPlugin.PLUGIN_CAPABILITY> getCapabilities() {
        final EnumSet<IPlugin.PLUGIN_CAPABILITY> set = EnumSet.of(
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST
        );
        return set;
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        final List<NavigationDrawerView.DRAWER_ITEM> items = new ArrayList<>();
        items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        return items;
    }

    @Override
    public IMediaControl getMediaControl() throws IPlugin.NotSupportedException {
        throw new IPlugin.NotSupportedException();
    }

    @Override
    public IMediaDB getMediaDB() {
        // Returns null until activate2 runs with a non-null host database.
        return mediaDB;
    }

    @Override
    public String getPackage() {
        return PluginID.PODCASTS.getPackage();
    }

    @Override
    public void onRefresh() {
        // Each call goes through the throttle, so after an idle period the five updates run about
        // 0, 32, 64, 96 and 128 ms later.
        postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS);
        postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES);
        postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING);
        postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS);
    }

    public ILocalRepository getLocalRepository() {
        return localRepository;
    }

    public MediaDownloader getDownloader() {
        return downloader;
    }

    public IPodcastsRepository getPodcastsRepository() {
        return podcastsRepository;
    }

    @Override
    public void activate2(final IPlugin.IPluginArgs args, final Bundle savedInstanceState) {
        super.activate2(args, savedInstanceState);

        final IMediaDB mediaDB = args.getMediaDB2();
        // With no host database, activation stops here: no repositories, no downloader executor
        // and no internet status are set up.
        if (mediaDB == null) {
            return;
        }

        this.mediaDB = new MediaDB(args.getMediaDB2());

        final ICache cache;
        try {
            cache = CacheManager.getInstance().open(getCacheName());
            // Here mediaDB is the local host database, not the wrapper field, so local storage
            // works on the raw database while getMediaDB exposes the wrapper.
            localRepository = RepositoryFactory.createLocalRepository(StorageFactory.createLocalStorage(mediaDB),
                    StorageFactory.createCacheStorage(cache));
            podcastsRepository = RepositoryFactory.createPodcastsRepository(this, localRepository);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        downloader.initStreamExecutor();

        // The files folder follows getDescription, which is always "default" here.
        PluginID.PODCASTS.changeFilesFolder(getDescription());

        // Runs before setActive, so the repository gets its auto-update flag before activation;
        // without the key in the saved bundle, the previously held status (false on first
        // activation) is pushed instead.
        applyInternetStatus(savedInstanceState);

        if (podcastsRepository != null) {
            podcastsRepository.setActive(true);
        }
    }

    private void postCategoryUpdate(final IMediaDB.CATEGORY_TYPE type) {
        postThrottled(new Runnable() {
            @Override
            public void run() {
                Plugin.this.sendUiEvent(type, -1);
            }
        });
    }

    private void postItemUpdate(final CategoryItem categoryItem) {
        postThrottled(new Runnable() {
            @Override
            public void run() {
                // Type and id are read when the runnable runs on the main thread, not when it is
                // posted.
                Plugin.this.sendUiEvent(categoryItem.getType(), categoryItem.getID());
            }
        });
    }

    @Override
    public void deactivate2(IPlugin.PLUGIN_DEACTIVATE_TYPE type) {
        super.deactivate2(type);

        // The executor is shut down before the repository is marked inactive; activate2 starts it
        // again through initStreamExecutor.
        downloader.shutdown();
        if (podcastsRepository != null) {
            podcastsRepository.setActive(false);
        }
    }

    @Override
    public void onManagerEvent(IPlugin.MANAGER_EVENT event, Context context, Bundle args) {
        switch (event) {
            // Both handled events return without calling super; every other event goes to the base
            // plugin.
            case MANAGER_EVENT_INTERNET_STATUS_CHANGED:
                applyInternetStatus(args);
                break;
            case MANAGER_EVENT_UI_ONCLICK_ITEM:
                if (args != null && context instanceof Activity) {
                    final Serializable type = args.getSerializable("EXTRA_ONCLICK_ITEM_TYPE");
                    final Activity activity = (Activity) context;

                    if (type instanceof NavigationDrawerView.DRAWER_ITEM) {
                        final NavigationDrawerView.DRAWER_ITEM item = (NavigationDrawerView.DRAWER_ITEM) type;
                        // Only the settings drawer item is handled; other drawer items and
                        // non-drawer types are ignored.
                        switch (item) {
                            case OPTIONS_APP_SETTINGS:
                                final Intent intent = new Intent(activity, PluginPreferencesActivity.class);
                                activity.startActivity(intent);
                                break;
                        }
                    }
                }
                break;
            default:
                super.onManagerEvent(event, context, args);
                break;
        }
    }

    @Override
    public IPlugin.IPluginUser getUser() throws IPlugin.NotSupportedException {
        throw new IPlugin.NotSupportedException();
    }

    @Override
    public String getDescription() {
        return "default";
    }

    @Override
    public PluginPreferences getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        // The type argument is ignored, so every caller gets the same global preferences object.
        return preferences;
    }

    private void applyInternetStatus(Bundle args) {

        // Only a bundle carrying the key changes the stored flag; otherwise the last known value
        // is applied again.
        if (args != null && args.containsKey("EVENT_ARG_INTERNET_STATUS")) {
            internetConnected = args.getBoolean("EVENT_ARG_INTERNET_STATUS", false);
            PodcastsLogger.logDebug(TAG, "Internet status changed: " + internetConnected);
        }
        ((CompositeCache) streamCache).setNetwork(internetConnected);
        if (podcastsRepository != null) {
            podcastsRepository.setAutoUpdate(internetConnected);
        }
    }

    private void sendUiEvent(IMediaDB.CATEGORY_TYPE type, int itemId) {
        final IPlugin.IPluginEventCallback callback = getCallback();
        if (callback != null) {
            final Bundle bundle = new Bundle();
            bundle.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE", type);
            // -1 is the sentinel posted by postCategoryUpdate for a whole-category refresh, giving
            // PLUGIN_EVENT_UPDATE_UI without an item id; any other id gives
            // PLUGIN_EVENT_UPDATE_ITEM carrying that id.
            if (itemId != -1) {
                bundle.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_ITEM_ID", itemId);
            }
            final IPlugin.PLUGIN_EVENT event = itemId == -1 ? IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_UPDATE_UI : IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_UPDATE_ITEM;
            callback.onEventDispatched(event, bundle);
        } else {
            // With no callback registered, the event is logged and dropped, not retried.
            PodcastsLogger.logError(TAG, "Not send ui event, EventCallback is NULL");
        }
    }

    @Override
    public void onCategorySelected(CategoryItem item) {
        // Called through IUiCallbacks; the selected item is refreshed through the same throttled
        // path.
        postItemUpdate(item);
    }

    public void updateCategory(IMediaDB.CATEGORY_TYPE type) {
        postCategoryUpdate(type);
    }
}
