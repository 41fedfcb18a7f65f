/*
 * Authorized request body for creating a station from a music token or id of a given music type.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class CreateStationRequest extends BaseAuthorizedRequest {
    String musicToken;
    String pandoraId;
    String musicType;

    /**
     * Takes the token before the sync time, the reverse of the parent constructor's order, and
     * swaps them in the super call.
     */
    CreateStationRequest(String userAuthToken, long syncTimeOnMillisecond,
                         String musicToken, String pandoraId, String musicType) {
        super(syncTimeOnMillisecond, userAuthToken);

        this.musicToken = musicToken;
        this.musicType = musicType;
        this.pandoraId = pandoraId;
    }
}
