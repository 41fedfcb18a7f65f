/*
 * Holds one playlist track: song, album and artist details, link and ad fields, an audio source
 * map, a rating, and like and dislike flags that setters change. getBestSource picks the first
 * usable audio source, trying high, then medium, then low quality. notEmpty checks that the track
 * has a name and a source map. dummy builds a placeholder whose art, song and artist getters
 * return empty strings rather than null.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.plugin.pandora.category.CacheModel;

class Track {
    String albumArtUrl;
    String albumDetailUrl;
    String albumExplorerUrl;
    String albumIdentity;
    String albumName;
    String amazonAlbumUrl;
    String artistDetailUrl;
    String artistExplorerUrl;
    String artistName;
    AudioUrlMap audioUrlMap;
    String additionalAudioUrl;
    String categoryDescriptor;
    boolean allowFeedback;
    boolean isFeatured;
    String itunesSongUrl;
    String musicId;
    String nowPlayingStationAdTargeting;
    String nowPlayingStationAdUnit;
    String nowPlayingStationAdUrl;
    String pandoraId;
    PandoraType pandoraType;
    String programDescriptor;
    String shareLandingUrl;
    String songDetailUrl;
    String songExplorerUrl;
    String songIdentity;
    String songName;
    /**
     * Defaults to 0 when the field is never written.
     */
    int songRating;
    String stationId;
    String trackGain;
    int trackLength;
    String trackToken;
    String trackType;
    /**
     * Both start false and change independently through their setters, so both can be true at
     * once.
     */
    boolean isLiked = false;
    boolean isDisliked = false;

    public Track() {
    }

    /**
     * Art, song and artist are set to empty strings, and every other field keeps its default,
     * including a null audioUrlMap. So notEmpty returns false and getBestSource returns null for
     * it.
     */
    public static Track dummy() {
        Track track = new Track();
        track.albumArtUrl = "";
        track.songName = "";
        track.artistName = "";
        return track;
    }

    /**
     * Returns 0 for every argument, so all instances rank equal under this comparison.
     */
    public int compareTo(@NonNull CacheModel another) {
        return 0;
    }

    public String getAdditionalAudioUrl() {
        return additionalAudioUrl;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public String getAlbumDetailUrl() {
        return albumDetailUrl;
    }

    public String getAlbumExplorerUrl() {
        return albumExplorerUrl;
    }

    public String getAlbumIdentity() {
        return albumIdentity;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAmazonAlbumUrl() {
        return amazonAlbumUrl;
    }

    public String getArtistDetailUrl() {
        return artistDetailUrl;
    }

    public String getArtistExplorerUrl() {
        return artistExplorerUrl;
    }

    public String getArtistName() {
        return artistName;
    }

    public AudioUrlMap getAudioUrlMap() {
        return audioUrlMap;
    }

    /**
     * Returns the first source, trying high, medium, then low quality, that is non-null, not
     * marked failed and has a non-empty URL. Example: high failed, medium with an empty URL and
     * low usable gives low; a null map gives null.
     */
    @Nullable
    public AudioSource getBestSource() {
        if (audioUrlMap != null) {
            AudioSource audioSource = audioUrlMap.getHighQuality();
            // A source marked failed is skipped even when its URL is present.
            if (audioSource != null && !audioSource.isFailed() && !TextUtils.isEmpty(audioSource.getAudioUrl()))
                return audioSource;
            audioSource = audioUrlMap.getMediumQuality();
            if (audioSource != null && !audioSource.isFailed() && !TextUtils.isEmpty(audioSource.getAudioUrl()))
                return audioSource;
            audioSource = audioUrlMap.getLowQuality();
            if (audioSource != null && !audioSource.isFailed() && !TextUtils.isEmpty(audioSource.getAudioUrl()))
                return audioSource;
        }
        // Reached when the map is null or every tier was rejected.
        return null;
    }

    public String getCategoryDescriptor() {
        return categoryDescriptor;
    }

    public String getItunesSongUrl() {
        return itunesSongUrl;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getNowPlayingStationAdTargeting() {
        return nowPlayingStationAdTargeting;
    }

    public String getNowPlayingStationAdUnit() {
        return nowPlayingStationAdUnit;
    }

    public String getNowPlayingStationAdUrl() {
        return nowPlayingStationAdUrl;
    }

    public String getPandoraId() {
        return pandoraId;
    }

    public PandoraType getPandoraType() {
        return pandoraType;
    }

    public String getProgramDescriptor() {
        return programDescriptor;
    }

    public String getShareLandingUrl() {
        return shareLandingUrl;
    }

    public String getSongDetailUrl() {
        return songDetailUrl;
    }

    public String getSongExplorerUrl() {
        return songExplorerUrl;
    }

    public String getSongIdentity() {
        return songIdentity;
    }

    public String getSongName() {
        return songName;
    }

    public int getSongRating() {
        return songRating;
    }

    public String getStationId() {
        return stationId;
    }

    public String getTrackGain() {
        return trackGain;
    }

    public int getTrackLength() {
        return trackLength;
    }

    public String getTrackToken() {
        return trackToken;
    }

    public String getTrackType() {
        return trackType;
    }

    public boolean isAllowFeedback() {
        return allowFeedback;
    }

    public boolean isDisliked() {
        return isDisliked;
    }

    public void setDisliked(boolean disliked) {
        isDisliked = disliked;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    /**
     * True only with a non-empty song name and a non-null map. It does not look inside the map, so
     * getBestSource can still return null for a track that passes.
     */
    public boolean notEmpty() {
        return !TextUtils.isEmpty(songName) && audioUrlMap != null;
    }

    @Override
    public String toString() {
        // Lists only the song name, track token, station id and pandoraId; any null field prints
        // as the word null.
        return "Track{" +
                "songName='" + songName + '\'' +
                ", trackToken='" + trackToken + '\'' +
                ", stationId='" + stationId + '\'' +
                ", pandoraId='" + pandoraId + '\'' +
                '}';
    }
}
