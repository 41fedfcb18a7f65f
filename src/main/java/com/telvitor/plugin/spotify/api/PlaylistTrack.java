/*
 * Pairs an added_at string with a Track, in the same shape as LibraryTrack.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class PlaylistTrack {
    public String added_at;
    public Track track;
}
