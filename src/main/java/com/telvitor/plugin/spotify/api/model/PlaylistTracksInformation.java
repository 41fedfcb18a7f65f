/*
 * Holds an href and a total count, which defaults to 0.
 */
package com.telvitor.plugin.spotify.api.model;

class PlaylistTracksInformation {
    public String href;
    public int total;
}
