/*
 * Holds the station-list response: a checksum string and the stations, both null until set.
 */
package com.telvitor.plugin.pandora.network;

import java.util.List;

class StationsResult {
    String checksum;
    List<Station> stations;

    public String getChecksum() {
        return checksum;
    }

    public List<Station> getStations() {
        return stations;
    }
}
