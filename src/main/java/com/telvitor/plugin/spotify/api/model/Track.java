/*
 * Extends TrackSimple with an album, a popularity value and external ids.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.Map;

class Track extends TrackSimple {
    public AlbumSimple album;
    public Integer popularity;
    public Map<String, String> external_ids;
}
