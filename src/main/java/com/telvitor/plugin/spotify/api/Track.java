/*
 * Full track parsed from JSON: TrackSimple fields plus album, external IDs and popularity.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.Map;

@Keep
class Track extends TrackSimple {
    public AlbumSimple album;
    public Map<String, String> external_ids;
    public Integer popularity;
}
