/*
 * Checks that Logger.d is dropped while logging is off but Logger.e is still logged, that the
 * tagless d uses the calling class's simple name as tag, and how bytesToHex formats bytes.
 */
package com.telvitor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void debugLinesOnlyWhenEnabled() {
        Logger.setLoggingEnabled(false);
        Logger.d("T", "hidden");
        // Errors pass even while logging is disabled; this is the only line with tag "T" that is
        // expected.
        Logger.e("T", "shown");
        Logger.setLoggingEnabled(true);
        Logger.d("on");
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals("shown", ShadowLog.getLogsForTag("T").get(0).msg);
        // Without a tag the calling class names the line.
        assertEquals("on", ShadowLog.getLogsForTag("LoggerTest").get(0).msg);
        // The protocol log's hex dump: at most len bytes, separated.
        assertEquals("01 FF", Logger.bytesToHex(new byte[]{1, -1, 7}, 2, ' '));
        // Without a length every byte is printed, as two uppercase digits and with no separator.
        assertEquals("01FF07", Logger.bytesToHex(new byte[]{1, -1, 7}));
    }
}
