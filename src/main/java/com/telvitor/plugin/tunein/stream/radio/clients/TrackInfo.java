/*
 * Mutable holder for a track's title and artist, both empty strings by default.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

class TrackInfo {
    public String title;
    public String artist;

    public TrackInfo() {
        title = "";
        artist = "";
    }
}
