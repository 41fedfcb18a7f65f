/*
 * One playable stream's token, URL, bitrate, encoding and protocol, plus a failed flag.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class AudioSource {
    /**
     * The only field with a setter, so a caller can mark a source as failed after it was read
     * while the stream data stays as received.
     */
    boolean failed;

    String audioToken;
    String audioUrl;
    String bitrate;
    String encoding;
    String protocol;

    public String getAudioToken() {
        return audioToken;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getBitrate() {
        return bitrate;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
