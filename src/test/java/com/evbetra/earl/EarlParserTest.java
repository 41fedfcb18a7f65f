/*
 * Unit tests for the feed parser and the date parser, run under Robolectric. They feed in-memory
 * XML through EarlParser.parse and check what the resulting items expose: titles, dates,
 * enclosures and durations for RSS, and titles, dates and enclosure links for Atom. They also
 * check that non-feed XML is rejected with DataFormatException, and that several RFC 822 and RFC
 * 3339 spellings resolve to the same instant.
 */
package com.evbetra.earl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.DataFormatException;

@RunWith(RobolectricTestRunner.class)
public class EarlParserTest {
    /**
     * The three items cover decreasing detail: a full item, one with only a duration, and one with
     * no itunes tags at all.
     */
    private static final String RSS = "<?xml version=\"1.0\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><itunes:author>A</itunes:author>"
            + "<item><title><![CDATA[ Episode 2 ]]></title><itunes:title>Other</itunes:title>"
            + "<pubDate>Wed, 02 Oct 2002 15:00:00 +0200</pubDate>"
            + "<enclosure url=\"http://h/2.mp3\" length=\"9\" type=\"audio/mpeg\"/>"
            + "<itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>Episode 1</title><itunes:duration>62:03</itunes:duration></item>"
            + "<item><title>Episode 0</title></item>"
            + "</channel></rss>";

    private static InputStream in(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsPodcastRss() throws Exception {
        List<Item> items = EarlParser.parse(in(RSS), 0).getItems();
        assertEquals(3, items.size());
        RSSItem first = (RSSItem) items.get(0);
        // The CDATA title comes with surrounding spaces that must be trimmed, and itunes:title
        // must not replace the plain title.
        assertEquals("Episode 2", first.getTitle());
        // The +0200 offset means 15:00 local time becomes 13:00 UTC.
        assertEquals(DateParser.parseRFC3339("2002-10-02T13:00:00Z"), first.getDate());
        assertEquals("http://h/2.mp3", first.getEnclosures().get(0).getLink());
        assertEquals("audio/mpeg", first.getEnclosures().get(0).getType());
        // Durations are in seconds: 1:02:03 is 3600+120+3 = 3723. The second item's 62:03 is
        // 62*60+3, the same value, so minutes above 59 are accepted.
        assertEquals(Integer.valueOf(3723), first.itunes.duration);
        RSSItem second = (RSSItem) items.get(1);
        assertTrue(second.getEnclosures().isEmpty());
        assertNull(second.getDate());
        assertEquals(Integer.valueOf(3723), second.itunes.duration);
        // An item with no itunes tags has no itunes object at all, not an empty one.
        assertNull(((RSSItem) items.get(2)).itunes);

        // The second argument caps the number of items; the value 0 above returned all three.
        assertEquals(2, EarlParser.parse(in(RSS), 2).getItems().size());
    }

    @Test
    public void readsAtom() throws Exception {
        Item entry = EarlParser.parse(in("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>F</title>"
                + "<entry><title type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">Talk <b>1</b></div></title>"
                + "<updated>2020-01-02T00:00:00Z</updated><published>2020-01-01T00:00:00Z</published>"
                + "<link rel=\"alternate\" href=\"http://h/page\"/>"
                + "<link rel=\"enclosure\" type=\"audio/ogg\" href=\"http://h/1.ogg\"/></entry></feed>"), 0).getItems().get(0);
        // An xhtml title is reduced to its text content, without the div and b tags.
        assertEquals("Talk 1", entry.getTitle());
        // The item's date comes from published, not from the later updated.
        assertEquals(DateParser.parseRFC3339("2020-01-01T00:00:00Z"), entry.getDate());
        // Only the rel="enclosure" link becomes an enclosure; the alternate link does not.
        assertEquals(1, entry.getEnclosures().size());
        assertEquals("http://h/1.ogg", entry.getEnclosures().get(0).getLink());
        assertEquals("audio/ogg", entry.getEnclosures().get(0).getType());
    }

    @Test(expected = DataFormatException.class)
    public void rejectsOtherXml() throws Exception {
        EarlParser.parse(in("<html><body/></html>"), 0);
    }

    @Test
    public void parsesDates() {
        assertEquals(1033570800000L, DateParser.parseRFC3339("2002-10-02T15:00:00Z").getTime());
        // The fraction .5 adds 500 ms, and +02:00 moves 17:00 back to 15:00 UTC.
        assertEquals(1033570800500L, DateParser.parseRFC3339("2002-10-02T17:00:00.5+02:00").getTime());
        assertEquals(1033570800000L, DateParser.parseRFC822("Wed, 02 Oct 2002 15:00:00 GMT").getTime());
        // No weekday, no seconds and a named zone: 11:00 EDT is 15:00 UTC.
        assertEquals(1033570800000L, DateParser.parseRFC822("2 Oct 2002 11:00 EDT").getTime());
        // A two-digit year and a -0700 offset: 08:00 plus seven hours.
        assertEquals(1033570800000L, DateParser.parseRFC822("Wed, 02 Oct 02 08:00:00 -0700").getTime());
        // Each parser rejects the other parser's format by returning null rather than throwing.
        assertNull(DateParser.parseRFC3339("02 Oct 2002"));
        assertNull(DateParser.parseRFC822("2002-10-02T15:00:00Z"));
    }
}
