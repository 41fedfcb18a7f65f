/*
 * Holds the list that EarlParser fills while parsing; getItems hands out that same mutable list,
 * not a copy.
 */
package com.evbetra.earl;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed RSS or Atom feed: its items in document order.
 */
public class Feed {
    final List<Item> items = new ArrayList<>();

    /**
     * RSS items are RSSItem instances; Atom entries are plain Items.
     */
    public List<Item> getItems() {
        return items;
    }
}
