/*
 * Wraps a Pager of AlbumSimple objects in the field albums.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class NewReleases {
    public Pager<AlbumSimple> albums;
}
