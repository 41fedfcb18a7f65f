/*
 * Holds an artist and title pair with a timestamp, and names the per-stream meta file; equals and
 * hashCode use only artist and title, so two entries that differ only in timestamp compare equal.
 */
package com.telvitor.plugin.tunein.stream;

@SuppressWarnings("WeakerAccess")
public final class Metadata {
	long timestamp;
	public String artist;
	public String title;

	/**
	 * For stream id 7 this gives "7_meta.dat".
	 */
	static String getMetaFileName(int streamId) {
		return streamId + "_" + "meta.dat";
	}

	private boolean isArtistEqual(String a) {
		return artist == null ? (a == null) : artist.equals(a);
	}

	private boolean isTitleEqual(String t) {
		return title == null ? (t == null) : title.equals(t);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Metadata)) {
			return false;
		}
		Metadata info = (Metadata) obj;
		return isArtistEqual(info.artist) && isTitleEqual(info.title);
	}

	@Override
	public int hashCode() {
		// String concatenation turns a null field into "null", so null artist or title still hash
		// without throwing.
		return (artist + title).hashCode();
	}

	public static Metadata create(long timestamp, String artist, String title) {
		Metadata metadata = new Metadata();
		metadata.timestamp = timestamp;
		metadata.artist = artist;
		metadata.title = title;
		return metadata;
	}
}
