/*
 * Pages of AlbumSimple items, with paging taken from Pager.
 */
package com.telvitor.plugin.spotify.api.model;

class ArtistAlbums extends Pager<AlbumSimple> {
}
