/*
 * Gson model for an id's attributes, mapping the "im:id" key.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class IdAttributes {

    @Expose
    @SerializedName("im:id")
    private String imId;

    /**
     * loadTopPodcasts uses this as the podcast id and drops the entry when it is empty.
     */
    public String getImId() {
        return imId;
    }

}
