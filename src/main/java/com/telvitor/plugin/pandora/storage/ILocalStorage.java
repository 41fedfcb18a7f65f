/*
 * Declares access to locally stored tracks, artists, albums, playlists and stations, each
 * addressed by an integer id, with lists of ids returned as int arrays. Tracks carry hidden, saved
 * and pinned flags and a file path, and callers set all of these through this interface. Playlists
 * can be added, updated and removed.
 */
package com.telvitor.plugin.pandora.storage;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.category.PandoraAlbumsItem;
import com.telvitor.plugin.pandora.category.PandoraArtistsItem;
import com.telvitor.plugin.pandora.category.PandoraBasePlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;

public interface ILocalStorage {

    /**
     * Searching of the track ID by category type and name
     *
     * @param categoryName category name
     * @param categoryType category type
     */
    int[] findIds(String categoryName, IMediaDB.CATEGORY_TYPE categoryType);

    /**
     * Get track by ID
     *
     * @param tid Track ID
     * @return PandoraTrackItem
     */
    PandoraTrackItem getTrack(int tid);

    PandoraArtistsItem getArtist(int aid);

    PandoraAlbumsItem getAlbum(int alid);

    PandoraBasePlaylistItem getPlaylist(int plid);

    PandoraBasePlaylistItem addPlaylist(final PandoraBasePlaylistItem playlist);

    void removePlaylist(final PandoraBasePlaylistItem playlist);

    /**
     * The has methods test an id, while the isStored methods further down test an item.
     */
    boolean hasTrackId(int tid);

    boolean hasPlaylistId(int pid);

    int[] getTrackIds();

    int[] getPlaylistIds();

    int[] getArtistIds();

    int[] getAlbumIds();

    int[] getStationIds();

    void clearTrackData(PandoraTrackItem track);

    /**
     * Update playlist information
     *
     * @param playlist playlist to update
     * @throws MediaDBException
     */
    void updatePlaylist(PandoraBasePlaylistItem playlist) throws MediaDBException;

    void removeTrack(PandoraTrackItem track);

    void setTrackHidden(PandoraTrackItem track, boolean value);

    void setTrackSaved(PandoraTrackItem track, boolean value);

    int getTrackId(PandoraTrackItem track);

    void setTrackPinned(PandoraTrackItem track, boolean value);

    boolean isTrackStored(PandoraTrackItem pandoraTrackItem);

    boolean isPlaylistStored(PandoraBasePlaylistItem basePlaylistItem);

    void setTrackPath(PandoraTrackItem track, String filepath);

    /**
     * Both take an integer id and return track ids as an int array, like the other id queries
     * here.
     */
    int[] getTrackIdsByAlbum(int albumId);

    int[] getTrackIdsByArtist(int artistId);
}
