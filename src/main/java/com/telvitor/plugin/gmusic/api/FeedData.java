/*
 * Gson model of one page of a feed: a data object holding the items, a kind string, and the token
 * used to ask for the next page. @Keep keeps the shrinker from removing it.
 */
package com.telvitor.plugin.gmusic.api;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
class FeedData<T> {

    public static class Data<T> {
        @SerializedName("items")
        private List<T> items;

        public List<T> getItems() {
            if (this.items != null) {
                return Collections.unmodifiableList(this.items);
            }
            return new ArrayList<>();
        }
    }

    @SerializedName("data")
    private Data<T> mData;

    @SerializedName("kind")
    private String mKind;

    @SerializedName("nextPageToken")
    private String mNextPageToken;

    public List<T> getDataItems() {
        // Returns null when the response had no data object, and an empty list when data had no
        // items.
        return (this.mData != null) ? this.mData.getItems() : null;
    }

    public String getKind() {
        return this.mKind;
    }

    public String getNextPageToken() {
        return this.mNextPageToken;
    }
}
