/*
 * Holds one playable track as parsed from a JSON reply, with album, artist, song, ad and link
 * fields plus like and dislike flags that setters change later. getBestSource picks which audio
 * source to play from audioUrlMap, notEmpty tells whether the track has a name and a URL map at
 * all, and dummy builds a blank placeholder whose display strings are empty rather than null.
 */
package com.telvitor.plugin.pandora.api;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.telvitor.plugin.pandora.category.CacheModel;

@Keep
class Track {
    PandoraType pandoraType;
    String pandoraId;
    String trackToken;
    String stationId;
    String albumArtUrl;
    String additionalAudioUrl;
    AudioUrlMap audioUrlMap;
    String nowPlayingStationAdUrl;
    String nowPlayingStationAdTargeting;
    String nowPlayingStationAdUnit;
    String albumDetailUrl;
    String albumExplorerUrl;
    String albumIdentity;
    String albumName;
    String itunesSongUrl;
    String amazonAlbumUrl;
    String artistName;
    String artistDetailUrl;
    String artistExplorerUrl;
    int songRating;
    String musicId;
    String songName;
    int trackLength;
    String trackGain;
    String trackType;
    String categoryDescriptor;
    String songExplorerUrl;
    String songDetailUrl;
    String songIdentity;
    String programDescriptor;
    String shareLandingUrl;
    boolean isFeatured;
    boolean allowFeedback;
    /**
     * Both flags start false and change only through setLiked and setDisliked, each set
     * independently of the other.
     */
    boolean isLiked = false;
    boolean isDisliked = false;

    public Track() {
    }

    /**
     * Fills only album art, song name and artist name, so display code can read them without null
     * checks; every other field, audioUrlMap included, stays null, which makes notEmpty return
     * false and getBestSource return null for this track.
     */
    public static Track dummy() {
        Track track = new Track();
        track.albumArtUrl = "";
        track.songName = "";
        track.artistName = "";
        return track;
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
     * Tries high, then medium, then low quality and returns the first source that exists, is not
     * marked failed and has a non-empty URL. For example, if high is failed and medium has an
     * empty URL, low is returned when it passes the same checks; if none pass, or audioUrlMap is
     * null, the result is null, so callers must handle null.
     */
    public AudioSource getBestSource() {
        if (audioUrlMap != null) {
            AudioSource audioSource;

            // Try high quality
            audioSource = audioUrlMap.getHighQuality();
            if (audioSource != null && !audioSource.isFailed() && !TextUtils.isEmpty(audioSource.getAudioUrl())) {
                return audioSource;
            }

            // Medium quality
            audioSource = audioUrlMap.getMediumQuality();
            if (audioSource != null && !audioSource.isFailed() && !TextUtils.isEmpty(audioSource.getAudioUrl())) {
                return audioSource;
            }

            // Low quality
            audioSource = audioUrlMap.getLowQuality();
            if (audioSource != null && !audioSource.isFailed() && !TextUtils.isEmpty(audioSource.getAudioUrl())) {
                return audioSource;
            }
        }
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

    public boolean isFeatured() {
        return isFeatured;
    }

    public boolean isLiked() {
        return isLiked;
    }

    /**
     * True only when the song name is non-empty and a URL map exists; it does not check that any
     * source in the map is usable, which getBestSource does.
     */
    public boolean notEmpty() {
        return !TextUtils.isEmpty(songName) && audioUrlMap != null;
    }

    public void setDisliked(boolean disliked) {
        isDisliked = disliked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    /**
     * Shows just the song name, track token, station ID and pandora ID, printing null for any that
     * is missing.
     */
    @Override
    public String toString() {
        return "Track{" +
                "songName='" + songName + '\'' +
                ", trackToken='" + trackToken + '\'' +
                ", stationId='" + stationId + '\'' +
                ", pandoraId='" + pandoraId + '\'' +
                '}';
    }

    /**
     * Returns 0 for every model, so all tracks rank equal in any comparison.
     */
    public int compareTo(CacheModel model) {
        return 0;
    }
}
