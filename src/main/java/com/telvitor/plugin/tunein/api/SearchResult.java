/*
 * Holds a search result's integer type and its element list exactly as passed in; the list is not
 * copied.
 */
package com.telvitor.plugin.tunein.api;

import java.util.List;

public class SearchResult {
    private int mType;
    private List<Element> mElements;

    public SearchResult(int type, List<Element> elements) {
        mType = type;
        mElements = elements;
    }

    public List<Element> getElements() {
        return mElements;
    }

    public int getType() {
        return mType;
    }
}
