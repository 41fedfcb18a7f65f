/*
 * Playlist response. items may be null, which parseTracks treats as empty.
 */
package com.telvitor.plugin.pandora.network;

import java.util.List;

class PlaylistResult {
    List<Track> items;

    public List<Track> getItems() {
        return items;
    }
}
