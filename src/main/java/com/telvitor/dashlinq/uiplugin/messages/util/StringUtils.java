/*
 * Small string helpers: hex encoding and decoding of bytes, flattening line breaks, and cutting
 * text into fixed-size chunks.
 */
package com.telvitor.dashlinq.uiplugin.messages.util;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    @NonNull
    public static String bytesToHex(@NonNull byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking removes sign extension, so byte -1 becomes 255 and encodes as "FF". The high
            // nibble is written first, so 0x3F gives "3F".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] bytes = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            // Each pair of hex digits yields one byte, high digit first; "3f" and "3F" both give
            // 0x3F.
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }

        return bytes;
    }

    @NonNull
    public static String removeNewLines(@NonNull String input) {
        // Replacing "\r\n" first turns a CRLF into one space instead of two.
        return input.replace("\r\n", " ").replace("\n", " ");
    }

    /**
     * Cuts input into pieces of limit characters, with the last one possibly shorter: "abcdefg"
     * with 3 gives ["abc", "def", "g"], and empty input gives an empty list.
     */
    public static List<String> split(String input, int limit) {
        List<String> result = new ArrayList<>();
        int length = input.length();

        for (int start = 0; start < length; start += limit) {
            int end = Math.min(length, start + limit);
            result.add(input.substring(start, end));
        }

        return result;
    }

}
