/*
 * Reply to the station list call: a checksum string and the stations, each left null when missing
 * from the reply.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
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
