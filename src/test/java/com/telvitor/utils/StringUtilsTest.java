/*
 * Tests of StringUtils. join and split must round-trip a composite key, empty parts included, and
 * buildSpanStringBySearchText must colour every case-insensitive match of the search text.
 */
package com.telvitor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void keyJoinsAndSplitsBack() {
        String key = StringUtils.join("<:>", "st1", "", "user");
        // The empty middle part is kept, so the separator appears twice in a row.
        assertEquals("st1<:><:>user", key);
        assertArrayEquals(new String[]{"st1", "", "user"}, StringUtils.split("<:>", key));
        // An empty string gives no parts at all, not one empty part.
        assertEquals(0, StringUtils.split("<:>", "").length);
    }

    @Test
    public void searchMatchesAreColoured() {
        // "RO" matches both "Ro" at index 0 and "ro" at index 9, so matching ignores case.
        Spanned text = (Spanned) StringUtils.buildSpanStringBySearchText("Rock and roll", "RO", 0xFFFF0000);
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(9, text.getSpanStart(spans[1]));
        assertEquals(0xFFFF0000, spans[1].getForegroundColor());
    }
}
