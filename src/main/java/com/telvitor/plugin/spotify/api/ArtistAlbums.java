/*
 * Pager of AlbumSimple items, kept intact by the @Keep annotation.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class ArtistAlbums extends Pager<AlbumSimple> {
}
