/*
 * Prefixes every message with "#a2dpsink2" and forwards it to Logger at debug, info or error
 * level; debugEnabled mirrors Logger.DEBUG.
 */
package com.telvitor.plugin.a2dpsink2;

import com.telvitor.utils.Logger;

class RemoteControllerLogger {
    static final boolean debugEnabled = Logger.DEBUG;

    static void logDebug(String tag, String message) {
        Logger.d(tag, "#a2dpsink2 " + message);
    }

    static void logInfo(String tag, String message) {
        Logger.i(tag, "#a2dpsink2 " + message);
    }

    static void logError(String tag, String message) {
        Logger.e(tag, "#a2dpsink2 " + message);
    }
}
