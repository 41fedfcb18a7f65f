/*
 * Gson model for an entry's release date, holding a label and attributes.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ImReleaseDate {

    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("attributes")
    private ReleaseDateAttributes attributes;

    /**
     * loadTopPodcasts parses this label as RFC 3339 and falls back to 0 when it is empty or
     * unparsable.
     */
    public String getLabel() {
        return label;
    }
}
