/*
 * Playlist response; toTrackItems treats a null items list as no tracks.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class PlaylistResult {

    List<Track> items;

    public List<Track> getItems() {
        return items;
    }
}
