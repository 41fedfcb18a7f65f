/*
 * Static wrappers over the app Logger for four levels, each prefixing the message with "#youtube
 * ". String.format with Locale.US runs only when arguments are given, so a message passed without
 * arguments is logged as is, even if it contains "%".
 */
package com.telvitor.plugin.youtube;

import com.telvitor.utils.Logger;

import java.util.Locale;

public class YoutubeLogger {

    public static void debug(String module, String message, Object... args) {
        Logger.d(module, "#youtube " +  (args.length > 0 ? String.format(Locale.US, message, args) : message));
    }

    public static void error(String module, String error, Object... args) {
        Logger.e(module, "#youtube " + (args.length > 0 ? String.format(Locale.US, error, args) : error));
    }

    public static void warn(String module, String message, Object... args) {
        Logger.w(module, "#youtube " + (args.length > 0 ? String.format(Locale.US, message, args) : message));
    }

    public static void info(String module, String message, Object... args) {
        Logger.i(module, "#youtube " + (args.length > 0 ? String.format(Locale.US, message, args) : message));
    }
}
