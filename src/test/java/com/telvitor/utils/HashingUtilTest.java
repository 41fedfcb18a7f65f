/*
 * Checks that sha1 gives 40 uppercase hex digits and that Base64Coder turns a string with
 * non-ASCII letters into the given text and back.
 */
package com.telvitor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashingUtilTest {

    @Test
    public void cacheKeysHashOrEncode() throws Exception {
        // The digest is compared as uppercase hex, so a lowercase result would fail.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", HashingUtil.sha1("abc"));
        // The fallback name of Cache and the key decoding of the places client.
        String encoded = Base64Coder.encodeString("Grüße 1");
        assertEquals("R3LDvMOfZSAx", encoded);
        assertEquals("Grüße 1", Base64Coder.decodeString(encoded));
    }
}
