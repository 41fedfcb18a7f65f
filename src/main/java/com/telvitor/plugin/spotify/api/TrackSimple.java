/*
 * Track summary fields named as the JSON keys and kept by @Keep; artists holds ArtistSimple
 * references.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class TrackSimple {
    public List<ArtistSimple> artists;
    public int disc_number;
    public long duration_ms;
    public String id;
    public String name;
    public int track_number;
    public String uri;
}
