/*
 * Loads a device-dependent list of plugin packages into proxies, then tracks which plugin is
 * active (last activated) and which holds audio focus, activating and deactivating them on
 * launcher requests, start intents and events the plugins send back. Plugin events and
 * external-media mount and unmount notices arrive on managerHandler and are handled in
 * PluginManagerHandlerCallback, which forwards state changes to registered IPluginManagerCallback
 * listeners. A low-priority HandlerThread runs a repeating media DB sync. ScanMediaDBHelper queues
 * database scans, and its listener pauses that sync while a scan runs. The focused (or else
 * active) package is kept in default shared preferences and restored by start or
 * restoreLastActivePlugin, so initialize must run before either of them.
 */
package com.telvitor.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.bg.AbstractBgTask;
import com.telvitor.dashlinq.bg.OnTaskListener;
import com.telvitor.dashlinq.bg.QueueThread;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.dashlinq.utils.cover.CoverMemoryHelper;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.localdb.MediaDBInstanceHelper;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.plugin.generic.Preferences;
import com.telvitor.storage.MediaStorageManager;
import com.telvitor.storage.Storage;
import com.telvitor.utils.CastUtility;
import com.telvitor.utils.Logger;
import com.telvitor.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unchecked", "TryWithIdenticalCatches"})
public class PluginManager implements IPluginManager {

    private static final String logTag = "PluginManager";

    // Fallback used by restoreCurrentPlugin when the saved plugin cannot be set; any failure here
    // too is only logged.
    private final static String defaultPluginPackage = PluginID.LOCAL.getPackage();

    // Order here fixes the order of getShortcutPlugins results; an entry whose package was not
    // loaded is simply left out there.
    private static final PluginID[] shortcutPlugins = {
            PluginID.A2DPSINK2,
            PluginID.A2DPSINK,
            PluginID.CARPLAY,
            PluginID.AIRPLAY,
            PluginID.CAMERA
    };

    // Both are created by startHandlerThread in initialize and cleared by releaseHandlerThread;
    // while pluginHandler is null, getPluginHandler falls back to managerHandler.
    private HandlerThread handlerThread;
    private Handler pluginHandler;
    // Keys are plugin packages; only loadPlugin adds entries.
    private final ConcurrentHashMap<String, PluginProxy> pluginProxies = new ConcurrentHashMap<>();
    // Active is the plugin last passed to activatePlugin; focused is the one holding audio focus,
    // and the two may be the same proxy or differ. Volatile because the periodic sync reads the
    // focused proxy on the plugin handler thread while events change both fields on the manager
    // handler.
    private volatile PluginProxy activePluginProxy, focusedPluginProxy;
    private final PluginManagerHandler managerHandler = new PluginManagerHandler();
    private final PluginManagerHandlerCallback handlerCallback = new PluginManagerHandlerCallback();
    // Dispatch copies this set into a list before iterating, so a callback may register or leave
    // during a dispatch without disturbing the loop.
    private final Set<IPluginManagerCallback> callbacks = Collections.synchronizedSet(new HashSet<IPluginManagerCallback>());
    private Context context;
    // Last value given to setInternetStatus; activatePlugin hands it to plugins with the internet
    // capability as their starting status.
    private boolean internetConnected = false;
    // Re-posts itself every 2000 ms on the plugin handler to sync the focused plugin's media DB.
    // Every start site removes it before posting it, so only one chain runs; a scan's onStarted
    // stops it and onFinished starts it again.
    private Runnable periodicSyncRunnable = new Runnable() {
        @Override
        public void run() {
            syncCurrentMediaDB();

            getPluginHandler().postDelayed(this, 2000);
        }
    };
    private MediaDBInstanceHelper mediaDBInstanceHelper;
    // Turns mount and unmount notices into manager handler messages, so the scan and notify work
    // in onMessage runs on that handler's thread instead of the caller's.
    private MediaStorageManager.OnExternalMediaListener externalMediaListener
            = new MediaStorageManager.OnExternalMediaListener() {
        @Override
        public void onMount(Storage storage) {
            managerHandler.sendCallbackMessage(-16777215, storage);
        }

        @Override
        public void onUnMount(Storage storage) {
            managerHandler.sendCallbackMessage(-16777214, storage);
        }
    };

    // Runs on managerHandler while a scan task is running and re-announces SYNC_STARTED for the
    // scanning package every 1000 ms, so listeners that attach mid-scan learn of it. With no
    // pending package it dispatches nothing but keeps re-posting until onFinished removes it.
    private SendSyncMediaDBStateRunnable syncStateRunnable = new SendSyncMediaDBStateRunnable() {
        @Override
        public void run() {
            String packageName = pendingPackage;
            if (packageName != null) {
                dispatchPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED, packageName, null);
            }
            managerHandler.postDelayed(this, 1000);
        }
    };

    // One listener shared by every task in the scan queue; it switches between the scan-state
    // repeater and the periodic sync as tasks start and finish.
    private OnTaskListener scanTaskListener = new OnTaskListener() {

        // Writes the current time in millis under the last-rescan key suffixed with the plugin's
        // description into its instance-id preferences, then tells the plugin its rescan request
        // is answered. Does nothing when the package has no loaded proxy.
        private void updateLastRescanTime(String packageName) {
            PluginProxy pluginProxy = getPluginProxy(packageName);

            if (pluginProxy != null) {
                IPlugin plugin = pluginProxy.getPlugin();

                // Save last rescan time to avoid multiple rescan
                plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID)
                        .applyLong("last_time_rescan_media_db" + plugin.getDescription(),
                                Calendar.getInstance().getTimeInMillis());

                // Send event to plugin about rescan response
                plugin.onManagerEvent(IPlugin.MANAGER_EVENT.MANAGER_EVENT_SCAN_DEFAULT_MEDIADB_RESPONSE, null, null);
            }
        }

        // Runs for every finished task, not only scans: it stops the SYNC_STARTED repeater and
        // restarts the periodic sync. For a scan task it then records the rescan time and posts
        // SYNC_FINISHED to managerHandler; an empty package skips the time record but the event is
        // still sent, carrying extra_arg1 = true only when the task's scanned flag was set.
        @Override
        public void onFinished(AbstractBgTask task, Object result) {
            super.onFinished(task, result);

            managerHandler.removeCallbacks(syncStateRunnable);
            Handler handler = getPluginHandler();
            handler.removeCallbacks(periodicSyncRunnable);
            handler.post(periodicSyncRunnable);

            if (!(task instanceof ScanMediaDBTask))
                return;

            ScanMediaDBTask scanMediaDBTask = (ScanMediaDBTask) task;
            final String packageName = scanMediaDBTask.getPluginPackage();
            final boolean isScanned = scanMediaDBTask.isScanned();

            if (!TextUtils.isEmpty(packageName)) {
                updateLastRescanTime(packageName);
            }

            managerHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    if (isScanned) args.putBoolean("extra_arg1", true);
                    dispatchPluginEvent(
                            IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED,
                            packageName, args);
                }
            });
        }

        // Pauses the periodic sync so it does not run against a database that is being scanned;
        // scan tasks also start the SYNC_STARTED repeater for their package.
        @Override
        public void onStarted(AbstractBgTask task) {
            super.onStarted(task);

            getPluginHandler().removeCallbacks(periodicSyncRunnable);

            if (task instanceof ScanMediaDBTask) {
                ScanMediaDBTask scanMediaDBTask = (ScanMediaDBTask) task;
                String packageName = scanMediaDBTask.getPluginPackage();
                syncStateRunnable.setPendingPackage(packageName);
                managerHandler.post(syncStateRunnable);
            }
        }
    };

    // Posted from initialize to the plugin handler so storage setup runs off the caller's thread;
    // already-mounted storages get a scan task here because no mount notice will arrive for them.
    private Runnable initExternalMediaRunnable = new Runnable() {
        @Override
        public void run() {
            MediaStorageManager mediaStorageManager = MediaStorageManager.get();
            mediaStorageManager.init();

            // Scan already mounted external media
            for (Storage storage : mediaStorageManager.getExternalMediaStorage()) {
                scanMediaDBHelper.addStorageScanTask(storage);
            }
        }
    };
    // Declared after scanTaskListener because field initializers run in order; declared earlier,
    // it would be given a null listener.
    private final ScanMediaDBHelper scanMediaDBHelper = new ScanMediaDBHelper(scanTaskListener);

    // Wraps a QueueThread of scan tasks keyed by instance id, which is a plugin description for
    // plugin scans and a storage UUID for storage scans. A second task for an id already queued is
    // rejected with a warning.
    private final static class ScanMediaDBHelper {

        private final QueueThread taskQueue = new QueueThread();
        private final OnTaskListener taskListener;
        private MediaDBInstanceHelper mediaDBInstance;

        private ScanMediaDBHelper(OnTaskListener taskListener) {
            super();
            this.taskListener = taskListener;
        }

        /**
         * Set by initialize; until then both add methods only log and queue nothing.
         */
        private void setMediaDBInstance(MediaDBInstanceHelper mediaDBInstance) {
            this.mediaDBInstance = mediaDBInstance;
        }

        private boolean isRunning() {
            return !taskQueue.isIsFinished();
        }

        /**
         * Queues a scan of mediaPath into the database instance named by the plugin's description.
         * The task's scanned flag comes from isDifferentMediaPath and later reaches listeners as
         * extra_arg1 on SYNC_FINISHED.
         */
        private void addPluginScanTask(IPlugin plugin, String mediaPath) {
            if (findScanTask(plugin.getDescription()) != null) {
                Logger.w("ScanMediaDBHelper", "MediaDBTask exist");
                return;
            }

            MediaDBInstanceHelper helper = mediaDBInstance;
            if (helper != null) {
                helper.setMediaPath(plugin.getDescription(), mediaPath);
                ScanMediaDBTask task = new ScanMediaDBTask(helper, plugin);
                task.setListener(taskListener);
                task.setScanned(helper.isDifferentMediaPath(plugin.getDescription(), mediaPath));
                taskQueue.addTask(task);
            } else {
                Logger.e("mediaDBInstanceHelper is NULL");
            }
        }

        /**
         * Opens the instance named by the storage UUID with no encoding, then picks the media path
         * from the LOCAL plugin's preferences for that instance, falling back to the mount point's
         * path when none is saved. A MediaDBException is logged and no task is queued.
         */
        private void addStorageScanTask(Storage storage) {
            if (findScanTask(storage.getUUID()) != null) {
                Logger.w("ScanMediaDBHelper", "MediaDBTask exist");
                return;
            }

            MediaDBInstanceHelper helper = mediaDBInstance;
            if (helper != null) {
                try {
                    String instanceId = storage.getUUID();
                    helper.openInstance(instanceId, null);
                    PluginPreferences preferences = new PluginPreferences(PluginID.LOCAL,
                            IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID, instanceId);

                    String mediaPath;
                    if (Preferences.isMediaPathEmpty(preferences)) {
                        mediaPath = storage.getMountPoint().getPath();
                        helper.setMediaPath(storage.getUUID(), mediaPath);
                    } else {
                        mediaPath = Preferences.getMediaPath(preferences);
                    }
                    helper.setMediaPath(storage.getUUID(), mediaPath);

                    AbstractBgTask task = new ScanMediaDBTask(helper, storage.getUUID(), storage);
                    task.setListener(taskListener);

                    taskQueue.addTask(task);

                    if (Logger.DEBUG) Logger.d(logTag, "added sync MediaDB task for " + storage);
                } catch (MediaDBException e) {
                    Logger.e(logTag, e.getMessage(), e);
                }
            } else
                Logger.w(logTag, "addSyncMediaDBTask, MediaDBInstanceHelper is NULL");
        }

        /**
         * A queued task is released; with no task, the instance is closed directly. Called on
         * unmount and on immediate deactivation, where the id is a storage UUID or a plugin
         * description.
         */
        private void cancelScan(String instanceId) {
            ScanMediaDBTask scanTask = findScanTask(instanceId);
            if (scanTask != null) {
                scanTask.release();
            } else {
                MediaDBInstanceHelper helper = mediaDBInstance;
                if (helper != null) helper.closeInstance(instanceId);
            }
        }

        /**
         * Returns the first scan task in the queue whose instance id matches, or null whenever the
         * queue reports finished, whatever tasks it still lists. instanceId must not be null since
         * equals is called on it.
         */
        private ScanMediaDBTask findScanTask(String instanceId) {
            if (!taskQueue.isIsFinished()) {
                for (AbstractBgTask task : taskQueue.getTasks()) {
                    if (task instanceof ScanMediaDBTask) {
                        ScanMediaDBTask scanTask = (ScanMediaDBTask) task;
                        if (instanceId.equals(scanTask.getInstanceId())) {
                            return scanTask;
                        }
                    }
                }
            }

            return null;
        }
    }

    // Carries the media DB into activate2; it stays null when the plugin lacks the default-DB
    // capability or the instance failed to open.
    private static final class PluginArgs implements IPlugin.IPluginArgs {
        private IMediaDB mediaDB;

        @Override
        public IMediaDB getMediaDB2() {
            return mediaDB;
        }
    }

    // Values taken from the plugin when getPlugins builds the list; later changes to the plugin do
    // not reach an instance already handed out.
    private static final class PluginInfo implements IPluginInfo {

        private final String name;
        private final int iconRes;
        private final Bitmap iconBitmap;
        private final String packageName;

        private PluginInfo(String name, int iconRes, Bitmap iconBitmap, String packageName) {
            this.name = name;
            this.iconRes = iconRes;
            this.iconBitmap = iconBitmap;
            this.packageName = packageName;
        }

        @Override
        public Bitmap getIconBitmap() {
            return iconBitmap;
        }

        @Override
        public int getIconRes() {
            return iconRes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPackage() {
            return packageName;
        }
    }

    private class PluginManagerHandlerCallback implements PluginManagerHandler.IPluginManagerHandlerCallback {
        @Override
        public void onMessage(int event, Object object) {
            switch (event) {
                // Set launcher plugins
                case 0: {
                    // Only initializes the named plugins (hooks their event callback); none is
                    // activated here. A null array is ignored, and a failure for one plugin is
                    // logged while the loop carries on.
                    String[] pluginPackages = (String[]) object;
                    if (pluginPackages == null) break;

                    if (Logger.DEBUG)
                        Logger.d(logTag, "EVENT_SET_LAUNCHER_PLUGINS: " + Arrays.toString(pluginPackages));

                    Set<String> set = new HashSet<>(Arrays.asList(pluginPackages));
                    for (PluginProxy pluginProxy : pluginProxies.values()) {
                        if (set.contains(pluginProxy.getPlugin().getPackage())) {
                            try {
                                initPlugin(pluginProxy);
                                // On VLine builds, initializing CarPlay also initializes the
                                // APPLE_IAP proxy.
                                if (Config.isVLine()) {
                                    PluginID pluginID = pluginProxy.getPlugin().getID();
                                    if (pluginID == PluginID.CARPLAY) {
                                        initPlugin(getPluginProxy(PluginID.APPLE_IAP.mPackage));
                                    }
                                }
                            } catch (PluginManagerException e) {
                                e.printStackTrace();
                                if (Logger.DEBUG)
                                    Logger.d(logTag, "Failed to init plugin: " + pluginProxy.getPlugin().getPackage());
                            }
                        }
                    }
                }
                break;
                // External media mounted
                case -16777215: {
                    // Queues a scan of the new storage, then sends every external-media plugin the
                    // full current storage set before telling listeners.
                    Storage storage = (Storage) object;
                    scanMediaDBHelper.addStorageScanTask(storage);
                    notifyExternalMediaChanged(MediaStorageManager.get().getExternalMediaStorage());
                    dispatchManagerEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_EXTERNAL_MEDIA_MOUNT);
                }
                break;
                // External media unmounted
                case -16777214: {
                    // Cancels the storage's queued scan, or closes its DB instance when none is
                    // queued, before announcing the new storage set.
                    Storage storage = (Storage) object;
                    scanMediaDBHelper.cancelScan(storage.getUUID());
                    notifyExternalMediaChanged(MediaStorageManager.get().getExternalMediaStorage());
                    dispatchManagerEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_EXTERNAL_MEDIA_UN_MOUNT);
                }
                break;
            }
        }

        @Override
        public void onPluginEvent(IPlugin.PLUGIN_EVENT event, String pluginPackage, Bundle args) {
            // Events from a package with no loaded proxy are dropped.
            PluginProxy pluginProxy = getPluginProxy(pluginPackage);
            if (pluginProxy == null)
                return;

            if (Logger.DEBUG) Logger.e(logTag, "onPluginEvent(): " + event + ", from: " + pluginPackage);

            switch (event) {
                case PLUGIN_EVENT_ACTIVATE_REQUESTED: {
                    try {
                        // If the requester already holds focus, setCurrentPlugin throws and the
                        // event is only logged.
                        setCurrentPlugin(pluginPackage, null);
                    } catch (PluginManagerException e) {
                        if (Logger.DEBUG)
                            Logger.d(logTag, "Unable to handle PLUGIN_EVENT_ACTIVATE_REQUESTED for " + pluginPackage + ": plugin already set");
                    }
                }
                break;
                case PLUGIN_EVENT_ERROR_MESSAGE: {
                    dispatchPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_ERROR_MESSAGE, pluginPackage, args);
                }
                break;
                case PLUGIN_EVENT_UPDATE_UI: {
                    dispatchPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_UPDATE_UI, pluginPackage, args);
                }
                break;
                case PLUGIN_EVENT_UPDATE_ITEM: {
                    dispatchPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_UPDATE_ITEM, pluginPackage, args);
                }
                break;
                case PLUGIN_EVENT_READY_STATUS_CHANGED: {
                    // Readiness defaults to true when args or the key are missing. The flag is
                    // stored on the proxy, where isPluginReady reads it, and broadcast locally.
                    boolean isReady = true;
                    if (args != null) isReady = args.getBoolean("EVENT_ARG_READY_STATUS", isReady);
                    pluginProxy.setEnabled(isReady);
                    broadcastReadyStatus(pluginProxy.getPlugin(), isReady);
                }
                break;
                case PLUGIN_EVENT_CACHE_STATUS_CHANGED: {
                    dispatchPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_CACHE_STATUS_CHANGED, pluginPackage, args);
                }
                break;
                case PLUGIN_EVENT_SYNC_STATUS_CHANGED: {
                    // A true sync status maps to SYNC_STARTED; anything else is FINISHED and also
                    // triggers an immediate sync of the focused plugin's DB.
                    IPluginManager.PLUGIN_MANAGER_EVENT evt = IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED;
                    if (args != null && args.getBoolean("EVENT_ARG_SYNC_STATUS", false)) {
                        evt = IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED;
                    }
                    if (evt == IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED) {
                        syncCurrentMediaDB();
                    }
                    dispatchPluginEvent(evt, pluginPackage, null);
                }
                break;
                case PLUGIN_EVENT_SCAN_DEFAULT_MEDIADB_REQUESTED: {
                    // Needs storage access and a non-empty path in args; either failing is only
                    // logged and no scan is queued.
                    if (PermissionsUtils.isAvailableStorage(context)) {
                        String path = args != null ? args.getString("EVENT_ARG_MEDIA_PATH", null) : null;
                        if (!TextUtils.isEmpty(path)) {
                            IPlugin plugin = pluginProxy.getPlugin();
                            scanMediaDBHelper.addPluginScanTask(plugin, path);
                        } else {
                            Logger.e(logTag, event + " media path is NULL");
                        }
                    } else {
                        Logger.e(logTag, event + " storage granted == false");
                    }
                }
                break;
                case PLUGIN_EVENT_STORAGE_CHANGED:
                case PLUGIN_EVENT_USER_CHANGED: {
                    // NORMAL deactivation leaves the plugin's scan task alone (only IMMEDIATE
                    // cancels it), then the plugin is activated again with fresh args.
                    restartPlugin(pluginProxy);
                    dispatchPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACCOUNT_CHANGED, pluginPackage, null);
                }
				break;
                case PLUGIN_EVENT_REQUEST_AUDIO_FOCUS: {
                    PluginProxy focusedPluginProxy = PluginManager.this.focusedPluginProxy;
                    PluginProxy outPluginProxy = getPluginProxy(pluginPackage);
                    if (outPluginProxy == null)
                        return;
                    // No change when the requester already holds focus. Example: A focused, B
                    // requests: A is deactivated with the focused broadcast, B is activated and
                    // made focused, and active becomes A because a focused proxy existed; with
                    // nothing focused, active becomes B.
                    if (focusedPluginProxy == null || !focusedPluginProxy.equals(outPluginProxy)) {
                        // Deactivate current focused plugin if not null
                        if (focusedPluginProxy != null)
                            deactivatePlugin(focusedPluginProxy, IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_IMMEDIATE, true);

                        // Activate new focused plugin
                        try {
                            // An activation failure is printed only, and B is still recorded as
                            // focused below.
                            activatePlugin(outPluginProxy, null);
                        } catch (PluginFailureException e) {
                            e.printStackTrace();
                        }

                        PluginManager.this.focusedPluginProxy = outPluginProxy;

                        activePluginProxy = focusedPluginProxy == null ? outPluginProxy : focusedPluginProxy;
                        Logger.e("PLUGIN_EVENT_REQUEST_AUDIO_FOCUS: " + pluginPackage + '\n' + Logger.getParentMethod());
                        dispatchPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACTIVATE_FOCUSED_PLUGIN, pluginPackage, args);

                        saveCurrentPlugin();
                        if (PluginManager.this.context != null) {
                            SidePanelHelper.sendEventNotifySidePanel(PluginManager.this.context);
                        }
                    }
                }
                break;
                case PLUGIN_EVENT_CLOSE_AUDIO_FOCUS: {
                    PluginProxy focusedPluginProxy = getFocusedPluginProxy();
                    PluginProxy inPluginProxy = getPluginProxy(pluginPackage);
                    PluginProxy activePluginProxy = getActivePluginProxy();
                    // Acts only when the closing plugin is the focused one and a different plugin
                    // is active. Example: B focused, A active, B closes focus.
                    if (inPluginProxy != null && inPluginProxy.equals(focusedPluginProxy)
                            && activePluginProxy != null && !inPluginProxy.equals(activePluginProxy)) {
                        Logger.e("PLUGIN_EVENT_CLOSE_AUDIO_FOCUS: " + pluginPackage + '\n' + Logger.getParentMethod());
                        // An active plugin that auto-requests focus is activated again, and
                        // activatePlugin then gives it focus.
                        if (activePluginProxy.getPlugin().getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST)) {
                            // activatePlugin gives A focus again and deactivates B as the previous
                            // focused plugin.
                            try {
                                activatePlugin(activePluginProxy, null);
                            } catch (PluginFailureException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Focus is cleared before B is deactivated, A is kept as active and
                            // saved, and A is told it may request focus itself.
                            clearFocusedPlugin();
                            deactivatePlugin(focusedPluginProxy, IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_IMMEDIATE, true);
                            PluginManager.this.activePluginProxy = activePluginProxy;
                            saveCurrentPlugin();
                            activePluginProxy.getPlugin().onManagerEvent(IPlugin.MANAGER_EVENT.MANAGER_EVENT_CAN_REQUEST_FOCUS, null, null);
                        }
                        if (PluginManager.this.context != null) {
                            SidePanelHelper.sendEventNotifySidePanel(PluginManager.this.context);
                        }
                    }
                }
                break;
            }
        }
    }

    // Quits any previous thread and empties the old handler's queue before the new low-priority
    // thread and its handler replace them.
    private void startHandlerThread() {
        if (handlerThread != null) {
            handlerThread.quit();
        }

        HandlerThread thread = new HandlerThread("PluginManagerHandlerThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        handlerThread = thread;

        Handler handler = pluginHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler(thread.getLooper());
        handler.removeCallbacksAndMessages(null);
        pluginHandler = handler;
    }

    private void clearActivePlugin() {
        activePluginProxy = null;
    }

    private void clearFocusedPlugin() {
        focusedPluginProxy = null;
    }

    private void restoreCurrentPlugin() {
        if (Logger.DEBUG) Logger.d(logTag, "restoreCurrentPlugin()");

        // Does nothing when a plugin already holds focus or no package is saved.
        PluginProxy focusedPluginProxy = getFocusedPluginProxy();

        String pluginPackage = "";
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
            pluginPackage = prefs.getString("current_plugin", "");

        // Some plugin already set
        if (focusedPluginProxy != null) {
            Logger.e(logTag, String.format("Unable to set current plugin %s, current plugin already set to %s...", pluginPackage, focusedPluginProxy.getPluginId()));
            return;
        }

        if (TextUtils.isEmpty(pluginPackage)) {
            Logger.w(logTag, "Not restored current plugin, plugin package is empty");
            return;
        }

        // A plugin that is already set is skipped silently; any other failure, such as a package
        // no longer loaded or an activation error, falls back to the LOCAL plugin, and if that
        // fails too it is only logged.
        try {
            Logger.e(logTag, "restoreCurrentPlugin setCurrentPlugin: " + pluginPackage);
            setCurrentPlugin(pluginPackage, null);
        } catch (PluginAlreadySetException e) {
            // Plugin already set, skip
        } catch (PluginManagerException e) {
            e.printStackTrace();
            Logger.e(logTag, String.format("Unable to set saved plugin %s, setting default %s...", pluginPackage, defaultPluginPackage));
            try {
                setCurrentPlugin(defaultPluginPackage, null);
            } catch (PluginManagerException e1) {
                e1.printStackTrace();
                Logger.e(logTag, String.format("Unable to set default plugin %s ...full stop", defaultPluginPackage));
            }
        }
    }

    // Builds the package list from build config: LOCAL and the streaming plugins always, AM and FM
    // TuneIn except on VLine Lite, FINDMYCAR off VLine, and on VLine the A2DP sink (A2DPSINK2 for
    // V2_O or Lite 2), CarPlay, IAP, AirPlay and AOAP, with AAUTO left out on Lite 1 and CAMERA on
    // Lite 2.
    private static List<String> getEnabledPluginPackages() {
        List<String> packages = new ArrayList<>();
        packages.add(PluginID.LOCAL.getPackage());

        /**
         *  assume modifications for VLine Lite devices
         */
        if (!Config.isVLineLite()) {
            packages.add(PluginID.TUNEINAM.getPackage());
            packages.add(PluginID.TUNEINFM.getPackage());
        }

        packages.add(PluginID.TUNEIN.getPackage());
        packages.add(PluginID.REMOTECTRL.getPackage());
        packages.add(PluginID.SPOTIFY.getPackage());
        packages.add(PluginID.PANDORA.getPackage());
        packages.add(PluginID.PODCASTS.getPackage());
        packages.add(PluginID.YOUTUBE.getPackage());
        packages.add(PluginID.GMUSIC.getPackage());

        if (!Config.isVLine()) {
            packages.add(PluginID.FINDMYCAR.getPackage());
        } else {
            Config.VLINE_VERSION version = Config.getVLineVersion();
            if (version == Config.VLINE_VERSION.V2_O || Config.isVLineLite2())
                // Swap A2DPSINK to A2DPSINK2
                packages.add(PluginID.A2DPSINK2.getPackage());
            else
                packages.add(PluginID.A2DPSINK.getPackage());

            packages.add(PluginID.CARPLAY.getPackage());
            packages.add(PluginID.APPLE_IAP.getPackage());
            packages.add(PluginID.AIRPLAY.getPackage());
            packages.add(PluginID.AOAP.getPackage());
            Config.isVLineLite();
            if (!Config.isVLineLite1())
                packages.add(PluginID.AAUTO.getPackage());

            if (!Config.isVLineLite2())
                packages.add(PluginID.CAMERA.getPackage());
        }

        return packages;
    }

    // Prefers the focused plugin over the active one; when neither is set or there is no context,
    // nothing is written and the old saved value stays.
    private void saveCurrentPlugin() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            IPlugin plugin = getFocusedPlugin();
            if (plugin != null) {
                Logger.e("used focused plugin for save:" + plugin.getPackage());
            }
            if (plugin == null) {
                plugin = getActivePlugin();
                if (plugin != null) {
                    Logger.e("used active plugin for save:" + plugin.getPackage());
                }
            }
            if (plugin != null)
                prefs.edit()
                        .putString("current_plugin", plugin.getPackage())
                        .apply();
        }
    }

    // Null before initialize and after destroy, since the context is null then.
    private SharedPreferences getPreferences() {
        SharedPreferences prefs = null;
        Context context = this.context;
        if (context != null) {
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    // The DB instance id is the focused plugin's description. Runs on the plugin handler from the
    // periodic runnable, and on managerHandler after a plugin reports its sync finished.
    private void syncCurrentMediaDB() {
        MediaDBInstanceHelper mediaDBInstanceHelper = this.mediaDBInstanceHelper;
        PluginProxy proxy = getFocusedPluginProxy();

        // Sync current MediaDB if plugin is set
        if (proxy != null && mediaDBInstanceHelper != null) {
            mediaDBInstanceHelper.syncDB(proxy.getPlugin().getDescription());
        }
    }

    // Removing entries while iterating values of a ConcurrentHashMap is allowed; the iterator is
    // weakly consistent and does not fail.
    private void unloadAllPlugins() {
        for (PluginProxy pluginProxy : pluginProxies.values()) {
            unloadPlugin(pluginProxy, true);
        }
    }

    // Both fields are cleared before unloading so nothing points at an unloaded proxy. The active
    // plugin is unloaded without the focused broadcast, the focused one with it; if they are the
    // same proxy, the second deinit returns early because the first marked it inactive.
    private void resetPlugins() {
        PluginProxy activePluginProxy = getActivePluginProxy();
        clearActivePlugin();
        if (activePluginProxy != null) {
            unloadPlugin(activePluginProxy, false);
        }

        PluginProxy focusedPluginProxy = getFocusedPluginProxy();
        clearFocusedPlugin();
        if (focusedPluginProxy != null) {
            unloadPlugin(focusedPluginProxy, true);
        }
    }

    private PluginProxy getActivePluginProxy() {
        return activePluginProxy;
    }

    @Override
    public void deactivateActivePlugin() {
        // With a focused plugin, both fields are cleared, the active plugin gets a bare
        // deactivate2 (exceptions swallowed, no event, no scan cancel) and the focused one goes
        // through deactivatePlugin with the focused broadcast. Without focus, only the active
        // plugin is deactivated with the plain DEACTIVATE event.
        PluginProxy focusedPluginProxy = getFocusedPluginProxy();
        PluginProxy pluginProxyActive = getActivePluginProxy();
        clearActivePlugin();
        if (pluginProxyActive != null) {
            Logger.e("deactivateActivePlugin pluginProxyActive is " + pluginProxyActive.getPlugin().getName());
        } else {
            Logger.e("deactivateActivePlugin pluginProxyActive is Null");
        }
        if (focusedPluginProxy != null) {
            clearFocusedPlugin();
            if (pluginProxyActive != null) {
                try {
                    pluginProxyActive.getPlugin().deactivate2(IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_IMMEDIATE);
                } catch (Exception e) {
                }
            }
            deactivatePlugin(focusedPluginProxy, IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_IMMEDIATE, true);
        } else {
            if (pluginProxyActive != null) {
                deactivatePlugin(pluginProxyActive, IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_IMMEDIATE, false);
            }
        }
    }

    @Override
    public List<IPluginInfo> getPlugins() {
        // The remotectrl plugin is left out; order follows the map's iteration, not the load
        // order.
        List<IPluginInfo> plugins = new ArrayList<>();
        for (PluginProxy plugin : pluginProxies.values()) {
            if (plugin.getPlugin().getPackage().equals("com.telvitor.plugin.remotectrl"))
                continue;

            IPluginInfo pluginInfo = new PluginInfo(
                    plugin.getPlugin().getName(),
                    plugin.getPlugin().getIcon(),
                    plugin.getPlugin().renderIcon(null),
                    plugin.getPlugin().getPackage()
            );
            plugins.add(pluginInfo);
        }

        return plugins;
    }

    @Override
    public List<IPluginInfo> getShortcutPlugins() {
        // Walks the fixed shortcut order and takes the first matching package from getPlugins, so
        // the result keeps that order and omits plugins not loaded.
        List<IPluginInfo> allPlugins = getPlugins();
        List<IPluginInfo> shortcutPlugins = new ArrayList<>();
        for (PluginID pluginID : PluginManager.shortcutPlugins) {
            for (IPluginInfo plugin : allPlugins) {
                if (pluginID.mPackage.equals(plugin.getPackage())) {
                    shortcutPlugins.add(plugin);
                    break;
                }
            }
        }

        return shortcutPlugins;
    }

    @Override
    public void setLauncherPlugins(String[] packageNames) {
        if (Logger.DEBUG) Logger.d(logTag, "setLauncherPlugins()");

        // Only posts the list; the plugins are initialized later on the manager handler in
        // onMessage.
        managerHandler.sendCallbackMessage(0, packageNames);
    }

    // Falls back to managerHandler before initialize or after destroy, so posts still go
    // somewhere.
    private Handler getPluginHandler() {
        Handler handler = pluginHandler;
        if (handler == null) {
            handler = managerHandler;
        }
        return handler;
    }

    @Override
    public boolean startPlugin(Intent intent) {
        // Returns false for other actions, for a missing package extra, or for a failure while
        // setting the plugin. An already-set plugin counts as success, while
        // PluginNotFoundException escapes to the caller unchecked even though this method declares
        // no exception.
        boolean result = false;
        if ("com.telvitor.action.START_PLUGIN".equals(intent.getAction())) {
            if (intent.hasExtra("EXTRA_PLUGIN_PACKAGE")) {
                try {
                    setCurrentPlugin(intent.getStringExtra("EXTRA_PLUGIN_PACKAGE"), intent.getStringExtra("EXTRA_PLUGIN_INFO"));
                } catch (PluginAlreadySetException e) {
                    // Plugin already set, skip
                } catch (PluginNotFoundException e) {
                    throw sneakyThrow(e);
                } catch (PluginManagerException e) {
                    e.printStackTrace();
                    return false;
                }

                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean isPluginReady(String pluginID) throws PluginNotFoundException {
        // Returns the flag last stored from a READY_STATUS event; an unknown package throws
        // instead of returning false.
        PluginProxy plugin = getPluginProxy(pluginID);
        if (plugin == null)
            throw new PluginNotFoundException("Plugin " + pluginID + " not found");

        return plugin.isEnabled();
    }

    @Override
    public void restoreLastActivePlugin() {
        restoreCurrentPlugin();
    }

    public void start() {
        if (Logger.DEBUG) Logger.d(logTag, "start()");

        // Restores the saved plugin first, then initializes remotectrl, which getPlugins hides
        // from the plugin list.
        restoreCurrentPlugin();
        PluginProxy plugin = getPluginProxy("com.telvitor.plugin.remotectrl");
        if (plugin != null) {
            try {
                initPlugin(plugin);
            } catch (PluginManagerException e) {
                e.printStackTrace();
                Logger.e(logTag, "Error while initializing Remotectrl plugin: " + e.getMessage());
            }
        }
    }

    public IPlugin getActivePlugin() {
        PluginProxy proxy = getActivePluginProxy();
        return proxy != null ? proxy.getPlugin() : null;
    }

    public IPlugin getFocusedPlugin() {
        PluginProxy proxy = getFocusedPluginProxy();
        return proxy != null ? proxy.getPlugin() : null;
    }

    private PluginProxy getFocusedPluginProxy() {
        return focusedPluginProxy;
    }

    // Keys are packages; ConcurrentHashMap rejects a null key, so callers pass a non-null package.
    private PluginProxy getPluginProxy(String pluginPackage) {
        return pluginProxies.get(pluginPackage);
    }

    // Returns the existing proxy when the package is already loaded; otherwise needs a context and
    // a plugin instance from PluginManagerUtils, throwing when either is missing. New proxies post
    // their events to managerHandler.
    private PluginProxy loadPlugin(String pluginPackage) throws PluginManagerException {
        PluginProxy pluginProxy = getPluginProxy(pluginPackage);
        if (pluginProxy == null) {
            if (Logger.DEBUG) Logger.d(logTag, "loadPlugin(): " + pluginPackage);

            Context context = this.context;
            if (context == null)
                throw new PluginManagerException("App context is undefined");

            IPlugin plugin = PluginManagerUtils.createPlugin(pluginPackage, context);
            if (plugin == null) {
                throw new PluginFailureException(String.format("Unable to instantiate IPlugin interface for %s", pluginPackage));
            }

            pluginProxy = new PluginProxy(managerHandler, plugin, pluginPackage);
            pluginProxies.put(pluginPackage, pluginProxy);

            if (Logger.DEBUG) Logger.d(logTag, "loadPlugin() done: " + pluginPackage);
        }

        return pluginProxy;
    }

    // Deinit failures are printed and the map entry is removed regardless.
    private void unloadPlugin(PluginProxy pluginProxy, boolean broadcastEvent) {
        if (Logger.DEBUG) Logger.d(logTag, "unloadPlugin(): " + pluginProxy.getPlugin().getPackage());

        try {
            deinitPlugin(pluginProxy, broadcastEvent);
        } catch (PluginManagerException e) {
            e.printStackTrace();
        }

        pluginProxies.remove(pluginProxy.getPluginId());
    }

    // The proxy's active flag means initialized, not activePluginProxy. Registering the proxy as
    // the plugin's event callback is what routes plugin events into onPluginEvent, and a repeat
    // call returns early.
    private static void initPlugin(PluginProxy pluginProxy) throws PluginFailureException {
        if (pluginProxy.isActive())
            return;

        if (Logger.DEBUG) Logger.d(logTag, "initPlugin(): " + pluginProxy.getPlugin().getPackage());

        try {
            pluginProxy.getPlugin().setEventCallback(pluginProxy);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginFailureException("Error while init plugin: " + pluginProxy.getPlugin().getPackage());
        }
        pluginProxy.setActive(true);

        if (Logger.DEBUG) Logger.d(logTag, "initPlugin() done: " + pluginProxy.getPlugin().getPackage());
    }

    public void initialize(Context context) {
        // Order matters: loadPlugin needs the context, posts need the handler thread, scans need
        // the DB helper, and the handler callback must be set before loaded plugins can send
        // events.
        this.context = context;

        startHandlerThread();
        mediaDBInstanceHelper = new MediaDBInstanceHelper();
        scanMediaDBHelper.setMediaDBInstance(mediaDBInstanceHelper);

        managerHandler.setCallback(handlerCallback);

        List<String> packages = getEnabledPluginPackages();
        if (Logger.DEBUG) Logger.d(logTag, String.format("Enabled plugins: %s", packages));
        loadPlugins(packages);

        MediaStorageManager.get().setExternalMediaListener(externalMediaListener);
        getPluginHandler().post(initExternalMediaRunnable);
    }

    // Deactivation is NORMAL, so the plugin's scan keeps running; a reactivation failure is only
    // printed.
    private void restartPlugin(PluginProxy pluginProxy) {
            deactivatePlugin(pluginProxy, IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_NORMAL, true);
            try {
                activatePlugin(pluginProxy, null);
            } catch (PluginFailureException e) {
                e.printStackTrace();
            }
    }

    // Sent through LocalBroadcastManager on the application context from App.get(), so it stays
    // inside the app.
    private static void broadcastReadyStatus(IPlugin plugin, boolean isReady) {
        Intent intent = new Intent("com.telvitor.action.PLUGIN_READY_STATUS_CHANGED");
        intent.putExtra("EXTRA_PLUGIN_PACKAGE", plugin.getPackage());
        intent.putExtra("EXTRA_PLUGIN_ISREADY", isReady);

        LocalBroadcastManager
                .getInstance(App.get())
                .sendBroadcast(intent);
    }

    @SuppressWarnings("unused")
    public void destroy() {
        callbacks.clear();
        resetPlugins();
        unloadAllPlugins();
        managerHandler.removeCallbacksAndMessages(null);
        releaseHandlerThread();
        this.context = null;

        MediaStorageManager.get().setExternalMediaListener(null);
    }

    public void registerCallback(IPluginManagerCallback callback) {
        // A listener added while a scan runs and a plugin is focused gets SYNC_STARTED at once,
        // named with the focused plugin's id rather than the scanning package.
        callbacks.add(callback);

        PluginProxy proxy = getFocusedPluginProxy();
        if (proxy != null && scanMediaDBHelper.isRunning()) {
            dispatchPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED, proxy.getPluginId(), null);
        }
    }

    private void dispatchPluginEvent(PLUGIN_MANAGER_EVENT event, String pluginPackage, Bundle args) {
        for (IPluginManagerCallback callback : new ArrayList<>(callbacks)) {
            callback.onPluginEvent(event, pluginPackage, args);
        }
    }

    private void dispatchManagerEvent(PLUGIN_MANAGER_EVENT event) {
        for (IPluginManagerCallback callback : new ArrayList<>(callbacks)) {
            callback.onPluginManagerEvent(event);
        }
    }

    public IPlugin getPlugin(String pluginPackage) throws PluginNotFoundException {
        // Throws rather than returning null for an unloaded package.
        PluginProxy proxy = getPluginProxy(pluginPackage);
        if (proxy != null)
            return proxy.getPlugin();

        throw new PluginNotFoundException("Plugin not found: " + pluginPackage);
    }

    private void loadPlugins(List<String> pluginPackages) {
        // A failed package is logged and the rest still load.
        for (String pluginPackage : pluginPackages) {
            try {
                loadPlugin(pluginPackage);
            } catch (PluginManagerException e) {
                e.printStackTrace();
                Logger.e(logTag, "Unable to load plugin: " + pluginPackage);
            }
        }
    }

    // Throws for an empty or unloaded package, and throws PluginAlreadySetException when the
    // package is the focused one. The check is against focus, not the active plugin. Example: A
    // active but not focused, setCurrentPlugin(A) deactivates and then reactivates A.
    private void setCurrentPlugin(String pluginPackage, String pluginInfo) throws PluginManagerException {
        if (Logger.DEBUG) Logger.d(logTag, "setCurrentPlugin(): " + pluginPackage);

        if (TextUtils.isEmpty(pluginPackage))
            throw new PluginNotFoundException("pluginPackage is empty");

        PluginProxy newPluginProxy = getPluginProxy(pluginPackage);
        if (newPluginProxy == null)
            throw new PluginNotFoundException("Plugin not found: " + pluginPackage);

        boolean isSamePlugin = isSamePlugin(pluginPackage, getFocusedPluginProxy());
        if (isSamePlugin)
            throw new PluginAlreadySetException("Plugin is already set: " + pluginPackage);

        // Init plugin if was not inited
        initPlugin(newPluginProxy);

        // The previous active plugin is deactivated immediately with the plain DEACTIVATE event,
        // which also cancels its scan task.
        PluginProxy activePluginProxy = getActivePluginProxy();
        if (activePluginProxy != null) {
            deactivatePlugin(activePluginProxy, IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_IMMEDIATE, false);
        }

        activatePlugin(newPluginProxy, pluginInfo);

        saveCurrentPlugin();

        if (Logger.DEBUG) Logger.m(logTag, "Plugin is set: " + pluginPackage);
    }

    private static boolean isSamePlugin(String pluginPackage, PluginProxy currentPlugin) {
        return currentPlugin != null && TextUtils.equals(pluginPackage, currentPlugin.getPluginId());
    }

    private void deinitPlugin(PluginProxy pluginProxy, boolean broadcastEvent) throws PluginManagerException {
        // Plugins never initialized are skipped. The inactive flag is set before deinit, so a
        // throwing deinit still leaves the proxy marked uninitialized.
        if (!pluginProxy.isActive())
            return;

        if (Logger.DEBUG) Logger.d(logTag, "deinitPlugin(): " + pluginProxy.getPlugin().getPackage());

        deactivatePlugin(pluginProxy, IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_IMMEDIATE, broadcastEvent);
        pluginProxy.setActive(false);

        try {
            pluginProxy.getPlugin().deinit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Logger.DEBUG) Logger.d(logTag, "deinitPlugin() done: " + pluginProxy.getPlugin().getPackage());
    }

    private void activatePlugin(PluginProxy proxy, String pluginInfo) throws PluginFailureException {
        IPlugin plugin = proxy.getPlugin();

        String packageName = plugin.getPackage();
        if (Logger.DEBUG) Logger.d(logTag, "activatePlugin(): " + packageName);

        // Event args depend on capabilities: internet status, the current external storage set and
        // the optional info string are added only for plugins that declare them.
        PluginArgs pluginArgs = new PluginArgs();
        Bundle eventArgs = new Bundle();

        // Get MediaDB if plugin uses it
        Set<IPlugin.PLUGIN_CAPABILITY> capabilities = plugin.getCapabilities();
        if (capabilities.contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB)) {
            openDefaultMediaDB(proxy, pluginArgs);
        }

        // Set initial internet connectivity status if plugin uses it
        if (capabilities.contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET)) {
            eventArgs.putBoolean("EVENT_ARG_INTERNET_STATUS", internetConnected);
        }

        // Set initial media storage status if plugin uses it
        if (capabilities.contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_EXTERNAL_MEDIA)) {
            HashSet<Storage> storages = MediaStorageManager.get().getExternalMediaStorage();
            eventArgs.putSerializable("EVENT_ARG_EXTERNAL_MEDIA", storages);
        }

        // Pass additional info if provided
        if (pluginInfo != null) {
            eventArgs.putString("EVENT_ARG_ADDITIONAL_INFO", pluginInfo);
        }

        // Activate plugin instance
        try {
            plugin.activate2(pluginArgs, eventArgs);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginFailureException("Error while activate plugin: " + packageName);
        }
        activePluginProxy = proxy;

        // An auto-requesting plugin takes focus at once. Example: A focused, B activates: A is
        // deactivated with the focused broadcast and becomes active, and B becomes focused.
        if (capabilities.contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST)) {
            PluginProxy focusedPluginProxy = PluginManager.this.focusedPluginProxy;
            if (focusedPluginProxy != null && !focusedPluginProxy.equals(proxy)) {
                deactivatePlugin(focusedPluginProxy, IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_IMMEDIATE, true);
                activePluginProxy = focusedPluginProxy;
            }
            this.focusedPluginProxy = proxy;
            dispatchPluginEvent(PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACTIVATE_FOCUSED_PLUGIN, packageName, new Bundle());
        }

        if (Logger.DEBUG) Logger.d(logTag, "activatePlugin() done: " + packageName);
        dispatchPluginEvent(PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACTIVATE, packageName, null);
    }

    // broadcastEvent chooses between the focused-plugin DEACTIVATE event and the plain one. Plugin
    // exceptions are printed only, and neither the active nor the focused field is changed here.
    private void deactivatePlugin(PluginProxy pluginProxy, IPlugin.PLUGIN_DEACTIVATE_TYPE deactivateType, boolean broadcastEvent) {
        IPlugin plugin = pluginProxy.getPlugin();

        final String packageName = plugin.getPackage();

        if (Logger.DEBUG) Logger.d(logTag, "deactivate: start deactivate plugin: " + packageName);

        if (broadcastEvent) {
            dispatchPluginEvent(PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_DEACTIVATE_FOCUSED_PLUGIN, packageName, null);
        } else {
            dispatchPluginEvent(PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_DEACTIVATE, packageName, null);
        }

        try {
            plugin.deactivate2(deactivateType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deactivateType == IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_IMMEDIATE) {
            // Cancel sync MediaDB task of the plugin
            scanMediaDBHelper.cancelScan(plugin.getDescription());
        }

        CoverMemoryHelper.clearMemory(context);
        if (Logger.DEBUG) Logger.d(logTag, String.format(Locale.US, "deactivate: Plugin %s deactivated", packageName));
    }

    // The DB instance id is the plugin's description. A missing encoding property gives null, and
    // an open failure leaves mediaDB null while activation still goes on; the periodic sync is
    // restarted for the newly opened DB.
    private void openDefaultMediaDB(PluginProxy pluginProxy, PluginArgs pluginArgs) {
        IPlugin plugin = pluginProxy.getPlugin();

        String instanceId = plugin.getDescription();
        IMediaDB mediaDB = null;

        String mediaDBEncoding = null;
        try {
            mediaDBEncoding = plugin.getProperty(IPlugin.PLUGIN_PROPERTY.PLUGIN_PROPERTY_STR_DEFAULT_MEDIADB_ENCODING);
        } catch (IPlugin.NotSupportedException ignored) {
        }

        MediaDBInstanceHelper mediaDBInstance = this.mediaDBInstanceHelper;
        if (mediaDBInstance != null) {
            try {
                mediaDB = mediaDBInstance.openInstance(instanceId, mediaDBEncoding);
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        } else {
            Logger.e(logTag, "activatePluginDefaultMediaDB mediaDBInstanceHelper is NULL");
        }
        pluginArgs.mediaDB = mediaDB;

        // sync MediaDB when plugin is active
        Handler handler = getPluginHandler();
        handler.removeCallbacks(periodicSyncRunnable);
        handler.post(periodicSyncRunnable);

        if (Logger.DEBUG) Logger.d(logTag, "activatePluginDefaultMediaDB(): " + plugin.getPackage());
    }

    // Reaches every loaded plugin with the external-media capability, active or not, each with its
    // own args bundle.
    private void notifyExternalMediaChanged(HashSet<Storage> mediaStorage) {
        for (PluginProxy pluginProxy : pluginProxies.values()) {
            IPlugin plugin = pluginProxy.getPlugin();

            if (plugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_EXTERNAL_MEDIA)) {
                Bundle args = new Bundle();
                args.putSerializable("EVENT_ARG_EXTERNAL_MEDIA", mediaStorage);
                plugin.onManagerEvent(IPlugin.MANAGER_EVENT.MANAGER_EVENT_EXTERNAL_MEDIA, null, args);
            }
        }
    }

    @SuppressWarnings("unused")
    public void setInternetStatus(boolean isConnected) {
        // Stored for later activations, then sent to every loaded internet-capable plugin, all
        // sharing one args bundle.
        internetConnected = isConnected;

        Bundle args = new Bundle();
        args.putBoolean("EVENT_ARG_INTERNET_STATUS", isConnected);

        for (PluginProxy pluginProxy : pluginProxies.values()) {
            IPlugin plugin = pluginProxy.getPlugin();
            if (plugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET)) {
                plugin.onManagerEvent(IPlugin.MANAGER_EVENT.MANAGER_EVENT_INTERNET_STATUS_CHANGED, null, args);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void handleUiEvent(IStreamService.UI_EVENT uiEvent, Context context, Bundle args) {
        if (uiEvent == IStreamService.UI_EVENT.UI_EVENT_SYSTEM_PERMISSIONS_CHANGED) {
            if (args == null)
                return;

            Map<String, Integer> permissions = CastUtility.castMap(args.getSerializable("EXTRA_PERMISSIONS_CHANGED"), String.class, Integer.class);
            if (permissions == null)
                return;

            // A permission missing from the map is passed on as denied.
            Integer readResult = permissions.get(Manifest.permission.READ_EXTERNAL_STORAGE);
            Integer writeResult = permissions.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            for (PluginProxy pluginProxy : pluginProxies.values()) {
                IPlugin plugin = pluginProxy.getPlugin();
                if (plugin.getCapabilities().contains(IPlugin.PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_SYSTEM_PERMISSIONS_CHANGED)) {
                    Bundle permissionsArgs = new Bundle();
                    permissionsArgs.putInt(Manifest.permission.READ_EXTERNAL_STORAGE, readResult != null ? readResult : PackageManager.PERMISSION_DENIED);
                    permissionsArgs.putInt(Manifest.permission.WRITE_EXTERNAL_STORAGE, writeResult != null ? writeResult : PackageManager.PERMISSION_DENIED);
                    plugin.onManagerEvent(IPlugin.MANAGER_EVENT.MANAGER_EVENT_SYSTEM_PERMISSIONS_CHANGED, context, permissionsArgs);
                }
            }

            // On READ_EXTERNAL_STORAGE granted
            if (readResult != null && readResult == PackageManager.PERMISSION_GRANTED) {
                MediaStorageManager mediaStorageManager = MediaStorageManager.get();
                HashSet<Storage> mediaStorages = mediaStorageManager.getExternalMediaStorage();

                // Notify plugins about external media changes
                notifyExternalMediaChanged(mediaStorages);

                // Notify callbacks about external media mount
                dispatchManagerEvent(PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_EXTERNAL_MEDIA_MOUNT);

                // Rescan external media
                for (Storage storage : mediaStorages) {
                    scanMediaDBHelper.addStorageScanTask(storage);
                }
            }
        } else {
            String pluginPackage = null;
            IPlugin.MANAGER_EVENT managerEvent = null;
            // Other UI events leave managerEvent null, and nothing is forwarded to the plugin.
            switch (uiEvent) {
                case UI_EVENT_CONTENT_ACTIVITY_ATTACHED: {
                    managerEvent = IPlugin.MANAGER_EVENT.MANAGER_EVENT_CONTENT_ACTIVITY_ATTACHED;
                }
                break;
                case UI_EVENT_CONTENT_ACTIVITY_DETACHED: {
                    managerEvent = IPlugin.MANAGER_EVENT.MANAGER_EVENT_CONTENT_ACTIVITY_DETACHED;
                }
                break;
                case UI_EVENT_ONCLICK_ITEM: {
                    managerEvent = IPlugin.MANAGER_EVENT.MANAGER_EVENT_UI_ONCLICK_ITEM;
                }
                break;
            }

            PluginProxy pluginProxy = getFocusedPluginProxy();

            // A logout click from the drawer marks the focused plugin's DB instance, named by its
            // description, for removal after the event reaches the plugin.
            if (uiEvent == IStreamService.UI_EVENT.UI_EVENT_ONCLICK_ITEM) {
                if (args != null) {
                    if (args.getSerializable("EXTRA_ONCLICK_ITEM_TYPE") == NavigationDrawerView.DRAWER_ITEM.OPTIONS_LOGOUT
                            && pluginProxy != null) {
                        pluginPackage = pluginProxy.getPlugin().getDescription();
                    }
                }
            }

            if (pluginProxy != null && managerEvent != null) {
                pluginProxy.getPlugin().onManagerEvent(managerEvent, context, args);
            }

            MediaDBInstanceHelper mediaDBInstanceHelper = this.mediaDBInstanceHelper;
            if (!TextUtils.isEmpty(pluginPackage) && mediaDBInstanceHelper != null) {
                mediaDBInstanceHelper.removeInstance(pluginPackage);
            }
        }
    }

    // Nulls the handler so getPluginHandler falls back to managerHandler, then quits the thread.
    private void releaseHandlerThread() {
        Handler handler = pluginHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        pluginHandler = null;

        HandlerThread thread = handlerThread;
        if (thread != null)
            thread.quit();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) throwable;
    }

    // Thrown by setCurrentPlugin when the package is already focused; startPlugin and
    // restoreCurrentPlugin treat it as success.
    private static final class PluginAlreadySetException extends PluginManagerException {
        private PluginAlreadySetException(String message) {
            super(message);
        }
    }

    // Thrown when creating, initializing or activating a plugin fails.
    private static final class PluginFailureException extends PluginManagerException {
        private PluginFailureException(String message) {
            super(message);
        }
    }

    private abstract static class SendSyncMediaDBStateRunnable implements Runnable {
        /**
         * Written when a scan task starts and read by the repeater on each run.
         */
        String pendingPackage;

        public void setPendingPackage(String pendingPackage) {
            this.pendingPackage = pendingPackage;
        }
    }
}
