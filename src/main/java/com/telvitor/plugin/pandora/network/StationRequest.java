/*
 * Names one station by token for an authorized call; its constructor takes the token before the
 * time.
 */
package com.telvitor.plugin.pandora.network;

class StationRequest extends BaseAuthorizedRequest {
    String stationToken;

    StationRequest(String authToken, long time, String stationToken) {
        super(time, authToken);
        this.stationToken = stationToken;
    }
}
