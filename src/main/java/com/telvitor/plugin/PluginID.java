/*
 * Lists the known plugins. Each has a short name used for storage folders and a package name used
 * to look it up. getByPkg maps a package to its constant and falls back to LOCAL. Each constant
 * also creates and caches a files folder and a music cache folder through FileUtils, keyed by its
 * name and an optional user id. The change methods rebuild them for a user, and the getters create
 * a default folder on first use. Since enum constants are singletons, these folders are shared
 * across the whole process.
 */
package com.telvitor.plugin;

import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;

public enum PluginID implements Serializable {
    LOCAL("aalinq", "com.telvitor.plugin.local"),
    GMUSIC("glinq", "com.telvitor.plugin.gmusic"),
    TUNEIN("tunein", "com.telvitor.plugin.tunein"),
    TUNEINAM("tuneinam", "com.telvitor.plugin.tuneinam"),
    TUNEINFM("tuneinfm", "com.telvitor.plugin.tuneinfm"),
    SPOTIFY("spotify", "com.telvitor.plugin.spotify"),
    PODCASTS("podcasts", "com.telvitor.plugin.podcasts"),
    YOUTUBE("youtube", "com.telvitor.plugin.youtube"),
    FINDMYCAR("findmycar", "com.telvitor.plugin.findmycar"),
    A2DPSINK("a2dpsink", "com.telvitor.plugin.a2dpsink"),
    A2DPSINK2("a2dpsink2", "com.telvitor.plugin.a2dpsink2"),
    AOAP("aoap", "com.telvitor.plugin.aoap"),
    APPLE_IAP("apple_iap", "com.telvitor.plugin.apple_iap"),
    CARPLAY("carplay", "com.telvitor.plugin.carplay"),
    AAUTO("aauto", "com.telvitor.plugin.aauto"),
    REMOTECTRL("remotectrl", "com.telvitor.plugin.remotectrl"),
    PANDORA("pandora", "com.telvitor.plugin.pandora"),
    CAMERA("camera", "com.telvitor.plugin.camera"),
    AIRPLAY("airplay", "com.telvitor.plugin.airplay");

    /**
     * Enum serialization writes only the constant's name, so these cached folders are not carried
     * along with a serialized PluginID.
     */
    private File mCacheFolderMusic = null;
    private File mFilesFolderMusic = null;
    public String mName;
    public String mPackage;

    PluginID(String aName, String aPackage) {
        this.mName = aName;
        this.mPackage = aPackage;
    }

    public static PluginID getByPkg(final String aPackage) {
        // Empty means null or "". For example, getByPkg("com.telvitor.plugin.spotify") returns
        // SPOTIFY, while getByPkg("x") returns LOCAL.
        if (TextUtils.isEmpty(aPackage)) {
            return PluginID.LOCAL;
        } else {
            // Linear scan in declaration order with an exact, case-sensitive match.
            for (final PluginID plugin : PluginID.values()) {
                if (aPackage.equals(plugin.mPackage)) {
                    return plugin;
                }
            }
        }
        return PluginID.LOCAL;
    }

    public void changeFilesFolder(final String aUserId) {
        // App.get() supplies the Context, so this needs the application object to exist.
        mFilesFolderMusic = FileUtils.createDefaultFilesDir(App.get(), getName(), aUserId, "files");
    }

    public void changeMusicCacheFolder(final String aUserId) {
        mCacheFolderMusic = FileUtils.createDefaultCacheDir(App.get(), getName(), aUserId, "music");
    }

    public File getFilesFolder() {
        if (mFilesFolderMusic == null) {
            // Only the first call creates the folder, with no user id. Later calls return the
            // cached File without checking that it still exists.
            changeFilesFolder(null);
        }
        return mFilesFolderMusic;
    }

    public File getMusicFolder() {
        if (mCacheFolderMusic == null) {
            changeMusicCacheFolder(null);
        } else if (!mCacheFolderMusic.exists()) {
            // Recreates a cached folder that was deleted. A failure is swallowed, so the returned
            // File may not exist.
            try {
                FileUtils.createFolderIfNotExists(mCacheFolderMusic);
            } catch (FileNotFoundException e) {
                // a folder that cannot be created is ignored here
            }
        }
        return mCacheFolderMusic;
    }

    public String getName() {
        return mName;
    }

    public String getPackage() {
        return mPackage;
    }
}
