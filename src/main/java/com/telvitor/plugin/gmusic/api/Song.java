/*
 * Holds one track record decoded by Gson from the music service's JSON, with each private field
 * bound to a JSON key through @SerializedName. The getters turn missing data into fixed defaults:
 * blank text becomes "unknown" (or "" for the id), and numbers that arrive as strings become 0
 * when absent or unparsable. SyncGoogleTask reads these getters to decide whether to skip, delete
 * or store a track and to pick an album cover.
 */
package com.telvitor.plugin.gmusic.api;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

@Keep
class Song {

	/**
	 * Returned by the text getters in place of a null or empty value, so callers never receive
	 * null for artist, album, genre or title.
	 */
	static final String UNKNOWN = "unknown";

	@SerializedName("kind")
	private String mKind;
	@SerializedName("id")
	private String mSongId;
	@SerializedName("clientId")
	private String mClientId;
	@SerializedName("artist")
	private String mArtist;
	@SerializedName("album")
	private String mAlbum;
	@SerializedName("title")
	private String mTitle;
	@SerializedName("creationTimestamp")
	private String mCreationTimestamp;
	@SerializedName("lastModifiedTimestamp")
	private String mLastModifiedTimestamp;
	@SerializedName("recentTimestamp")
	private String mRecentTimestamp;
	/**
	 * Stays false when the JSON has no deleted key; true makes SyncGoogleTask remove the stored
	 * track instead of adding it.
	 */
	@SerializedName("deleted")
	private boolean mDeleted = false;
	@SerializedName("composer")
	private String mComposer;
	@SerializedName("albumArtist")
	private String mAlbumArtist;
	@SerializedName("year")
	private int mYear;
	@SerializedName("comment")
	private String mComment;
	@SerializedName("trackNumber")
	private int mTrackNumber;
	@SerializedName("genre")
	private String mGenre;
	/**
	 * Kept as a string; getDurationMillis parses it again on each call.
	 */
	@SerializedName("durationMillis")
	private String mDurationMillis;
	@SerializedName("beatsPerMinute")
	private int mBeatsPerMinute;
	@SerializedName("albumArtRef")
	private List<ArtRef> mAlbumArtRef;
	@SerializedName("artistArtRef")
	private List<ArtRef> mArtistArtRef;
	@SerializedName("playCount")
	private int mPlayCount;
	@SerializedName("totalTrackCount")
	private int mTotalTrackCount;
	@SerializedName("discNumber")
	private int mDiscNumber;
	@SerializedName("totalDiscCount")
	private int mTotalDiscCount;
	@SerializedName("rating")
	private int mRating;
	@SerializedName("estimatedSize")
	private String mEstimatedSize;
	@SerializedName("lastRatingChangeTimestamp")
	private String mLastRatingChangeTimestamp;
	@SerializedName("trackType")
	private String mTrackType;
	@SerializedName("storeId")
	private String mStoreId;
	@SerializedName("albumId")
	private String mAlbumId;
	@SerializedName("artistId")
	private String[] mArtistId;
	@SerializedName("nid")
	private String mNid;
	@SerializedName("contentType")
	private String mContentType;
	@SerializedName("primaryVideo")
	private PrimaryVideo mPrimaryVideo;

	/**
	 * Matches the hyphenated 8-4-4-4-12 hex-digit form, e.g. 0123abcd-0000-1111-2222-33334444abcd;
	 * read only by isValid.
	 */
	private static final Pattern CLIENT_ID_PATTERN = Pattern.compile("[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}");

	public String getArtist() {
		return TextUtils.isEmpty(mArtist) ? UNKNOWN : mArtist;
	}

	public String getAlbum() {
		return TextUtils.isEmpty(mAlbum) ? UNKNOWN : mAlbum;
	}

	public String getGenre() {
		return TextUtils.isEmpty(mGenre) ? UNKNOWN : mGenre;
	}

	public String getTitle() {
		return TextUtils.isEmpty(mTitle) ? UNKNOWN : mTitle;
	}

	int getTrackNumber() {
		return mTrackNumber;
	}

	public int getYear() {
		return mYear;
	}

	String getSongId() {
		return TextUtils.isEmpty(mSongId) ? "" : mSongId;
	}

	/**
	 * Null gives 0 without logging; text that is not a whole int, such as "12.5" or a value beyond
	 * int range, is logged as a warning and also gives 0.
	 */
	int getDurationMillis() {
		try {
			if (mDurationMillis != null) {
				return Integer.parseInt(mDurationMillis);
			}
		} catch (NumberFormatException e) {
			Logger.w("Song", e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Same parsing rules as getDurationMillis, so a size over Integer.MAX_VALUE is reported as 0.
	 */
	int getEstimatedSize() {
		try {
			if (mEstimatedSize != null) {
				return Integer.parseInt(mEstimatedSize);
			}
		} catch (NumberFormatException e) {
			Logger.w("Song", e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Uses only the first album art entry; returns null when the list is absent or empty, which
	 * SyncGoogleTask treats as no cover.
	 */
	String getAlbumCoverUrl() {
		if (mAlbumArtRef != null && mAlbumArtRef.size() > 0) {
			return mAlbumArtRef.get(0).mUrl;
		}
		return null;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	@Override
	public String toString() {
		// Includes isValid() so a logged record shows whether the sync would skip it.
		return "Song{" +
						"mKind='" + mKind + '\'' +
						", mSongId='" + mSongId + '\'' +
						", mClientId='" + mClientId + '\'' +
						", mArtist='" + mArtist + '\'' +
						", mAlbum='" + mAlbum + '\'' +
						", mTitle='" + mTitle + '\'' +
						", mCreationTimestamp='" + mCreationTimestamp + '\'' +
						", mLastModifiedTimestamp='" + mLastModifiedTimestamp + '\'' +
						", mRecentTimestamp='" + mRecentTimestamp + '\'' +
						", mDeleted=" + mDeleted +
						", mComposer='" + mComposer + '\'' +
						", mAlbumArtist='" + mAlbumArtist + '\'' +
						", mYear=" + mYear +
						", mComment='" + mComment + '\'' +
						", mTrackNumber=" + mTrackNumber +
						", mGenre='" + mGenre + '\'' +
						", mDurationMillis='" + mDurationMillis + '\'' +
						", mBeatsPerMinute=" + mBeatsPerMinute +
						", mAlbumArtRef=" + mAlbumArtRef +
						", mArtistArtRef=" + mArtistArtRef +
						", mPlayCount=" + mPlayCount +
						", mTotalTrackCount=" + mTotalTrackCount +
						", mDiscNumber=" + mDiscNumber +
						", mTotalDiscCount=" + mTotalDiscCount +
						", mRating=" + mRating +
						", mEstimatedSize='" + mEstimatedSize + '\'' +
						", mLastRatingChangeTimestamp='" + mLastRatingChangeTimestamp + '\'' +
						", mTrackType='" + mTrackType + '\'' +
						", mStoreId='" + mStoreId + '\'' +
						", mAlbumId='" + mAlbumId + '\'' +
						", mArtistId=" + Arrays.toString(mArtistId) +
						", mNid='" + mNid + '\'' +
						", mContentType='" + mContentType + '\'' +
						", mPrimaryVideo=" + mPrimaryVideo +
						", isValid()=" + isValid() +
						'}';
	}

	/**
	 * True only when a client id is present and it does not have the hyphenated hex form of
	 * CLIENT_ID_PATTERN; a null id or one like 0123abcd-0000-1111-2222-33334444abcd gives false,
	 * and SyncGoogleTask then skips the song.
	 */
	public boolean isValid() {
		return mClientId != null && !CLIENT_ID_PATTERN.matcher(mClientId).matches();
	}

	/**
	 * Decoded so the record parses fully, but within this class it is read only by toString.
	 */
	private static class PrimaryVideo {
		@SerializedName("kind")
		private String mKind;
		@SerializedName("id")
		private String mId;
		@SerializedName("thumbnails")
		private ArrayList<Object> mThumbnails;

		@Override
		public String toString() {
			return "PrimaryVideo{" +
							"mKind='" + mKind + '\'' +
							", mId='" + mId + '\'' +
							", mThumbnails=" + mThumbnails +
							'}';
		}
	}

	/**
	 * One art reference; only mUrl is decoded, and getAlbumCoverUrl reads that field directly from
	 * the outer class.
	 */
	private static class ArtRef {
		@SerializedName("url")
		private String mUrl;

		@Override
		public String toString() {
			return "ArtRef{" +
							"mUrl='" + mUrl + '\'' +
							'}';
		}
	}

}
