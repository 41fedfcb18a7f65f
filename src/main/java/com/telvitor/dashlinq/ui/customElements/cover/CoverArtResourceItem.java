/*
 * Pairs an id with a name. mName has no getter and package access, so only code in this package
 * can read it.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

/**
 * One cover-art source in the ordered list of the cover art settings: its id as stored in the
 * preference and its shown name.
 */
public class CoverArtResourceItem {
    private final int mId;
    final String mName;

    public CoverArtResourceItem(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }
}
