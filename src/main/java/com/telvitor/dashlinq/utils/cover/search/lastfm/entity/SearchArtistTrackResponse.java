/*
 * Gson root for a track answer; getTrack is null when the member is absent.
 */
package com.telvitor.dashlinq.utils.cover.search.lastfm.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Last.fm track.getinfo answer.
 */
public class SearchArtistTrackResponse {
    @SerializedName("track")
    private Track track;

    public Track getTrack() {
        return track;
    }
}
