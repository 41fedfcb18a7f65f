/*
 * Holds one device entry that Gson reads from a JSON response. Each field is filled from the JSON
 * key named in its @SerializedName, and the getters and setters expose the values. @Keep stops the
 * shrinker from removing or renaming the class, which Gson needs because it works through
 * reflection.
 */
package com.telvitor.plugin.gmusic.api;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
class UserDevices {
    /**
     * String fields start as empty text. Gson runs the no-argument constructor and its
     * initializers, so a key missing from the JSON leaves "" rather than null.
     */
    @SerializedName("kind")
    private String mKind = "";
    @SerializedName("id")
    private String mId = "";
    @SerializedName("friendlyName")
    private String mFriendlyName = "";
    @SerializedName("type")
    private String mType = "";
    /**
     * The time is kept as text, so a caller that needs a number must parse it.
     */
    @SerializedName("lastAccessedTimeMs")
    private String mLastAccessedTimeMs = "";
    @SerializedName("smartPhone")
    private boolean mSmartPhone = false;

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getId() {
        return mId;
    }

    public String getKind() {
        return mKind;
    }

    public String getLastAccessedTimeMs() {
        return mLastAccessedTimeMs;
    }

    public String getType() {
        return mType;
    }

    public boolean isSmartPhone() {
        return mSmartPhone;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setKind(String kind) {
        mKind = kind;
    }

    public void setLastAccessedTimeMs(String lastAccessedTimeMs) {
        mLastAccessedTimeMs = lastAccessedTimeMs;
    }

    public void setSmartPhone(boolean smartPhone) {
        mSmartPhone = smartPhone;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * Prints the Java field names rather than the JSON keys.
     */
    @Override
    public String toString() {
        return "UserDevices{" +
                "mKind='" + mKind + '\'' +
                ", mId='" + mId + '\'' +
                ", mFriendlyName='" + mFriendlyName + '\'' +
                ", mType='" + mType + '\'' +
                ", mLastAccessedTimeMs='" + mLastAccessedTimeMs + '\'' +
                ", mSmartPhone=" + mSmartPhone +
                '}';
    }
}
