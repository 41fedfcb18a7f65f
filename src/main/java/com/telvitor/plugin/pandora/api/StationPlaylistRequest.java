/*
 * Request body for a station's playlist: the station token on top of the inherited sync time and
 * user token, with fixed defaults for track length, audio token and an additional audio format.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class StationPlaylistRequest extends BaseAuthorizedRequest {
    String stationToken;
    boolean includeTrackLength = true;
    boolean includeAudioToken = true;
    String additionalAudioUrl = "HTTP_128_MP3";

    StationPlaylistRequest(long syncTime, String userAuthToken, String stationToken) {
        super(syncTime, userAuthToken);
        this.stationToken = stationToken;
    }
}
