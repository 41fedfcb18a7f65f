/*
 * Implements the local-music plugin. It tracks internal and external storages, picks which one is
 * current, and asks the host, through the event callback, to rescan the default media database
 * when needed. The host supplies external storages in bundles, both on activation and on
 * external-media events. activate2 wraps the host's database, reads the track count, restores the
 * user's selected storage and may request a scan. Storage switches go through applyStorage, which
 * persists the choice, sets rescanPending and dispatches a storage-changed event. The current
 * storage UUID doubles as the description, which keys the per-instance preferences, so the media
 * path and rescan timestamp are kept per storage.
 */
package com.telvitor.plugin.local;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.LocalCache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.Preferences;
import com.telvitor.storage.Storage;
import com.telvitor.utils.CastUtility;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.Size;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
import static com.telvitor.plugin.IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_SYSTEM_PERMISSIONS_CHANGED;
import static com.telvitor.plugin.IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB;
import static com.telvitor.plugin.IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_EXTERNAL_MEDIA;
import static com.telvitor.plugin.IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET;
import static com.telvitor.plugin.IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_SCAN_DEFAULT_MEDIADB_REQUESTED;
import static com.telvitor.plugin.IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_STORAGE_CHANGED;
import static com.telvitor.plugin.IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL;
import static com.telvitor.plugin.IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID;

public class Plugin extends BasePlugin {

    private static final String TAG = "LocalPlugin";
    /**
     * Set by setEventCallback and cleared by deinit. It is volatile, so getInstance, which the
     * preferences screen uses to reach scanMediaDB, always sees the latest write from any thread.
     */
    private static volatile Plugin instance;
    private final Resources resources;
    /**
     * External storages last reported by the host. loadExternalMedia replaces the whole set and
     * deactivation empties it. It never holds internalStorage, which is prepended only when the
     * chooser list is built.
     */
    private final HashSet<Storage> externalStorages = new HashSet<>();
    /**
     * Always the first entry in the storage chooser. Its type and label are set in
     * setEventCallback, and updateTrackCount fills in its track count.
     */
    private final Storage internalStorage = new Storage(FileUtils.getDefaultMediaDir());
    private final LocalCache streamCache;
    /**
     * UUID of the active storage, or "local" for the internal one. getDescription returns it, so
     * it is part of every instance-preferences scope. Only applyStorage changes it.
     */
    private String currentStorageUuid = "local";
    /**
     * Set by every applied storage switch while a callback exists. The next isRescanNeeded call
     * consumes it and forces a rescan.
     */
    private boolean rescanPending;
    /**
     * Wrapper over the host database. It is created on activation and set to null on deactivation,
     * so readers copy it to a local before checking it.
     */
    private MediaDB mediaDB;
    /**
     * Whether storage access is available. It is refreshed on permission-change events and gates
     * the scan on activation.
     */
    private boolean storageAvailable;

    public Plugin(Context context) {
        this.resources = context.getResources();
        this.streamCache = new LocalCache();

        this.storageAvailable = PermissionsUtils.isAvailableStorage(context);
    }

    /**
     * Reads the persisted storage UUID from global preferences. The result is null while internal
     * storage is current, because applyStorage removes the key in that case.
     */
    private String getCurrentStorageUuid() {
        String uuid = getPreferences(PLUGIN_PREFERENCES_TYPE_GLOBAL).getString("current_storage_uuid", null);
        if (Logger.DEBUG) Logger.d(TAG, "currentStorageUUID= " + uuid);
        return uuid;
    }

    /**
     * Returns the instance registered by setEventCallback. Reading the volatile field once into a
     * local keeps the null check and the returned value consistent.
     */
    public static Plugin getInstance() throws NotInitializedException {
        final Plugin instance = Plugin.instance;
        if (instance == null) {
            throw new NotInitializedException("Plugin static instance is not initialized");
        }

        return instance;
    }

    /**
     * A pending switch wins and is cleared here, so a second call no longer returns true for that
     * reason. Otherwise a stored time of 0, or one on a different day of the year, forces a scan.
     * On the same day, a scan is needed only when the songs category reports zero tracks or the
     * database raises a native error. A null database or any other error type yields false.
     */
    private boolean isRescanNeeded() {
        if (rescanPending) {
            rescanPending = false;
            return true;
        }

        final Calendar calendar = Calendar.getInstance();
        final int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

        PluginPreferences instancePreferences = getPreferences(PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
        // The key is suffixed with the current storage UUID. For example, on internal storage it
        // is "last_time_rescan_media_dblocal".
        final long lastTime = instancePreferences.getLong("last_time_rescan_media_db" + getDescription(), 0);
        if (lastTime == 0)
            return true;

        // Reuses the same calendar to turn the stored milliseconds into a day of the year, for
        // comparison with today's.
        calendar.setTimeInMillis(lastTime);
        final int lastDay = calendar.get(Calendar.DAY_OF_YEAR);

        // Check which day was rescan
        if (lastDay != currentDay) {
            return true;
        }

        // Check if it works properly
        try {
            final IMediaDB mediaDB = this.mediaDB;
            if (mediaDB == null) {
                return false;
            }

            final Category songs = mediaDB.getCategory(MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);

            // Reads the track count of the first songs item. A count of zero is thrown as a native
            // error, so the catch below reports that a rescan is needed.
            int count = songs.getItem(0).getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
            if (count == 0) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR);
            }
        } catch (MediaDBException e) {
            final MediaDBException.TYPE type = e.getType();
            if (type == MediaDBException.TYPE.MEDIADB_EXCEPTION_NATIVE_ERROR) {
                return true;
            }
        }

        return false;
    }

    /**
     * Switches to the user's selected external storage if it is attached and not already current.
     * If there is no selection, the selection is already current, or it is not among
     * externalStorages, nothing changes. A selection of "local" is never matched here, because
     * internalStorage is not in the set.
     */
    private void restoreStorage() {
        Logger.d(TAG, "restoreStorage()");
        String selectedStorageUuid = getPreferences(PLUGIN_PREFERENCES_TYPE_GLOBAL).getString("selected_storage", null);

        if (selectedStorageUuid != null && !currentStorageUuid.equals(selectedStorageUuid)) {
            for (final Storage storage : externalStorages) {
                if (selectedStorageUuid.equals(storage.getUUID())) {
                    this.switchStorage(storage);
                    return;
                }
            }
        }
    }

    /**
     * Copies the songs category's track count onto internalStorage. Callers invoke this only while
     * on "local", so the count belongs to the internal storage. Database errors are logged and
     * leave the previous count in place.
     */
    private void updateTrackCount() {
        final MediaDB mediaDB = this.mediaDB;
        if (mediaDB != null) {
            try {
                final Category songs = mediaDB.getCategory(MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                internalStorage.setTrackCount(songs.getItem(0).getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS));
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage());
            }
        } else {
            Logger.w(TAG, "MediaDB is NULL");
        }
    }

    /**
     * Runs once the host supplies a callback. It registers this object as the static instance and
     * sets the internal storage's type and localized label.
     */
    @Override
    public void setEventCallback(IPluginEventCallback callback) {
        super.setEventCallback(callback);

        instance = this;

        internalStorage.setType(Storage.TYPE.INTERNAL);
        internalStorage.setUserLabel(resources.getString(R.string.internal));
    }

    /**
     * The storage UUID serves as the description, so it selects the instance-preferences scope and
     * the rescan timestamp key.
     */
    @Override
    public String getDescription() {
        return currentStorageUuid;
    }

    @Override
    public IStreamCache getStreamCache() {
        return streamCache;
    }

    /**
     * Clearing the static instance makes later getInstance calls throw NotInitializedException
     * until a callback is set again.
     */
    @Override
    public void deinit() {
        if (Logger.DEBUG) Logger.d(TAG, "deinit()");
        Plugin.instance = null;

        streamCache.shutdown();
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(
                PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB,
                PLUGIN_CAPABILITY_USES_INTERNET,
                PLUGIN_CAPABILITY_SYSTEM_PERMISSIONS_CHANGED,
                PLUGIN_CAPABILITY_USES_EXTERNAL_MEDIA,
                IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST
        );
    }

    /**
     * The storage item is shown only while at least one external storage is attached, and its
     * variant reflects whether internal storage is current. App settings is always added, so the
     * list has one or two items.
     */
    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        List<NavigationDrawerView.DRAWER_ITEM> itemsList = new ArrayList<>();

        if (externalStorages.size() > 0) {
            if ("local".equals(getDescription())) {
                itemsList.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_STORAGE_LOCAL);
            } else {
                itemsList.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_STORAGE_USB);
            }
        }
        itemsList.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);

        return itemsList;
    }

    @Override
    public PluginID getID() {
        return PluginID.LOCAL;
    }

    @Override
    public IMediaControl getMediaControl() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public IMediaDB getMediaDB() {
        return this.mediaDB;
    }

    /**
     * Replaces externalStorages with the set stored under "EVENT_ARG_EXTERNAL_MEDIA". A null or
     * empty result leaves the set empty rather than keeping the old entries.
     */
    private void loadExternalMedia(Bundle args) {
        Serializable serializable = args.getSerializable("EVENT_ARG_EXTERNAL_MEDIA");

        HashSet<Storage> externalMedia = CastUtility.castHashSet(serializable, Storage.class);
        this.externalStorages.clear();
        if (externalMedia == null || externalMedia.size() == 0) {
            if (Logger.DEBUG) Logger.i(TAG, "Not external media");
        } else {
            this.externalStorages.addAll(externalMedia);
            if (Logger.DEBUG) {
                for (final Storage m : externalMedia) {
                    Logger.i(TAG, m.toString());
                }
            }
        }
    }

    /**
     * External storages are loaded before restoreStorage searches them. The database wrapper must
     * exist before the track count and the rescan check read it.
     */
    @Override
    public void activate2(IPluginArgs args, Bundle data) {
        super.activate2(args, data);
        this.loadExternalMedia(data);

        this.mediaDB = new MediaDB(args.getMediaDB2());

        // Order matters: the track count is read while still on "local", restoreStorage may then
        // switch storage and set rescanPending, and isRescanNeeded consumes that flag.
        if ("local".equals(getDescription())) {
            updateTrackCount();
        }

        restoreStorage();

        // isRescanNeeded runs first, so a pending switch flag is consumed even when storage is
        // unavailable. The scan path comes from the current storage's instance preferences, which
        // a switch may just have set to its mount point.
        if (isRescanNeeded() && storageAvailable) {
            scanMediaDB(Preferences.getMediaPath(getPreferences(PLUGIN_PREFERENCES_TYPE_INSTANCE_ID)));
        }
    }

    /**
     * Drops the database and the storage list. currentStorageUuid and rescanPending are kept until
     * the next activation.
     */
    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE type) {
        if (Logger.DEBUG) Logger.d(TAG, "deactivate()");

        this.mediaDB = null;
        this.externalStorages.clear();
    }

    @Override
    public void onManagerEvent(MANAGER_EVENT event, Context context, Bundle data) {
        switch (event) {
            case MANAGER_EVENT_SYSTEM_PERMISSIONS_CHANGED: {
                this.storageAvailable = PermissionsUtils.isAvailableStorage(context);
                // If we got storage permission scan db
                if (isActivated2() && hasStoragePermissions(data) && isRescanNeeded()) {
                    scanMediaDB(Preferences.getMediaPath(getPreferences(PLUGIN_PREFERENCES_TYPE_INSTANCE_ID)));
                }

                break;
            }
            case MANAGER_EVENT_CONTENT_ACTIVITY_ATTACHED: {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (!PermissionsUtils.isAvailableStorage(activity)) {
                        // Asks an attached activity for read and write storage permission when
                        // storage access is not available.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1281);
                    }
                }
                break;
            }
            case MANAGER_EVENT_INTERNET_STATUS_CHANGED: {
                break;
            }
            case MANAGER_EVENT_EXTERNAL_MEDIA: {
                if (Logger.DEBUG) Logger.d(TAG, "onEvent: MANAGER_EVENT_EXTERNAL_MEDIA");
                // Reloads the storages when the bundle is present, then walks them. A match on the
                // persisted current UUID marks the current storage as still attached. A match on
                // the user's selection switches to that storage and ends the loop.
                if (data != null) {
                    this.loadExternalMedia(data);
                }

                String uuidStorage = getCurrentStorageUuid();
                boolean nonExists = true;
                for (final Storage storage : externalStorages) {
                    if (Logger.DEBUG) Logger.d(TAG, "uuidStorage= " + uuidStorage + " @ " + storage.toString());
                    if (storage.getUUID().equals(uuidStorage)) {
                        nonExists = false;
                    }

                    // Re-read on every iteration. A null selection never equals a storage UUID, so
                    // in that case only the current-UUID check applies.
                    String selectedStorage = getPreferences(PLUGIN_PREFERENCES_TYPE_GLOBAL).getString("selected_storage", null);
                    if (storage.getUUID().equals(selectedStorage)) {
                        this.switchStorage(storage);
                        nonExists = false;
                        break;
                    }
                }

                if (nonExists) {
                    // applyStorage returns early when already on "local", so this has an effect
                    // only after the current external storage disappears.
                    this.switchStorage(null);
                }

                break;
            }
            // After the host's scan response, refreshes the internal track count, but only while
            // internal storage is current.
            case MANAGER_EVENT_SCAN_DEFAULT_MEDIADB_RESPONSE:
                final String currentStorageUuid = getDescription();
                if ("local".equals(currentStorageUuid)) {
                    updateTrackCount();
                }
                break;
            case MANAGER_EVENT_UI_ONCLICK_ITEM:
                // Drawer clicks carry the item under "EXTRA_ONCLICK_ITEM_TYPE". Any other value
                // type is ignored.
                if (data != null && context instanceof Activity) {
                    final Activity activity = (Activity) context;
                    final Serializable serializable = data.getSerializable("EXTRA_ONCLICK_ITEM_TYPE");
                    if (serializable instanceof NavigationDrawerView.DRAWER_ITEM) {
                        final NavigationDrawerView.DRAWER_ITEM item = (NavigationDrawerView.DRAWER_ITEM) serializable;
                        onDrawerItemSelected(activity, item);
                    }
                }
                break;
            default:
                super.onManagerEvent(event, context, data);
                break;
        }
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY property) throws NotSupportedException {
        String value;
        switch (property) {
            // The encoding is read from the current storage's instance preferences, so each
            // storage can have its own setting.
            case PLUGIN_PROPERTY_STR_DEFAULT_MEDIADB_ENCODING:
                PluginPreferences instancePreferences = getPreferences(PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                value = instancePreferences.getString("fix_tags", "windows-1251");
                break;
            default:
                throw new NotSupportedException("Property " + property + " is not supported");
        }

        return value;
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }

    @Override
    public IPlugin.IPluginUser getUser() throws IPlugin.NotSupportedException {
        throw new IPlugin.NotSupportedException();
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE prefsType) {
        // Instance preferences are scoped by getDescription, so changing currentStorageUuid
        // changes which store later calls read and write. Global preferences are shared by all
        // storages.
        return prefsType == PLUGIN_PREFERENCES_TYPE_INSTANCE_ID ? new PluginPreferences(getID(), prefsType, getDescription()) : new PluginPreferences(getID(), prefsType);
    }

    /**
     * Both storage items open the chooser over internal plus external storages, with internal at
     * index 0. The checked index is the entry whose UUID equals the description, or 0 if none
     * does. For example, with two external storages and the second one current, the list is
     * [internal, ext1, ext2] and checked is 2.
     */
    private void onDrawerItemSelected(Activity activity, NavigationDrawerView.DRAWER_ITEM item) {
        switch (item) {
            case OPTIONS_STORAGE_LOCAL:
            case OPTIONS_STORAGE_USB:
                List<Storage> storages = new ArrayList<>(externalStorages);
                storages.add(0, internalStorage);

                int checked = 0;
                for (int i = 0; i < storages.size(); i++) {
                    final Storage storage = storages.get(i);
                    if (getDescription().equals(storage.getUUID())) {
                        checked = i;
                        break;
                    }
                }

                ChooseStorageDialog.launch(activity, storages.toArray(new Storage[storages.size()]), checked);
                break;
            // Passes the current storage's media path as the "mPath" extra, which the settings
            // fragment shows as its initial path.
            case OPTIONS_APP_SETTINGS:
                PluginPreferences instancePreferences = getPreferences(PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                String mPath = Preferences.getMediaPath(instancePreferences);
                Intent intent = new Intent(activity, PluginPreferencesActivity.class);
                intent.putExtra("mPath", mPath);
                activity.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * An automatic switch that leaves the user's saved selection untouched.
     */
    private void switchStorage(Storage storage) {
        applyStorage(storage, false);
    }

    /**
     * Makes the given storage current, where null or an internal storage means "local", and
     * returns early when it already is. Switching to external storage persists its UUID. Switching
     * to internal storage removes the persisted UUID. When a callback exists, it marks a rescan as
     * pending and, if the plugin is activated, dispatches a storage-changed event.
     */
    void applyStorage(Storage storage, boolean setCurrentStorage) {
        if (storage == null || storage.getType() == Storage.TYPE.INTERNAL) {
            if (currentStorageUuid.equals("local")
                    || storage != null && storage.getUUID().equals(currentStorageUuid)) {
                return;
            }
        } else if (storage.getUUID().equals(currentStorageUuid)) {
            return;
        }

        Logger.d(TAG, "switchStorage(): " + storage);

        PluginPreferences globalPreferences = getPreferences(PLUGIN_PREFERENCES_TYPE_GLOBAL);
        if (storage == null || storage.getType() == Storage.TYPE.INTERNAL) {
            globalPreferences.removeKey("current_storage_uuid");
            currentStorageUuid = "local";
        } else {
            globalPreferences.applyString("current_storage_uuid", storage.getUUID());
            currentStorageUuid = storage.getUUID();
            // currentStorageUuid was updated on the line above, so these preferences are already
            // scoped to the new storage, and an empty or default media path is replaced with that
            // storage's mount point.
            PluginPreferences instancePreferences = getPreferences(PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
            if (Preferences.isMediaPathEmpty(instancePreferences) ||
                    Preferences.isMediaPathDefault(instancePreferences)) {
                File mountPoint = storage.getMountPoint();
                String mountPath = mountPoint.getAbsolutePath();
                Preferences.setMediaPath(getPreferences(PLUGIN_PREFERENCES_TYPE_INSTANCE_ID), mountPath);
            }
        }

        if (Logger.DEBUG) Logger.d(TAG, "mInstanceID= " + currentStorageUuid);

        if (setCurrentStorage) {
            // switchStorage passes false, so automatic switches never overwrite the user's
            // selected storage.
            getPreferences(PLUGIN_PREFERENCES_TYPE_GLOBAL).applyString("selected_storage", currentStorageUuid);
        }

        IPlugin.IPluginEventCallback callback = getCallback();
        if (callback != null) {
            rescanPending = true;
            if (isActivated2()) {
                if (Logger.DEBUG) Logger.d(TAG, "send event StorageChanged");
                callback.onEventDispatched(PLUGIN_EVENT_STORAGE_CHANGED, null);
            }
        } else {
            Logger.e(TAG, "Not send event StorageChanged, EventCallback is NULL");
        }
    }

    /**
     * Saves mediaPath as the current storage's media path and asks the host to scan it. Without a
     * callback, nothing is saved or requested.
     */
    void scanMediaDB(String mediaPath) {
        if (Logger.DEBUG) Logger.d(TAG, "send event scan MediaDB, mediaPath= " + mediaPath);
        IPlugin.IPluginEventCallback callback = getCallback();
        if (callback != null) {
            PluginPreferences instancePreferences = getPreferences(PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
            Preferences.setMediaPath(instancePreferences, mediaPath);
            Bundle data = new Bundle();
            data.putString("EVENT_ARG_MEDIA_PATH", mediaPath);
            callback.onEventDispatched(PLUGIN_EVENT_SCAN_DEFAULT_MEDIADB_REQUESTED, data);
        } else {
            Logger.e(TAG, "EventCallback is NULL");
        }
    }

    /**
     * Missing keys default to -1, which never equals PERMISSION_GRANTED (0), so both permissions
     * must be reported as granted explicitly.
     */
    private static boolean hasStoragePermissions(Bundle data) {
        if (data == null) {
            return false;
        }

        Integer storagePermission, writePermission;
        storagePermission = data.getInt(Manifest.permission.READ_EXTERNAL_STORAGE, -1);
        writePermission = data.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE, -1);
        return (storagePermission == PackageManager.PERMISSION_GRANTED
                && writePermission == PackageManager.PERMISSION_GRANTED);
    }

    void onCategoryLoaded(Category category) {

    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_local;
    }

    @Override
    public String getName() {
        return "Local Music";
    }

    @Override
    public String getPackage() {
        return "com.telvitor.plugin.local";
    }
}
