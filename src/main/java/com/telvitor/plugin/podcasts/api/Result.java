/*
 * Gson model for one item in the "results" array of a search response. searchPodcasts reads the
 * collection id, collection name, artist name, release date and four artwork URLs through the
 * getters here. Each field is a reference type, so a key missing from the JSON leaves null, and
 * searchPodcasts checks each value before use. The shape matches LookupEntry except that the
 * artist id is declared as a String.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class Result {

    /**
     * Integer rather than int lets an absent count stay null.
     */
    @Expose
    @SerializedName("trackCount")
    private Integer trackCount;
    @Expose
    @SerializedName("country")
    private String country;
    @Expose
    @SerializedName("currency")
    private String currency;
    @Expose
    @SerializedName("primaryGenreName")
    private String primaryGenreName;
    @Expose
    @SerializedName("artworkUrl600")
    private String artworkUrl600;
    @Expose
    @SerializedName("wrapperType")
    private String wrapperType;
    @Expose
    @SerializedName("kind")
    private String kind;
    /**
     * The artist id is declared as a String here, unlike the Integer in LookupEntry.
     */
    @Expose
    @SerializedName("artistId")
    private String artistId;
    /**
     * searchPodcasts converts this to text for the podcast id and drops the result when it is
     * null.
     */
    @Expose
    @SerializedName("collectionId")
    private Integer collectionId;
    @Expose
    @SerializedName("trackId")
    private Integer trackId;
    @Expose
    @SerializedName("artistName")
    private String artistName;
    /**
     * searchPodcasts uses this as the podcast title and drops the result when it is empty.
     */
    @Expose
    @SerializedName("collectionName")
    private String collectionName;
    @Expose
    @SerializedName("trackName")
    private String trackName;
    @Expose
    @SerializedName("collectionCensoredName")
    private String collectionCensoredName;
    @Expose
    @SerializedName("trackCensoredName")
    private String trackCensoredName;
    @Expose
    @SerializedName("artistViewUrl")
    private String artistViewUrl;
    @Expose
    @SerializedName("collectionViewUrl")
    private String collectionViewUrl;
    @Expose
    @SerializedName("feedUrl")
    private String feedUrl;
    @Expose
    @SerializedName("trackViewUrl")
    private String trackViewUrl;
    @Expose
    @SerializedName("artworkUrl30")
    private String artworkUrl30;
    @Expose
    @SerializedName("artworkUrl60")
    private String artworkUrl60;
    @Expose
    @SerializedName("artworkUrl100")
    private String artworkUrl100;
    /**
     * The JSON numbers for these two prices map to Float, while the rental and HD prices below map
     * to Integer.
     */
    @Expose
    @SerializedName("collectionPrice")
    private Float collectionPrice;
    @Expose
    @SerializedName("trackPrice")
    private Float trackPrice;
    @Expose
    @SerializedName("trackRentalPrice")
    private Integer trackRentalPrice;
    @Expose
    @SerializedName("collectionHdPrice")
    private Integer collectionHdPrice;
    @Expose
    @SerializedName("trackHdPrice")
    private Integer trackHdPrice;
    @Expose
    @SerializedName("trackHdRentalPrice")
    private Integer trackHdRentalPrice;
    /**
     * This is raw text that searchPodcasts parses as RFC 3339, keeping 0 when parsing fails.
     */
    @Expose
    @SerializedName("releaseDate")
    private String releaseDate;
    @Expose
    @SerializedName("collectionExplicitness")
    private String collectionExplicitness;
    @Expose
    @SerializedName("trackExplicitness")
    private String trackExplicitness;
    /**
     * Both genre lists stay null when their JSON arrays are absent.
     */
    @Expose
    @SerializedName("genreIds")
    private List<String> genreIds = null;
    @Expose
    @SerializedName("genres")
    private List<String> genres = null;

    /**
     * This is passed through as the author and may be null.
     */
    public String getArtistName() {
        return artistName;
    }

    /**
     * The artwork getters feed a fallback chain in searchPodcasts that prefers the 600 URL, then
     * 100, then 60, then 30.
     */
    public String getArtworkUrl100() {
        return artworkUrl100;
    }

    public String getArtworkUrl30() {
        return artworkUrl30;
    }

    public String getArtworkUrl60() {
        return artworkUrl60;
    }

    public String getArtworkUrl600() {
        return artworkUrl600;
    }

    /**
     * This is null when the key is absent, so it is checked before Integer.toString.
     */
    public Integer getCollectionId() {
        return collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getReleaseDate() {
        return releaseDate;
    }
}
