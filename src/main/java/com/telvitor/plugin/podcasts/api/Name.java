/*
 * Gson model for an author's name, holding one "label" string.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Name {

    @Expose
    @SerializedName("label")
    private String label;

}
