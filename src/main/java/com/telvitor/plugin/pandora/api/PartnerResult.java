/*
 * Partner login response, filled by Gson and handed to the provider's onPartnerLogin. Fields
 * missing from the JSON stay null or 0, and syncTime is kept as the raw string.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
public class PartnerResult {

    String partnerAuthToken;
    String partnerId;
    String syncTime;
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
