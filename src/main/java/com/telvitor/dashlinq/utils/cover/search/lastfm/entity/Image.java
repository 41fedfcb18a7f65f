/*
 * Gson model for one entry of a Last.fm image list.
 */
package com.telvitor.dashlinq.utils.cover.search.lastfm.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One image of a Last.fm album: its URL and size name (small, medium, large, extralarge, mega).
 */
public class Image {
    /**
     * Gson maps the JSON member named "#text" here, since that name is not a legal Java
     * identifier.
     */
    @SerializedName("#text")
    private String text;
    @SerializedName("size")
    private String size;

    public String getText() {
        return text;
    }

    public String getSize() {
        return size;
    }
}
