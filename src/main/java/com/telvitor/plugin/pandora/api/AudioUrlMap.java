/*
 * Groups up to three audio sources by quality level; any level that is never set stays null.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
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
