/*
 * Wraps a Pager of PlaylistSimple objects in the field playlists.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class CategoryPlaylists {
    public Pager<PlaylistSimple> playlists;
}
