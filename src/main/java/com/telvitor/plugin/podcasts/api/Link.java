/*
 * Gson model for an entry link, holding only its attributes object.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Link {

    @Expose
    @SerializedName("attributes")
    private LinkAttributes attributes;

}
