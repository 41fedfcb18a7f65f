/*
 * Gson target for a text place search: a status string, an optional next-page token and a list of
 * places. The constructor's empty list lets addPlaces append further pages. isOk matches status OK
 * ignoring case, and getError falls back to a fixed message when status is empty.
 */
package com.telvitor.dashlinq.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TextSearchPlacesResults {

    @SerializedName("status")
    private String mStatus;

    @SerializedName("next_page_token")
    private String mPageToken;

    @SerializedName("results")
    private List<Place> mPlaces;

    public TextSearchPlacesResults() {
        mPlaces = new ArrayList<>();
    }

    public List<Place> getPlaces() {
        return mPlaces;
    }

    public void addPlaces(List<Place> place) {
        mPlaces.addAll(place);
    }

    public String getStatus() {
        return mStatus;
    }

    public String getNextPageToken() {
        return mPageToken;
    }

    public boolean isOk() {
        return "OK".equalsIgnoreCase(mStatus);
    }

    public String getError() {
        return TextUtils.isEmpty(mStatus) ? "Unknown Error" : mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

}
