/*
 * Connects local-storage playback to the player. It hands out the singleton media control, the
 * media database and a lazily built stream cache, and adds a storage entry to the navigation
 * drawer. The first getMediaDB call creates the database and starts a background scan if none has
 * been recorded or the last one fell on another day of the year. onConnect and onDisconnect
 * forward the state callback to MediaControlLocalImpl. onDetach, also reached through close, shuts
 * down the control, database and cache in that order.
 */
package com.telvitor.plugin.local;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.MediaStorage;
import com.telvitor.plugin.generic.interfaces.AbsPlayerPlugin;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.plugin.local.impl.MediaControlLocalImpl;
import com.telvitor.plugin.local.impl.MediaDBInterface;
import com.telvitor.plugin.local.impl.StreamCacheImpl;
import com.telvitor.plugin.local.ui.activity.AppPreferences;
import com.telvitor.utils.Logger;

import java.util.Calendar;
import java.util.List;

/**
 * This file implements the local music playback functionality.
 */

public class PlayerPlugin extends AbsPlayerPlugin {
    public final static String TAG = PlayerPlugin.class.getSimpleName();

    /**
     * Shared across instances. It is created on the first getStreamCache call and cleared in
     * onDetach, so the next request builds a fresh one.
     */
    private static StreamCacheImpl sStreamCache;

    private Plugin mPlugin;

    public PlayerPlugin(Plugin plugin) {
        mPlugin = plugin;
    }

    public void close() {
        onDetach();
    }

    @Override
    public void onAttach() {

    }

    @Override
    public IMediaControl getMediaControl() {
        // getInstance yields null while MediaDBInterface has no instance. The exception is thrown
        // and caught here only to log a not-initialized error, and null is returned.
        IMediaControl mediaControl = MediaControlLocalImpl.getInstance();
        if (mediaControl == null) {
            try {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
                mediaControl = null;
            }
        }
        return mediaControl;
    }

    @Override
    public IMediaDB getMediaDB() {
        // create database and scan media files (only once)
        if (!mIsInitMediaDB) {
            // Set before the work, so later calls skip straight to returning the database.
            mIsInitMediaDB = true;

            MediaDBInterface.getInstance();

            Calendar cal = Calendar.getInstance();
            // Example: last scan on day 45 and today day 46 starts a scan; both on day 46 starts
            // none.
            int day = cal.get(Calendar.DAY_OF_YEAR);

            long time = getPreferences().getLong("last_time_rescan_media_db", 0);
            // A stored time of 0 means no scan time has been recorded yet, so a scan starts at
            // once.
            if (time != 0) {
                cal.setTimeInMillis(time);
                if (cal.get(Calendar.DAY_OF_YEAR) != day) {
                    // start media scanner immediately
                    MediaScanBackgroundService.startMediaScanService(mContext, false);
                }
            } else {
                // start media scanner immediately
                MediaScanBackgroundService.startMediaScanService(mContext, false);
            }
        }

        return MediaDBInterface.getInstance();
    }

    @Override
    public String getName() {
        return mPlugin.getName();
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(App.get().getResources(), mPlugin.getIcon());
    }

    @Override
    public com.telvitor.plugin.Plugin getPluginId() {
        return com.telvitor.plugin.Plugin.LOCAL;
    }

    @Override
    public Class<?> getPreferencesActivity() {
        return AppPreferences.class;
    }

    @Override
    public IStreamCache getStreamCache() {
        if (sStreamCache == null) {
            sStreamCache = new StreamCacheImpl();
        }
        return sStreamCache;
    }

    /**
     * Initialize the plugin before connecting to the actual content provider
     */
    public void initPlugin(Activity activity) {
        // can be implemented in derived classes

    }

    public void onConnect(IMediaControl.IMediaStateChangedCallback mediaStateChangedCallback) {

        // call local impl to register the status callback
        MediaControlLocalImpl mediaControlLocal = MediaControlLocalImpl.getInstance();
        mediaControlLocal.onConnect(mediaStateChangedCallback);

        // Marked connected only after the callback has been registered on the shared control.
        mConnected = true;
    }

    @Override
    public void onDisconnect() {
        mConnected = false;

        MediaControlLocalImpl mediaControlLocal = MediaControlLocalImpl.getInstance();
        mediaControlLocal.onDisconnect();
    }

    @Override
    public void onDetach() {
        // close media databases and media control
        try {
            // The control is closed and unregistered first, then the database is synced and
            // closed, then the cache. If sync or close throws MediaDBException, the remaining
            // steps are skipped and the error is ignored.
            MediaControlLocalImpl.invalidate();
            MediaDBInterface.getInstance().sync();
            MediaDBInterface.close();
            if (sStreamCache != null) {
                sStreamCache.close();
            }
            sStreamCache = null;
        } catch (MediaDBException e) {
        }
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        List<NavigationDrawerView.DRAWER_ITEM> navigationItemsList = super.getDrawerItem(activity);
        // The storage entry goes to the top of the list, USB or local depending on the storage
        // type. Nothing is added when no storage is mounted.
        if (MediaStorage.get().isMounted()) {
            if (MediaStorage.get().isUsbStorage()) {
                navigationItemsList.add(0, NavigationDrawerView.DRAWER_ITEM.OPTIONS_STORAGE_USB);
            } else {
                navigationItemsList.add(0, NavigationDrawerView.DRAWER_ITEM.OPTIONS_STORAGE_LOCAL);
            }
        }
        return navigationItemsList;
    }

    @Override
    public boolean onClickDrawerItem(Activity activity, NavigationDrawerView.DRAWER_ITEM item) {
        if (activity != null) {
            // Both storage entries open the same chooser activity supplied by the UI module. Other
            // items, or a null activity, fall through to the base class.
            if (item == NavigationDrawerView.DRAWER_ITEM.OPTIONS_STORAGE_USB ||
                    item == NavigationDrawerView.DRAWER_ITEM.OPTIONS_STORAGE_LOCAL) {
                Class<?> activityClass = App.get().getAppUIModule().getChooserStorageActivityClass();
                Intent intent = new Intent(activity, activityClass);
                activity.startActivity(intent);
                return true;
            }
        }
        return super.onClickDrawerItem(activity, item);
    }

}
