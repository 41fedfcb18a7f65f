/*
 * Enumerates the known plugins, pairing each with a short name and a package string. getByPkg maps
 * a package back to its constant and falls back to LOCAL. Each constant also keeps lazily created
 * music and artwork cache folders, built under the plugin's short name. Because enum constants are
 * single instances, these folders are shared by every user of a constant for the life of the
 * process.
 */
package com.telvitor.plugin;

import android.text.TextUtils;

import com.telvitor.core.player.utils.FileUtils;

import java.io.File;
import java.io.Serializable;

public enum Plugin implements Serializable {
    LOCAL("aalinq", "com.telvitor.plugin.local"),
    GMUSIC("glinq", "com.telvitor.plugin.gmusic"),
    TUNEIN("tunein", "com.telvitor.plugin.tunein"),
    SPOTIFY("spotify", "com.telvitor.plugin.spotify"),
    FINDMYCAR("findmycar", "com.telvitor.plugin.findmycar"),
    A2DPSINK("a2dpsink", "com.telvitor.plugin.a2dpsink"),
    CARPLAY("carplay", "com.telvitor.plugin.carplay");

    public String mPackage;
    public String mName;
    /**
     * Null until set; the getters below fill them on first use from the default cache location.
     */
    private File mCacheFolderMusic = null;
    private File mCacheFolderArtWork = null;

    Plugin(String pName, String pPackage) {
        mName = pName;
        mPackage = pPackage;
    }

    public static Plugin getByPkg(String packageName) {
        // Null or empty input, and input matching no package, both return LOCAL; e.g.
        // "com.telvitor.plugin.tunein" gives TUNEIN, while "x" gives LOCAL.
        Plugin result = LOCAL;

        if (!TextUtils.isEmpty(packageName)) {
            for (final Plugin p : values()) {
                if (packageName.equals(p.mPackage)) {
                    result = p;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Change cover folder.
     */
    public void changeCoverFolder(String pathForCache) {
        mCacheFolderArtWork = FileUtils.createDefaultCacheDir(getName(), pathForCache, "artwork2");
    }

    /**
     * Change music folder; without a parent directory the default cache
     * location is used and the cover folder is changed too.
     */
    public void changeMusicCacheFolder(File parentCacheDir, String subfolder) {
        // A null parent uses the default-location overload, which also resets the cover folder; a
        // non-null parent leaves the cover folder unchanged.
        if (parentCacheDir == null) {
            changeMusicCacheFolder(subfolder);
        } else {
            // The path is parent/name/subfolder/music, e.g. parent /c, TUNEIN and "a" give
            // /c/tunein/a/music.
            File folder = new File(parentCacheDir, getName());

            folder = new File(folder, subfolder);
            folder = new File(folder, "music");

            // If the folder neither exists nor can be created, the previous value is kept, which
            // may still be null.
            if (folder.exists() || folder.mkdirs()) {
                mCacheFolderMusic = folder;
            }
        }
    }

    /**
     * Change music & cover folders in the default cache location.
     */
    public void changeMusicCacheFolder(String pathForCache) {
        mCacheFolderMusic = FileUtils.createDefaultCacheDir(getName(), pathForCache, "music");

        changeCoverFolder(pathForCache);
    }

    public File getCoverFolder() {
        // A null folder is retried on each call, so if the helper returns null every call tries
        // again.
        if (mCacheFolderArtWork == null) {
            changeCoverFolder(null);
        }

        return mCacheFolderArtWork;
    }

    public File getMusicFolder() {
        // Initialising the music folder this way also resets the cover folder to the default with
        // a null path, replacing any custom cover folder.
        if (mCacheFolderMusic == null) {
            changeMusicCacheFolder(null);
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
