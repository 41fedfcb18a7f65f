/*
 * Maps a media source package to a small index and derives that package from a broadcast Intent.
 */
package com.telvitor.plugin.remotectrl;

import android.content.Intent;

class Utils {
    static int getSourceIndex(final String sourcePackage){
        // Null or empty input gives -1; the checks use contains, so any package string holding one
        // of the known names matches, and the first match wins.
        if (null != sourcePackage && !sourcePackage.isEmpty()) {
            if(sourcePackage.contains("com.google.android.music")) {
                // Google Play Music.
                return 0;
            } else if(sourcePackage.contains("com.telvitor.dashlinq")){
                return 1;
            } else if(sourcePackage.contains("com.maxmpz.audioplayer")){
                // Poweramp.
                return 2;
            }
        }
        return -1;
    }

    static String getSourcePackage(Intent intent) {
        // Sources are tried in order: action text, then presence of a container extra, then a
        // source extra, then an app-package extra; the first hit wins, and a null action or no hit
        // gives null.
        String action = intent.getAction();
        if(null == action) return null;
        if (action.contains("com.telvitor.dashlinq.player")) {
            return "com.telvitor.dashlinq";
        } else {
            if(intent.hasExtra("currentContainerExtId")){
                // Source Google Play Music.
                return "com.google.android.music";
            }
            String source = intent.getStringExtra("com.maxmpz.audioplayer.source");
            if(null != source) {
                // Source Poweramp.
                return source;
            }
            String appPackage = intent.getStringExtra("app-package");
            if(null != appPackage) {
                return appPackage;
            }
        }
        return null;
    }
}
