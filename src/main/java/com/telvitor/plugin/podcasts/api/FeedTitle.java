/*
 * @SerializedName maps the JSON key "label" to the field; @Expose matters only to a Gson that
 * skips unmarked fields.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Same shape as Title: one "label" string read from JSON by Gson.
 */
class FeedTitle {

    @Expose
    @SerializedName("label")
    private String label;

}
