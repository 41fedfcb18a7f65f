/*
 * Gson model for an entry's content type, holding its attributes object.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ImContentType {

    @Expose
    @SerializedName("attributes")
    private ContentTypeAttributes attributes;

}
