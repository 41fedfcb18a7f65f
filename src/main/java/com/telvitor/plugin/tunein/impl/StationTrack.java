/*
 * A live station track that adds nothing to TrackImpl beyond its type.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.MediaDBException;

public final class StationTrack extends TrackImpl {

    public StationTrack(int trackID) throws MediaDBException {
        super(trackID);
    }
}
