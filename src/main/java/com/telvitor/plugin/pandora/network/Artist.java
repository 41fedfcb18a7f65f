/*
 * Artist search hit, exposed as a SearchItem whose type is always artist and whose song name is
 * the artist name.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.NonNull;

import com.telvitor.plugin.pandora.category.CacheModel;
import com.telvitor.plugin.pandora.category.PandoraSearchItem;

class Artist implements SearchItem {

    String artistName;
    String musicToken;
    String pandoraId;
    PandoraType pandoraType;
    boolean likelyMatch;
    int score;

    /**
     * Returns 0 for any argument, so it puts no order on items.
     */
    public int compareTo(@NonNull CacheModel another) {
        return 0;
    }

    @Override
    public String getArtistName() {
        return artistName;
    }

    public int getID() {
        // Int id from the hash of musicToken; a null token gives 0, and distinct tokens with equal
        // hashes share an id.
        return musicToken != null ? musicToken.hashCode() : 0;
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

    @Override
    public String getSongName() {
        // Returns the artist name in the song-name slot, because an artist hit has no song title.
        return artistName;
    }

    @Override
    public PandoraSearchItem.Type getType() {
        return PandoraSearchItem.Type.artist;
    }

    public boolean isLikelyMatch() {
        return likelyMatch;
    }
}
