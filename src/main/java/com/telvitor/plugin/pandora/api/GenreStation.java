/*
 * One genre station entry with a name, a music token and a score, each read through getters only.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class GenreStation {
    String stationName;
    int score;
    String musicToken;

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
