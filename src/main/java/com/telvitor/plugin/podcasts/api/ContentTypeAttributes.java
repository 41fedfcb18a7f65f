/*
 * Gson model for a content type's attributes, mapping the "term" and "label" strings.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ContentTypeAttributes {

    @Expose
    @SerializedName("term")
    private String term;
    @Expose
    @SerializedName("label")
    private String label;

}
