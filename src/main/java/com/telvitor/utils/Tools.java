/*
 * Writes the app version name, the Android release, and the device model with its build
 * incremental to the info log under the "Tools" tag.
 */
package com.telvitor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Tools {

    private final static String TAG = "Tools";

    public static void logVersion(Context context) {
        String version = "";
        try {
            // A missing package leaves the version as the empty string.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        Logger.i(TAG, "App Version: " + version);
        Logger.i(TAG, "Android: " + Build.VERSION.RELEASE);
        Logger.i(TAG, "Model: " + Build.MODEL + "; " + Build.VERSION.INCREMENTAL);
    }
}
