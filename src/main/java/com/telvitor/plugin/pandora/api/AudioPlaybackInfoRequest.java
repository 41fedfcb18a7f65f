/*
 * Authorized request body asking for playback info for one item, carrying the previous audio URL
 * and the device code.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class AudioPlaybackInfoRequest extends BaseAuthorizedRequest {
    String pandoraId;
    String sourcePandoraId;
    String previousAudioUrl;

    String deviceCode;
    String additionalAudioUrl = "HTTP_128_MP3";
    boolean includeAudioToken = true;

    /**
     * The one id fills both pandoraId and sourcePandoraId, and lastAudioUrl becomes
     * previousAudioUrl; the two initialized fields keep their defaults.
     */
    AudioPlaybackInfoRequest(long time, String token, String deviceCode, String pandoraId, String lastAudioUrl) {
        super(time, token);
        this.pandoraId = pandoraId;
        this.sourcePandoraId = pandoraId;
        this.previousAudioUrl = lastAudioUrl;
        this.deviceCode = deviceCode;
    }

}
