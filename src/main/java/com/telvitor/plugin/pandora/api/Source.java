/*
 * Carries the fields of one music source, such as its IDs, artist, art links, description,
 * explicitness and listener count, as read from a JSON reply, and exposes them through getters
 * plus one combined ID.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import com.telvitor.plugin.pandora.category.CacheModel;

@Keep
class Source {
    PandoraType pandoraType;
    String seedId;
    String musicId;
    String pandoraId;
    String musicToken;
    String name;
    int numOfTracks;
    String artUrl;
    String artUrlComposite;
    String artist;
    String artistArtUrl;
    String description;
    String explicitness;
    long listenerCount;

    public String getArtUrl() {
        return artUrl;
    }

    public String getArtUrlComposite() {
        return artUrlComposite;
    }

    public String getArtist() {
        return artist;
    }

    public String getArtistArtUrl() {
        return artistArtUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getExplicitness() {
        return explicitness;
    }

    /**
     * Mixes the hashes of musicToken, musicId and pandoraId in that order, multiplying the running
     * value by 31 before each addition and counting a null as 0. With only pandoraId set, the ID
     * is just its hash; with only musicToken set, a hash t becomes 31*31*t = 961*t, so field order
     * matters and int overflow wraps around.
     */
    public int getID() {
        int result = musicToken != null ? musicToken.hashCode() : 0;
        result = 31 * result + (musicId != null ? musicId.hashCode() : 0);
        result = 31 * result + (pandoraId != null ? pandoraId.hashCode() : 0);
        return result;
    }

    public long getListenerCount() {
        return listenerCount;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getMusicToken() {
        return musicToken;
    }

    public String getName() {
        return name;
    }

    public int getNumOfTracks() {
        return numOfTracks;
    }

    public String getPandoraId() {
        return pandoraId;
    }

    public PandoraType getPandoraType() {
        return pandoraType;
    }

    public String getSeedId() {
        return seedId;
    }

    /**
     * Always returns 0, ranking this source equal to any model.
     */
    public int compareTo(CacheModel model) {
        return 0;
    }
}
