/*
 * One audio stream from a response, with its URL, token, bitrate, encoding and protocol; failed is
 * the only field with a setter, so it alone changes after parsing.
 */
package com.telvitor.plugin.pandora.network;

class AudioSource {

    String audioToken;
    String audioUrl;
    String bitrate;
    String encoding;
    String protocol;
    boolean failed;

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
