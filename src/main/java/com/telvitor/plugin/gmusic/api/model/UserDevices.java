/*
 * Gson-mapped model of one device entry in the device feed. Strings default to "" and smartPhone
 * to false, so omitted keys read back as empty or false. Getters and setters pass values through
 * unchanged, and toString renders the fields as a multi-line block.
 */
package com.telvitor.plugin.gmusic.api.model;

import com.google.gson.annotations.SerializedName;

public class UserDevices {

    @SerializedName("friendlyName")
    private String friendlyName = "";
    @SerializedName("kind")
    private String kind = "";
    @SerializedName("type")
    private String type = "";
    /**
     * Kept as text and never parsed into a number here.
     */
    @SerializedName("lastAccessedTimeMs")
    private String lastAccessedTimeMs = "";
    @SerializedName("smartPhone")
    private boolean smartPhone = false;

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getKind() {
        return kind;
    }

    public String getLastAccessedTimeMs() {
        return lastAccessedTimeMs;
    }

    public String getType() {
        return type;
    }

    public boolean isSmartPhone() {
        return smartPhone;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setLastAccessedTimeMs(String lastAccessedTimeMs) {
        this.lastAccessedTimeMs = lastAccessedTimeMs;
    }

    public void setSmartPhone(boolean smartPhone) {
        this.smartPhone = smartPhone;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Output starts with " \n" so the block begins on its own line when appended to other
        // text; an empty name prints as "friendlyName: " with nothing after it.
        return " \n" +
                "{\n" +
                "kind: " + kind + "\n" +
                "friendlyName: " + friendlyName + "\n" +
                "type: " + type + "\n" +
                "lastAccessedTimeMs: " + lastAccessedTimeMs + "\n" +
                "smartPhone: " + smartPhone + "\n" +
                "}";
    }
}
