/*
 * Holds the list of TrackSimple items in the tracks field.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.List;

class Recommendations {
    public List<TrackSimple> tracks;
}
