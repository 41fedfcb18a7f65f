/*
 * Gson model of one playlist from the playlist feed: name, ID, description, kind, type and a
 * deleted flag. Unlike PlaylistEntry, its fields have no defaults, so a missing key leaves them
 * null or false.
 */
package com.telvitor.plugin.gmusic.api;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
class PlaylistGoogleAPI {
    private static final String SEPARATOR1 = "|";

    @SerializedName("description")
    private String mDescription;

    @SerializedName("id")
    private String mId;

    @SerializedName("deleted")
    private boolean mIsDeleted;

    @SerializedName("kind")
    private String mKind;

    @SerializedName("name")
    private String mName;

    @SerializedName("type")
    private String mType;

    public String getDescription() {
        return mDescription;
    }

    public String getId() {
        return mId;
    }

    public String getKind() {
        return mKind;
    }

    public String getName() {
        return mName;
    }

    /**
     * Joins name and ID with "|". For example, name "Road" and ID "x1" give "Road|x1", and a null
     * name gives "null|x1" by string concatenation.
     */
    String getNameAndGoogleID() {
        return mName + SEPARATOR1 + mId;
    }

    public String getType() {
        return mType;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.mIsDeleted = isDeleted;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setKind(String kind) {
        this.mKind = kind;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setType(String type) {
        this.mType = type;
    }

}
