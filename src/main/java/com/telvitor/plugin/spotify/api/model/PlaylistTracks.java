/*
 * Pages of PlaylistTrack entries, with paging taken from Pager.
 */
package com.telvitor.plugin.spotify.api.model;

class PlaylistTracks extends Pager<PlaylistTrack> {
}
