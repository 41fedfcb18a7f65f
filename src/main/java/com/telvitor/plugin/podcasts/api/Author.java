/*
 * Gson model for a feed author, nesting a Name wrapper and a Uri wrapper.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Author {

    @Expose
    @SerializedName("name")
    private Name name;
    @Expose
    @SerializedName("uri")
    private Uri uri;

}
