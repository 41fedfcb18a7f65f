/*
 * Gson model for a category's attributes, holding four strings.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class CategoryAttributes {

    /**
     * The JSON key contains a colon, which a Java identifier cannot, so SerializedName maps it to
     * imId.
     */
    @Expose
    @SerializedName("im:id")
    private String imId;
    @Expose
    @SerializedName("term")
    private String term;
    @Expose
    @SerializedName("scheme")
    private String scheme;
    @Expose
    @SerializedName("label")
    private String label;

}
