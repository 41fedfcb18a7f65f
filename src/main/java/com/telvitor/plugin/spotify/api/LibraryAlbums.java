/*
 * Pager of LibraryAlbum entries, each an album paired with its added_at.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class LibraryAlbums extends Pager<LibraryAlbum> {
}
