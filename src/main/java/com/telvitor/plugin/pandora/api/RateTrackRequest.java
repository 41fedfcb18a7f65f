/*
 * Feedback request body holding the station and track tokens plus isPositive, with server time and
 * auth token passed to BaseAuthorizedRequest in that order.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class RateTrackRequest extends BaseAuthorizedRequest {

    String stationToken;
    String trackToken;
    boolean isPositive;

    RateTrackRequest(final long serverTime, final String authToken,
                     final String stationToken, final String trackToken, final boolean isPositive) {
        super(serverTime, authToken);
        this.stationToken = stationToken;
        this.trackToken = trackToken;
        this.isPositive = isPositive;
    }
}
