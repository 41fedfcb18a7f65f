/*
 * Pager of PlaylistTrack entries, with no members of its own.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class PlaylistTracks extends Pager<PlaylistTrack> {
}
