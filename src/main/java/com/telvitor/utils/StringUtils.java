/*
 * String helpers: search highlighting, joining and splitting with a literal separator, ASCII
 * encoding and flattening line breaks. join and split form a pair, and split undoes join for any
 * separator that never occurs inside the parts.
 */
package com.telvitor.utils;

import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Colours every case-insensitive match of searchText in text: "Rock and roll" with "ro"
     * marks "Ro" and "ro". A null text gives null; an empty searchText leaves the text plain.
     */
    public static CharSequence buildSpanStringBySearchText(CharSequence text, String searchText, int color) {
        if (text == null || TextUtils.isEmpty(searchText)) {
            return text;
        }
        final SpannableString result = new SpannableString(text);
        // Both strings are lower-cased with the same locale, so matching ignores case; the indices
        // found in lowerText are then applied to the original text.
        final String lowerText = text.toString().toLowerCase(Locale.getDefault());
        final String lowerSearch = searchText.toLowerCase(Locale.getDefault());
        int index = lowerText.indexOf(lowerSearch);
        // Lower-casing can change a string's length, so this bound stops a match from running past
        // the original text, where setSpan would throw.
        while (index >= 0 && index + lowerSearch.length() <= result.length()) {
            result.setSpan(new ForegroundColorSpan(color), index, index + lowerSearch.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the match, so matches never overlap: "aaa" with "aa"
            // colours only the first two characters.
            index = lowerText.indexOf(lowerSearch, index + lowerSearch.length());
        }
        return result;
    }

    public static String emptyIfNotString(Object object) {
        // Anything that isn't a String, null included, gives an empty string.
        return object instanceof String ? (String) object : "";
    }

    public static byte[] getAsciiBytes(String str) throws UnsupportedEncodingException {
        // Characters outside ASCII become '?' bytes. The checked exception cannot occur in
        // practice, because every JVM supports US-ASCII.
        return str.getBytes("US-ASCII");
    }

    /**
     * Joins the parts with separator: join("<:>", "a", "b") gives "a<:>b".
     */
    public static String join(String separator, String... parts) {
        return TextUtils.join(separator, Arrays.asList(parts));
    }

    /**
     * Reverse of join: the separator is taken literally and empty parts are kept, so "a<:><:>b"
     * gives "a", "", "b". Null or empty input gives an empty array.
     */
    public static String[] split(String separator, String str) {
        if (TextUtils.isEmpty(str)) {
            return new String[0];
        }
        // A limit of -1 also keeps trailing empty parts, so "a<:>" gives "a" and "".
        return str.split(Pattern.quote(separator), -1);
    }

    @NonNull
    public static String removeNewLines(@NonNull String input) {
        // CRLF is replaced first so it becomes one space rather than two; a lone CR is kept.
        return input.replace("\r\n", " ").replace("\n", " ");
    }
}
