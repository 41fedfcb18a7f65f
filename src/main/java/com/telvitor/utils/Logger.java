/*
 * Every public method funnels into log, which drops lines below WARN while DEBUG is off, appends
 * any throwable's stack trace, and writes the same text to logcat and FileLogger. Helpers turn
 * intents, bundles, byte arrays and stack traces into log text. A small timer shares static start,
 * step and text fields: startTimerLog resets them, each addedWhileIntermediateStep appends a lap,
 * and printWorkTime logs the result. None of the timer state is synchronized, so one thread should
 * drive it at a time.
 */
package com.telvitor.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's log: android.util.Log plus a copy of each line for FileLogger (which writes only once
 * it is enabled). Verbose, debug and info lines appear only while DEBUG is set; warnings and
 * errors always. Calls without a tag are tagged with the calling class.
 */
public class Logger {
    /**
     * Public and mutable, so other code can toggle it directly as well as through
     * setLoggingEnabled.
     */
    public static boolean DEBUG = false;

    private static long sTimerStart;
    private static long sTimerStep;
    private static final StringBuilder sTimerLog = new StringBuilder();

    public static void setLoggingEnabled(boolean enabled) {
        DEBUG = enabled;
    }

    private static void log(int priority, String tag, String msg, Throwable t) {
        // WARN and ERROR have higher priority values than VERBOSE, DEBUG and INFO, so only those
        // three are filtered.
        if (priority < Log.WARN && !DEBUG) {
            return;
        }
        if (t != null) {
            // The stack trace is added before both writes, so the file copy gets it too.
            msg = msg + '\n' + Log.getStackTraceString(t);
        }
        // String.valueOf turns a null message into "null" for logcat; FileLogger receives msg
        // unchanged.
        Log.println(priority, tag, String.valueOf(msg));
        FileLogger.logToFile(tag, msg);
    }

    /** Simple name of the class that called Logger, for calls without a tag. */
    private static String callerTag() {
        // The first frame outside Logger is the caller, e.g. a call from
        // com.telvitor.utils.MarketUtils is tagged MarketUtils; an inner or anonymous class keeps
        // its $ suffix.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Logger.class.getName())) {
                final String name = element.getClassName();
                return name.substring(name.lastIndexOf('.') + 1);
            }
        }
        // Reached only if every frame is inside Logger.
        return "Logger";
    }

    public static void v(String msg) { log(Log.VERBOSE, callerTag(), msg, null); }
    public static void d(String msg) { log(Log.DEBUG, callerTag(), msg, null); }
    public static void i(String msg) { log(Log.INFO, callerTag(), msg, null); }
    public static void w(String msg) { log(Log.WARN, callerTag(), msg, null); }
    public static void e(String msg) { log(Log.ERROR, callerTag(), msg, null); }

    public static void v(String tag, String msg) { log(Log.VERBOSE, tag, msg, null); }
    public static void d(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }
    public static void i(String tag, String msg) { log(Log.INFO, tag, msg, null); }
    public static void w(String tag, String msg) { log(Log.WARN, tag, msg, null); }
    public static void e(String tag, String msg) { log(Log.ERROR, tag, msg, null); }

    public static void e(String msg, Throwable t) { log(Log.ERROR, callerTag(), msg, t); }

    public static void v(String tag, String msg, Throwable t) { log(Log.VERBOSE, tag, msg, t); }
    public static void w(String tag, String msg, Throwable t) { log(Log.WARN, tag, msg, t); }
    public static void e(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }

    /** Debug line behind a second, local switch. */
    public static void d(String tag, String msg, boolean enabled) {
        if (enabled) {
            d(tag, msg);
        }
    }

    /** Lifecycle marks (onCreate, onBind, onDestroy ...). */
    public static void m(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }

    public static void li(String tag, String msg) { log(Log.INFO, tag, msg, null); }

    /** The intent's own toString followed by its extras. */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "null";
        }
        return intent.toString() + " extras=" + bundleToString(intent.getExtras());
    }

    public static void printIntent(String tag, Intent intent) {
        d(tag, intentToString(intent));
    }

    /** Keys and values in the bundle's order, e.g. "Bundle{a=1, b=null}". */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("Bundle{");
        for (String key : bundle.keySet()) {
            // A length of 7 is just "Bundle{", so a separator goes before every entry but the
            // first.
            if (sb.length() > 7) {
                sb.append(", ");
            }
            // Values are read untyped and printed through their toString.
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    public static void printBundle(String tag, Bundle bundle) {
        d(tag, bundleToString(bundle));
    }

    /** Upper-case hex of all bytes, no separator: {1, -1} gives "01FF". Null gives "null". */
    public static String bytesToHex(byte[] bytes) {
        return bytes == null ? "null" : bytesToHex(bytes, bytes.length);
    }

    /** Hex of at most the first max bytes. */
    public static String bytesToHex(byte[] bytes, int max) {
        return bytesToHex(bytes, max, (char) 0);
    }

    /** Hex of at most the first len bytes, with separator between them unless it is 0. */
    public static String bytesToHex(byte[] bytes, int len, char separator) {
        if (bytes == null) {
            return "null";
        }
        // len is clamped to 0..bytes.length, so it never throws: {1, -1} with len 5 gives "01FF",
        // and with len -1 it gives "".
        final int count = Math.min(Math.max(len, 0), bytes.length);
        final StringBuilder sb = new StringBuilder(count * 3);
        for (int i = 0; i < count; i++) {
            if (i > 0 && separator != 0) {
                sb.append(separator);
            }
            // & 0xFF turns the signed byte into 0..255, so -1 prints as FF rather than a negative
            // number.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** The method that called the method calling this one, as "class.method(file:line)". */
    public static String getParentMethod() {
        final StackTraceElement[] trace = new Throwable().getStackTrace();
        // trace[0] is this method and trace[1] its caller, so index 2 is the caller's caller; a
        // shorter trace gives an empty string.
        return trace.length > 2 ? trace[2].toString() : "";
    }

    public static String buildStackTraceString(StackTraceElement[] trace) {
        final StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : trace) {
            sb.append("\n\tat ").append(element);
        }
        return sb.toString();
    }

    /** Starts timing a piece of work whose steps addedWhileIntermediateStep records. */
    public static void startTimerLog() {
        // Both marks start at the same instant, so the first step measures from the start.
        sTimerStart = sTimerStep = System.currentTimeMillis();
        sTimerLog.setLength(0);
    }

    /** Appends the step label and the milliseconds since the previous step. */
    public static void addedWhileIntermediateStep(String step) {
        final long now = System.currentTimeMillis();
        // No separator is added, so step labels need their own spacing: "load" after 12 ms appends
        // "load12ms".
        sTimerLog.append(step).append(now - sTimerStep).append("ms");
        sTimerStep = now;
    }

    /** Logs the recorded steps, with the total time when withTotal is set. */
    public static void printWorkTime(boolean withTotal) {
        if (withTotal) {
            // The total is appended to the shared text, so calling again without startTimerLog
            // adds a second total.
            sTimerLog.append(" | total= ").append(System.currentTimeMillis() - sTimerStart).append("ms");
        }
        // callerTag tags the line with the class that called printWorkTime.
        d(callerTag(), sTimerLog.toString());
    }
}
