/*
 * Extends PlaylistBase with paged playlist tracks and a description.
 */
package com.telvitor.plugin.spotify.api.model;

class Playlist extends PlaylistBase {
    public PlaylistTracks tracks;
    public String description;
}
