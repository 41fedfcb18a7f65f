/*
 * Pairs an Album with its added_at text, kept as a string.
 */
package com.telvitor.plugin.spotify.api.model;

class LibraryAlbum {
    public String added_at;
    public Album album;
}
