/*
 * Wraps a Pager of PlaylistSimple items in the playlists field.
 */
package com.telvitor.plugin.spotify.api.model;

class CategoryPlaylists {
    public Pager<PlaylistSimple> playlists;
}
