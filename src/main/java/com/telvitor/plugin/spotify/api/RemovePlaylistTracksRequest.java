/*
 * Builds a list of entries, each a uri with an int array of positions. addTrack appends one entry
 * per call in call order, allows duplicates, and stores the given array itself rather than a copy.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.LinkedList;

@Keep
class RemovePlaylistTracksRequest {
    private static class TrackToRemove {
        String uri;
        int[] positions;

        TrackToRemove(String uri, int[] positions) {
            this.uri = uri;
            this.positions = positions;
        }
    }

    public LinkedList<TrackToRemove> tracks = new LinkedList<>();

    public void addTrack(String uri, int[] positions) {
        tracks.add(new TrackToRemove(uri, positions));
    }
}
