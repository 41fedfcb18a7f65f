/*
 * Static helper that trims text and turns blank input into null, so callers test a single value
 * for "no content".
 */
package com.telvitor.parser.lang;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Trims the string. Null, empty and whitespace-only strings give null.
     */
    public static String normalize(String aString) {
        if (aString == null) {
            return null;
        }
        final String result = aString.trim();
        return result.length() == 0 ? null : result;
    }
}
