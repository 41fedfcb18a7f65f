/*
 * Gson model for the album object in a Last.fm answer.
 */
package com.telvitor.dashlinq.utils.cover.search.lastfm.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The album part of a Last.fm album.getinfo or track.getinfo answer.
 */
public class Album {
    /**
     * Null when the answer has no "image" member.
     */
    @SerializedName("image")
    private List<Image> image;

    public List<Image> getImage() {
        return image;
    }
}
