/*
 * Gson model for an artist's attributes object, mapping its one "href" string.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ArtistAttributes {

    @Expose
    @SerializedName("href")
    private String href;

}
