/*
 * Pager of PlaylistSimple entries, with no fields of its own.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class LibraryPlaylists extends Pager<PlaylistSimple> {
}
