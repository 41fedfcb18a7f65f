/*
 * Static helpers over media-database category items: they convert item lists to ID arrays, check
 * whether a category's track files exist on disk and delete them, build parent chains, format
 * titles and debug strings, and decide whether an item matches what is playing by comparing it
 * with an IMediaControl.MediaState and a MediaPath. Database lookups throw MediaDBException, which
 * most helpers catch and log, turning a failure into false, an empty list or a partial result.
 * Deletion calls isLoaded first, so an item with no track file left on disk returns false without
 * any delete being tried.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;
import com.telvitor.utils.TimeUtils;
import com.telvitor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CategoryItemUtils {
	public static final String TAG = "CategoryItemUtils";

	/**
	 * Keeps the input order, so index i of the result is the ID of items.get(i); an empty list
	 * gives an empty array.
	 */
	public static int[] categoryItemsToIds(List<CategoryItem> items) {
		List<Integer> ids = new ArrayList<Integer>();

		for (CategoryItem categoryItem : items) {
			ids.add(categoryItem.getID());
		}

		return ArrayUtils.toIntArray(ids);
	}

	/**
	 * Returns false for null or when isLoaded finds no existing file. For collection types, a
	 * failed single delete or track lookup is only logged and leaves the result true, while
	 * failing to list the tracks makes it false; for a single track, a failed delete makes it
	 * false. Types not handled by the switch return true without deleting anything.
	 */
	public static boolean deleteTracksFileByCategory(CategoryItem item) {
		if (item == null || !isLoaded(item)) return false;
		boolean success = true;
		switch (item.getType()) {
			case CATEGORY_TYPE_PLAYLISTS:
			case CATEGORY_TYPE_ALBUMS:
			case CATEGORY_TYPE_ARTISTS:
				try {
					// Same retrieval as isLoaded uses, so the files deleted here are the ones
					// whose existence made the item count as loaded.
					final int[] trackIDs = item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

					for (int trackID : trackIDs) {
						try {
							final TrackCategoryItem track = item.getTrack(trackID);
							File file = new File(track.getFullPath());
							// A path naming a directory is never deleted; the loop moves on to the
							// next track.
							if (file.isDirectory()) continue;
							if (file.exists()) {
								if (!file.delete()) {
									Logger.e(TAG, "[file not deleted] file= " + file.getAbsolutePath());
								}
							}
						} catch (MediaDBException e) {
							Logger.e(TAG, e.getMessage(), e);
						}
					}

				} catch (MediaDBException e) {
					Logger.e(TAG, e.getMessage(), e);
					success = false;
				}
				break;
			case CATEGORY_TYPE_TRACKS:
				// For a single track the path comes from the item's own full-path property instead
				// of a getTrack lookup.
				String path = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH);
				File file = new File(path);
				if (file.isDirectory()) break;
				if (file.exists()) {
					if (!file.delete()) {
						success = false;
						Logger.e(TAG, "[file not deleted] file= " + file.getAbsolutePath());
					}
				}
				break;
		}

		return success;
	}

	/**
	 * Builds one string from the first linked artist's title, two spaces, then the plural song
	 * label; if the artist lookup throws, the string starts directly with the song label.
	 */
	public static String[] getAlbumExtendedTitle(Context context, CategoryItem categoryItem) {
		StringBuilder artistTitle = new StringBuilder();
		try {
			CategoryItem artistItem = categoryItem.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0);
			artistTitle.append(artistItem.getTitle()).append("  ");
		} catch (MediaDBException ignored) {
		}
		return new String[]{artistTitle.append(getQuantityString(context, R.plurals.Nsongs, 0, 0)).toString()};
	}

	/**
	 * quantity picks the plural form of the resource and formatArgs fill its placeholders.
	 */
	private static String getQuantityString(Context context, int resId, int quantity, Object... formatArgs) {
		return context.getResources().getQuantityString(resId, quantity, formatArgs);
	}

	/**
	 * Returns a one-element array holding the album and song plural labels joined by two spaces,
	 * the same shape getAlbumExtendedTitle returns.
	 */
	public static String[] getArtistExtendedTitle(Context context, CategoryItem categoryItem) {
		String countAlbums = getQuantityString(context, R.plurals.Nalbums, 0, 0);
		String countSongs = getQuantityString(context, R.plurals.Nsongs, 0, 0);
		return new String[]{countAlbums + "  " + countSongs};
	}

	/**
	 * Returns the index in the category's ID array of the first item whose title equals title
	 * exactly, or -1; e.g. IDs {7, 3, 9} where item 3 matches gives 1. Null arguments throw
	 * instead, and a failing item lookup propagates to the caller.
	 */
	public static int getCategoryItemPositionWithCategoryByName(Category category, String title) throws MediaDBException {
		if (category == null || title == null) {
			throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
		}
		int[] ids = category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
		for (int position = 0; position < ids.length; position++) {
			if (title.equals(category.getItem(ids[position]).getTitle())) return position;
		}
		return -1;
	}

	/**
	 * Only existence of the full path is tested, so a directory at that path also counts as
	 * present.
	 */
	public static boolean isExistsFileByTrack(TrackCategoryItem track) {
		if (track == null) return false;

		File file = new File(track.getFullPath());
		return file.exists();
	}

	/**
	 * An item counts as loaded when at least one of its track files exists. Track and song items
	 * are cast to TrackCategoryItem, so they must be that class; collection items are scanned with
	 * lookup errors logged and skipped; any other type gives false. item must not be null.
	 */
	public static boolean isLoaded(CategoryItem item) {
		switch (item.getType()) {
			case CATEGORY_TYPE_TRACKS:
			case CATEGORY_TYPE_SONGS:
				return isExistsFileByTrack((TrackCategoryItem) item);
			case CATEGORY_TYPE_ALBUMS:
			case CATEGORY_TYPE_ARTISTS:
			case CATEGORY_TYPE_PLAYLISTS:

				try {
					final int[] trackIDs = item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

					for (int trackID : trackIDs) {
						try {
							final TrackCategoryItem track = item.getTrack(trackID);

							// One existing file is enough, so the remaining tracks are not
							// queried.
							if (isExistsFileByTrack(track)) return true;

						} catch (MediaDBException e) {
							Logger.e(TAG, e.getMessage(), e);
						}
					}

				} catch (MediaDBException e) {
					Logger.e(TAG, e.getMessage(), e);
				}
				break;
		}

		return false;
	}

	/**
	 * Builds the chain from the topmost ancestor down to rootItem by inserting each parent at
	 * index 0; e.g. C with parent B, B with parent A, and A's parent having ID -1 gives [A, B, C].
	 * The walk stops at ID -1 or at an item that is its own parent, and any lookup error clears
	 * the list, so callers get a whole chain or an empty one.
	 */
	public static List<CategoryItem> getPathByRootItem(CategoryItem rootItem) {
		List<CategoryItem> path = new ArrayList<CategoryItem>();
		if (rootItem == null) return path;

		try {
			path.add(0, rootItem);
			CategoryItem parent = rootItem.getParent();
			CategoryItem child = rootItem;
			while (parent.getID() != -1 && parent.getID() != child.getID()) {
				path.add(0, parent);
				child = parent;
				parent = parent.getParent();
			}
		} catch (MediaDBException e) {
			path.clear();
		}

		return path;
	}

	/**
	 * True when item is the track's folder or any ancestor of it, walking parents with the same
	 * stop rules as getPathByRootItem; only IDs are compared, and a lookup error gives false.
	 */
	private static boolean isOccurrenceFolder(TrackCategoryItem track, CategoryItem item) {
		try {
			CategoryItem trackFolder = track.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, 0);
			if (item.getID() == trackFolder.getID()) return true;
			CategoryItem parent = trackFolder.getParent();
			CategoryItem child = trackFolder;
			while (parent.getID() != -1 && parent.getID() != child.getID()) {
				if (parent.getID() == item.getID()) return true;
				child = parent;
				parent = parent.getParent();
			}
		} catch (MediaDBException ignore) {
		}
		return false;
	}

	/**
	 * The result is the songs type in every case, whether or not the track query throws.
	 */
	public static IMediaDB.CATEGORY_TYPE getInnerCategoryType(CategoryItem categoryItem) {
		try {
			categoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
		} catch (MediaDBException ignore) {
		}
		return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
	}

	/**
	 * Playlist ID 0 gets special handling here, in getTrackIDsByPlayingNowPlaylist, in
	 * isPlayingCategoryItem and in isPlayingTrack.
	 */
	public static boolean isOnTheGoPlaylist(CategoryItem item) {
		return (item != null && item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS && item.getID() == 0);
	}

	/**
	 * Decides whether a non-track item contains what is playing: for playlist 0, by scanning that
	 * playlist's track IDs for the playing track; for folders, by whether the playing track sits
	 * in that folder or below it; otherwise, when the root types match and MediaPathUtils reports
	 * the path occurrence, by whether the item appears in the playing path. Track items, or a
	 * state without track or item, give false.
	 */
	public static boolean isPlayingCategoryItem(IMediaControl.MediaState mediaState, MediaPath mediaPath, CategoryItem categoryItem) {
		if (categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) return false;
		TrackCategoryItem trackItem = mediaState.mTrack;
		if (trackItem == null || mediaState.mCategoryItem == null) return false;

		final int categoryItemID = categoryItem.getID();

		switch (categoryItem.getType()) {
			case CATEGORY_TYPE_PLAYLISTS:
			case CATEGORY_TYPE_REMOTE_PLAYLISTS:
				// Applies only when both this item and the playing item have ID 0; otherwise the
				// break leads on to the path check below.
				if (mediaState.mCategoryItem.getID() == categoryItemID && categoryItemID == 0) {

					try {
						// Looks up playlist 0 through the stream service's media database; an
						// error is logged and the method returns false.
						int[] trackIDs = getTrackIDsByPlayingNowPlaylist();
						int trackID = trackItem.getID();
						for (int id : trackIDs) {
							if (id == trackID) {
								return true;
							}
						}
					} catch (MediaDBException e) {
						Logger.e(e.getMessage());
					}

					return false;
				}
				break;
			case CATEGORY_TYPE_FOLDERS:
				// A folder that does not contain the playing track is not rejected here; it still
				// reaches the path check.
				Category rootCategory = mediaState.mCategory;
				if (rootCategory != null && rootCategory.getType() == mediaPath.getRootCategoryType() && isOccurrenceFolder(trackItem, categoryItem)) {
					return true;
				}
				break;
		}

		if (mediaState.mPathCategoryItem != null) {
			final Category rootCategory = mediaState.mCategory;
			if (rootCategory != null &&
					rootCategory.getType() == mediaPath.getRootCategoryType() &&
					MediaPathUtils.occurrenceMediaPath(mediaPath, mediaState)) {
				return occurrenceMediaPath(mediaState.mPathCategoryItem, categoryItem);
			}
		}

		return false;
	}

	/**
	 * Matches by itemEquals against each element of the playing path; a null path or null item
	 * gives false.
	 */
	public static boolean occurrenceMediaPath(CategoryItem[] pathOfPlaying, CategoryItem category) {
		if (pathOfPlaying == null || category == null) return false;

		for (CategoryItem item : pathOfPlaying) {
			if (category.itemEquals(item)) return true;
		}

		return false;
	}

	private static int[] getTrackIDsByPlayingNowPlaylist() throws MediaDBException {
		return StreamServiceConnection.get().getMediaDB()
				.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
				.getItem(0)
				.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
	}

	/**
	 * Checks whether categoryItem is the playing track. When the playing item is a folder or
	 * playlist under a matching root, the last path element must name that same item and the track
	 * must match, and an empty path fails. Otherwise an artist item, or the songs root with
	 * playlist 0, empty path and track index 0, needs only the track to match; any other case
	 * needs MediaPathUtils.equalsMediaPath and equal track IDs.
	 */
	public static boolean isPlayingTrack(IMediaControl.MediaState mediaState, MediaPath mediaPath, CategoryItem categoryItem) {
		final Category rootCategory = mediaState.mCategory;
		final CategoryItem pathCategoryItem = mediaState.mCategoryItem;
		if (rootCategory != null &&
				rootCategory.getType() == mediaPath.getRootCategoryType() &&
				pathCategoryItem != null &&
				(pathCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS ||
						pathCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)) {
			MediaPathItem[] itemsOfMediaPath = mediaPath.getPathItems();
			if (itemsOfMediaPath.length > 0) {
				// Only the deepest path element is compared; e.g. a last element of folder type
				// with ID 12 matches a playing folder with ID 12.
				final MediaPathItem mediaPathItem = itemsOfMediaPath[itemsOfMediaPath.length - 1];
				if (mediaPathItem.getItemType() != pathCategoryItem.getType() ||
						mediaPathItem.getItemID() != pathCategoryItem.getID() ||
						!categoryItem.itemEquals(mediaState.mTrack)) {
					return false;
				}
			} else {
				return false;
			}
		} else {
			if (pathCategoryItem != null && pathCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
				return categoryItem.itemEquals(mediaState.mTrack);
			}

			if (mediaPath.getRootCategoryType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS &&
					mediaPath.getPathItems().length == 0 &&
					mediaPath.getTrackIndex() == 0 &&
					pathCategoryItem != null &&
					pathCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS &&
					pathCategoryItem.getID() == 0) {
				return categoryItem.itemEquals(mediaState.mTrack);
			}

			// Compares IDs rather than using itemEquals, so the type of categoryItem is not
			// checked here.
			if (!(MediaPathUtils.equalsMediaPath(mediaPath, mediaState) &&
					mediaState.mTrack != null &&
					mediaState.mTrack.getID() == categoryItem.getID())) return false;
		}
		return true;
	}

	/**
	 * Square cover size: three columns in landscape, two otherwise, each side being display width
	 * divided by the column count with integer division; e.g. width 1080 in portrait gives 540 by
	 * 540.
	 */
	public static Size getGridItemCoverCacheSize() {
		Context context = App.get().getApplicationContext();
		int numOfColumns = Utils.isLandscape(context) ? 3 : 2;

		int screenWidth = Utils.getDisplayWidth(context);
		int imageWidth = (screenWidth / numOfColumns);

		return new Size(imageWidth, imageWidth);
	}

	/**
	 * Returns track number, a space, then duration. The duration property is divided by 1000 and
	 * multiplied back, dropping the remainder; e.g. 215500 becomes 215000 before formatting, and
	 * any value under 1000 shows as --:--.
	 */
	public static String getTrackDescription(Context context, TrackCategoryItem trackItem, int position, int trackCount) {
		long millisecond = 1000;
		String trackNumber = Utils.makeTrackNumberString(position, trackCount).toString();
		long trackDuration = trackItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION) / millisecond;
		String duration = (trackDuration == 0) ? "--:--" : TimeUtils.makeTimeString(trackDuration * millisecond);
		return trackNumber + " " + duration;
	}

	/**
	 * Logs every item of the category at error level; a lookup error ends the loop and is logged.
	 */
	public static void printCategory(IMediaDB mediaDB, IMediaDB.CATEGORY_TYPE type) {
		try {
			Category category = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
			int[] ids = category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
			for (int id : ids) {
				Logger.e(TAG, category.getItem(id).toString());
			}
		} catch (MediaDBException e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Logs each leaf track with an empty tag; the first lookup error ends the listing.
	 */
	public static void printTracksWithCategoryItem(CategoryItem item) {
		try {
			int[] trackIds = item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
			for (int trackId : trackIds) {
				Logger.v("", item.getTrack(trackId).toString());
			}
		} catch (MediaDBException e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	public static String toString(IMediaControl.MediaState mediaState) {
		CategoryItem item = mediaState.mCategoryItem;
		// The root category is appended right after the word rootCategory with no separator; a
		// null item prints null for both type and id.
		return "mediaState: rootCategory" + mediaState.mCategory +
				"\n\titem.type=" + (item != null ? item.getType() : "null") + ", item.id=" + (item != null ? item.getID() : "null") +
				"\n\ttrackIndex=" + mediaState.mTrackIndex + ", track=" + mediaState.mTrack;
	}

	public static String toString(CategoryItem item) {
		// item must not be null; the result has the form type#id title.
		return item.getType() + "#" + item.getID() + " " + item.getTitle();
	}

	/**
	 * Builds root:/type#id/.../type#id:index=N; e.g. root R, path items P1 and P4, track T9 and
	 * index 2, each of P1, P4 and T9 written as type#id, gives MediaState: R:/P1/P4/T9:index=2,
	 * with CATEGORY NULL or TRACK NULL for missing parts.
	 */
	public static String getMediaPathString(IMediaControl.MediaState mediaState) {
		if (mediaState == null) return "mediaState is null";
		StringBuilder info = new StringBuilder();
		info.append("MediaState: ");
		if (mediaState.mCategory == null) {
			info.append("CATEGORY NULL");
		} else {
			info.append(mediaState.mCategory);
		}
		info.append(":/");
		if (mediaState.mPathCategoryItem != null) {
			for (CategoryItem c : mediaState.mPathCategoryItem) {
				info.append(c.getType());
				info.append("#");
				info.append(c.getID());
				info.append("/");
			}
		}
		if (mediaState.mTrack == null) {
			info.append("TRACK NULL");
		} else {
			info.append(mediaState.mTrack.getType());
			info.append("#");
			info.append(mediaState.mTrack.getID());
		}
		info.append(":index=");
		info.append(mediaState.mTrackIndex);

		return info.toString();
	}
}
