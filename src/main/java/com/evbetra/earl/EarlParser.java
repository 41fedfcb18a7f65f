/*
 * Parses a feed in one forward pass with a namespace-aware XmlPullParser. parse reads the root
 * element to choose RSS or Atom, then walks its children with nextChild. Each item or entry goes
 * to readRSSItem or readAtomEntry, and every other element is consumed whole by skip. Every
 * handler starts on a start tag and returns on that element's end tag, so the caller's nextChild
 * loop resumes at the next sibling. Any new handler must keep this contract.
 */
package com.evbetra.earl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.DataFormatException;

/**
 * Reads RSS 2.0 and Atom feeds: for each item its title, date, enclosures and, for RSS, the
 * itunes:duration. Everything else is skipped.
 */
public final class EarlParser {
    /**
     * Elements are matched by namespace URI as well as local name, so whatever prefix a document
     * uses makes no difference.
     */
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    private EarlParser() {
    }

    /**
     * Reads at most maxItems items (0 reads all). The stream is left open. A root element other
     * than rss or Atom feed throws DataFormatException.
     */
    public static Feed parse(InputStream in, int maxItems) throws XmlPullParserException, IOException, DataFormatException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getNamespace returns an empty string for every element,
        // and the Atom and iTunes checks would never match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the XML declaration or the stream
        // itself.
        parser.setInput(in, null);
        // Moves to the root start tag past the prolog; a document whose first content is not a tag
        // throws here.
        parser.nextTag();
        Feed feed = new Feed();
        // RSS elements sit in no namespace, so an empty namespace string identifies them.
        if ("rss".equals(parser.getName()) && parser.getNamespace().isEmpty()) {
            // rss > channel > item
            while (nextChild(parser)) {
                if (!"channel".equals(parser.getName())) {
                    skip(parser);
                    continue;
                }
                while (nextChild(parser)) {
                    if ("item".equals(parser.getName()) && parser.getNamespace().isEmpty()) {
                        feed.items.add(readRSSItem(parser));
                        // With maxItems 0 the size, already at least 1 after the add, never equals
                        // it, so all items are read. Returning early leaves the rest of the stream
                        // unread.
                        if (feed.items.size() == maxItems) {
                            return feed;
                        }
                    } else {
                        skip(parser);
                    }
                }
            }
        } else if ("feed".equals(parser.getName()) && ATOM_NS.equals(parser.getNamespace())) {
            while (nextChild(parser)) {
                if ("entry".equals(parser.getName()) && ATOM_NS.equals(parser.getNamespace())) {
                    feed.items.add(readAtomEntry(parser));
                    if (feed.items.size() == maxItems) {
                        return feed;
                    }
                } else {
                    skip(parser);
                }
            }
        } else {
            throw new DataFormatException("Unknown feed format: " + parser.getName());
        }
        return feed;
    }

    private static RSSItem readRSSItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        RSSItem item = new RSSItem();
        while (nextChild(parser)) {
            String name = parser.getName();
            // Only itunes:duration is kept from the iTunes namespace; a second duration element
            // replaces the ItunesItem built from the first.
            if (ITUNES_NS.equals(parser.getNamespace())) {
                if ("duration".equals(name)) {
                    item.itunes = new ItunesItem(readText(parser));
                } else {
                    skip(parser);
                }
            } else if (!parser.getNamespace().isEmpty()) {
                skip(parser);
            } else if ("title".equals(name)) {
                item.title = readText(parser);
            } else if ("pubDate".equals(name)) {
                item.date = DateParser.parseRFC822(readText(parser));
            } else if ("enclosure".equals(name)) {
                // The attributes are read while the parser is still on the start tag; skip then
                // consumes the element so the loop stays in step.
                item.enclosures.add(new Enclosure(parser.getAttributeValue(null, "url"),
                        parser.getAttributeValue(null, "type")));
                skip(parser);
            } else {
                skip(parser);
            }
        }
        return item;
    }

    private static Item readAtomEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        Item item = new Item();
        // updated is kept apart so it serves as the date only when no published element exists, in
        // whatever order the two appear.
        Date updated = null;
        while (nextChild(parser)) {
            String name = parser.getName();
            if (!ATOM_NS.equals(parser.getNamespace())) {
                skip(parser);
            } else if ("title".equals(name)) {
                item.title = readText(parser);
            } else if ("published".equals(name)) {
                item.date = DateParser.parseRFC3339(readText(parser));
            } else if ("updated".equals(name)) {
                updated = DateParser.parseRFC3339(readText(parser));
            } else if ("link".equals(name) && "enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                item.enclosures.add(new Enclosure(parser.getAttributeValue(null, "href"),
                        parser.getAttributeValue(null, "type")));
                skip(parser);
            } else {
                skip(parser);
            }
        }
        if (item.date == null) {
            item.date = updated;
        }
        return item;
    }

    /**
     * Moves to the next child element of the current one; false at the current element's end.
     */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event;
        // Text, comments and whitespace between tags are passed over. An END_TAG means the parent
        // has no more children, and the parser stays on that end tag.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
        }
        return false;
    }

    /**
     * The trimmed text of the current element, nested markup (Atom xhtml) included; ends on its
     * end tag.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        // depth counts open elements from the current one, so nested children are descended into
        // and their text joined. The loop stops exactly on the current element's own end tag.
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.TEXT:
                    text.append(parser.getText());
                    break;
            }
        }
        // Only the two ends are trimmed; whitespace between nested pieces stays in the result.
        return text.toString().trim();
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Reuses readText and discards its result, so skipping an element also builds its text
        // before dropping it.
        readText(parser);
    }
}
