/*
 * Request body naming one station by token; its constructor takes the user token before the sync
 * time, the reverse of the super call's order.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class StationRequest extends BaseAuthorizedRequest {
    String stationToken;

    StationRequest(String userAuthToken, long syncTime, String stationToken) {
        super(syncTime, userAuthToken);
        this.stationToken = stationToken;
    }
}
