/*
 * Holds one ASX ref's href, trimmed when set. ASXModel keeps a list of them, and its toPlaylist
 * turns each one into a Media source.
 */
package com.telvitor.parser.playlist.asx;

import com.telvitor.parser.lang.StringUtils;

/**
 * The href of an ASX "ref" element: the location of one entry.
 */
public final class Entryref {

    private String href = null;

    public Entryref() {
        super();
    }

    public String getHref() {
        return href;
    }

    /**
     * Trimmed; a whitespace-only href leaves none.
     */
    public void setHref(String aHref) {
        href = StringUtils.normalize(aHref);
    }
}
