/*
 * Parsed result of creating a station: its id, token, name, art and detail URLs, and flags for
 * what the station allows. Gson fills each field from the JSON name that matches it, leaving
 * omitted strings null and omitted flags false; nothing here checks the values.
 */
package com.telvitor.plugin.pandora.network;

class CreateStationResult {

    boolean allowAddMusic;
    boolean allowDelete;
    boolean allowEditDescription;
    boolean allowRename;
    boolean isGenreStation;
    boolean isQuickMix;
    boolean isShared;
    boolean requiresCleanAds;
    String artUrl;
    String stationDetailUrl;
    String stationId;
    String stationName;
    String stationToken;

    public String getArtUrl() {
        return artUrl;
    }

    public String getStationDetailUrl() {
        return stationDetailUrl;
    }

    public String getStationId() {
        return stationId;
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationToken() {
        return stationToken;
    }

    public boolean isAllowAddMusic() {
        return allowAddMusic;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public boolean isAllowEditDescription() {
        return allowEditDescription;
    }

    public boolean isAllowRename() {
        return allowRename;
    }

    public boolean isGenreStation() {
        return isGenreStation;
    }

    public boolean isQuickMix() {
        return isQuickMix;
    }

    /**
     * Exposes requiresCleanAds under a getter that keeps the full field name after the is prefix.
     */
    public boolean isRequiresCleanAds() {
        return requiresCleanAds;
    }

    public boolean isShared() {
        return isShared;
    }
}
