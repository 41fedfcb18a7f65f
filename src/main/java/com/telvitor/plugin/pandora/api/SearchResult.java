/*
 * Search response filled by Gson. toSearchItems reads only songs and artists, either of which may
 * be null; genre stations, the explanation and the near-match flag are carried but not converted
 * there.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class SearchResult {

    String explanation;
    boolean nearMatchesAvailable;
    List<Artist> artists;
    List<GenreStation> genreStations;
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
