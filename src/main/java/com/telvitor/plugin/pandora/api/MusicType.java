/*
 * Lowercase constants, so name() gives song and artist exactly as written.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
enum MusicType {
    song, artist
}
