/*
 * Runs as a cancellable background job that pulls the user's library from GoogleMusicAPI page by
 * page and mirrors it into the local IMediaDB categories. run calls the steps in a fixed order:
 * playlists are created or removed first, then songs are added with album covers, then playlist
 * contents are rebuilt, because the last step looks up both the playlist items and the stored
 * tracks made earlier. Songs are filed under one of 100 bucket folders derived from their id, and
 * the same derivation is used later to find a song's track. Cancellation is checked before each
 * page request and unwinds the run through an internal exception.
 */
package com.telvitor.plugin.gmusic.api;

import android.content.Context;
import android.text.TextUtils;

import com.telvitor.dashlinq.bg.AbstractBgTask;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.exception.NetworkException;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.gmusic.Plugin;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Gservices;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Built once per sync with the auth token and a lower time bound; run returns Boolean.TRUE only
 * when every step finishes, otherwise Boolean.FALSE.
 */
public class SyncGoogleTask extends AbstractBgTask {

	/**
	 * Used to strip hyphens from song ids before they are hashed into a folder name.
	 */
	private static final Pattern HYPHEN_PATTERN = Pattern.compile("-", Pattern.LITERAL);

	private final IMediaDB mediaDB;
	private final GoogleMusicAPI googleMusicApi;
	private final IErrorListener errorListener;
	/**
	 * Set only by logUserDevices, which acts only with debug logging on, so otherwise the error
	 * listener receives 0.
	 */
	private int deviceCount;

	/**
	 * Receives I/O and network failures only; URI, database and cancellation failures are just
	 * logged.
	 */
	public interface IErrorListener {
		void onError(final Throwable error, final int type, final int deviceCount);
	}

	/**
	 * The device id is read from Gservices with 0 as the default when absent, and updatedMin is
	 * handed to the API before any request is made.
	 */
	public SyncGoogleTask(final Context context, final IMediaDB mediaDB, final String authToken, final long updatedMin, final IErrorListener errorListener) {
		this.mediaDB = mediaDB;
		this.errorListener = errorListener;
		final long androidId = Gservices.getLong(context.getContentResolver(), "android_id", 0);
		googleMusicApi = new GoogleMusicAPI(authToken, androidId);
		googleMusicApi.setUpdatedMin(updatedMin);
	}

	@Override
	public boolean isCancellable() {
		return true;
	}

	@Override
	public Object run() {
		if (Logger.DEBUG) {
			Logger.m("GMusic SyncGoogleTask", "SYNC_STARTED");
		}
		// Order matters: syncPlaylistTracks finds songs through findSongTrack, so songs must be
		// stored first, and it matches entries against the playlist items that syncPlaylists
		// created.
		try {
			logUserDevices();

			syncPlaylists();
			syncSongs();
			syncPlaylistTracks();

			return Boolean.TRUE;
		} catch (IOException e) {
			// NetworkException carries a status code; any other IOException is reported with -1.
			final int status = e instanceof NetworkException ? ((NetworkException) e).getStatusCode() : -1;
			errorListener.onError(e, status, deviceCount);
			Logger.e("GMusic SyncGoogleTask", e.getMessage(), e);
		} catch (URISyntaxException | MediaDBException e) {
			Logger.e("GMusic SyncGoogleTask", e.getMessage(), e);
		} catch (CancelTaskException e) {
			Logger.i("GMusic SyncGoogleTask", e.getMessage());
		} finally {
			if (Logger.DEBUG) {
				Logger.m("GMusic SyncGoogleTask", "SYNC_FINISHED");
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * A local item matches when its title|alternative-id key equals the remote name-and-id key,
	 * ignoring case. Unmatched, non-deleted playlists are added and matched ones marked deleted
	 * are removed; an unmatched deleted or a matched live playlist is left alone.
	 */
	private void syncPlaylists() throws CancelTaskException, IOException, URISyntaxException, MediaDBException {
		final Category playlists = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);

		String pageToken = null;
		do {
			if (isCancelled()) {
				throw new CancelTaskException("Task canceled");
			}
			final FeedData<PlaylistGoogleAPI> playlistFeedData = googleMusicApi.fetchPlaylists(pageToken);
			final List<PlaylistGoogleAPI> playlistsDataItems = playlistFeedData.getDataItems();
			if (playlistsDataItems != null) {
				for (PlaylistGoogleAPI data : playlistsDataItems) {
					try {
						// -1 means no local item matched; the inner loop rescans every local
						// playlist for each remote one.
						int playlistCategoryItemID = -1;
						for (int category : playlists.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC)) {
							final CategoryItem categoryItem = playlists.getItem(category);
							final String pl = buildItemKey(categoryItem);
							if (data.getNameAndGoogleID().equalsIgnoreCase(pl)) {
								playlistCategoryItemID = categoryItem.getID();
								break;
							}
						}
						if (playlistCategoryItemID == -1 && !data.isDeleted()) {
							playlists.addItem(null, data.getNameAndGoogleID());
							if (Logger.DEBUG) {
								Logger.v("GMusic SyncGoogleTask", "add playlist=" + data.getNameAndGoogleID());
							}
						} else if (playlistCategoryItemID != -1 && data.isDeleted()) {
							if (Logger.DEBUG) {
								Logger.v("GMusic SyncGoogleTask", "remove playlist=" + playlists.getItem(playlistCategoryItemID));
							}
							playlists.removeItem(playlistCategoryItemID);
						}
					} catch (MediaDBException e) {
						Logger.e("GMusic SyncGoogleTask", e.getMessage(), e);
					}
				}
			}
			// A null or empty token ends paging.
			pageToken = playlistFeedData.getNextPageToken();
		} while (!TextUtils.isEmpty(pageToken));
	}

	/**
	 * Unlike the playlist loops, paging stops when the next token is null or repeats the token
	 * just used, so a service that returns the same token cannot loop forever.
	 */
	private void syncSongs() throws CancelTaskException, IOException, MediaDBException {
		final Category songs = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
		final Category covers = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS);

		boolean hasNextPageToken = true;
		String pageToken = null;
		while (hasNextPageToken) {
			if (isCancelled()) {
				throw new CancelTaskException("Task canceled");
			}
			final FeedData<Song> songFeedData = googleMusicApi.fetchTracks(pageToken);
			final List<Song> dataItems = songFeedData.getDataItems();
			if (dataItems != null) {
				for (Song song : songFeedData.getDataItems()) {
					// Records failing isValid are skipped before the deleted check, so their
					// deletions are not applied either.
					if (!song.isValid()) {
						continue;
					}
					if (song.isDeleted()) {
						try {
							// findSongTrack throws when no stored track matches, which the catch
							// below only logs.
							final CategoryItem categoryItem = findSongTrack(song.getSongId());
							if (Logger.DEBUG) {
								Logger.w("GMusic SyncGoogleTask", "[delete] " + categoryItem);
							}
							songs.removeItem(categoryItem.getID());
						} catch (MediaDBException e) {
							Logger.e("GMusic SyncGoogleTask", e.getMessage(), e);
						}
						continue;
					}
					try {
						int duration = song.getDurationMillis();
						int size = song.getEstimatedSize();

						final String songID = song.getSongId();
						final File file = getSongFile(songID);
						// The track is stored under its bucket folder path, and the album item at
						// index 0 of the returned track is taken so a cover can be attached.
						final CategoryItem albumCategoryItem = mediaDB.addTrack(file.getAbsolutePath(), songID, song.getTitle(), song.getArtist(), song.getAlbum(), song.getGenre(), song.getYear(), song.getTrackNumber(), duration, size)
										.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);
						// A cover is set only while the album has none, so the first song of an
						// album with a non-empty art URL decides the cover.
						if (albumCategoryItem.getCover() == null) {
							String cover = song.getAlbumCoverUrl();
							if (!TextUtils.isEmpty(cover)) {
								CoverCategoryItem coverCategoryItem = (CoverCategoryItem) covers.addItem(null, cover);
								albumCategoryItem.setCover(coverCategoryItem);
							}
						}
					} catch (MediaDBException e) {
						Logger.e("GMusic SyncGoogleTask", e.getMessage(), e);
					}
				}
			}

			final String nextPageToken = songFeedData.getNextPageToken();
			hasNextPageToken = (nextPageToken != null && !nextPageToken.equals(pageToken));
			pageToken = nextPageToken;
		}
	}

	private void syncPlaylistTracks() throws CancelTaskException, IOException, URISyntaxException, MediaDBException {
		final Category playlists = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
		// Maps each remote playlist id to its entries keyed by absolute position; the TreeMap
		// yields track ids in ascending position order, and a repeated position keeps the last
		// entry seen.
		final Map<String, TreeMap<Long, String>> playlistTracks = new HashMap<>();
		String pageToken = null;
		do {
			if (isCancelled()) {
				throw new CancelTaskException("Task canceled");
			}
			final FeedData<PlaylistEntry> playlistFeedData = googleMusicApi.fetchPlaylistEntries(pageToken);
			final List<PlaylistEntry> playlistEntries = playlistFeedData.getDataItems();
			if (playlistEntries != null) {
				for (final PlaylistEntry playlistEntry : playlistEntries) {
					// The map entry is created even for a deleted entry, so a playlist whose
					// entries are all deleted still reaches the rebuild below with no tracks.
					if (!playlistTracks.keySet().contains(playlistEntry.getPlaylistId())) {
						playlistTracks.put(playlistEntry.getPlaylistId(), new TreeMap<Long, String>());
					}
					if (playlistEntry.isDeleted()) {
						continue;
					}
					playlistTracks.get(playlistEntry.getPlaylistId()).put(Long.valueOf(playlistEntry.getAbsolutePosition()), playlistEntry.getTrackId());
				}

				if (Logger.DEBUG) {
					int count = 0;
					for (String str : playlistTracks.keySet()) {
						count += playlistTracks.get(str).keySet().size();
					}
					Logger.d("GMusic SyncGoogleTask", String.format(Locale.US, "get items=%d, playlist count=%d, items=%d", playlistEntries.size(), playlistTracks.size(), count));
				}
			}
			pageToken = playlistFeedData.getNextPageToken();
		} while (!TextUtils.isEmpty(pageToken));

		// Playlists are matched by alternative id only, not by title; a remote playlist with no
		// local item is skipped.
		for (final String playlistGoogleID : playlistTracks.keySet()) {
			final TreeMap<Long, String> songIdList = playlistTracks.get(playlistGoogleID);
			CategoryItem addedPlaylist = null;
			try {
				for (int category : playlists.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC)) {
					final CategoryItem playlistItem = playlists.getItem(category);
					if (playlistGoogleID.equalsIgnoreCase(playlistItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID))) {
						addedPlaylist = playlistItem;
						break;
					}
				}
			} catch (MediaDBException e) {
				Logger.e("GMusic SyncGoogleTask", e.getMessage(), e);
			}

			if (addedPlaylist == null) {
				continue;
			}

			final List<Integer> tracks = new ArrayList<>();
			// Songs not found locally are dropped silently, so the playlist keeps the position
			// order of the songs that are stored.
			for (Long pos : songIdList.keySet()) {
				try {
					final String songId = songIdList.get(pos);
					final TrackCategoryItem songTrack = findSongTrack(songId);
					tracks.add(songTrack.getID());
				} catch (MediaDBException ignored) {
				}
			}

			try {
				// With no resolvable tracks the playlist is removed, unless its ID is 0 or a
				// playlist file exists on disk, in which case it is left unchanged.
				if (tracks.size() > 0) {
					addedPlaylist.setTracks(ArrayUtils.toIntArray(tracks));
				} else if (addedPlaylist.getID() != 0) {
					if (!playlistFileExists(addedPlaylist)) {
						playlists.removeItem(addedPlaylist.getID());
					}
				}
			} catch (MediaDBException e) {
				Logger.e("GMusic SyncGoogleTask", e.getMessage(), e);
			}
		}

		if (Logger.DEBUG) {
			Logger.v("GMusic SyncGoogleTask", "finish buildPlayLists");
		}
	}

	/**
	 * The URL property gives the parent directory and the title property the file name; null or
	 * non-playlist items count as having no file.
	 */
	private static boolean playlistFileExists(CategoryItem playlistItem) {
		if (playlistItem == null || playlistItem.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
			return false;
		}
		final String subPath = playlistItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
		final String fileName = playlistItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
		return new File(subPath, fileName).exists();
	}

	/**
	 * Does nothing unless debug logging is on; then it fetches the device list, records its size
	 * in deviceCount and logs each device.
	 */
	private void logUserDevices() throws CancelTaskException, IOException, URISyntaxException {
		if (Logger.DEBUG) {
			if (isCancelled()) {
				throw new CancelTaskException("Task canceled");
			}

			final List<?> data = googleMusicApi.fetchDevices().getDataItems();
			if (data != null) {
				deviceCount = data.size();
				if (Logger.DEBUG) {
					StringBuilder sb = new StringBuilder();
					sb.append("\n");
					for (int i = 0; i < data.size(); i++) {
						sb.append("device[").append(i).append("] = ").append(data.get(i)).append("\n");
					}
					Logger.i("GMusic SyncGoogleTask", "User Devices count = " + data.size() + sb.toString());
				}
			}
		}
	}


	// Folder bucket (0..99) derived from the song id; "0" if the id is not hex.
	private static String computeFolderName(String songID) {
		int h = 0;
		try {
			songID = HYPHEN_PATTERN.matcher(songID).replaceAll(Matcher.quoteReplacement(""));
			int hash = 0x55;
			final int step = 4;
			// Each 4-character step contributes its first 3 hex digits, and characters past the
			// last full step are ignored. Example: id 12345678 gives 0x123 and 0x567; 0x55 ^ 0x123
			// = 0x176, 0x176 ^ 0x567 = 0x411 = 1041, and 1041 % 100 = 41, so the folder is "41".
			for (int i = 0; i < songID.length() / step; i++) {
				final String substring = songID.substring(step * i, (step * i + step) - 1);
				hash ^= Integer.parseInt(substring, 16);
			}
			// Each parsed part is at most 0xFFF and the seed is 0x55, so hash stays non-negative
			// and h falls in 0..99.
			h = hash % 100;
		} catch (NumberFormatException ignored) {
		}
		return String.valueOf(h);
	}

	/**
	 * Searches folder items whose name equals the song's bucket, then tracks in each such folder
	 * whose value equals the song id, and returns the first hit as a track of the songs list item
	 * 0. An error in one folder is logged and the next folder is tried; if none matches, a
	 * NOT_FOUND MediaDBException listing the searched folders is thrown.
	 */
	private TrackCategoryItem findSongTrack(final String songId) throws MediaDBException {
		final String folderName = computeFolderName(songId);
		final Category folders = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
		final int[] items = folders.search(folderName, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
		for (int category : items) {
			try {
				final CategoryItem categoryItem = folders.getItem(category);
				final int[] trackSearchResult = categoryItem.search(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK, songId, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
				if (trackSearchResult.length > 0) {
					final Category songs = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
					final CategoryItem songsListItem = songs.getItem(0);
					return songsListItem.getTrack(trackSearchResult[0]);
				}
			} catch (MediaDBException e) {
				Logger.e("GMusic SyncGoogleTask", e.getMessage(), e);
			}
		}
		throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND + " songID=" + songId + ", folderName=" + folderName + ", folderList= " + Arrays.toString(items));
	}

	/**
	 * Returns the bucket directory under the plugin's cache folder rather than a per-song file;
	 * addTrack stores this path, whose last part is the same bucket name that findSongTrack
	 * searches for.
	 */
	private File getSongFile(final String songID) throws MediaDBException {
		File cacheRoot;
		try {
			cacheRoot = CacheHelper.getCacheFolder(Plugin.getInstance().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID), PluginID.GMUSIC);
		} catch (IPlugin.NotInitializedException e) {
			throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
		}
		return new File(cacheRoot, String.valueOf(computeFolderName(songID)));
	}

	/**
	 * Title Road with alternative id abc gives Road|abc; a null alternative id becomes the text
	 * null in the key.
	 */
	private static String buildItemKey(final CategoryItem categoryItem) {
		final String alternativeID = categoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
		return categoryItem.getTitle() + "|" + alternativeID;
	}

	/**
	 * Thrown by the cancellation checks and caught only in run, so a cancel ends whichever sync
	 * step is running at its next page boundary.
	 */
	private static final class CancelTaskException extends Exception {
		private CancelTaskException(String message) {
			super(message);
		}
	}
}
