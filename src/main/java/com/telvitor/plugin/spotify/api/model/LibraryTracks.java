/*
 * Pages of LibraryTrack entries, with paging taken from Pager.
 */
package com.telvitor.plugin.spotify.api.model;

class LibraryTracks extends Pager<LibraryTrack> {
}
