/*
 * JSON reply of getTracks: the list of requested Track objects.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class Tracks {
    public List<Track> tracks;
}
