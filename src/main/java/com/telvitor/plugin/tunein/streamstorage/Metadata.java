/*
 * Holds an artist and a track title with a byte offset, and builds per-track metadata file names,
 * such as 7_meta.dat for track 7.
 */
package com.telvitor.plugin.tunein.streamstorage;

@SuppressWarnings("WeakerAccess")
public final class Metadata {

    long offsetBytes;
    public String artistName;
    public String trackName;

    static String constructFilename(int trackId) {
        return trackId + "_" + Const.META_FILE;
    }

    public static Metadata createInstance(long offset, String artist, String title) {
        Metadata metadata = new Metadata();
        metadata.offsetBytes = offset;
        metadata.artistName = artist;
        metadata.trackName = title;
        return metadata;
    }

    private boolean artistEquals(String artist) {
        if (artistName == null) {
            return artist == null;
        }
        return artistName.equals(artist);
    }

    private boolean trackNameEquals(String title) {
        if (trackName == null) {
            return title == null;
        }
        return trackName.equals(title);
    }

    /**
     * Equality compares artist and title only and ignores offsetBytes; two nulls count as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof Metadata)) return false;
        Metadata metadata = (Metadata) object;
        return artistEquals(metadata.artistName) && trackNameEquals(metadata.trackName);
    }

    @Override
    public int hashCode() {
        // Null fields concatenate as "null", so objects that equals treats as equal get equal
        // hashes.
        return (artistName + trackName).hashCode();
    }
}
