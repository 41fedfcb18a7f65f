/*
 * Turns feed date strings into Date values by matching one of two regular expressions. The
 * captured fields go through the shared utc helper, and the stated zone offset is then subtracted.
 * parseRFC3339 handles numeric offsets and fractional seconds. parseRFC822 maps month
 * abbreviations, widens two-digit years and knows a few zone names. Only immutable constants are
 * shared, so both methods can be called from any thread.
 */
package com.evbetra.earl;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the two date forms of feeds: RFC 3339 (Atom, iTunes API) and RFC 822 (RSS pubDate).
 * Both return null for text they don't match.
 */
public final class DateParser {
    // 2019-05-01T12:00:00Z, 2019-05-01T12:00:00.5+02:00
    private static final Pattern RFC3339 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?(?:[Zz]|([+-])(\\d{2}):?(\\d{2}))");
    // Wed, 02 Oct 2002 15:00:00 +0200; the weekday, the seconds and the zone may be missing.
    private static final Pattern RFC822 = Pattern.compile(
            "(?:[A-Za-z]+,\\s*)?(\\d{1,2})\\s+([A-Za-z]{3})[A-Za-z]*\\s+(\\d{2}|\\d{4})\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*(\\S*)");
    /**
     * Abbreviations packed three letters each, so a match index divided by 3 gives the zero-based
     * month.
     */
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";
    private static final String[] ZONES = {"EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT"};
    /**
     * Hour offset from UTC for the name at the same index in ZONES; both arrays must keep the same
     * length and order.
     */
    private static final int[] ZONE_HOURS = {-5, -4, -6, -5, -7, -6, -8, -7};

    private DateParser() {
    }

    /**
     * RFC 3339 / ISO 8601 date-time with zone.
     */
    public static Date parseRFC3339(String text) {
        // trim lets surrounding whitespace through; matches() then requires the whole remaining
        // text to fit, so any trailing text gives null.
        Matcher m = RFC3339.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        long time = utc(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        if (m.group(7) != null) {
            // Only the first three fraction digits count: ".5" is 500 ms.
            time += Integer.parseInt((m.group(7) + "00").substring(0, 3));
        }
        if (m.group(8) != null) {
            // Example: +02:00 gives 120 minutes, which is 7200000 ms. That amount is subtracted,
            // so 12:00+02:00 becomes 10:00 UTC; a minus sign adds it instead.
            long offset = (Integer.parseInt(m.group(9)) * 60 + Integer.parseInt(m.group(10))) * 60000L;
            time -= "+".equals(m.group(8)) ? offset : -offset;
        }
        return new Date(time);
    }

    public static Date parseRFC822(String text) {
        Matcher m = RFC822.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        int month = MONTHS.indexOf(m.group(2).toLowerCase(Locale.ENGLISH));
        // A match that straddles two abbreviations, such as "anf" at index 1, is not at a multiple
        // of 3 and is rejected.
        if (month < 0 || month % 3 != 0) {
            return null;
        }
        int year = Integer.parseInt(m.group(3));
        // Two-digit years pivot at 50: 02 becomes 2002 and 99 becomes 1999.
        if (m.group(3).length() == 2) {
            year += year < 50 ? 2000 : 1900;
        }
        long time = utc(year, month / 3 + 1, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        // UT, GMT, Z, military letters and a missing zone all count as UTC.
        String zone = m.group(7).toUpperCase(Locale.ENGLISH);
        long offset = 0;
        // Example: -0500 gives 300 minutes, negated to -18000000 ms, so time - offset adds five
        // hours to reach UTC.
        if (zone.matches("[+-]\\d{4}")) {
            offset = (Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3))) * 60000L;
            if (zone.charAt(0) == '-') {
                offset = -offset;
            }
        } else {
            for (int i = 0; i < ZONES.length; i++) {
                if (ZONES[i].equals(zone)) {
                    offset = ZONE_HOURS[i] * 3600000L;
                }
            }
        }
        return new Date(time - offset);
    }

    private static long utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // The calendar starts at the current time, and set() doesn't touch milliseconds; clear()
        // zeroes them so results are exact to the second.
        calendar.clear();
        // Calendar months are zero-based, hence month - 1. The calendar is lenient by default, so
        // a field such as day 32 rolls into the next month instead of failing.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
