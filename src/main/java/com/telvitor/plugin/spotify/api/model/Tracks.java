/*
 * Holds a list of Track objects in the tracks field.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.List;

class Tracks {
    public List<Track> tracks;
}
