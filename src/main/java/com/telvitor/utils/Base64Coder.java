/*
 * Converts strings to and from Base64 with android.util.Base64, always through UTF-8, so non-ASCII
 * text survives a round trip.
 */
package com.telvitor.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of the UTF-8 bytes of a string, written on one line.
 */
public class Base64Coder {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encodeString(String string) {
        // NO_WRAP leaves out line breaks, e.g. "hi" gives "aGk=".
        return Base64.encodeToString(string.getBytes(UTF8), Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException for input that is not Base64.
     */
    public static String decodeString(String string) {
        return new String(Base64.decode(string, Base64.DEFAULT), UTF8);
    }
}
