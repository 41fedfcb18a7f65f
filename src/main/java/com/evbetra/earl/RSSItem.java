/*
 * Adds the iTunes field, which readRSSItem fills, to the fields shared with Item.
 */
package com.evbetra.earl;

/**
 * An RSS item. itunes holds its iTunes extension, or null when the item carries no itunes:duration.
 */
public class RSSItem extends Item {
    public ItunesItem itunes;
}
