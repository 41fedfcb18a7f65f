/*
 * Root Gson model of the top-podcasts JSON. loadTopPodcasts returns an empty list when its feed is
 * null.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class GenreResponse {

    @Expose
    @SerializedName("feed")
    private Feed feed;

    public Feed getFeed() {
        return feed;
    }
}
