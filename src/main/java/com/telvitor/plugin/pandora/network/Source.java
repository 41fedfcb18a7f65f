/*
 * Describes one music source with its identifiers, art links, artist, track count, description and
 * listener count, and derives an int id from three of its identifiers.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.NonNull;

import com.telvitor.plugin.pandora.category.CacheModel;

class Source {
    String pandoraId;
    PandoraType pandoraType;
    String musicToken;
    String artUrl;
    String artUrlComposite;
    String artist;
    int numOfTracks;
    String name;
    String artistArtUrl;
    String seedId;
    String explicitness;
    String musicId;
    String description;
    /**
     * A long, so counts above the int range still fit.
     */
    long listenerCount;

    /**
     * Returns 0 for every argument, so all instances rank equal under this comparison.
     */
    public int compareTo(@NonNull CacheModel another) {
        return 0;
    }

    /**
     * Folds the hashes of musicToken, musicId and pandoraId in that order with the multiply-by-31
     * step, a null field counting as 0, and int overflow wrapping silently. Example: only
     * musicToken set with hash 1 gives 1, then 31, then 961; all three null gives 0.
     */
    public int getID() {
        int result = musicToken != null ? musicToken.hashCode() : 0;
        result = 31 * result + (musicId != null ? musicId.hashCode() : 0);
        result = 31 * result + (pandoraId != null ? pandoraId.hashCode() : 0);
        return result;
    }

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
}
