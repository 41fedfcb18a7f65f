/*
 * Gson model for a release date's attributes, holding one "label" string.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ReleaseDateAttributes {

    @Expose
    @SerializedName("label")
    private String label;

}
