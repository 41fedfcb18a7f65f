/*
 * Holds the plugin's music folder and a "records" folder inside it as static fields, which stay
 * null until init fills them.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.plugin.Plugin;

import java.io.File;

public class Paths {

    public static File musicDir = null;
    public static File recordsDir = null;

    public static File getMusicDir() {
        return musicDir;
    }

    public static File getRecordsDir() {
        return recordsDir;
    }

    /**
     * Must run before anything calls getRecordsDir. It creates the records folder, along with any
     * missing parents, when it does not exist yet.
     */
    public static void init() {
        musicDir = Plugin.TUNEIN.getMusicFolder();
        recordsDir = new File(musicDir, "records");
        if (!recordsDir.exists())
            recordsDir.mkdirs();
    }
}
