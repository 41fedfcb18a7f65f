/*
 * Static helpers that write debug and error lines to the Android log under the caller's tag, each
 * prefixed "#aoap ".
 */
package com.telvitor.plugin.aoap;

import android.util.Log;

import com.telvitor.utils.Logger;

class AOAPLogger {
    static {
        if (Logger.DEBUG) {

        }
    }

    static void info(String TAG, String message) {
        Log.d(TAG, "#aoap " + message);
    }

    static void error(String TAG, String message) {
        Log.e(TAG, "#aoap " + message);
    }

}
