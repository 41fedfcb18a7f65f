/*
 * Gson target for one route result: keeps the end address and exposes only the text of the nested
 * distance pair. getDistance returns null when no distance object was parsed.
 */
package com.telvitor.dashlinq.entity;

import com.google.gson.annotations.SerializedName;

public class NavigationPlace {

    @SerializedName("end_address")
    private String mEndAddress;

    @SerializedName("duration")
    private TextValue mDuration;

    @SerializedName("distance")
    private TextValue mDistance;

    public String getAddress() {
        return mEndAddress;
    }

    public String getDistance() {
        return mDistance != null ? mDistance.mText : null;
    }

    public void setAddress(String address) {
        mEndAddress = address;
    }

    private static class TextValue {

        @SerializedName("text")
        public String mText;

        @SerializedName("value")
        public long mValue;

    }

}
