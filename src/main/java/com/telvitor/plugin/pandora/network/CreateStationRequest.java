/*
 * Request body for creating a station from a music token or Pandora id and a music type; unlike
 * the sibling requests, the constructor takes the auth token before the sync time.
 */
package com.telvitor.plugin.pandora.network;

class CreateStationRequest extends BaseAuthorizedRequest {

    String musicToken;
    String musicType;
    String pandoraId;

    CreateStationRequest(String userAuthToken, long syncTime, String musicToken, String pandoraId, String musicType) {
        super(syncTime, userAuthToken);
        this.musicToken = musicToken;
        this.musicType = musicType;
        this.pandoraId = pandoraId;
    }
}
