/*
 * Partner login response filled by Gson from its field names. authDevice passes it to the
 * credentials provider. Sync time is kept as a string.
 */
package com.telvitor.plugin.pandora.network;

public class PartnerResult {
    String partnerAuthToken;
    String syncTime;
    String partnerId;
    int stationSkipLimit;
    String stationSkipUnit;

    public String getPartnerAuthToken() {
        return partnerAuthToken;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public int getStationSkipLimit() {
        return stationSkipLimit;
    }

    public String getStationSkipUnit() {
        return stationSkipUnit;
    }

    public String getSyncTime() {
        return syncTime;
    }
}
