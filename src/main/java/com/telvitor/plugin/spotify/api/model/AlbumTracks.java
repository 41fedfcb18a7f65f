/*
 * Pages of TrackSimple items, with paging taken from Pager.
 */
package com.telvitor.plugin.spotify.api.model;

class AlbumTracks extends Pager<TrackSimple> {
}
