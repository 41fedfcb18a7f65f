/*
 * Gson model of one playlist entry, linking a track ID to a playlist ID together with its
 * position, source and a deleted flag. @Keep keeps the shrinker from removing the class, which
 * Gson fills by reflection.
 */
package com.telvitor.plugin.gmusic.api;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
class PlaylistEntry {

    @SerializedName("kind")
    private String mKind = "";

    @SerializedName("id")
    private String mId = "";

    @SerializedName("playlistId")
    private String mPlaylistId = "";

    /**
     * The position arrives as a string and is stored as given, with no number parsing.
     */
    @SerializedName("absolutePosition")
    private String mAbsolutePosition = "";

    @SerializedName("trackId")
    private String mTrackId = "";

    @SerializedName("deleted")
    private boolean mDeleted = false;

    @SerializedName("source")
    private String mSource = "";

    public String getAbsolutePosition() {
        return this.mAbsolutePosition;
    }

    public String getId() {
        return this.mId;
    }

    public String getKind() {
        return this.mKind;
    }

    public String getPlaylistId() {
        return this.mPlaylistId;
    }

    public String getSource() {
        return this.mSource;
    }

    public String getTrackId() {
        return this.mTrackId;
    }

    public boolean isDeleted() {
        return this.mDeleted;
    }

    public void setAbsolutePosition(String absolutePosition) {
        this.mAbsolutePosition = absolutePosition;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setKind(String kind) {
        this.mKind = kind;
    }

    public void setPlaylistId(String playlistId) {
        this.mPlaylistId = playlistId;
    }

    public void setSource(String source) {
        this.mSource = source;
    }

    public void setTrackId(String trackId) {
        this.mTrackId = trackId;
    }
}
