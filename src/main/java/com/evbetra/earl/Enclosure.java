/*
 * An immutable pair of an enclosure's address and MIME type, created inside this package through
 * the package-private constructor.
 */
package com.evbetra.earl;

/**
 * A media file attached to an item: RSS enclosure url/type or Atom link rel="enclosure" href/type.
 */
public class Enclosure {
    private final String link;
    private final String type;

    /**
     * Either argument may be null, as both come straight from getAttributeValue.
     */
    Enclosure(String link, String type) {
        this.link = link;
        this.type = type;
    }

    /**
     * The address of the file; null when the element has none.
     */
    public String getLink() {
        return link;
    }

    /**
     * The MIME type, e.g. "audio/mpeg"; null when the element has none.
     */
    public String getType() {
        return type;
    }
}
