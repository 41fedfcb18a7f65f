/*
 * Static helpers that write debug and error lines to the Android log, with a camera prefix on each
 * message.
 */
package com.telvitor.plugin.camera;

import android.util.Log;

import com.telvitor.utils.Logger;

class CameraLogger {

    private final static boolean DEBUG = Logger.DEBUG;

    static void logDebug(String tag, String message) {
        if (true || DEBUG) {
            Log.d(tag, "#camera " + message);
        }
    }

    static void logError(String tag, String message) {
        Log.e(tag, "#camera " + message);
    }

}
