/*
 * Gson model for the "feed" object of the top-podcasts response. Its entries list is the only part
 * that PodcastsNetworkService reads.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class Feed {

    @Expose
    @SerializedName("author")
    private Author author;
    @Expose
    @SerializedName("updated")
    private Updated updated;
    @Expose
    @SerializedName("rights")
    private FeedRights rights;
    @Expose
    @SerializedName("title")
    private FeedTitle title;
    @Expose
    @SerializedName("icon")
    private Icon icon;
    @Expose
    @SerializedName("id")
    private FeedId id;
    /**
     * This is null when the feed JSON has no "entry" array.
     */
    @Expose
    @SerializedName("entry")
    private List<Entry> entries = null;
    /**
     * These are declared as Object, so Gson builds untyped maps and lists for each link instead of
     * a model class.
     */
    @Expose
    @SerializedName("link")
    private List<Object> links = null;

    public List<Entry> getEntries() {
        return entries;
    }
}
