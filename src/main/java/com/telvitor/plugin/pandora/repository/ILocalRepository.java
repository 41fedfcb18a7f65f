/*
 * Declares local storage operations over cached media items: clearing everything, importing from a
 * file, then lookups and changes grouped by category, artist, album, track, playlist, search,
 * source and station. Listings return integer id arrays, single lookups take an id and return an
 * item object, and most changes take the item object itself.
 */
package com.telvitor.plugin.pandora.repository;

import android.util.Pair;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.category.PandoraAlbumsItem;
import com.telvitor.plugin.pandora.category.PandoraArtistsItem;
import com.telvitor.plugin.pandora.category.PandoraBasePlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraSourceItem;
import com.telvitor.plugin.pandora.category.PandoraStationItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.category.SimpleCategoryItem;

import java.io.File;
import java.util.List;

public interface ILocalRepository {

	void clearAll();

	void importFromFile(File file);

	//--------------------------------------------------Category Item-----------------------------------------------//

	int[] getCategoryItemIds(String key, IMediaDB.CATEGORY_TYPE type);

	//----------------------------------------------------Category--------------------------------------------------//

	SimpleCategoryItem getRootCategory();

	CategoryItem getCategory(int categoryId);

	int[] getYourMusicItemIds();

	//----------------------------------------------------Artist----------------------------------------------------//

	int[] getArtistIds();

	PandoraArtistsItem getArtist(int artistId);

	//----------------------------------------------------Album-----------------------------------------------------//

	PandoraAlbumsItem getAlbum(int albumId);

	int[] getAlbumIds();

	//-----------------------------------------------------Track----------------------------------------------------//

	PandoraTrackItem getTrack(int trackId);

	/**
	 * Track index and track id are separate lookups, each returning an int for the same track
	 * argument.
	 */
	int getTrackIndex(PandoraTrackItem track);

	int getTrackId(PandoraTrackItem track);

	int[] getTrackIds();

	/**
	 * The only method here that declares a checked MediaDBException, so callers must handle it.
	 */
	void updateTrackData(PandoraTrackItem track, String filter) throws MediaDBException;

	void updateTrack(PandoraTrackItem track);

	/**
	 * These setters each take a track and a boolean, so each flag can be both set and cleared.
	 */
	void setTrackSaved(PandoraTrackItem track, boolean isSaved);

	void setTrackHidden(PandoraTrackItem track, boolean isHidden);

	void removeTrack(PandoraTrackItem track);

	void deleteTrack(PandoraTrackItem track);

	void setTrackState(PandoraTrackItem track, boolean state);

	void setTrackFlagged(PandoraTrackItem track, boolean isFlagged);

	//----------------------------------------------------Playlist--------------------------------------------------//

	int[] getPlaylistIds();

	PandoraBasePlaylistItem getPlaylist(int playlistId);

	/**
	 * Returns two integers for one playlist packed in an android.util.Pair.
	 */
	Pair<Integer, Integer> getPlaylistCounts(PandoraPlaylistItem playlist);

	void updatePlaylist(PandoraBasePlaylistItem playlist);

	boolean hasPlaylist(PandoraBasePlaylistItem playlist);

	void removePlaylist(PandoraBasePlaylistItem playlist);

	void unlinkPlaylist(PandoraBasePlaylistItem playlist);

	void syncPlaylist(PandoraBasePlaylistItem playlist);

	//----------------------------------------------------Search----------------------------------------------------//

	int[] getPendingIds();

	int[] getStoredItemIds();

	int[] getItemIds(boolean requiresData);

	int[] search(String text, IMediaDB.CATEGORY_TYPE type);

	//----------------------------------------------------Source----------------------------------------------------//

	PandoraSourceItem getSource(int sourceId);

	void saveSource(PandoraSourceItem source);

	/**
	 * Returns an int array, while the matching station lookup below returns a List of Integer.
	 */
	int[] getSourceIds(List<PandoraSourceItem> catalogItems);

	//---------------------------------------------------Station----------------------------------------------------//

	void saveStation(PandoraStationItem station);

	List<Integer> getStationIds(List<PandoraStationItem> catalogItems);

	/**
	 * Deletes by raw ids rather than by item objects, unlike the other removal methods.
	 */
	void deleteItems(int[] ids);
}
