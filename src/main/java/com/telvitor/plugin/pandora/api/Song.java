/*
 * Holds one song entry as a search item, with fields filled by name from a JSON reply and kept by
 * @Keep so code shrinking leaves their names intact; getType marks every instance as a song.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import com.telvitor.plugin.pandora.category.CacheModel;
import com.telvitor.plugin.pandora.category.PandoraSearchItem;

@Keep
class Song implements SearchItem {
    String artistName;
    String musicToken;
    PandoraType pandoraType;
    String pandoraId;
    String songName;
    int score;

    @Override
    public String getArtistName() {
        return artistName;
    }

    /**
     * Derives the ID from the music token's hash alone, so songs with equal tokens share an ID and
     * a missing token gives 0.
     */
    public int getID() {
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
        return songName;
    }

    @Override
    public PandoraSearchItem.Type getType() {
        return PandoraSearchItem.Type.song;
    }

    /**
     * Returns 0 for any model, so every comparison ranks the two as equal.
     */
    public int compareTo(CacheModel model) {
        return 0;
    }
}
