/*
 * Gson-mapped model of one playlist record, with each field bound to its JSON key through
 * SerializedName and exposed by plain getters and setters. Timestamps are kept as text and never
 * parsed. The only derived value is getNameAndGoogleID, which joins name and id with the literal
 * separator; SEPARATOR is the regex form for splitting that string back apart.
 */
package com.telvitor.plugin.gmusic.api.model;

import com.google.gson.annotations.SerializedName;

public class Playlist {

    /**
     * Regex-escaped form for String.split, because a bare "|" in a regex is an alternation that
     * matches the empty string; e.g. "Rock|abc123".split(SEPARATOR) gives ["Rock", "abc123"].
     */
    public static final String SEPARATOR = "\\|";
    /**
     * Literal form used when joining, as in getNameAndGoogleID.
     */
    public static final String SEPARATOR1 = "|";

    @SerializedName("creationTimestamp")
    private String creationTimestamp;
    @SerializedName("description")
    private String description;
    @SerializedName("id")
    private String id;
    @SerializedName("kind")
    private String kind;
    @SerializedName("lastModifiedTimestamp")
    private String lastModifiedTimestamp;
    @SerializedName("name")
    private String name;
    @SerializedName("ownerName")
    private String ownerName;
    @SerializedName("recentTimestamp")
    private String recentTimestamp;
    @SerializedName("shareToken")
    private String shareToken;
    @SerializedName("type")
    private String type;
    @SerializedName("accessControlled")
    private boolean accessControlled;
    /**
     * The JSON key "deleted" is stored in isDeleted and read through isDeleted().
     */
    @SerializedName("deleted")
    private boolean isDeleted;

    public String getCreationTimestamp() {
        return creationTimestamp;
    }

    public String getDescription() {
        return description;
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

    public String getName() {
        return name;
    }

    /**
     * Example: name "Rock", id "abc123" gives "Rock|abc123". A name that itself contains "|"
     * splits into more than two parts with SEPARATOR, and a null name becomes the text "null".
     */
    public String getNameAndGoogleID() {
        return name + SEPARATOR1 + id;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getRecentTimestamp() {
        return recentTimestamp;
    }

    public String getShareToken() {
        return shareToken;
    }

    public String getType() {
        return type;
    }

    public boolean isAccessControlled() {
        return accessControlled;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setAccessControlled(boolean accessControlled) {
        this.accessControlled = accessControlled;
    }

    public void setCreationTimestamp(String creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setRecentTimestamp(String recentTimestamp) {
        this.recentTimestamp = recentTimestamp;
    }

    public void setShareToken(String shareToken) {
        this.shareToken = shareToken;
    }

    public void setType(String type) {
        this.type = type;
    }

}
