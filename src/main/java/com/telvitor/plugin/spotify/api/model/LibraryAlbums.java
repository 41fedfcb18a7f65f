/*
 * Pages of LibraryAlbum entries, with paging taken from Pager.
 */
package com.telvitor.plugin.spotify.api.model;

class LibraryAlbums extends Pager<LibraryAlbum> {
}
