/*
 * Forwards debug, error and warning messages to the shared Logger, prefixing each with "#spotify"
 * so plugin output can be filtered.
 */
package com.telvitor.plugin.spotify;

import com.telvitor.utils.Logger;

public class SpotifyLogger {
    public static void d(String tag, String message) {
        Logger.d(tag, "#spotify " + message);
    }
    public static void e(String tag, String message) {
        Logger.e(tag, "#spotify " + message);
    }

    public static void w(String tag, String message) {
        Logger.w(tag, "#spotify " + message);
    }
}
