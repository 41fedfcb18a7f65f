/*
 * Sets the options for fetching the station list. Art comes at a fixed size code, and seeds,
 * recommendations and explanations are on, while ad attributes and shuffle replacement are off.
 * Only the token and time vary per call.
 */
package com.telvitor.plugin.pandora.network;

class StationsRequest extends BaseAuthorizedRequest {
    boolean includeStationArtUrl = true;
    String stationArtSize = "W512H512";
    boolean includeAdAttributes = false;
    boolean includeStationSeeds = true;
    boolean includeShuffleInsteadOfQuickMix = false;
    boolean includeRecommendations = true;
    boolean includeExplanations = true;

    StationsRequest(String authToken, long time) {
        super(time, authToken);
    }
}
