/*
 * Tags messages with "#a2dpsink" and forwards them to the shared debug logger.
 */
package com.telvitor.plugin.a2dpsink;

import com.telvitor.utils.Logger;

class A2dpsinkLogger {

    final static boolean debug = Logger.DEBUG;

    static void log(String tag, String msg) {
        Logger.d(tag, "#a2dpsink " + msg);
    }
}
