/*
 * Forwards debug, info, error and verbose messages to the shared Logger at the matching level,
 * putting a fixed Spotify prefix in front of each message.
 */
package com.telvitor.plugin.spotify.utils;

import com.telvitor.utils.Logger;

public class SpotifyLogger {

    private final static String PREFIX = "#spotify ";

    public static void debug(String tag, String s) {
        Logger.d(tag, PREFIX + s);
    }

    public static void info(String tag, String s) {
        Logger.i(tag, PREFIX + s);
    }

    public static void error(String tag, String s) {
        Logger.e(tag, PREFIX + s);
    }

    public static void verbose(String tag, String s) {
        Logger.v(tag, PREFIX + s);
    }
}
