/*
 * Request body for playback info on one item; the constructor copies pandoraId into
 * sourcePandoraId, and the extra audio format and the include-token flag start with fixed
 * defaults.
 */
package com.telvitor.plugin.pandora.network;

class AudioPlaybackInfoRequest extends BaseAuthorizedRequest {

    String deviceCode;
    String pandoraId;
    String previousAudioUrl;
    String sourcePandoraId;
    String additionalAudioUrl = "HTTP_128_MP3";
    boolean includeAudioToken = true;

    AudioPlaybackInfoRequest(long syncTime, String userAuthToken, String deviceCode, String pandoraId, String previousAudioUrl) {
        super(syncTime, userAuthToken);
        this.pandoraId = pandoraId;
        this.sourcePandoraId = pandoraId;
        this.previousAudioUrl = previousAudioUrl;
        this.deviceCode = deviceCode;
    }
}
