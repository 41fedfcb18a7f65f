/*
 * Holds the folder layout one plugin activation works with: a music folder, a cache folder, the
 * app's internal cache directory, and two record folders derived from the music folder and the
 * app's external files directory.
 */
package com.telvitor.plugin.tunein;

import android.content.Context;

import java.io.File;

public final class Paths {
    private final File musicFolder, cacheFolder;
    private final File[] recordFolders;
    private final File internalCacheDir;

    Paths(Context context, File musicFolder, File cacheFolder) {
        this.musicFolder = musicFolder;
        // The records subfolder of the music folder comes first and the external files one second;
        // if getExternalFilesDir returns null, File treats the name as a relative path.
        recordFolders = new File[]{
                new File(this.musicFolder, "records"),
                new File(context.getExternalFilesDir(null), "webradio_records"),
        };
        internalCacheDir = context.getCacheDir();
        this.cacheFolder = cacheFolder;
    }

    public File getInternalCacheDir() {
        return internalCacheDir;
    }

    public File getMusicFolder() {
        return musicFolder;
    }

    public File[] getRecordFolders() {
        return recordFolders;
    }

    public File getCacheFolder() {
        return cacheFolder;
    }
}
