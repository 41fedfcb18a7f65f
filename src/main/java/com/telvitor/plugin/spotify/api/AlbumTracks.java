/*
 * Pager of TrackSimple items; @Keep stops shrinking from removing or renaming it.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class AlbumTracks extends Pager<TrackSimple> {
}
