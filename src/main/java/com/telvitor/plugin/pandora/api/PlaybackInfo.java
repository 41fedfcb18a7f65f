/*
 * Playback response; pickMp3Url searches its audio URL map for an mp3 stream.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class PlaybackInfo {

    AudioUrlMap audioUrlMap;

    public AudioUrlMap getAudioUrlMap() {
        return audioUrlMap;
    }
}
