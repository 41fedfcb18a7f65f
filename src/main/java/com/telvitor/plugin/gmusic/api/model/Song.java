/*
 * Gson-mapped model of one track. The title, artist, album and genre getters return UNKNOWN when
 * the stored value is null or empty; the other getters return the raw field. getAlbumCoverUrl
 * derives a single URL from the album art list. toString prints raw fields, so it can show null
 * where a getter would return UNKNOWN.
 */
package com.telvitor.plugin.gmusic.api.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Song {

    /**
     * Fallback for title, artist, album and genre only; albumArtist gets no such substitution and
     * may be null.
     */
    public static final String UNKNOWN = "unknown";
    @SerializedName("title")
    private String title;
    @SerializedName("artist")
    private String artist;
    @SerializedName("album")
    private String album;
    @SerializedName("genre")
    private String genre;
    @SerializedName("albumArtist")
    private String albumArtist;
    /**
     * Year and trackNumber are ints, so they read as 0 when the key is absent.
     */
    @SerializedName("year")
    private int year;
    /**
     * The JSON key "id" is stored as songId.
     */
    @SerializedName("id")
    private String songId;
    @SerializedName("trackNumber")
    private int trackNumber;
    /**
     * Duration and estimated size stay as text and must be parsed by the caller to do arithmetic.
     */
    @SerializedName("durationMillis")
    private String durationMillis;
    @SerializedName("estimatedSize")
    private String estimatedSize;
    @SerializedName("albumArtRef")
    private List<ArtRef> albumArtRef;
    /**
     * Mapped from JSON but with no getter here, so it is only visible through toString.
     */
    @SerializedName("artistArtRef")
    private List<ArtRef> artistArtRef;
    @SerializedName("deleted")
    private boolean deleted = false;

    public String getAlbum() {
        return !TextUtils.isEmpty(album) ? album : UNKNOWN;
    }

    public List<ArtRef> getAlbumArtRef() {
        return albumArtRef;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    /**
     * Returns null when the list is missing or empty, otherwise getUrl of the first element; later
     * art entries are ignored.
     */
    public String getAlbumCoverUrl() {
        return getAlbumArtRef() != null && getAlbumArtRef().size() > 0
                ? getAlbumArtRef().get(0).getUrl() : null;
    }

    public String getArtist() {
        return !TextUtils.isEmpty(artist) ? artist : UNKNOWN;
    }

    public String getDurationMillis() {
        return durationMillis;
    }

    public String getEstimatedSize() {
        return estimatedSize;
    }

    public String getGenre() {
        return !TextUtils.isEmpty(genre) ? genre : UNKNOWN;
    }

    public String getSongId() {
        return songId;
    }

    public String getTitle() {
        return !TextUtils.isEmpty(title) ? title : UNKNOWN;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public int getYear() {
        return year;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Uses fields directly, so a missing title prints title='null' rather than unknown.
     */
    @Override
    public String toString() {
        return "Song{" +
                "title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", genre='" + genre + '\'' +
                ", albumArtist='" + albumArtist + '\'' +
                ", year=" + year +
                ", songId='" + songId + '\'' +
                ", trackNumber=" + trackNumber +
                ", durationMillis='" + durationMillis + '\'' +
                ", estimatedSize='" + estimatedSize + '\'' +
                ", albumArtRef=" + albumArtRef +
                ", artistArtRef=" + artistArtRef +
                ", deleted=" + deleted +
                '}';
    }
}
