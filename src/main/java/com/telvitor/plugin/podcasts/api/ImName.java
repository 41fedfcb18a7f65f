/*
 * Gson model for an entry's name, holding one "label" string.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ImName {

    @Expose
    @SerializedName("label")
    private String label;

    /**
     * loadTopPodcasts uses this as the podcast title and drops entries where it is empty.
     */
    public String getLabel() {
        return label;
    }
}
