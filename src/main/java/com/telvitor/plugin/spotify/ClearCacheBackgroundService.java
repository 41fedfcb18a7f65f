/*
 * Trims the album cover art cache from a background intent service. When started, it measures the
 * cache folder recursively. Only when the folder holds more than 100 MiB (1024 * 1024 * 100 =
 * 104,857,600 bytes) does it walk the tree and delete files last modified more than three days
 * ago.
 */
package com.telvitor.plugin.spotify;

import android.content.Context;
import android.content.Intent;

import com.telvitor.core.player.service.BaseIntentService;
import com.telvitor.db.IMediaDB;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ClearCacheBackgroundService extends BaseIntentService {

    public static final String TAG = ClearCacheBackgroundService.class.getSimpleName();


    public ClearCacheBackgroundService() {
        super(TAG);
    }

    /**
     * Builds an explicit intent so the system starts this service class; PlayerPlugin.initPlugin
     * calls this.
     */
    public static void startClearCacheService(Context context) {
        Intent i = new Intent();
        i.setClass(context, ClearCacheBackgroundService.class);

        context.startService(i);
    }


    @Override
    protected void onHandleIntent(Intent workIntent) {
        super.onHandleIntent(workIntent);

        File cacheFolder = new File(getCachePath());
        if (cacheFolder.exists() && folderSize(cacheFolder) > 1024 * 1024 * 100) {
            deleteOldFiles(cacheFolder);
        }
    }


    private String getCachePath() {
        return com.telvitor.plugin.Plugin.SPOTIFY.getCoverFolder().getAbsolutePath()
                + File.separator
                + "artCover"
                + File.separator
                + IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS.toString();
    }


    /**
     * Sums file lengths depth-first, recursing into subfolders so nested directories count toward
     * the total.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }


    /**
     * Recurses through folders and deletes only plain files older than three days (3 * 86,400,000
     * ms). Directories themselves stay in place, even when emptied.
     */
    private void deleteOldFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File child : files) {
                    deleteOldFiles(child);
                }
            }
        } else {
            if (file.lastModified() < (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))) {
                file.delete();
            }
        }
    }

}
