/*
 * Gson model for an entry's artist, holding a label and an attributes object.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ImArtist {

    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("attributes")
    private ArtistAttributes attributes;

    /**
     * loadTopPodcasts passes this label on as the author, or null when the artist is missing.
     */
    public String getLabel() {
        return label;
    }
}
