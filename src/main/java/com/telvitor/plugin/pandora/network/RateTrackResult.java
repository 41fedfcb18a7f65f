/*
 * Holds the outcome of rating a track: feedback id, rating direction, song and art details, and
 * the station's running totals. There are no setters, so values come only from writes by code in
 * this package.
 */
package com.telvitor.plugin.pandora.network;

class RateTrackResult {
    String feedbackId;
    boolean isPositive;
    String musicToken;
    String artistName;
    String albumArtUrl;
    String songName;
    /**
     * These ints default to 0 when never written, so a real 0 cannot be told apart from a missing
     * value.
     */
    int stationPersonalizationPercent;
    int totalThumbsDown;
    int totalThumbsUp;

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getFeedbackId() {
        return feedbackId;
    }

    public String getMusicToken() {
        return musicToken;
    }

    public String getSongName() {
        return songName;
    }

    public int getStationPersonalizationPercent() {
        return stationPersonalizationPercent;
    }

    public int getTotalThumbsDown() {
        return totalThumbsDown;
    }

    public int getTotalThumbsUp() {
        return totalThumbsUp;
    }

    public boolean isPositive() {
        return isPositive;
    }
}
