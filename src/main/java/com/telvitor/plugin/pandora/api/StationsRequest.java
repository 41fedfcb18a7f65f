/*
 * Request body for the station list whose only inputs are the inherited sync time and user token;
 * fixed defaults ask for station art at a set size, seeds, recommendations and explanations, and
 * leave out ad attributes and shuffle.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class StationsRequest extends BaseAuthorizedRequest {
    boolean includeStationArtUrl = true;
    String stationArtSize = "W512H512";
    boolean includeAdAttributes = false;
    boolean includeStationSeeds = true;
    boolean includeShuffleInsteadOfQuickMix = false;
    boolean includeRecommendations = true;
    boolean includeExplanations = true;

    StationsRequest(String userAuthToken, long syncTime) {
        super(syncTime, userAuthToken);
    }
}
