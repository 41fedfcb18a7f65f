/*
 * Assorted media helpers: localized album and artist descriptions, position and index lookups, a
 * network check, opening a URL through a chooser, and adding a category's tracks to a playlist.
 * The playlist add runs on an AsyncTask. It resolves the category to track IDs, appends them to
 * the playlist's current tracks, and then sends a local "added_playlist" broadcast.
 */
package com.telvitor.dashlinq.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;

import java.util.Formatter;
import java.util.Locale;

public class UtilsOld {

	public static final String TAG = "UtilsOld";
	private static final String SPACE = " ";

	public static boolean addTracksToPlaylist(IMediaDB.CATEGORY_TYPE type, int idItem, int idPlaylist) throws MediaDBException {
		// The three inputs are bundled into one object because the AsyncTask takes a single params
		// type.
		AddToPlaylistArgs args = new AddToPlaylistArgs();
		args.mCategoryId = idItem;
		args.mCategoryType = type;
		args.mPlaylistId = idPlaylist;

		new AddToPlaylistAsync().execute(args);
		// Returns true as soon as the task is queued, before any track is written. Failures inside
		// the task are only printed.
		return true;
	}

	public static String getAlbumDescription(Context context, String name, int nbTracks, int nbShownTracks) {
		StringBuilder builder = new StringBuilder();
		// One shown track uses the singular string, and all shown uses the plain count. A partial
		// list uses the comparison plural with shown, total and name, for example 3 of 10.
		if (nbShownTracks == 1)
			builder.append(context.getResources().getString(R.string.onesong));
		else if (nbShownTracks == nbTracks)
			builder.append(context.getResources().getQuantityString(R.plurals.Nsongs, nbShownTracks, nbShownTracks));
		else
			builder.append(context.getResources().getQuantityString(R.plurals.Nsongscomp, nbShownTracks,
					nbShownTracks, nbTracks, name));

		return builder.toString();
	}

	public static String getArtistDescription(Context context, int nbAlbums, int nbTracks, int nbTotalTracks) {
		StringBuilder builder = new StringBuilder();
		// The Formatter writes into builder, which is cleared before each format. Each result is
		// then copied into sb, the text that is returned.
		Formatter m = new Formatter(builder, Locale.getDefault());
		StringBuilder sb = new StringBuilder();

		Resources res = context.getResources();
		String template;

		if (nbAlbums > 0) {
			template = res.getQuantityText(R.plurals.Nalbums, nbAlbums).toString();
			builder.setLength(0);
			m.format(template, nbAlbums);
			sb.append(builder);
		}

		// The separator appears only when both albums and songs are present. For 2 albums, 5 songs
		// and 20 total, the parts are albums text, separator, space, songs text, then " out of
		// 20".
		if (nbAlbums > 0 && nbTracks > 0) {
			String separator = context.getString(R.string.albumsongseparator);
			sb.append(separator);
			sb.append(SPACE);
		}

		if (nbTracks == 1) {
			sb.append(context.getString(R.string.onesong));
		} else {
			// Songs are always appended, so zero tracks still produce the plural text for 0.
			template = res.getQuantityText(R.plurals.Nsongs, nbTracks).toString();
			builder.setLength(0);
			m.format(template, nbTracks);
			sb.append(builder);
		}

		// The total is appended as plain digits, not through the locale-aware Formatter.
		if (nbTotalTracks > 0) {
			sb.append(SPACE).append(context.getString(R.string.out_of)).append(SPACE).append(nbTotalTracks);
		}

		m.close();
		return sb.toString();
	}

	/**
	 * Byte offset of a playback position
	 *
	 * @param mTrack   - track
	 * @param duration - position in ms
	 * @return byte offset in the track
	 */
	public static int getBytesByPositionMs(TrackCategoryItem mTrack, long duration) {
		// A zero duration returns 0 before the division, which would otherwise divide by zero.
		if (mTrack.getDuration() == 0)
			return 0;

		// The multiply happens before the integer division, e.g. size 1,000,000 bytes over
		// 300,000 ms, 60,000 ms maps to 200,000. A negative result becomes 0.
		long i = (mTrack.getSize() * duration) / mTrack.getDuration();

		return (i < 0) ? 0 : (int) i;
	}

	public static int getPositionByCategory(Category[] array, Category item) {
		for (int i = 0; i < array.length; i++) {
			// Matches by reference identity, not equals, and returns the first position, or -1
			// when the item is absent.
			if (array[i] == item)
				return i;
		}
		return -1;
	}

	public static int getTrackIndexByCategory(CategoryItem categoryPlaylist, TrackCategoryItem mTrack,
											  IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
		// Compares the track's ID against the playlist's leaf track IDs and returns the first
		// position. It returns -1 if either argument is null or the track is absent. Database
		// errors propagate to the caller.
		if ((categoryPlaylist != null) && (mTrack != null)) {
			int trackIndex = mTrack.getID();
			int[] tracks = categoryPlaylist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
					priority);
			for (int i = 0; i < tracks.length; i++) {
				if (trackIndex == tracks[i])
					return i;
			}
		}
		return -1;
	}

	@Deprecated
	public static boolean isLocalOrGMusicPlugin() {
		PluginID plugin = StreamServiceConnection.get().getPlugin();

		return (plugin == PluginID.LOCAL) || (plugin == PluginID.GMUSIC);
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// With no active network, or no connectivity service, the result is false.
			return netInfo != null && netInfo.isConnected();
		}
		return false;
	}

	public static void openURLIntoBrowser(Activity activity, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Intent chooser = Intent.createChooser(browserIntent,
				activity.getString(R.string.select_browser));
		// The plain VIEW intent, not the chooser, is resolved to check that some app can open the
		// URL. With no handler the call does nothing, which avoids ActivityNotFoundException.
		if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(chooser);
		}
	}

	private static int[] getTracksByCategory(IMediaDB.CATEGORY_TYPE type, int categoryId,
			IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
		// A track is its own list: its ID is returned as a single-element array without a database
		// call.
		if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
			return new int[]{categoryId};
		}

		CategoryItem mCategoryItem = StreamServiceConnection.get().getMediaDB()
				.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type)
				.getItem(categoryId);
		if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
			// Folders use folder sort order with the ALL retrieve type. Other categories return
			// their leaf tracks.
			return mCategoryItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FOLDER,
					IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, priority);
		} else {
			return mCategoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
					priority);
		}
	}

	private static class AddToPlaylistArgs {
		public IMediaDB.CATEGORY_TYPE mCategoryType;
		public int mPlaylistId;
		public int mCategoryId;
	}

	private static class AddToPlaylistAsync extends AsyncTask<AddToPlaylistArgs, Void, Void> {

		private static void addTracksToPlaylist(int playlistId, int[] tracks,
				IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
			CategoryItem categoryPlaylist = StreamServiceConnection.get().getMediaDB()
					.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
							IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
					.getItem(playlistId);

			// The new tracks are appended after the existing ones and duplicates are kept. Adding
			// [9] to [7, 9] stores [7, 9, 9]. setTracks replaces the whole list.
			int[] prevTracks = categoryPlaylist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
					priority);

			int[] newTracks = new int[prevTracks.length + tracks.length];

			System.arraycopy(prevTracks, 0, newTracks, 0, prevTracks.length);
			System.arraycopy(tracks, 0, newTracks, prevTracks.length, tracks.length);

			categoryPlaylist.setTracks(newTracks);
		}

		@Override
		protected Void doInBackground(final AddToPlaylistArgs... params) {
			try {
				int[] mTracks;

				// Only the first argument set is processed, even if more are passed to execute.
				AddToPlaylistArgs args = params[0];

				mTracks = getTracksByCategory(args.mCategoryType, args.mCategoryId,
						IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);

				// An empty track list skips the playlist write altogether.
				if (mTracks.length == 0)
					return null;

				addTracksToPlaylist(args.mPlaylistId, mTracks,
						IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
			} catch (MediaDBException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The browse screens showing playlists reload them
			LocalBroadcastManager.getInstance(App.get()).sendBroadcast(new Intent("added_playlist"));
		}
	}
}
