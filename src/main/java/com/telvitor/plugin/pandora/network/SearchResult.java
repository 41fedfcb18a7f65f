/*
 * Holds one search response split by kind: artist, genre-station and song lists, an explanation
 * text and a flag saying near matches exist.
 */
package com.telvitor.plugin.pandora.network;

import java.util.List;

class SearchResult {
    /**
     * Each list stays null when never set, so check before iterating.
     */
    List<Artist> artists;
    String explanation;
    List<GenreStation> genreStations;
    boolean nearMatchesAvailable;
    List<Song> songs;

    public SearchResult() {
    }

    public List<Artist> getArtists() {
        return artists;
    }

    public String getExplanation() {
        return explanation;
    }

    public List<GenreStation> getGenreStations() {
        return genreStations;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public boolean isNearMatchesAvailable() {
        return nearMatchesAvailable;
    }
}
