/*
 * Pages of PlaylistSimple items, with paging taken from Pager.
 */
package com.telvitor.plugin.spotify.api.model;

class LibraryPlaylists extends Pager<PlaylistSimple> {
}
