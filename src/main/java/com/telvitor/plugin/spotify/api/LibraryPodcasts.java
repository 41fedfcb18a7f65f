/*
 * Pager of ShowWrapper entries, each pairing added_at with a ShowSimple.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class LibraryPodcasts extends Pager<ShowWrapper> {
}
