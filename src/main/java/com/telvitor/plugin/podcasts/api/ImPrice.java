/*
 * Gson model for an entry's price, holding a label and a nested attributes object.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ImPrice {

    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("attributes")
    private PriceAttributes attributes;

}
