/*
 * Playback response whose audio URL map getTrackUrl searches for an mp3 source.
 */
package com.telvitor.plugin.pandora.network;

class PlaybackInfo {
    AudioUrlMap audioUrlMap;

    public AudioUrlMap getAudioUrlMap() {
        return audioUrlMap;
    }
}
