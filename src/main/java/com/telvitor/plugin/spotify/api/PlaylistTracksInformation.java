/*
 * Tracks summary with an href string and a total, which is zero unless set.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class PlaylistTracksInformation {
    public String href;
    public int total;
}
