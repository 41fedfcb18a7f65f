/*
 * Gson model for a link's attributes, mapping the "rel", "type" and "href" strings.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class LinkAttributes {

    @Expose
    @SerializedName("rel")
    private String rel;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("href")
    private String href;

}
