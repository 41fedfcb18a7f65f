/*
 * A plain holder whose package-private fields EarlParser sets during parsing. The getters return
 * them as stored, so getEnclosures exposes the live list.
 */
package com.evbetra.earl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One feed entry: an RSS item (see RSSItem) or an Atom entry.
 */
public class Item {
    String title;
    final List<Enclosure> enclosures = new ArrayList<>();
    Date date;

    /**
     * The trimmed title text, or null when the entry had no title element.
     */
    public String getTitle() {
        return title;
    }

    /**
     * The enclosures in document order; empty, never null, when the entry has none.
     */
    public List<Enclosure> getEnclosures() {
        return enclosures;
    }

    /**
     * The publication date (Atom: published, else updated); null when missing or unparsable.
     */
    public Date getDate() {
        return date;
    }
}
