/*
 * Wraps a Pager of AlbumSimple items in the albums field.
 */
package com.telvitor.plugin.spotify.api.model;

class NewReleases {
    public Pager<AlbumSimple> albums;
}
