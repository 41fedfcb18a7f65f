/*
 * Asks for a station's playlist by token, by default requesting track lengths, audio tokens and
 * one extra audio format named by a fixed code.
 */
package com.telvitor.plugin.pandora.network;

class StationPlaylistRequest extends BaseAuthorizedRequest {
    String stationToken;
    boolean includeTrackLength = true;
    boolean includeAudioToken = true;
    String additionalAudioUrl = "HTTP_128_MP3";

    StationPlaylistRequest(long time, String authToken, String stationToken) {
        super(time, authToken);
        this.stationToken = stationToken;
    }
}
