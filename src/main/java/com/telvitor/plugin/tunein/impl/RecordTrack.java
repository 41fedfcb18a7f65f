/*
 * A track backed by a saved recording, carrying the file ID that names its folder under the
 * records directory.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.MediaDBException;

public final class RecordTrack extends TrackImpl {

    private String mFileId = null;

    public RecordTrack(int trackID) throws MediaDBException {
        super(trackID);
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }
}
