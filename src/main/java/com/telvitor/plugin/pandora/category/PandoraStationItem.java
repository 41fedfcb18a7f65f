/*
 * Models stations as a two-level tree: a root item (mParentId -1) holds child station ids in
 * mStations, and each child holds its own track ids in mTracks and serves tracks. Track requests
 * branch on priority. Real-time ones only return cached ids. Async getTracks refetches the ids
 * from the repository and resets the listening position. getMoreTracks merges in items the
 * repository returns. Every track request stamps mLastTouch, and each change of tracks or
 * listening position calls removeSelectedPlaylist on the repository. Arrays are cloned on the way
 * in and out, so callers never hold the item's own arrays.
 */
package com.telvitor.plugin.pandora.category;

import androidx.annotation.Keep;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.pandora.repository.IPandoraRepository;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_SAVE;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DELETE;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED;

public final class PandoraStationItem extends PandoraBasePlaylistItem implements CacheModel {

	/**
	 * -1 marks the root; any other value is the id of the parent that getParent looks up.
	 */
	private int mParentId = -1;
	/**
	 * Start empty and never become null, since the setters ignore null; hasData looks at both
	 * arrays.
	 */
	private int[] mStations = new int[0];
	private int[] mTracks = new int[0];

	/**
	 * The initial -1 and 0 are also the values refreshTracks restores after fetching new ids.
	 */
	private long mLastPlayedTrackIndex = -1;
	private long mLastPlayedTrackPlaybackPosition = 0;

	private long mLastModified;
	/**
	 * System.nanoTime values, so only the difference between two stamps has meaning; set on
	 * construction and on each getTracks or getMoreTracks call.
	 */
	private long mLastTouch;
    /**
     * Drives both the DELETE property and whether the SAVE capability is offered.
     */
    private boolean mAllowDelete;

    public PandoraStationItem(int parentID, int id, String token, String name, PandoraCover pandoraCover, String description, boolean allowDelete) {
		super(CATEGORY_ITEM_TYPE_PLAYLIST, id);
		this.title = name;
		this.mParentId = parentID;
		setToken(token);
		setDescription(description);
		setCover(pandoraCover);
		mLastTouch = System.nanoTime();
        mAllowDelete = allowDelete;
	}

	@Keep
	public PandoraStationItem(int ID, PandoraStationItem item) {
		super(CATEGORY_ITEM_TYPE_PLAYLIST, ID);
		this.title  = item.title;
		setToken(item.getToken());
		setDescription(item.getDescription());
		setCover(item.getCover());
		this.mParentId = item.mParentId;
		setStations(item.mStations);
		setTracks(item.mTracks);
		this.mLastTouch = item.mLastTouch;
		this.mAllowDelete = item.mAllowDelete;
	}

	/**
	 * Returns the array's length only when the count holds. With neither array filled the count is
	 * unknown, with the repository unavailable it is 0, and while the repository contains this
	 * station it is outdated. hasData checks both arrays, so counting mStations on a child with 5
	 * tracks and no stations gives 0, not unknown.
	 */
	private int countTracks(int[] tracks) {
        try {
            if (!hasData()) {
                throw new UnknownCountException();
            }

            IPandoraRepository repository;
            try {
                // the repository may throw MediaDBException without declaring it
                if (false) {
                    throw (MediaDBException) null;
                }
                repository = PluginUtils.getRepository();
            } catch (MediaDBException e) {
                return 0;
            }
            if (repository.containsStation(this)) {
                throw new OutdatedCountException();
            }

            return tracks.length;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
	}

    private boolean isRoot() {
        return mParentId == -1;
    }

	private void refreshTracks() throws MediaDBException {
		// Fetched first, so a failing fetch leaves the listening position and the old tracks
		// untouched.
		int[] trackIds = PluginUtils.getRepository().getPlaylistTrackIds(this);

		// Each setter call below also calls removeSelectedPlaylist on the repository.
		setPropertyLong(CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX, -1);
		setPropertyLong(CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED, 0);

		setTracks(trackIds);
	}

	private int[] mergeTracks() {
		int[] newTracks = PluginUtils.getRepository().getPlaylistItemIds(this);

		// The first merged array replaces mTracks; the second, or an empty array when it is null,
		// is what getMoreTracks hands back.
		final int[][] merged = ArrayUtils.mergeAdvanced(mTracks, newTracks);

		setTracks(merged[0]);

		return (merged[1] != null ? merged[1] : new int[0]);
	}
	
	/**
	 * Null is ignored, leaving the current stations in place.
	 */
	public void setStations(int[] stations) {
		if (stations == null) {
			return;
		}
		
		mStations = stations.clone();
	}

	@Override
	public int[] getTrackIds() {
		return mTracks.clone();
	}

	public long getLastModified() {
		return mLastModified;
	}

	/**
	 * True when either tracks or stations are held; real-time requests and counts use it to tell
	 * cached data from none.
	 */
	public boolean hasData() {
		return mTracks.length > 0 || mStations.length > 0;
	}

    @Override
    public Category[] getCategories() throws MediaDBException {
        // Fails with NOT_FOUND when the plugin has no media database; otherwise offers that
        // database's playlists category, requested with GUI origin, plus a songs category.
        IMediaDB mediaDB = PluginUtils.getPlugin().getMediaDB();
        if (mediaDB == null) {
            throw new MediaDBException(MEDIADB_EXCEPTION_NOT_FOUND);
        }

        return new Category[]{
                mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS),
                new PandoraCategory(CATEGORY_TYPE_SONGS)
        };
    }

    /**
     * Only a root item serves tracks- and playlists-type lookups, and only for ids among its own stations.
     */
    @Override
	public CategoryItem getCategoryItem(CATEGORY_TYPE type, int itemID) {
		try {
			// Checks run in order: a child rejects every lookup as not supported, and a root with
			// stations {4, 7} asked for id 5 fails with INVALID_ID.
			if (!isRoot() || (type != CATEGORY_TYPE_TRACKS && type != CATEGORY_TYPE_PLAYLISTS)) {
	            throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED);
	        }
			if (!ArrayUtils.contains(mStations ,itemID)) {
	            throw new MediaDBException(MEDIADB_EXCEPTION_INVALID_ID);
			}
			return PluginUtils.getRepository().getPlaylistAt(itemID);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public int[] getCategoryItems(CATEGORY_TYPE type, CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieveType,
											 SearchFilter filter, OPERATION_PRIORITY priority) throws MediaDBException {
		// Playlist ids come straight from mStations whether or not this is the root.
		if (type == CATEGORY_TYPE_PLAYLISTS) {
			return mStations.clone();
		} else {
			return super.getCategoryItems(type, sort, retrieveType, filter, priority);
		}
	}

	@Override
	public int getCategoryItemsCount(CATEGORY_TYPE type, CATEGORY_RETRIEVE_TYPE retrieveType) {

        // A root never throws here: it reports its station count for playlists and 0 otherwise; a
        // child goes through countTracks and may throw an unknown or outdated count.
        if (isRoot()) {
            return type == CATEGORY_TYPE_PLAYLISTS ? mStations.length : 0;
        }

        return getCategoryItemsCount(type);
    }

	@Override
	public int[] getMoreTracks(CATEGORY_SORT_TYPE type, CATEGORY_RETRIEVE_TYPE retrieveType, OPERATION_PRIORITY priority) throws MediaDBException {
        mLastTouch = System.nanoTime();

		if (isRoot()) {
			return new int[]{};
		}

		// Real-time requests get NO_CACHE_DATA instead of a merge, which fetches from the
		// repository.
		if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
			throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
		}

		return mergeTracks();
	}

	@Override
	public CategoryItem getParent() {
		// A root reports itself as its parent; a child's parent is resolved through the repository
		// by id.
		return !isRoot() ? PluginUtils.getRepository().getPlaylistAt(mParentId) : this;
	}

	@Override
	public long getPropertyLong(CATEGORY_ITEM_PROPERTY property) {
		// Saving is always reported as possible; deletion follows the constructor flag.
		if (property == CATEGORY_ITEM_PROPERTY_SAVE) {
			return 1;
        } else if (property == CATEGORY_ITEM_PROPERTY_DELETE) {
            return mAllowDelete ? 1 : 0;
        } else if (property == CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX) {
            return mLastPlayedTrackIndex;
        } else if (property == CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED) {
	        return mLastPlayedTrackPlaybackPosition;
        }
        return super.getPropertyLong(property);
	}

	@Override
	public List<CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        // Works on a copy of the base list, adding SAVE only for items that allow deletion.
        final List<CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>(super.getSupportedCapabilities());
        if (mAllowDelete) {
            capabilities.add(CATEGORY_ITEM_CAPABILITY_SAVE);
        }
		return capabilities;
	}

	@Override
	public TrackCategoryItem getTrack(int index) {
        try {
            if (isRoot()) {
                throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED);
            } else {
                // The repository resolves the index in the context of this station.
                return PluginUtils.getRepository().getTrackAt(index, this);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

	@Override
	public int[] getTracks(CATEGORY_SORT_TYPE type, CATEGORY_RETRIEVE_TYPE retrieveType, SearchFilter filter, OPERATION_PRIORITY priority) {
        try {
            mLastTouch = System.nanoTime();

            if (isRoot()) {
                return new int[0];
            }

            // Real-time requests serve cached ids, or NO_CACHE_DATA if nothing is held; async
            // requests refetch first; any other priority returns the held ids unchanged.
            if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                if (!hasData()) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
                }
            } else if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
                refreshTracks();
            }
            return mTracks.clone();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

	@Override
	public CATEGORY_TYPE getType() {
		return CATEGORY_TYPE_REMOTE_PLAYLISTS;
	}

	@Override
	public long setPropertyLong(CATEGORY_ITEM_PROPERTY property, long value) throws MediaDBException {
		// A SAVE with value 0 stores the station in the repository and still reaches the base
		// class; any other SAVE value goes only to the base class.
		if (property == CATEGORY_ITEM_PROPERTY_SAVE && value == 0) {
			PluginUtils.getRepository().addStation(this);
		} else if (property == CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX) {
            // Listening-position values are kept here, not passed to the base class, and 0 is
            // returned.
            mLastPlayedTrackIndex = value;
            PluginUtils.getRepository().removeSelectedPlaylist(this);
            return 0;
        } else if (property == CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED) {
		    mLastPlayedTrackPlaybackPosition = value;
		    PluginUtils.getRepository().removeSelectedPlaylist(this);
		    return 0;
        }
		return super.setPropertyLong(property, value);
	}

	@Override
	public void setTracks(int[] tracks) {
		// Null is ignored. The tracks are stored before the repository call, so they stay set even
		// if that call fails.
		if (tracks == null) {
			return;
		}
		mTracks = tracks.clone();
		try {
			// the repository may throw MediaDBException without declaring it
			if (false) {
				throw (MediaDBException) null;
			}
			PluginUtils.getRepository().removeSelectedPlaylist(this);
		} catch (MediaDBException ignored) {
		}
	}

	@Override
	public void setLastModified(long lastModified) {
		mLastModified = lastModified;
	}

	@Override
	public int getCategoryItemsCount(CATEGORY_TYPE type) {
		// Tracks and songs count mTracks and playlists count mStations, both through countTracks;
		// any other type is 0.
		switch (type) {
			case CATEGORY_TYPE_TRACKS:
			case CATEGORY_TYPE_SONGS:
				return countTracks(mTracks);
			case CATEGORY_TYPE_PLAYLISTS:
				return countTracks(mStations);
			default:
				return 0;
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
