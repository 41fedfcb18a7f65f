/*
 * The field names match the JSON keys, and @Keep stops code shrinking from renaming or removing
 * them.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A full album: the simple fields plus its first page of tracks.
 */
@Keep
class Album extends AlbumSimple {
    public List<String> genres;
    public Integer popularity;
    public Pager<TrackSimple> tracks;
}
