/*
 * Holds the token response fields, each mapped by Gson from the JSON name in its annotation and
 * marked @Expose for exposure-filtered serialization.
 */
package com.telvitor.plugin.spotify.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class Tokens {

    @SerializedName("expiresIn")
    @Expose
    public Integer expiresIn;
    @SerializedName("accessToken")
    @Expose
    public String accessToken;
    @SerializedName("scope")
    @Expose
    public List<String> scope = null;
    @SerializedName("tokenType")
    @Expose
    public String tokenType;

}
