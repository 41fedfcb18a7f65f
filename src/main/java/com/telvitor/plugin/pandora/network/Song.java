/*
 * Represents one song hit from a search, exposing the SearchItem view and reporting the song type
 * for every instance.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.NonNull;

import com.telvitor.plugin.pandora.category.CacheModel;
import com.telvitor.plugin.pandora.category.PandoraSearchItem;

class Song implements SearchItem {
    int score;
    String artistName;
    String pandoraId;
    PandoraType pandoraType;
    String songName;
    String musicToken;

    /**
     * Returns 0 for every argument, so all instances rank equal under this comparison.
     */
    public int compareTo(@NonNull CacheModel another) {
        return 0;
    }

    /**
     * Uses the music token's hash, or 0 when the token is null, so a token-less song shares id 0
     * with any token whose hash is 0, and different tokens can collide.
     */
    public int getID() {
        return musicToken != null ? musicToken.hashCode() : 0;
    }

    @Override
    public String getArtistName() {
        return artistName;
    }

    public String getMusicToken() {
        return musicToken;
    }

    public String getPandoraId() {
        return pandoraId;
    }

    public PandoraType getPandoraType() {
        return pandoraType;
    }

    public int getScore() {
        return score;
    }

    public String getSongName() {
        return songName;
    }

    @Override
    public PandoraSearchItem.Type getType() {
        return PandoraSearchItem.Type.song;
    }

}
