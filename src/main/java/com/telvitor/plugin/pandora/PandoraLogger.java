/*
 * Static helpers that prefix every message with "#pandora" and hand it to Logger at the matching
 * level. String.format with Locale.US is applied only when arguments are given, so a message with
 * a literal % and no arguments passes through untouched. The three exception helpers print the
 * stack trace instead of going through Logger.
 */
package com.telvitor.plugin.pandora;

import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.exceptions.PandoraException;
import com.telvitor.utils.Logger;

import java.util.Locale;

public class PandoraLogger {

    /**
     * For example, logDebug("Cache", "id %d", 7) logs "#pandora id 7" under the tag "Cache".
     */
    public static void logDebug(String tag, String message, Object... params) {
        Logger.d(tag, "#pandora " + ((params.length > 0) ?
                String.format(Locale.US, message, params) : message));
    }

    public static void logError(String tag, String message, Object... params) {
        Logger.e(tag, "#pandora " + ((params.length > 0) ?
                String.format(Locale.US, message, params) : message));
    }

    public static void logInfo(String tag, String message, Object... params) {
        Logger.i(tag, "#pandora " + ((params.length > 0) ?
                String.format(Locale.US, message, params) : message));
    }

    public static void logVerbose(String tag, String message, Object... params) {
        Logger.v(tag, "#pandora " + ((params.length > 0) ?
                String.format(Locale.US, message, params) : message));
    }

    public static void logWarning(String tag, String message, Object... params) {
        Logger.w(tag, "#pandora " + ((params.length > 0) ?
                String.format(Locale.US, message, params) : message));
    }

    public static void logMediaDbException(MediaDBException ex) {
        ex.printStackTrace();
    }

    public static void logThrowable(Throwable ex) {
        ex.printStackTrace();
    }

    public static void logPandoraException(PandoraException ex) {
        ex.printStackTrace();
    }
}
