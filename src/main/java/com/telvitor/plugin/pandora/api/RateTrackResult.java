/*
 * Response of station.addFeedback, filled by Gson into package-private fields behind read-only
 * getters. JSON fields that are missing leave strings null, numbers 0 and the flag false.
 * PandoraNetworkService.rateTrack discards this object, so none of its values reach callers there.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class RateTrackResult {

    String albumArtUrl;
    String artistName;
    String feedbackId;
    String musicToken;
    String songName;
    int stationPersonalizationPercent;
    int totalThumbsDown;
    int totalThumbsUp;
    boolean isPositive;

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
