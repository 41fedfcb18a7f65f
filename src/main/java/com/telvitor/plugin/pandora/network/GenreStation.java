/*
 * Genre station search hit with its music token, station name and score, parsed from JSON.
 */
package com.telvitor.plugin.pandora.network;

class GenreStation {

    String musicToken;
    String stationName;
    int score;

    public String getMusicToken() {
        return musicToken;
    }

    public int getScore() {
        return score;
    }

    public String getStationName() {
        return stationName;
    }
}
