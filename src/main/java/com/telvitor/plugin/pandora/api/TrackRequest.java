/*
 * Request body asking for one track by music ID, on top of the inherited sync time and user token.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class TrackRequest extends BaseAuthorizedRequest {
    String musicId;
    public TrackRequest(long syncTime, String userAuthToken, String musicId) {
        super(syncTime, userAuthToken);
        this.musicId = musicId;
    }
}
