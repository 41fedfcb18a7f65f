/*
 * Gson-mapped model of one playlist entry, holding its playlistId, trackId, position and
 * timestamps as text. Every String starts as "" and deleted as false, so keys absent from the JSON
 * read back as empty values instead of null. A key sent explicitly as null still overwrites the
 * default with null. Getters and setters pass values through without checks.
 */
package com.telvitor.plugin.gmusic.api.model;

import com.google.gson.annotations.SerializedName;

public class PlaylistEntry {

    /**
     * Kept as a String, so comparing two positions as Strings orders "10" before "9" unless they
     * are parsed as numbers first.
     */
    @SerializedName("absolutePosition")
    private String absolutePosition = "";
    @SerializedName("clientId")
    private String clientId = "";
    @SerializedName("creationTimestamp")
    private String creationTimestamp = "";
    /**
     * Stays false when the reply omits the key.
     */
    @SerializedName("deleted")
    private boolean deleted = false;
    @SerializedName("id")
    private String id = "";
    @SerializedName("kind")
    private String kind = "";
    /**
     * Timestamp is stored as text and not converted.
     */
    @SerializedName("lastModifiedTimestamp")
    private String lastModifiedTimestamp = "";
    @SerializedName("playlistId")
    private String playlistId = "";
    @SerializedName("source")
    private String source = "";
    /**
     * Defaults to "", so a missing key yields an empty id, not null.
     */
    @SerializedName("trackId")
    private String trackId = "";

    public String getAbsolutePosition() {
        return absolutePosition;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCreationTimestamp() {
        return creationTimestamp;
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getSource() {
        return source;
    }

    public String getTrackId() {
        return trackId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setAbsolutePosition(String absolutePosition) {
        this.absolutePosition = absolutePosition;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCreationTimestamp(String creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

}
