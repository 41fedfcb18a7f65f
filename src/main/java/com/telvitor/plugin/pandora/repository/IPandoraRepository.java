/*
 * Declares the higher-level repository surface: item ids listed by operation priority, access by
 * position to sources, playlists and tracks, queueing tracks, session state (online, login,
 * subscriber, logout), playlist selection and membership, stations and sources, name lookup and
 * search. Only queueTrack declares a checked exception.
 */
package com.telvitor.plugin.pandora.repository;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.category.PandoraBasePlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraSearchItem;
import com.telvitor.plugin.pandora.category.PandoraSourceItem;
import com.telvitor.plugin.pandora.category.PandoraStationItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;

public interface IPandoraRepository {

	/**
	 * The fromSearch flag selects the search-based listing of ids alongside the priority.
	 */
	int[] getItemIds(IMediaDB.OPERATION_PRIORITY op, boolean fromSearch);

	PandoraSourceItem getSourceAt(int index);

	PandoraBasePlaylistItem getPlaylistAt(int index);

	/**
	 * A track position is resolved within the given playlist.
	 */
	PandoraTrackItem getTrackAt(int index, PandoraBasePlaylistItem playlist);

	void queueTrack(PandoraTrackItem track) throws MediaDBException;

	void refresh();

	void clearCache();

	void setOnline(boolean online);

	boolean isLoggedIn();

	boolean isSubscriber();

	void logout();

	void selectPlaylist(PandoraBasePlaylistItem playlist);

	void unselectPlaylist(PandoraBasePlaylistItem playlist);

	void addPlaylist(PandoraPlaylistItem playlist);

	void removeSelectedPlaylist(PandoraBasePlaylistItem playlist);

	boolean containsPlaylist(PandoraBasePlaylistItem playlist);

	int[] getPlaylistItemIds(PandoraBasePlaylistItem playlist);

	int[] getPlaylistTrackIds(PandoraBasePlaylistItem playlist);

	boolean isPlaylistAvailable(PandoraPlaylistItem playlist);

	void addStation(PandoraStationItem station);

	boolean containsStation(PandoraStationItem station);

	void addSource(PandoraSourceItem source);

	int[] getIdsByName(String query);

	//---------------------------------------------------Search----------------------------------------------------//

	PandoraBasePlaylistItem searchPlaylist(String term, PandoraSearchItem.Type searchType, String shortTerm);

	void setTrackBanned(PandoraTrackItem track, boolean isBanned);

	void setTrackLike(PandoraTrackItem track, boolean isLiked);
}
