/*
 * Gson model for an entry id, with a label and an attributes object.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Id {

    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("attributes")
    private IdAttributes attributes;

    /**
     * loadTopPodcasts reads only these attributes, never the label, to get the podcast id.
     */
    public IdAttributes getAttributes() {
        return attributes;
    }
}
