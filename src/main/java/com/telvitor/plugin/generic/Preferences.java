/*
 * Reads and stores the "media_path" plugin preference. When that path is missing or unreadable, it
 * falls back to a Music folder found under the default media directory. getMusicDirectory supplies
 * this fallback for the other methods, and getMediaPath both reads the stored value and repairs
 * it.
 */
package com.telvitor.plugin.generic;

import android.text.TextUtils;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.utils.FileUtils;

import java.io.File;

public class Preferences {

    /**
     * Returns the media directory itself if it is named Music, ignoring case. Otherwise it returns
     * the first readable subdirectory named Music, in listFiles order, and falls back to the media
     * directory when there is none or the listing is null.
     */
    public static File getMusicDirectory() {
        File musicDir;

        File defaultMediaDir = FileUtils.getDefaultMediaDir();
        if ("Music".equalsIgnoreCase(defaultMediaDir.getName())) {
            musicDir = defaultMediaDir;
        } else {
            musicDir = defaultMediaDir;
            File[] files = defaultMediaDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists() && file.isDirectory()) {
                        if ("Music".equalsIgnoreCase(file.getName())) {
                            if (file.canRead()) {
                                musicDir = file;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return musicDir;
    }

    public static boolean isMediaPathEmpty(PluginPreferences preferences) {
        return TextUtils.isEmpty(preferences.getString("media_path", null));
    }

    public static boolean isMediaPathDefault(PluginPreferences preferences) {
        String mediaPath = preferences.getString("media_path", null);
        String defaultPath = getMusicDirectory().getAbsolutePath();
        // This is an exact string match, so a trailing slash or different letter case counts as
        // not default.
        return mediaPath != null && mediaPath.equals(defaultPath);
    }

    public static String getMediaPath(PluginPreferences preferences) {
        String folder = preferences.getString("media_path", null);
        if (!TextUtils.isEmpty(folder)) {
            File dir = new File(folder);
            if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                return folder; //nothing is changed
            }
        }

        // The fallback is written back, so the next call finds a valid stored path and returns it
        // directly.
        folder = getMusicDirectory().getAbsolutePath();
        preferences.applyString("media_path", folder);
        return folder;
    }

    public static void setMediaPath(PluginPreferences preferences, String folder) {
        // Null resets the path to the Music folder. An empty string is stored as given, and
        // isMediaPathEmpty then reports true.
        if (folder == null) {
            folder = getMusicDirectory().getAbsolutePath();
        }
        preferences.applyString("media_path", folder);
    }
}
