/*
 * Models one station: its ids and token, name, art and sharing links, music token, quick-mix
 * member ids and permission flags. It also keeps a playing flag that only setPlaying changes.
 * Three constructors build an empty instance, an id-and-name pair, or a fuller set that adds the
 * token, art, music token and delete permission.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.NonNull;

import com.telvitor.plugin.pandora.category.CacheModel;

import java.util.List;

class Station {
    boolean allowAddMusic;
    boolean allowDelete;
    boolean allowEditDescription;
    boolean allowRename;
    String artUrl;
    boolean isShared;
    String musicToken;
    List<String> quickMixStationIds;
    boolean requiresCleanAds;
    String stationDetailUrl;
    String stationId;
    String stationName;
    String stationSharingUrl;
    String stationToken;

    /**
     * Private, unlike the other fields, so only setPlaying changes it; starts false.
     */
    private boolean playing;

    /**
     * Leaves every field at its default: null references and false flags.
     */
    public Station() {
    }

    /**
     * Sets only the id and name; the token, art and permissions stay null or false.
     */
    public Station(String stationId, String stationName) {
        this.stationId = stationId;
        this.stationName = stationName;
    }

    public Station(String stationId, String stationToken, String stationName, String artUrl, String musicToken, boolean allowDelete) {
        this.stationId = stationId;
        this.stationToken = stationToken;
        this.stationName = stationName;
        this.artUrl = artUrl;
        this.musicToken = musicToken;
        this.allowDelete = allowDelete;
    }

    /**
     * Returns 0 for every argument, so all instances rank equal under this comparison.
     */
    public int compareTo(@NonNull CacheModel another) {
        return 0;
    }

    /**
     * Uses the station id's hash, or -1 when the id is null, so a station without an id collides
     * with any id that hashes to -1.
     */
    public int getID() {
        return stationId != null ? stationId.hashCode() : -1;
    }

    public String getArtUrl() {
        return artUrl;
    }

    public String getMusicToken() {
        return musicToken;
    }

    /**
     * Null when never set; callers must check before iterating.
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

    public boolean isShared() {
        return isShared;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isRequiresCleanAds() {
        return requiresCleanAds;
    }
}
