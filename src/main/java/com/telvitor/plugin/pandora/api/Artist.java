/*
 * One artist hit in search results, read through the shared search item interface, with a score, a
 * music token and a likely-match flag.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import com.telvitor.plugin.pandora.category.CacheModel;
import com.telvitor.plugin.pandora.category.PandoraSearchItem;

@Keep
class Artist implements SearchItem {
    int score;
    String pandoraId;
    boolean likelyMatch;
    String musicToken;
    String artistName;
    PandoraType pandoraType;

    public int compareTo(CacheModel another) {
        return 0;
    }

    /**
     * Derived from the music token's hash; a null token gives 0, so every artist without a token
     * shares that id.
     */
    public int getID() {
        return musicToken != null ? musicToken.hashCode() : 0;
    }

    @Override
    public String getArtistName() {
        return artistName;
    }

    @Override
    public String getMusicToken() {
        return musicToken;
    }

    public String getPandoraId() {
        return pandoraId;
    }

    public PandoraType getPandoraType() {
        return pandoraType;
    }

    @Override
    public int getScore() {
        return score;
    }

    public boolean isLikelyMatch() {
        return likelyMatch;
    }

    /**
     * Fixed to artist for every instance; getSongName below also returns the artist name, so a
     * song-name label still shows the artist.
     */
    @Override public PandoraSearchItem.Type getType() {
        return PandoraSearchItem.Type.artist;
    }

    @Override public String getSongName() {
        return artistName;
    }
}
