/*
 * Gson model for an entry's category, holding only its nested attributes object.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Category {

    @Expose
    @SerializedName("attributes")
    private CategoryAttributes attributes;

}
