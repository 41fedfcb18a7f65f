/*
 * Writes debug and error messages to the Android log under the caller's tag, prefixing each with
 * "#AirPlay" so the plugin's lines can be filtered together.
 */
package com.telvitor.plugin.airplay;

import android.util.Log;

import com.telvitor.utils.Logger;

class AirPlayLogger {

    private static final boolean DEBUG = Logger.DEBUG;

    static void debug(String tag, String message) {
        Log.d(tag, "#AirPlay " + message);
    }

    static void error(String tag, String message) {
        Log.e(tag, "#AirPlay " + message);
    }

}
