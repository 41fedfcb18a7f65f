/*
 * Cover record built from an id and a location string; the location serves as both the full name
 * and the alternate name, and the image data is always an empty array.
 */
package com.telvitor.plugin.a2dpsink.impl;

import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;

public class CoverImpl extends Cover {

    public CoverImpl(int id, String url) {
        super(id);
        mID = id;
        title = "";
        // MediaDBInterface passes null here, so both name getters then return null.
        this.path = url;
    }

    @Override
    public byte[] getData() throws MediaDBException {
        return new byte[0];
    }

    @Override
    public String getFullName() {
        return path;
    }


    public String getAltFullName() {
        return path;
    }

}
