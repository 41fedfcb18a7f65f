/*
 * Groups a track's high, medium and low quality AudioSource entries; Gson leaves any entry the
 * JSON omits as null.
 */
package com.telvitor.plugin.pandora.network;

class AudioUrlMap {

    AudioSource highQuality;
    AudioSource lowQuality;
    AudioSource mediumQuality;

    public AudioSource getHighQuality() {
        return highQuality;
    }

    public AudioSource getLowQuality() {
        return lowQuality;
    }

    public AudioSource getMediumQuality() {
        return mediumQuality;
    }
}
