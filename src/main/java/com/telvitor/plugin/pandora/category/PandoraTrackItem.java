/*
 * Represents one Pandora track as a media-database track item, keeping its metadata, rating flags
 * and cache state in fields that the generic property getters and setters read and write by
 * property type. Unlisted string properties read as an empty string, and unlisted numeric
 * properties fall back to the base class. Changing size through setSize, or favorite, like or
 * dislike through setPropertyLong, also pushes the new state to the local or Pandora repository;
 * the other setters only change fields. The full file path is computed on each request from the
 * track key and the current user's cache folder.
 */
package com.telvitor.plugin.pandora.category;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.utils.HashingUtil;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PandoraTrackItem extends TrackCategoryItem implements CacheModel {

	private final String mPandoraId;

	private final String mTrackToken;

	private final String mFilename;

	/**
	 * -1 means no parent: getParent throws NO_PARENT until setParentItem stores a real id.
	 */
	private int mParentId = -1;

	private PandoraCover mCover;

	private String mAlbum;

	private String mArtist;

	private String mUrl = "";

	private long mLastModified;

	private long mSize = 0;

	private long mDuration;

	/**
	 * These defaults (128000, 44100, 2) are reported until setPropertyLong overwrites them.
	 */
	private long mBitRate = 128000;

	private long mSampleRate = 44100;

	private long mChannels = 2;

	private String mStationId;

	private boolean mLiked;

	private boolean mDisliked;

	private boolean mFavorite = false;

	private long mLastTimeListened;

	/**
	 * Raw progress; getPropertyLong reports 100 instead once the track counts as downloaded.
	 */
	private long mCacheProgress = 0;

	private boolean mOffline;

	/**
	 * The artist and album stay null, and the dislike and offline flags stay false, until they are
	 * set later.
	 */
	private PandoraTrackItem(int id, String url, String title, String pandoraId, String trackToken, String filename, PandoraCover cover, boolean pandoraFavorite, boolean liked) {
		super(id);
		mCover = cover;

		// Field initializers run before this body, so the given url replaces the "" default of
		// mUrl.
		setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL, url);
		this.title = title;
		mPandoraId = pandoraId;
		mTrackToken = trackToken;
		mFilename = filename;
		// The last-listened time starts at creation time, in milliseconds.
		mLastTimeListened = System.currentTimeMillis();

		mFavorite = pandoraFavorite;

		mLiked = liked;
	}

	/**
	 * Factory with the same arguments as the private constructor.
	 */
	public static PandoraTrackItem create(int id, String url, String title, String pandoraId, String trackToken, String filename, PandoraCover cover, boolean pandoraFavorite, boolean liked) {
		return new PandoraTrackItem(id, url, title, pandoraId, trackToken, filename, cover, pandoraFavorite, liked);
	}

	/**
	 * Get path for cache file
	 * @return Path of the cache file inside the user's cache folder or the plugin files folder
	 */
	private String getCachePath() {
		String filename;
		try {
			// The cache file is named after the SHA-1 of the Pandora id; if hashing throws, the
			// raw id is used as the name.
			filename = HashingUtil.sha1(getKey());
		} catch (Exception e) {
			filename = getKey();
		}
		// The per-user cache folder comes from that user's instance preferences; with no user, a
		// MediaDBException, or an empty path, the plugin files folder is used instead.
		String cacheFolder = null;
		try {
			final IPlugin.IPluginUser user = PluginUtils.getPandoraPlugin().getUser();
			if (user != null) {
				PluginPreferences preferences = new PluginPreferences(PluginID.PANDORA, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID, user.getID());
				cacheFolder = CacheHelper.getCacheFolder(preferences, PluginID.PANDORA).getAbsolutePath();
			}
		} catch (MediaDBException e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(cacheFolder)) {
			cacheFolder = PluginID.PANDORA.getFilesFolder().getPath();
		}

		// For example, a folder F and a hash H give F + separator + H, so items with the same
		// Pandora id share one cache file.
		return cacheFolder + File.separator + filename;
	}

	public String getArtist() {
		return mArtist;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	/**
	 * Unlike setPropertyLong(SIZE), this also writes the track to the local repository; if that
	 * fails, the failure is logged and the new size is still kept in memory.
	 */
	public void setSize(long size) {
		mSize = size;
		try {
			PluginUtils.getLocalRepository().updateTrack(this);
		} catch (MediaDBException e) {
			PandoraLogger.logMediaDbException(e);
		}
	}

	public int getParentId() {
		return mParentId;
	}

	public String getTrackToken() {
		return mTrackToken;
	}

	@Override
	public CoverCategoryItem getCover() {
		return mCover;
	}

	@Override
	public String[] getExtendedTitle() {
		// The only element is the artist, which may be null if it was never set.
		return new String[]{mArtist};
	}

	@Override
	public String getKey() {
		// The key is the Pandora id, which also decides the cache file name.
		return mPandoraId;
	}

	@Override
	public CategoryItem getParent() throws MediaDBException {
		if (mParentId == -1)
			throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT);

		// The stored parent id is looked up as a playlist in the Pandora repository.
		return PluginUtils.getPandoraRepository().getPlaylistAt(mParentId);
	}

	@Override
	public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
		String res = "";

		switch (property) {
			case CATEGORY_ITEM_PROPERTY_TITLE:
				res = title;
				break;
			case CATEGORY_ITEM_PROPERTY_URL:
				res = mUrl;
				break;
			case CATEGORY_ITEM_PROPERTY_ARTIST:
				res = mArtist;
				break;
			case CATEGORY_ITEM_PROPERTY_ALBUM:
				res = mAlbum;
				break;
			case CATEGORY_ITEM_PROPERTY_FULL_PATH:
				// Computed on every call, so it follows the current user and preferences.
				res = getCachePath();
				break;
			case CATEGORY_ITEM_PROPERTY_EXTENSION:
				// The extension is always reported as mp3, whatever the URL is.
				res = "mp3";
				break;
			case CATEGORY_ITEM_PROPERTY_FILENAME:
				res = mFilename;
				break;
		}

		return res;
	}

	@Override
	public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
		// Boolean flags are encoded as 1 for true and 0 for false.
		long result = 0;
		switch (property) {
			case CATEGORY_ITEM_PROPERTY_SIZE:
				result = mSize;
				break;
			case CATEGORY_ITEM_PROPERTY_BIT_RATE:
				result = mBitRate;
				break;
			case CATEGORY_ITEM_PROPERTY_DURATION:
				result = mDuration;
				break;
			case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
				result = mSampleRate;
				break;
			case CATEGORY_ITEM_PROPERTY_CHANNELS:
				result = mChannels;
				break;
			case CATEGORY_ITEM_PROPERTY_DISLIKED:
				result = mDisliked ? 1 : 0;
				break;
			case CATEGORY_ITEM_PROPERTY_LIKED:
				result = mLiked ? 1 : 0;
				break;
			case CATEGORY_ITEM_PROPERTY_FAVORITE:
				result = mFavorite ? 1 : 0;
				break;
			case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
				result = mLastTimeListened;
				break;
			case CATEGORY_ITEM_PROPERTY_OFFLINE:
				result = mOffline ? 1 : 0;
				break;
			case CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS:
				// If downloaded, the result is 100 whatever mCacheProgress holds; otherwise a
				// stored 40 gives 40, and 0 or a negative value gives 0.
				if (PluginUtils.isTrackDownloaded(this)) {
					result = 100;
				} else {
					if (mCacheProgress > 0) {
						result = mCacheProgress;
					}
				}
				break;
			default:
				result = super.getPropertyLong(property);
				break;
		}

		return result;
	}

	@Override
	public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
		// For subscribers this replaces the base list with FAVORITE alone instead of adding to it.
		if (PluginUtils.getPandoraRepository().isSubscriber()) {
			return Collections.singletonList(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_FAVORITE);
		}

		return super.getSupportedCapabilities();
	}

	@Override
	public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() throws MediaDBException {
		// Non-subscribers get an empty list; base-class properties are never included.
		List<IMediaDB.CATEGORY_ITEM_PROPERTY> list = new LinkedList<>();
		if (PluginUtils.getPandoraRepository().isSubscriber()) {
			list.add(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE);
		}

		return list;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setAlbum(String album) {
		mAlbum = album;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}

	@Override
	public void setCover(CoverCategoryItem cover) {
		// The cover must be a PandoraCover, or the cast throws ClassCastException.
		mCover = (PandoraCover) cover;
	}

	@Override
	public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property, String value) {
		// Only title, URL, artist and album are stored; any other property is ignored.
		switch (property) {
			case CATEGORY_ITEM_PROPERTY_TITLE:
				title = value;
				break;
			case CATEGORY_ITEM_PROPERTY_URL:
				mUrl = value;
				break;
			case CATEGORY_ITEM_PROPERTY_ARTIST:
				mArtist = value;
				break;
			case CATEGORY_ITEM_PROPERTY_ALBUM:
				mAlbum = value;
				break;
		}

		return this;
	}

	@Override
	public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
		// SIZE here only sets the field, without the repository write that setSize does.
		switch (property) {
			case CATEGORY_ITEM_PROPERTY_SIZE:
				mSize = value;
				break;
			case CATEGORY_ITEM_PROPERTY_BIT_RATE:
				mBitRate = value;
				break;
			case CATEGORY_ITEM_PROPERTY_DURATION:
				mDuration = value;
				break;
			case CATEGORY_ITEM_PROPERTY_SAMPLE_RATE:
				mSampleRate = value;
				break;
			case CATEGORY_ITEM_PROPERTY_CHANNELS:
				mChannels = value;
				break;
			case CATEGORY_ITEM_PROPERTY_DISLIKED:
				// Only exactly 1 means true; 2 or -1 clear the flag just as 0 does.
				setDisliked(value == 1);
				break;
			case CATEGORY_ITEM_PROPERTY_LIKED:
				setLiked(value == 1);
				break;
			case CATEGORY_ITEM_PROPERTY_FAVORITE:
				// The favorite flag is saved to the local repository; a failure is ignored and the
				// new in-memory value stays.
				mFavorite = value == 1;
				try {
					PluginUtils.getLocalRepository().setTrackFlagged(this, mFavorite);
				} catch (MediaDBException ignored) {
				}
				break;
			case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
				mLastTimeListened = value;
				break;
		}

		// Always returns 0, whatever property was set.
		return 0;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return "PandoraTrackItem{" +
				"mID=" + mID +
				", title='" + title + '\'' +
				'}';
	}

	private void setDisliked(boolean disliked) {
		try {
			// The field is set before the repository call, so the in-memory flag changes even when
			// the call throws.
			mDisliked = disliked;
			PluginUtils.getPandoraRepository().setTrackBanned(this, disliked);
		} catch (MediaDBException e) {
			PandoraLogger.logMediaDbException(e);
		}
	}

	private void setLiked(boolean liked) {
		try {
			// As with dislike, the in-memory flag is set first and kept even if the repository
			// call fails.
			mLiked = liked;
			PluginUtils.getPandoraRepository().setTrackLike(this, liked);
		} catch (MediaDBException e) {
			PandoraLogger.logMediaDbException(e);
		}
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setParentItem(CategoryItem parent) {
		// Only the parent's id is kept; parent must not be null.
		mParentId = parent.getID();
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getPandoraId() {
		return mPandoraId;
	}

	public void setFavorite2(int i) {
		// Sets the flag in memory only, unlike the FAVORITE property, which also updates the local
		// repository.
		mFavorite = i == 1;
	}

	public void setCacheProgress(long progress) {
		mCacheProgress = progress;
	}

	public long getCacheProgress() {
		return mCacheProgress;
	}

	public void setOffline(boolean offline) {
		mOffline = offline;
	}

	@Override
	public void setLastModified(long timestamp) {
		mLastModified = timestamp;
	}

	@Keep
	public PandoraTrackItem(int id, PandoraTrackItem src) {
		super(id);

		title = src.title;
		mCover = src.mCover;
		mParentId = src.mParentId;
		mLiked = src.mLiked;
		mDisliked = src.mDisliked;
		mAlbum = src.mAlbum;
		mArtist = src.mArtist;
		mDuration = src.mDuration;
		mUrl = src.mUrl;
		mSize = src.mSize;
		mBitRate = src.mBitRate;
		mSampleRate = src.mSampleRate;
		mChannels = src.mChannels;
		mPandoraId = src.mPandoraId;
		mStationId = src.mStationId;
		mFilename = src.mFilename;
		mFavorite = src.mFavorite;
		mTrackToken = src.mTrackToken;
		mLastTimeListened = src.mLastTimeListened;
		mCacheProgress = src.mCacheProgress;
		mOffline = src.mOffline;
	}
}
