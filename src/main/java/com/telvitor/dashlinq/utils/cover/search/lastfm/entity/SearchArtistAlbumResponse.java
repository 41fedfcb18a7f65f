/*
 * Gson root for an album answer; getAlbum is null when the member is absent.
 */
package com.telvitor.dashlinq.utils.cover.search.lastfm.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Last.fm album.getinfo answer.
 */
public class SearchArtistAlbumResponse {
    @SerializedName("album")
    private Album album;

    public Album getAlbum() {
        return album;
    }
}
