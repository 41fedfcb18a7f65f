/*
 * Holds four pagers for albums, artists, playlists and tracks; any of them may be null.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class SearchResult {
    public Pager<Album> albums;
    public Pager<ArtistSimple> artists;
    public Pager<PlaylistSimple> playlists;
    public Pager<Track> tracks;
}
