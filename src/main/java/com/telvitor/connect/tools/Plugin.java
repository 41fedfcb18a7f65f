/*
 * Fixed set of known plugins, each with a short name and an app package. Lookups by name or
 * package fall back to LOCAL for empty or unmatched input. Each constant also holds its own music
 * and artwork cache folders, which FileUtils creates on first access. Enum constants are single
 * instances, so a folder change is seen by every caller in the process.
 */
package com.telvitor.connect.tools;

import android.text.TextUtils;

import com.telvitor.core.player.utils.FileUtils;

import java.io.File;
import java.io.Serializable;

public enum Plugin implements Serializable {
    LOCAL("aalinq", "com.telvitor.aalinq"),
    GMUSIC("glinq", "com.telvitor.glinq"),
    TUNEIN("tunein", "com.telvitor.tunein"),
    SPOTIFY("spotify", "com.telvitor.spotify"),
    FINDMYCAR("findmycar", "com.telvitor.findmycar"),
    A2DPSINK("a2dpsink", "com.telvitor.a2dpsink");

    public String mName;
    public String mPkg;

    private Plugin(String name, String pkg) {
        mName = name;
        mPkg = pkg;
    }

    public String getName() {
        return mName;
    }


    /**
     * Null until a getter or a change method sets them.
     */
    private File mCacheFolderMusic = null;
    private File mCacheFolderArtWork = null;


    /**
     * Exact, case-sensitive match on the short name: "tunein" gives TUNEIN, while "TuneIn", null
     * or "" give LOCAL.
     */
    public final static Plugin getPluginByName(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (Plugin plugin : Plugin.values()) {
                if (name.equals(plugin.getName()))
                    return plugin;
            }
            return LOCAL;
        }
        return LOCAL;
    }

    public final static Plugin getByPkg(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            for (Plugin plugin : Plugin.values()) {
                if (pkg.equals(plugin.mPkg))
                    return plugin;
            }
            return LOCAL;
        }
        return LOCAL;
    }

    /**
     * Also moves the artwork folder to the same suffix, so the two stay in step.
     */
    public void changeMusicCacheFolder(String suffix) {
        mCacheFolderMusic = FileUtils.createDefaultCacheDir(getName(), suffix, "music");
        changeCoverFolder(suffix);
    }

    public void changeCoverFolder(String suffix) {
        mCacheFolderArtWork = FileUtils.createDefaultCacheDir(getName(), suffix, "artwork2");
    }

    public File getMusicFolder() {
        if (mCacheFolderMusic == null) {
            changeMusicCacheFolder(null);
        }
        return mCacheFolderMusic;
    }

    public File getCoverFolder() {
        if (mCacheFolderArtWork == null) {
            changeCoverFolder(null);
        }
        return mCacheFolderArtWork;
    }

    public String getFilePathAppCapabilities() {
        // For TUNEIN on a system with '/' as separator this gives plugin_capabilities/tunein.xml,
        // a relative path.
        return "plugin_capabilities" + File.separator + getName() + ".xml";
    }

    /**
     * Builds parentDir/name/subPath/music and keeps the old folder if mkdirs fails. Unlike the
     * one-argument form, it leaves the artwork folder alone. A null parentDir falls back to that
     * form, which does move the artwork folder.
     */
    public void changeMusicCacheFolder(File parentDir, String subPath) {
        if (parentDir == null)
            changeMusicCacheFolder(subPath);
        else {
            File folder = new File(parentDir, getName());
            folder = new File(folder, subPath);
            folder = new File(folder, "music");
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    return;
                }
            }
            mCacheFolderMusic = folder;
        }
    }
}
