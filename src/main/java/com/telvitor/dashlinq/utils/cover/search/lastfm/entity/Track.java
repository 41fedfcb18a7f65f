/*
 * Gson model for the track object; its album carries the images.
 */
package com.telvitor.dashlinq.utils.cover.search.lastfm.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The track part of a Last.fm track.getinfo answer.
 */
public class Track {
    @SerializedName("album")
    private Album album;

    public Album getAlbum() {
        return album;
    }
}
