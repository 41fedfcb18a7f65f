/*
 * Describes a station just created: its ids, token and name, its detail and art links, and flags
 * for what the user may do with it, such as delete it, rename it, edit its description or add
 * music. It also marks genre, quick-mix, shared and clean-ad stations. The fields are
 * package-private and read through getters only; nothing here changes them.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class CreateStationResult {

    String stationDetailUrl;
    String stationId;
    String artUrl;
    String stationName;
    String stationToken;

    /**
     * Each flag stays false when never set.
     */
    boolean allowDelete;
    boolean allowEditDescription;
    boolean allowRename;
    boolean isGenreStation;
    boolean isQuickMix;
    boolean allowAddMusic;
    boolean isShared;
    boolean requiresCleanAds;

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

    public boolean isRequiresCleanAds() {
        return requiresCleanAds;
    }

    public boolean isShared() {
        return isShared;
    }
}
