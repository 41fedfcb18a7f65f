/*
 * Gson model for an image's attributes object, keeping "height" as a string.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Attributes {

    @Expose
    @SerializedName("height")
    private String height;

}
