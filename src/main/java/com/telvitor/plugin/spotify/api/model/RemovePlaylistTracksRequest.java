/*
 * Builds a list of tracks to remove, each pairing a uri with the positions passed in; addTrack
 * appends them in call order and keeps duplicates.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.LinkedList;

class RemovePlaylistTracksRequest {

    public LinkedList<TrackToRemove> tracks = new LinkedList<>();

    public void addTrack(String uri, int[] positions) {
        tracks.add(new TrackToRemove(uri, positions));
    }

    private static class TrackToRemove {
        String uri;
        int[] positions;

        TrackToRemove(String uri, int[] positions) {
            this.uri = uri;
            this.positions = positions;
        }
    }

}
