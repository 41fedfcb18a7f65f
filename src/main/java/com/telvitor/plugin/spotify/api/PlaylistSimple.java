/*
 * Extends PlaylistBase with only a tracks summary holding an href and a total.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class PlaylistSimple extends PlaylistBase {
    public PlaylistTracksInformation tracks;
}
