/*
 * Holds a list of TrackSimple objects in the field tracks.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class Recommendations {
    public List<TrackSimple> tracks;
}
