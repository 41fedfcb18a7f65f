/*
 * Formats a millisecond timestamp as a short date in the default locale.
 */
package com.telvitor.dashlinq.utils;

import java.text.DateFormat;

public final class DateUtils {
    public static String formatLocal(long milliseconds) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(milliseconds);
    }
}
