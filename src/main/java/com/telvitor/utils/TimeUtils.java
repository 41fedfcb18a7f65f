/*
 * Formats a millisecond duration as a clock-style string after truncating it to whole seconds. One
 * method uses a localized format resource chosen by length; the other builds "H:MM:SS" or "M:SS"
 * by hand.
 */
package com.telvitor.utils;

import android.content.Context;

import java.util.Formatter;
import java.util.Locale;

public final class TimeUtils {
    private final static String SEPARATOR = ":";

    public static StringBuffer makeTimeString(Context context, long aMsec) {
        final long duration = aMsec / 1000;
        // Durations under 3600 seconds use the short resource format, and all longer ones use the
        // long format.
        final String durationformat = context.getString(duration < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

        final StringBuilder builder = new StringBuilder();
        builder.setLength(0);
        final Formatter formatter = new Formatter(builder, Locale.getDefault());
        // Both formats get the same five values and pick them by position: total hours, total
        // minutes, minutes within the hour, total seconds and seconds within the minute. For 3725
        // seconds these are 1, 62, 2, 3725 and 5.
        final StringBuffer result = new StringBuffer(formatter.format(durationformat, new Object[]{duration / 3600, duration / 60, (duration / 60) % 60, duration, duration % 60}).toString());
        formatter.close();
        return result;
    }

    public static String makeTimeString(long aMsec) {
        int seconds = (int) (aMsec / 1000);
        final int hours = seconds / 3600;
        seconds = seconds % 3600;

        final int minutes = seconds / 60 % 60;
        seconds = seconds % 60;

        final StringBuilder timeString = new StringBuilder();
        // Hours appear only when nonzero, and minutes are then padded to two digits: 3,725,000 ms
        // gives "1:02:05", while 125,000 ms gives "2:05".
        if (hours > 0) {
            timeString.append(hours);
            timeString.append(SEPARATOR);
        }

        if ((timeString.length() > 0) && (minutes < 10)) {
            timeString.append("0");
            timeString.append(minutes);
            timeString.append(SEPARATOR);

        } else {
            timeString.append(minutes);
            timeString.append(SEPARATOR);
        }

        if (seconds < 10) {
            timeString.append("0");
        }

        timeString.append(seconds);
        return timeString.toString();
    }
}
