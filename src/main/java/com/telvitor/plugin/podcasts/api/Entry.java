/*
 * Gson model for one podcast entry in the top-podcasts JSON feed, with each field a small wrapper
 * object mapped from keys such as "im:name" and "im:image". PodcastsNetworkService reads only id,
 * name, artist, release date and images, through the getters here. Any key missing from the JSON
 * leaves its field null, so the service null-checks every getter before it goes deeper.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class Entry {

    /**
     * Keys with an "im:" prefix need SerializedName because the colon is not legal in a Java field
     * name.
     */
    @Expose
    @SerializedName("im:name")
    private ImName imName;
    @Expose
    @SerializedName("summary")
    private Summary summary;
    @Expose
    @SerializedName("im:price")
    private ImPrice imPrice;
    @Expose
    @SerializedName("im:contentType")
    private ImContentType imContentType;
    @Expose
    @SerializedName("rights")
    private Rights rights;
    @Expose
    @SerializedName("title")
    private Title title;
    @Expose
    @SerializedName("link")
    private Link link;
    @Expose
    @SerializedName("id")
    private Id id;
    @Expose
    @SerializedName("im:artist")
    private ImArtist imArtist;
    @Expose
    @SerializedName("category")
    private Category category;
    @Expose
    @SerializedName("im:releaseDate")
    private ImReleaseDate imReleaseDate;
    /**
     * This stays null when the entry has no "im:image" key. loadTopPodcasts takes the label of the
     * last element, so it checks for both null and empty first.
     */
    @Expose
    @SerializedName("im:image")
    private List<ImImage> images = null;

    public Id getId() {
        return id;
    }

    public ImArtist getImArtist() {
        return imArtist;
    }

    public List<ImImage> getImages() {
        return images;
    }

    public ImName getImName() {
        return imName;
    }

    public ImReleaseDate getImReleaseDate() {
        return imReleaseDate;
    }
}
