/*
 * Carries the inputs for rating one track on one station, namely both tokens and whether the
 * rating is positive, on top of the base request's time and auth token.
 */
package com.telvitor.plugin.pandora.network;

class RateTrackRequest extends BaseAuthorizedRequest {
    String stationToken;
    String trackToken;
    boolean isPositive;

    RateTrackRequest(long time, String authToken, String stationToken, String trackToken, boolean isPositive) {
        super(time, authToken);
        this.stationToken = stationToken;
        this.trackToken = trackToken;
        this.isPositive = isPositive;
    }
}
