/*
 * Gson model that binds a JSON object's "label" key to one string.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Updated {

    @Expose
    @SerializedName("label")
    private String label;

}
