/*
 * Wraps the platform logger so that messages-plugin lines carry a tag: debug lines add "#messages.
 * " and error and warning lines add "#messages ".
 */
package com.telvitor.dashlinq.uiplugin.messages;

import com.telvitor.utils.Logger;

public class MessagesLogger {

    private static final String PREFIX = "#messages. ";

    public static void d(String tag, String text) {
        Logger.d(tag, PREFIX + text);
    }

    public static void e(String tag, String text) {
        Logger.e(tag, "#messages " + text);
    }

    public static void w(String tag, String text) {
        Logger.w(tag, "#messages " + text);
    }

}
