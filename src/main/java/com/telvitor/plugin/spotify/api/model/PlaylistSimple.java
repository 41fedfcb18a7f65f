/*
 * Extends PlaylistBase with only summary track information, not the tracks themselves.
 */
package com.telvitor.plugin.spotify.api.model;

class PlaylistSimple extends PlaylistBase {
    public PlaylistTracksInformation tracks;
}
