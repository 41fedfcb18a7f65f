/*
 * Cover holding an id, an empty title and the given path; its data is always an empty byte array.
 * getFullName returns the path with "q.png" replaced by "g.png", or null for a null path, and
 * getAltFullName returns the path unchanged.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;

public class CoverImpl extends Cover {

    public CoverImpl(int id, String path) {
        super(id);
        this.mID = id;
        this.title = "";
        this.path = path;
    }

    @Override
    public byte[] getData() throws MediaDBException {
        return new byte[0];
    }

    @Override
    public String getFullName() {
        return path != null ? path.replace("q.png", "g.png") : null;
    }

    public String getAltFullName() {
        return path;
    }
}
