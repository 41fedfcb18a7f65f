/*
 * Converts the itunes:duration text into whole seconds once, at construction, with NPTParser doing
 * the clock-time parsing.
 */
package com.evbetra.earl;

import com.evbetra.earl.tools.NPTParser;

import java.text.ParseException;

/**
 * The iTunes podcast extension of an RSS item.
 */
public class ItunesItem {
    /**
     * itunes:duration in seconds; null when the text is no duration.
     */
    public Integer duration;

    ItunesItem(String duration) {
        this.duration = parseDuration(duration);
    }

    /**
     * Accepts the forms the iTunes spec allows: "SS", "MM:SS" and "HH:MM:SS" ("62:03" gives 3723).
     */
    static Integer parseDuration(String text) {
        // NPTParser knows seconds and h:m:s only, so a single colon gets a zero hour in front.
        if (text.indexOf(':') >= 0 && text.indexOf(':') == text.lastIndexOf(':')) {
            // Example: 5:30 becomes 0:5:30 before parsing, which gives 330 seconds. Text with no
            // colon or with two colons reaches NPTParser unchanged.
            text = "0:" + text;
        }
        try {
            // The parsed value is divided by 1000 to give seconds; integer division drops any
            // fraction of a second.
            return (int) (new NPTParser(text).parseDuration() / 1000);
        } catch (ParseException e) {
            return null;
        }
    }
}
