/*
 * Station folder that fills itself lazily from TuneinMediaDB. load() browses the folder once,
 * storing child folder ids, track ids and a path for the next page, and getTracks and
 * getCategoryItems both call it first. getMoreTracks fetches the next page through that path and
 * appends only ids not already present. Track and child-folder lookups go back through the
 * TuneinMediaDB singleton, and tracks are tagged with this folder's id.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.tunein.TuneinDBResult;
import com.telvitor.plugin.tunein.TuneinMediaDB;

import java.util.ArrayList;
import java.util.List;

public final class FolderImpl extends Folder {
	/**
	 * -1 means no parent; getParent then returns a new FolderImpl with id -1 instead of doing a
	 * database lookup.
	 */
	private int mParentId = -1;
	private String description;

	// Category items
	private int[] folderIds = new int[0];
	private int[] trackIds = new int[0];
	public boolean loaded = false;
	/**
	 * Path for the next page of tracks; once the database reports no further page it becomes null,
	 * and getMoreTracks returns null from then on.
	 */
	public String mMoreTracksPath;

	public FolderImpl(int id) {
		super(id);
	}

	/**
	 * Checks the given ids against the current list only, appends those not found, and returns
	 * just the appended ids, or null if none were new. For example, current {4, 7} and input {7,
	 * 9} give a stored list {4, 7, 9} and a return value of {9}.
	 */
	public int[] appendTrackIds(int[] trackIds) {

		List<Integer> newTrackIds = new ArrayList<Integer>(0);
		for (int i = 0; i < trackIds.length; i++) {
			boolean found = false;
			for (int j = 0; j < this.trackIds.length; j++) {
				if (trackIds[i] == this.trackIds[j]) {
					found = true;
					break;
				}
			}

			if (!found) {
				newTrackIds.add(trackIds[i]);
			}
		}

		int[] appendTrackIds = null;
		if (newTrackIds.size() != 0) {
			appendTrackIds = Utils.toIntArray(newTrackIds);

			int[] array = new int[this.trackIds.length + appendTrackIds.length];
			System.arraycopy(this.trackIds, 0, array, 0, this.trackIds.length);
			System.arraycopy(appendTrackIds, 0, array, this.trackIds.length, appendTrackIds.length);
			this.setTrackIds(array);
		}

		return appendTrackIds;
	}

	@Override
	public CategoryItem getCategoryItem(int id, IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
		// Requires a prior load(). Only the folders type is served, and the id is looked up in the
		// database whether or not it is among folderIds.
		if (!loaded) {
			throw new MediaDBException("Items must be loaded with getCategoryItems() at first.");
		}

		CategoryItem categoryItem = null;

		switch (type) {
			case CATEGORY_TYPE_FOLDERS:
				categoryItem = TuneinMediaDB.getInstance().getFolder(id);
				break;

			default:
				throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "Type " + type + " is not supported");
		}

		return categoryItem;
	}

	@Override
	public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
		load();

		int[] categoryItems = null;

		switch (type) {
			case CATEGORY_TYPE_FOLDERS:
				categoryItems = folderIds;
				break;

			default:
				throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, "Type " + type + " is not supported");
		}

		return categoryItems;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public int[] getMoreTracks() throws MediaDBException {
		int[] appendTrackIds = null;

		if (mMoreTracksPath != null) {
			TuneinDBResult tuneinDBResult = TuneinMediaDB.getInstance().getMoreTracks(mMoreTracksPath);
			// The page path is replaced before the ids are appended, so a null morePath ends
			// paging for later calls.
			mMoreTracksPath = tuneinDBResult.morePath;
			if (tuneinDBResult.trackIds != null) {
				appendTrackIds = appendTrackIds(tuneinDBResult.trackIds);
			}
		}

		return appendTrackIds;
	}

	@Override
	public Folder getParent() throws MediaDBException {
		return mParentId == -1 ? new FolderImpl(-1) : TuneinMediaDB.getInstance().getFolder(mParentId);
	}

	@Override
	public Track getTrack(int num) throws MediaDBException {
		// The database result is cast to StationTrack and given this folder's id before it is
		// returned; null passes through.
		StationTrack track = (StationTrack) TuneinMediaDB.getInstance().getTrack(num);
		if (track != null) {
			track.setFolderID(getID());
		}

		return track;
	}

	@Override
	public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
		load();

		return trackIds;
	}

	public void load() throws MediaDBException {
		// Folder id 0 is never browsed, and a loaded folder is not browsed again. Null id arrays
		// in the result keep the previous arrays, which start empty.
		if (mID != 0 && !loaded) {
			TuneinDBResult tuneinDBResult = TuneinMediaDB.getInstance().browse(this);
			mMoreTracksPath = tuneinDBResult.morePath;
			if (tuneinDBResult.trackIds != null) {
				setTrackIds(tuneinDBResult.trackIds);
			}

			if (tuneinDBResult.folderIds != null) {
				setFolderIds(tuneinDBResult.folderIds);
			}

			loaded = true;
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFolderIds(int[] folderIds) {
		this.folderIds = folderIds;
	}

	public void setParentId(int parentId) {
		mParentId = parentId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTrackIds(int[] trackIds) {
		this.trackIds = trackIds;
	}
}
