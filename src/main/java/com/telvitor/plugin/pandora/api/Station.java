/*
 * Holds one station as parsed from a JSON reply: its token, name, ID, art link, permission flags
 * and quick-mix member IDs, plus a playing flag that setPlaying can change later. The three
 * constructors give an empty instance for the parser to fill, a bare ID and name pair, and a
 * fuller set that also carries the token, art link, music token and delete permission.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import com.telvitor.plugin.pandora.category.CacheModel;

import java.util.List;

@Keep
class Station {
    /**
     * Private and the only field with a setter; it starts false.
     */
    private boolean playing;
    String stationToken;
    String stationName;
    String stationId;
    boolean allowEditDescription;
    boolean allowRename;
    String stationDetailUrl;
    boolean allowAddMusic;
    boolean requiresCleanAds;
    List<String> quickMixStationIds;
    boolean isShared;
    String stationSharingUrl;
    boolean allowDelete;
    String artUrl;
    String musicToken;

    public Station() {
    }

    public Station(String stationId, String stationName) {
        this.stationId = stationId;
        this.stationName = stationName;
    }

    /**
     * Leaves every field not named here at its default, so the other permission flags are false
     * and quickMixStationIds is null.
     */
    public Station(String stationId, String stationToken, String stationName, String artUrl, String musicToken, boolean allowDelete) {
        this.stationId = stationId;
        this.stationToken = stationToken;
        this.stationName = stationName;
        this.artUrl = artUrl;
        this.musicToken = musicToken;
        this.allowDelete = allowDelete;
    }

    public String getArtUrl() {
        return artUrl;
    }

    public int getID() {
        // Hashes stationId alone, so two stations with the same ID share one ID here; a null
        // stationId yields -1 rather than the 0 that Song and Source use.
        return stationId != null ? stationId.hashCode() : -1;
    }

    public String getMusicToken() {
        return musicToken;
    }

    /**
     * Null when the reply carries no such list or the instance came from one of the constructors.
     */
    public List<String> getQuickMixStationIds() {
        return quickMixStationIds;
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

    public String getStationSharingUrl() {
        return stationSharingUrl;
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

    public boolean isPlaying() {
        return playing;
    }

    public boolean isRequiresCleanAds() {
        return requiresCleanAds;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int compareTo(CacheModel model) {
        return 0;
    }
}
