/*
 * Wraps Logger, prefixing each message with "#podcasts " and applying String.format with Locale.US
 * only when arguments are given, so an argument-free message containing "%" is logged verbatim.
 */
package com.telvitor.plugin.podcasts;

import com.telvitor.utils.Logger;

import java.util.Locale;

public final class PodcastsLogger {
    public static void logDebug(String TAG, String log, Object... args) {
        if (args.length > 0) {
            log = String.format(Locale.US, log, args);
        }
        Logger.d(TAG, "#podcasts " + log);
    }

    public static void logError(String TAG, String log, Object... args) {
        if (args.length > 0) {
            log = String.format(Locale.US, log, args);
        }
        Logger.e(TAG, "#podcasts " + log);
    }
}
