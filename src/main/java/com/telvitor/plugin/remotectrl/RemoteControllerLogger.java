/*
 * Prefixes each message with "#remotectrl " before passing it to Logger at debug, error or info
 * level; callers check enabled, which mirrors Logger.DEBUG.
 */
package com.telvitor.plugin.remotectrl;

import com.telvitor.utils.Logger;

class RemoteControllerLogger {
    static final boolean enabled = Logger.DEBUG;

    static void logDebug(String tag, String message) {
        Logger.d(tag, "#remotectrl " + message);
    }

    static void logError(String tag, String message) {
        Logger.e(tag, "#remotectrl " + message);
    }

    static void logInfo(String tag, String message) {
        Logger.i(tag, "#remotectrl " + message);
    }
}
