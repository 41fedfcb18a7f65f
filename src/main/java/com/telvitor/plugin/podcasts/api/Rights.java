/*
 * Gson model for an entry's rights notice, holding one "label" string.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Rights {

    @Expose
    @SerializedName("label")
    private String label;

}
