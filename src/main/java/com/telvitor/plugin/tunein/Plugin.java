/*
 * Runs a web radio plugin in one of three modes (all stations, FM or AM), each mapped by the
 * constructor to its own plugin id, icon, name and package. activate2 publishes the static
 * instance, builds Paths, and wipes the music folder if the previous session never reached
 * deactivate2. It then opens the media DB, stream cache and shared "WebRadio_cache", and may start
 * a background migration of a legacy database that reports progress as sync events. deactivate2
 * shuts the stream cache down, releases the static instance and shared cache only if they still
 * belong to this object, and clears the broken-stream flag.
 */
package com.telvitor.plugin.tunein;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaDB.CacheManager;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.tunein.category.MediaDB;
import com.telvitor.plugin.tunein.category.MediaDbMigrationUtil;
import com.telvitor.plugin.tunein.stream.TuneinCache;
import com.telvitor.plugin.tunein.stream.radio.url.TuneinURLStreamHandlerFactory;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class Plugin extends BasePlugin {

    private static final String LOG_TAG = "TuneIn Plugin";

    /**
     * Set in activate2 and read through getInstance by code outside the plugin lifecycle, such as
     * the settings screen.
     */
    private static volatile Plugin instance;
    private final PluginID pluginId;
    private final String name;
    private final int icon;
    private final String packageName;
    private final Context context;
    private TuneinCache streamCache;
    private MediaDB mediaDB;
    private TUNEIN_RADIO_MODE radioMode;
    private IMediaDB.CATEGORY_TYPE categoryType;
    private ICache cache;
    /**
     * Starts true and is overwritten on activation and on each internet status event.
     */
    private boolean internetAvailable = true;
    /**
     * Set on the activating thread before the migration thread starts, so isMigrating reports true
     * at once; cleared by the thread only after migrateLegacyDatabase returns normally.
     */
    private AtomicBoolean migrationRunning = new AtomicBoolean(false);

    public Plugin(Context context) {
        this(context, TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL);
    }

    public static Plugin getInstance() throws IPlugin.NotInitializedException {
        // The volatile field is read once into a local so the null check and the returned value
        // are the same instance.
        final Plugin plugin = instance;
        if (plugin == null) throw new IPlugin.NotInitializedException("Plugin static instance is not initialized");

        return plugin;
    }

    private String getAndroidId() {
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private boolean isLastStreamBroken() {
        final PluginPreferences preferences = getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        // A missing key defaults to 1, so the first activation of a mode is treated as following a
        // broken stream and clears the music folder.
        return preferences.getInt("last_stream_broken", 1) > 0;
    }

    public void setCategoryType(IMediaDB.CATEGORY_TYPE categoryType) {
        this.categoryType = categoryType;
    }

    @Override
    public IStreamCache getStreamCache() {
        return streamCache;
    }

    @Override
    public Set<IPlugin.PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB
        );
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        final List<NavigationDrawerView.DRAWER_ITEM> list = new ArrayList<>();
        list.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        return list;
    }

    @Override
    public String getDescription() {
        return "Webradio";
    }

    @Override
    public PluginID getID() {
        return pluginId;
    }

    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public String getPackage() {
        return packageName;
    }

    public IMediaDB.CATEGORY_TYPE getCategoryType() {
        return categoryType;
    }

    public ICache getCache() {
        return cache;
    }

    public TUNEIN_RADIO_MODE getRadioMode() {
        return radioMode;
    }

    public boolean isInternetAvailable() {
        return internetAvailable;
    }

    public boolean isMigrating() {
        return migrationRunning.get();
    }

    /**
     * Anything other than ALL or FM, which here means AM, falls into the last branch; categoryType
     * starts as UNKNOWN until setCategoryType is called.
     */
    protected Plugin(Context context, TUNEIN_RADIO_MODE radioMode) {
        this.context = context;
        this.radioMode = radioMode;
        this.categoryType = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN;
        if (radioMode == TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_ALL) {
            this.pluginId = PluginID.TUNEIN;
            this.icon = R.drawable.ic_plugin_web_radio;
            this.name = "WebRadio";
            this.packageName = "com.telvitor.plugin.tunein";
        } else if (radioMode == TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_FM) {
            this.pluginId = PluginID.TUNEINFM;
            this.icon = R.drawable.ic_plugin_web_radio_fm;
            this.name = "FM Radio";
            this.packageName = "com.telvitor.plugin.tuneinfm";
        } else {
            this.pluginId = PluginID.TUNEINAM;
            this.icon = R.drawable.ic_plugin_web_radio_am;
            this.name = "AM Radio";
            this.packageName = "com.telvitor.plugin.tuneinam";
        }
    }

    /**
     * Stored as 1 or 0 so isLastStreamBroken can read it back with a greater-than-zero test.
     */
    private void setLastStreamBroken(boolean isError) {
        TuneinLogger.debug(LOG_TAG, "Set last stream is broken = " + isError);
        final PluginPreferences preferences = getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        preferences.applyInt("last_stream_broken", isError ? 1 : 0);
    }

    /**
     * Sends the changed category to the host under "EVENT_ARG_UPDATE_UI_CATEGORY_TYPE"; with no
     * callback registered the event is logged and dropped.
     */
    public void sendUpdateUiEvent(IMediaDB.CATEGORY_TYPE changedCategoryType) {
        final IPlugin.IPluginEventCallback eventCallback = getCallback();
        if (eventCallback != null) {
            if (Logger.DEBUG) TuneinLogger.debug(LOG_TAG, "sendPluginEventUpdateUI = " + changedCategoryType.toString());
            final Bundle data = new Bundle();
            data.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE", changedCategoryType);
            eventCallback.onEventDispatched(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_UPDATE_UI, data);
        } else {
            TuneinLogger.error(LOG_TAG, "Not send ui event, EventCallback is NULL");
        }
    }

    @Override
    public MediaDB getMediaDB() {
        return mediaDB;
    }

    @Override
    public void setEventCallback(IPlugin.IPluginEventCallback eventCallback) {
        super.setEventCallback(eventCallback);
        try {
            // The URL stream handler factory can be set only once per process; later calls throw
            // an Error, which is swallowed, so the first factory installed stays in place for
            // every mode.
            URL.setURLStreamHandlerFactory(new TuneinURLStreamHandlerFactory());
        } catch (Error ignore) {}
    }

    @Override
    public void activate2(IPlugin.IPluginArgs bundle, Bundle savedInstanceState) {
        super.activate2(bundle, savedInstanceState);
        // Published before the stream cache and media DB are built, so callers reaching
        // getInstance during activation can still see those fields unset.
        instance = this;
        // Done before pluginId.getMusicFolder() is read for Paths below.
        pluginId.changeMusicCacheFolder("nobody");
        // The cache folder is always looked up under PluginID.TUNEIN, whatever the mode, matching
        // the settings screen, which also keys it by TUNEIN.
        final Paths paths = new Paths(
                context,
                pluginId.getMusicFolder(),
                CacheHelper.getCacheFolder(getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL), PluginID.TUNEIN)
        );
        // Must run before setLastStreamBroken(true) below, which overwrites the flag this check
        // reads.
        clearMusicFolder(paths);
        mediaDB = new MediaDB(bundle.getMediaDB2());
        streamCache = new TuneinCache(paths, getAndroidId());
        // If opening fails, the exception is printed and cache keeps its previous value, which
        // getCache then returns.
        try {
            cache = CacheManager.getInstance().open("WebRadio_cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The saved state bundle is read as status arguments; a null bundle means internet is
        // treated as unavailable until the next status event.
        updateInternetStatus(savedInstanceState);
        // Stays set for the whole session and is reset only by deactivate2, so a value still set
        // at the next activation means deactivate2 did not run.
        setLastStreamBroken(true);

        if (MediaDbMigrationUtil.hasLegacyDatabase()) {
            migrationRunning.set(true);
            sendSyncEvent(true);
            // Migration runs off the calling thread; its end is reported through
            // MigrateSqliteRunnable.
            final Thread migrationThread = new Thread(new MigrateSqliteRunnable());
            migrationThread.start();
        }
    }

    @Override
    public void deactivate2(IPlugin.PLUGIN_DEACTIVATE_TYPE type) {
        super.deactivate2(type);

        TuneinLogger.debug(LOG_TAG, "deactivate start");
        final TuneinCache currentStreamCache = streamCache;
        if (currentStreamCache != null) {
            // Passes true only for a NORMAL deactivation and false for every other type.
            currentStreamCache.shutdown(type == IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_NORMAL);
            streamCache = null;
        }
        // Cleared only while it still points here, so a newer activated instance is not dropped,
        // nor the cache it shares (the manager deactivates the previous focused plugin again after
        // activating the next one, which may be another radio mode).
        final boolean current = instance == this;
        if (current) instance = null;
        // The media DB reference is dropped whether or not this object is still the published
        // instance.
        if (mediaDB != null) mediaDB = null;
        try {
            if (current) CacheManager.getInstance().close("WebRadio_cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs for every deactivation type, so the next activation of this mode skips clearing the
        // music folder.
        setLastStreamBroken(false);
        TuneinLogger.debug(LOG_TAG, "deactivate end");
    }

    @Override
    public PluginPreferences getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        // Keyed by this mode's ID, so All, FM and AM each keep their own global preferences,
        // including the broken-stream flag.
        return new PluginPreferences(getID(), type);
    }

    @Override
    public void onManagerEvent(IPlugin.MANAGER_EVENT eventType, Context context, Bundle args) {
        switch (eventType) {
            case MANAGER_EVENT_INTERNET_STATUS_CHANGED: {
                updateInternetStatus(args);
                break;
            }
            case MANAGER_EVENT_UI_ONCLICK_ITEM: {
                // Click handling needs both a bundle and an Activity context; otherwise the event
                // is ignored.
                if (args != null) {
                    if (context instanceof Activity) {
                        final Serializable event = args.getSerializable("EXTRA_ONCLICK_ITEM_TYPE");
                        // The instanceof test also rejects a null item type.
                        if (!(event instanceof NavigationDrawerView.DRAWER_ITEM)) {
                            return;
                        }
                        final NavigationDrawerView.DRAWER_ITEM item = (NavigationDrawerView.DRAWER_ITEM) event;
                        Activity activity = (Activity) context;
                        switch (item) {
                            case OPTIONS_APP_SETTINGS: {
                                activity.startActivity(new Intent(activity, PluginPreferencesActivity.class));
                                break;
                            }
                        }
                    }
                }
                break;
            }
            default:
                super.onManagerEvent(eventType, context, args);
                break;
        }
    }

    @Override
    public IMediaControl getMediaControl() {
        return null;
    }

    @Override
    public Bitmap renderIcon(Size maxSize) {
        return null;
    }

    @Override
    public IPlugin.IPluginUser getUser() {
        return null;
    }

    @Override
    public String getProperty(IPlugin.PLUGIN_PROPERTY property) {
        return null;
    }

    /**
     * A start event carries a bundle with "EVENT_ARG_SYNC_STATUS" set to true, while an end event
     * is sent with null data, which receivers must read as sync finished.
     */
    private void sendSyncEvent(boolean syncing) {
        final IPlugin.IPluginEventCallback eventCallback = getCallback();
        if (eventCallback != null) {
            if (com.telvitor.utils.Logger.DEBUG)
                com.telvitor.utils.Logger.d(LOG_TAG, "send SyncEvent, sync= " + syncing);
            final Bundle data;
            if (syncing) {
                data = new Bundle();
                data.putBoolean("EVENT_ARG_SYNC_STATUS", true);
            } else {
                data = null;
            }
            eventCallback.onEventDispatched(IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_SYNC_STATUS_CHANGED, data);
        } else {
            com.telvitor.utils.Logger.e(LOG_TAG, "Not send SyncEvent, EventCallback is NULL");
        }
    }

    /**
     * When the flag is set, the stored playback position is reset to 0 and each direct child of
     * the music folder is deleted; a non-empty subfolder fails to delete and only the false result
     * is logged.
     */
    private void clearMusicFolder(Paths cachePath) {
        TuneinLogger.warn(LOG_TAG, "Last stream is broken = " + isLastStreamBroken());
        if (!isLastStreamBroken()) return;
        getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).setMediaStateTrackPlaybackPosition(0L);
        final File folder = cachePath.getMusicFolder();
        if (!folder.isDirectory()) return;
        final File[] files = folder.listFiles();
        // listFiles returns null on an I/O error, in which case nothing is deleted.
        if (files == null) return;
        for (File tempFile : files) {
            TuneinLogger.debug(LOG_TAG, "File " + tempFile.getName() + " removed = " + tempFile.delete());
        }
    }

    private void updateInternetStatus(Bundle args) {
        if (args != null) {
            // A bundle without the status key counts as offline.
            internetAvailable = args.getBoolean("EVENT_ARG_INTERNET_STATUS", false);
        } else {
            internetAvailable = false;
        }
    }

    @SuppressWarnings("unused")
    public enum TUNEIN_RADIO_MODE {
        TUNEIN_RADIO_MODE_AM, TUNEIN_RADIO_MODE_FM, TUNEIN_RADIO_MODE_ALL
    }

    /**
     * Runs the legacy database migration on the thread started in activate2 and reports its end.
     */
    class MigrateSqliteRunnable implements Runnable {

        @Override
        public void run() {
            try {
                MediaDbMigrationUtil.migrateLegacyDatabase();
                Plugin.this.migrationRunning.set(false);
                // Posted to the main looper so the end-of-sync event is dispatched on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Plugin.this.sendSyncEvent(false);
                    }
                });
            } catch (Exception e) {
                // On failure the migration flag stays set and no end-of-sync event is sent.
                e.printStackTrace();
            }
        }
    }
}
