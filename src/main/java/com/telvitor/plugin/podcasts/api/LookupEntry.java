/*
 * Gson model for one item in the "results" array of a lookup response. lookup builds a list of
 * these, and PodcastsNetworkService then reads only the collection id, feed URL and release date.
 * Every field is a boxed type or a reference, so a key missing from the JSON leaves null rather
 * than zero. Callers must null-check the getters.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class LookupEntry {

    /**
     * Integer rather than int lets an absent "trackCount" key stay null.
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
     * The artist id is an Integer here, while Result keeps it as a String.
     */
    @Expose
    @SerializedName("artistId")
    private Integer artistId;
    /**
     * lookupReleaseTimes converts this to a string key with Integer.toString, so 123 becomes
     * "123". Entries where it is null are skipped.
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
    /**
     * loadEpisodes opens this URL and parses the body as the episode feed.
     */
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
     * This is kept as raw text. Callers parse it as RFC 3339 and drop the entry when it is empty
     * or fails to parse.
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
     * This can be null. Callers must check before unboxing or converting it.
     */
    public Integer getCollectionId() {
        return collectionId;
    }

    /**
     * loadEpisodes reads this only from the first result of a lookup.
     */
    public String getFeedUrl() {
        return feedUrl;
    }

    /**
     * This is the unparsed release date string, possibly null or empty.
     */
    public String getReleaseDate() {
        return releaseDate;
    }
}
