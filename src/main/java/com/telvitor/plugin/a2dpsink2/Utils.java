/*
 * Maps media intents and package names to known music players. getSourcePackage derives a package
 * name from a broadcast intent, and getPlayerId turns a package name into a small numeric player
 * id.
 */
package com.telvitor.plugin.a2dpsink2;

import android.content.Intent;

/**
 * This class is used to get media app related information
 */
class Utils {

    /**
     * @param packageName The package name currently playing music
     * @return an ID for a known player package, or -1 if the package is unknown
     */
    static int getPlayerId(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return -1;
        }
        // Matching uses contains, so any name holding one of these strings matches, and the first
        // match in this order wins.
        if (packageName.contains("com.google.android.music")) {
            return 0;
        } else if (packageName.contains("com.telvitor.dashlinq")) {
            return 1;
        } else if (packageName.contains("com.maxmpz.audioplayer")) {
            return 2;
        } else if (packageName.contains("com.android.bluetooth")) {
            return 3;
        } else {
            // unknown package
            return -1;
        }

    }

    /**
     * The intent must not be null. Checks run in order: an action containing the dashlinq player
     * string, then a currentContainerExtId extra, then a source string extra.
     */
    static String getSourcePackage(Intent intent) {
        String action = intent.getAction();
        // With no action the result is null, even if the extras would otherwise match.
        if(action == null)
            return null;
        if (action.contains("com.telvitor.dashlinq.player")) {
            return "com.telvitor.dashlinq";
        } else if (intent.hasExtra("currentContainerExtId")) {
            return "com.google.android.music";
        }
        // Whatever string the player put in this extra is returned as is; without the extra the
        // result is null.
        String source = intent.getStringExtra("com.maxmpz.audioplayer.source");
        if (source != null) {
            return source;
        } else {
            return null;
        }
    }
}
