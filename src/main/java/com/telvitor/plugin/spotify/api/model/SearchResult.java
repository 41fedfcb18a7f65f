/*
 * Holds one Pager each for albums, tracks, artists and playlists.
 */
package com.telvitor.plugin.spotify.api.model;

class SearchResult {
    public Pager<Album> albums;
    public Pager<Track> tracks;
    public Pager<ArtistSimple> artists;
    public Pager<PlaylistSimple> playlists;
}
