/*
 * Runs the local media scan as a queued service request. When the media database is ready, it
 * posts SCAN_START, optionally rescans source paths, parses playlists into the database, records
 * the scan time and posts SCAN_STOP. startMediaScanService is the entry point: it refreshes media
 * state first and tags the intent when a full rescan is wanted. A static flag mirrors whether a
 * scan is running, for callers of isScanning.
 */
package com.telvitor.plugin.local;

import android.content.Context;
import android.content.Intent;

import com.telvitor.core.player.App;
import com.telvitor.core.player.service.BaseIntentService;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.generic.interfaces.LocalMediaControl;
import com.telvitor.plugin.local.impl.LocalPluginPreferences;
import com.telvitor.plugin.local.impl.MediaDBInterface;
import com.telvitor.plugin.local.util.playlist.MediaDBParsePlaylist;
import com.telvitor.utils.Logger;

import java.util.Calendar;

/**
 * This class scans the media into the local database in a background thread.
 */
public class MediaScanBackgroundService extends BaseIntentService {
    public static final String TAG = "MediaScanBackgroundService";

    private static final String NEED_RESCAN = "local.action.NEED_RESCAN";

    /**
     * Set true right after SCAN_START and false after SCAN_STOP. It stays false when the database
     * is not ready.
     */
    private static boolean mIsScanning = false;

    public MediaScanBackgroundService() {
        super("MediaScanBackgroundService");

        // get access to internal preference store (plugin specific parameters)
        mPluginPreferences = App.getPlayerManager().getPreferences();

    }

    public static boolean isScanning() {
        return mIsScanning;
    }

    public static void startMediaScanService(Context context, boolean needRescan) {
        LocalMediaControl localMediaControl =
                (LocalMediaControl) App.getPlayerManager().getMediaControl();
        localMediaControl.refreshMediaState();

        // start media scanner immediately
        Intent intent = new Intent();
        intent.setClass(context, MediaScanBackgroundService.class);
        // Without the NEED_RESCAN action, the service rescans only if the scanned flag in
        // preferences is still false.
        if (needRescan) {
            intent.setAction(NEED_RESCAN);
        }
        context.startService(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // scanner has low priority
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        if (Logger.DEBUG) Logger.m(TAG, "onHandleIntent= " + intent);

        // check state of the database
        IMediaDB mediaDB = App.getPlayerManager().getMediaDB();
        if ((mediaDB == null)
                || !mediaDB.isReady())
        {
            // Returning here skips both scan events and leaves the scan-time preference unchanged.
            return;
        }

        EventBusManager.AppEvent appEvent = new EventBusManager.AppEvent(EventBusManager.EventType.SCAN_START);
        EventBusManager.postMessageByBus(appEvent);
        mIsScanning = true;

        boolean isScanned = mPluginPreferences.getBoolean(LocalPluginPreferences.IS_SCANNED_KEY, false);
        String action = "";
        if (intent.getAction() != null) {
            action = intent.getAction();
        }

        try {
            // scan for new or changed files in source paths
            MediaDBInterface.reInit();
            // A full rescan happens on the first run, when no scanned flag exists yet, or when
            // requested through NEED_RESCAN. Otherwise only reInit and playlist parsing run.
            if (!isScanned || action == NEED_RESCAN) {
                if (Logger.DEBUG) Logger.d(TAG, "Begin scan.");
                MediaDBInterface.rescan();
                if (Logger.DEBUG) Logger.d(TAG, "End scan.");
            }

            // parse all play list files and store into DB
            MediaDBParsePlaylist.getInstance().parsePlayListsAndSaveIntoMediaDB();
            // Set only after playlist parsing succeeds. A MediaDBException leaves the flag as it
            // was, so a never-completed scan is retried in full next time.
            mPluginPreferences.putBoolean(LocalPluginPreferences.IS_SCANNED_KEY, true);

        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        // Written even after a failure. PlayerPlugin.getMediaDB compares this time's day of year
        // with today's to decide whether to start another scan.
        mPluginPreferences.putLong("last_time_rescan_media_db", Calendar.getInstance().getTimeInMillis());

        appEvent = new EventBusManager.AppEvent(EventBusManager.EventType.SCAN_STOP);
        EventBusManager.postMessageByBus(appEvent);
        mIsScanning = false;
    }

}
