/*
 * Gson model for one entry image, holding a label and attributes.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ImImage {

    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("attributes")
    private Attributes attributes;

    /**
     * loadTopPodcasts uses the label of the last image in the list as the artwork.
     */
    public String getLabel() {
        return label;
    }
}
