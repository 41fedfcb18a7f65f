/*
 * Pairs a Track with its added_at text, kept as a string.
 */
package com.telvitor.plugin.spotify.api.model;

class PlaylistTrack {
    public String added_at;
    public Track track;
}
