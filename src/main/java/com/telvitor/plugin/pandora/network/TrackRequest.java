/*
 * Identifies one track by music id for an authorized call, handing sync time and token to the
 * base.
 */
package com.telvitor.plugin.pandora.network;

class TrackRequest extends BaseAuthorizedRequest {
    String musicId;

    public TrackRequest(long syncTime, String authToken, String musicId) {
        super(syncTime, authToken);

        this.musicId = musicId;
    }
}
