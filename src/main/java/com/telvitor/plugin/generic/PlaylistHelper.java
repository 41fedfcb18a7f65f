/*
 * Builds the playlist folder for one plugin and account under the app's files directory, and
 * creates it if needed.
 */
package com.telvitor.plugin.generic;

import android.content.Context;
import android.text.TextUtils;

import com.telvitor.utils.FileUtils;

import java.io.File;

public class PlaylistHelper {

    /**
     * The path is <app dir>/playlist/default/<pluginName>/<accountName>, plus /<deviceId> only
     * when deviceId is non-empty, so null and "" give the same folder.
     */
    public static File getPlaylistDirectory(Context context, String pluginName, String accountName, String deviceId) {
        File appFilesDir = FileUtils.getAppDirectory(context);
        File playlistDir = new File(appFilesDir, "playlist");
        playlistDir = new File(playlistDir, "default");
        playlistDir = new File(playlistDir, pluginName);
        playlistDir = new File(playlistDir, accountName);
        if (!TextUtils.isEmpty(deviceId)) {
            playlistDir = new File(playlistDir, deviceId);
        }
        if (!playlistDir.exists()) {
            // The result of mkdirs is ignored, so the returned folder may not exist if it could
            // not be created.
            playlistDir.mkdirs();
        }
        return playlistDir;
    }
}
