/*
 * Extends PlaylistBase with a description and a PlaylistTracks page of entries.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class Playlist extends PlaylistBase {
    public String description;
    public PlaylistTracks tracks;
}
