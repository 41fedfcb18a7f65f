/*
 * A category that routes each category type to its data source. Local albums and artists come from
 * MediaDB, and every other type comes from SpotifyDB. getItem resolves one id, getItems lists the
 * ids and returns an empty array when no user is logged in, and getMoreItems fetches further
 * pages. Any type without a case throws MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND. getEmptyText gives
 * the not-logged-in message, or null when a user is logged in.
 */
package com.telvitor.plugin.spotify.impl;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.spotify.SpotifyAuth;
import com.telvitor.plugin.spotify.SpotifyDB;

public class CategoryImpl extends Category {

    public CategoryImpl(IMediaDB.CATEGORY_TYPE type) {
        super(type);
    }

    @Override
    public CategoryItem getItem(int id) throws MediaDBException {

        switch (getType()) {
            default: throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);

            case CATEGORY_TYPE_ALBUMS:           return MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, id);
            case CATEGORY_TYPE_ARTISTS:          return MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, id);
            // Chart ids resolve as playlists, in the same way as the playlists type.
            case CATEGORY_TYPE_CHARTS:           return SpotifyDB.getInstance().getPlaylist(id);
            case CATEGORY_TYPE_FOLDERS:          return SpotifyDB.getInstance().getFolder(id);
            case CATEGORY_TYPE_NOW_PLAYING:      return SpotifyDB.getInstance().getFolder(id);
            case CATEGORY_TYPE_NEW_RELEASES:     return SpotifyDB.getInstance().getFolder(id);
            case CATEGORY_TYPE_GENRES_AND_MOODS: return SpotifyDB.getInstance().getFolder(id);
            case CATEGORY_TYPE_PLAYLISTS:        return SpotifyDB.getInstance().getPlaylist(id);
            // Both song types resolve ids as tracks, not folders.
            case CATEGORY_TYPE_SONGS:            return SpotifyDB.getInstance().getTrack(id);
            case CATEGORY_TYPE_YOUR_MUSIC:       return SpotifyDB.getInstance().getFolder(id);
            case CATEGORY_TYPE_STATIONS:         return SpotifyDB.getInstance().getFolder(id);
            // Remote artists and albums resolve here as folders. getItems has no case for them, so
            // listing these types while logged in throws.
            case CATEGORY_TYPE_REMOTE_ARTISTS:   return SpotifyDB.getInstance().getFolder(id);
            case CATEGORY_TYPE_REMOTE_ALBUMS:    return SpotifyDB.getInstance().getFolder(id);
            case CATEGORY_TYPE_YOUR_MUSIC_SONGS: return SpotifyDB.getInstance().getTrack(id);

            // Content to search
            case CATEGORY_TYPE_SEARCH:           return SpotifyDB.getInstance().getSearchResult(id);
        }
    }

    @Override
    public int[] getItems() throws MediaDBException {

        boolean isLoggedIn = SpotifyAuth.isUserLoggedIn();
        // The check comes before the switch, so when logged out even unsupported types get an
        // empty array instead of an exception.
        if (!isLoggedIn) {
            return new int[] { };
        }

        switch (getType()) {
            default: throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);

            case CATEGORY_TYPE_ALBUMS:           return MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
            case CATEGORY_TYPE_ARTISTS:          return MediaDB.getInstance().getItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
            case CATEGORY_TYPE_CHARTS:           return SpotifyDB.getInstance().getCharts();
            case CATEGORY_TYPE_NOW_PLAYING:      return SpotifyDB.getInstance().getNowPlaying();
            case CATEGORY_TYPE_NEW_RELEASES:     return SpotifyDB.getInstance().getNewReleases();
            case CATEGORY_TYPE_GENRES_AND_MOODS: return SpotifyDB.getInstance().getGenresMoods();
            case CATEGORY_TYPE_PLAYLISTS:        return SpotifyDB.getInstance().getMyPLaylists();
            // Songs list the single id 0. getItem then passes that id to SpotifyDB.getTrack.
            case CATEGORY_TYPE_SONGS:            return new int[] { 0 };
            case CATEGORY_TYPE_YOUR_MUSIC:       return SpotifyDB.getInstance().getYourMusic();
            case CATEGORY_TYPE_STATIONS:         return SpotifyDB.getInstance().getStations();
            case CATEGORY_TYPE_YOUR_MUSIC_SONGS: return SpotifyDB.getInstance().getMySongsId();

            // Content to search
            case CATEGORY_TYPE_SEARCH:           return SpotifyDB.getInstance().getSearchResults();
        }
    }

    @Override
    public int[] getMoreItems() throws MediaDBException {
        switch (getType()) {
            // There is no login check here. Folders, search and the remote types have no case and
            // throw.
            default: throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);

            // Types without paging return an empty array, not null.
            case CATEGORY_TYPE_SONGS:            return new int[0];
            case CATEGORY_TYPE_STATIONS:         return new int[0];
            case CATEGORY_TYPE_ALBUMS:           return new int[0];
            case CATEGORY_TYPE_ARTISTS:          return new int[0];
            // Only charts, new releases and genres and moods fetch a further page from SpotifyDB.
            case CATEGORY_TYPE_CHARTS:           return SpotifyDB.getInstance().getChartsMore();
            case CATEGORY_TYPE_NOW_PLAYING:      return new int[0];
            case CATEGORY_TYPE_PLAYLISTS:        return new int[0];
            case CATEGORY_TYPE_NEW_RELEASES:     return SpotifyDB.getInstance().getNewReleasesMore();
            case CATEGORY_TYPE_YOUR_MUSIC:       return new int[0];
            case CATEGORY_TYPE_YOUR_MUSIC_SONGS: return new int[0];
            case CATEGORY_TYPE_GENRES_AND_MOODS: return SpotifyDB.getInstance().getGenresMoodsMore();
        }
    }

    @Override
    public String getEmptyText() {
        final String emptyText;
        if (!SpotifyAuth.isUserLoggedIn()) {
            emptyText = App.get().getString(R.string.tab_text_not_logged_in);
        } else {
            // When logged in this returns null, not an empty string.
            emptyText = null;
        }
        return emptyText;
    }

}
