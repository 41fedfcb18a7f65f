/*
 * Thin wrappers over Logger's debug, error and warning calls that prefix every message with
 * "#tunein " so plugin lines can be filtered.
 */
package com.telvitor.plugin.tunein;

import com.telvitor.utils.Logger;

public class TuneinLogger {

    public static void debug(String TAG, String message) {
        Logger.d(TAG, "#tunein " + message);
    }

    public static void error(String TAG, String message) {
        Logger.e(TAG, "#tunein " + message);
    }

    public static void warn(String TAG, String message) {
        Logger.w(TAG, "#tunein " + message);
    }
}
