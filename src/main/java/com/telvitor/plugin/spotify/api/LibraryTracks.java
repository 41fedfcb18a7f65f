/*
 * Pager of LibraryTrack entries, each a Track paired with its added_at.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class LibraryTracks extends Pager<LibraryTrack> {
}
