/*
 * Represents one folder of the user's music library (songs, playlists, artists, albums or
 * podcasts) and answers media database queries by delegating to the SpotifyLibraryDB singleton.
 * The category type fixed at construction decides which child lookups, id lists, titles and track
 * calls are allowed. Anything not allowed throws MediaDBException with CATEGORY_NOT_FOUND or
 * NOT_SUPPORTED. Children returned by getCategoryItem and getTrack get this folder set as their
 * parent. Overrides that do not declare MediaDBException pass it through sneakyThrow unchanged, so
 * callers still receive the original exception.
 */
package com.telvitor.plugin.spotify;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.category.LibraryAlbum;
import com.telvitor.plugin.spotify.category.LibraryArtist;
import com.telvitor.plugin.spotify.category.LibraryPlaylist;
import com.telvitor.plugin.spotify.category.LibraryTrack;
import com.telvitor.plugin.spotify.category.SongsItem;

class YourMusicItem extends CategoryItem {
    /**
     * Set once in the constructor; every branch below switches on it, and getType returns it.
     */
    private final IMediaDB.CATEGORY_TYPE mCategoryType;

    YourMusicItem(IMediaDB.CATEGORY_TYPE type, int id) {
        super(id);

        mCategoryType = type;
    }

    @Override
    public Category[] getCategories() {
        // Always exactly one category, built from this folder's own type.
        return new Category[]{new CategorySpotify(mCategoryType)};
    }

    @Override
    public CategoryItem getCategoryItem(CATEGORY_TYPE type, int id) {
        try {
            // Which child types this folder can resolve: a PLAYLISTS request works in a playlists
            // or podcasts folder, ARTISTS and ALBUMS requests work in either an albums or an
            // artists folder, and a PODCASTS request works only in a podcasts folder. A songs
            // folder resolves none of them.
            switch (type) {
                case CATEGORY_TYPE_PLAYLISTS: {
                    if (mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS || mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS) {
                        // Entries in the podcasts folder are also looked up as playlists by id, so
                        // both folders return LibraryPlaylist children.
                        LibraryPlaylist categoryItem = SpotifyLibraryDB.getInstance().getPlaylist(id);
                        categoryItem.setParent(this);
                        return categoryItem;
                    }

                    break;
                }

                case CATEGORY_TYPE_ARTISTS: {
                    if (mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS || mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
                        LibraryArtist categoryItem = SpotifyLibraryDB.getInstance().getArtist(id);
                        categoryItem.setParent(this);
                        return categoryItem;
                    }

                    break;
                }

                case CATEGORY_TYPE_ALBUMS: {
                    if (mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS || mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
                        LibraryAlbum categoryItem = SpotifyLibraryDB.getInstance().getAlbum(id);
                        categoryItem.setParent(this);
                        return categoryItem;
                    }

                    break;
                }

                case CATEGORY_TYPE_PODCASTS: {
                    if (mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS) {
                        LibraryPlaylist categoryItem = SpotifyLibraryDB.getInstance().getPlaylist(id);
                        categoryItem.setParent(this);
                        return categoryItem;
                    }

                    break;
                }
            }

            // Reached by every break above and by any requested type not listed in the switch,
            // such as SONGS or TRACKS.
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
        } catch (Throwable throwable) {
            // Catches both the exception just thrown and any failure from SpotifyLibraryDB, and
            // rethrows it as is; sneakyThrow never returns, so the throw keyword only ends the
            // method.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public int[] getCategoryItems(CATEGORY_TYPE categoryType, CATEGORY_SORT_TYPE sortType, CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.SearchFilter sf, IMediaDB.OPERATION_PRIORITY operationPriority) {
        try {
            // Accepts a request for this folder's own type, and also accepts a songs folder asked
            // for TRACKS. For example, a songs folder asked for TRACKS passes this check, breaks
            // out of the switch and is answered by the superclass.
            if (categoryType == mCategoryType || (mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_SONGS && categoryType == CATEGORY_TYPE.CATEGORY_TYPE_TRACKS)) {
                switch (mCategoryType) {
                    case CATEGORY_TYPE_SONGS:
                        break;

                    case CATEGORY_TYPE_PLAYLISTS:
                        // A playlists folder lists unfollowed playlist ids, while a podcasts
                        // folder lists followed ones (below), so the two folders never share an id
                        // list.
                        return SpotifyLibraryDB.getInstance().getUnfollowedPlaylistIds();

                    case CATEGORY_TYPE_ARTISTS:
                        return SpotifyLibraryDB.getInstance().getTrackArtistIds();

                    case CATEGORY_TYPE_ALBUMS:
                        return SpotifyLibraryDB.getInstance().getTrackAlbumIds();

                    case CATEGORY_TYPE_PODCASTS:
                        return SpotifyLibraryDB.getInstance().getFollowedPlaylistIds();
                }

                // Reached by the songs folder, and by any folder type the switch does not list.
                return super.getCategoryItems(categoryType, sortType, retrieveType, sf, operationPriority);
            } else {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        int stringId;

        StringBuilder sb = new StringBuilder();

        // Picks the plural string resource that matches the folder type; any other type is
        // rejected before counting starts.
        if (getType() == CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
            stringId = R.plurals.Nsongs;
        else if (getType() == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
            stringId = R.plurals.Nplaylists;
        else if (getType() == CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS)
            stringId = R.plurals.Nartists;
        else if (getType() == CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS)
            stringId = R.plurals.Nalbums;
        else if (getType() == CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS)
            stringId = R.plurals.NPodcasts;
        else
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

        // A songs folder counts TRACKS, the same type that the songs check in getCategoryItems
        // accepts alongside SONGS.
        int count = getCategoryItemsCount(mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_SONGS ? CATEGORY_TYPE.CATEGORY_TYPE_TRACKS : mCategoryType);

        // getQuantityString uses count both to choose the plural form and as the format argument.
        // A count of 1 gives the singular form with 1 filled in.
        sb.append(App.get().getResources().getQuantityString(stringId, count, count));

        return new String[]{sb.toString()};
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY type) {
        // Every folder reports the offline property as 1; all other properties come from the
        // superclass.
        if (type == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE)
            return 1;

        return super.getPropertyLong(type);
    }

    @Override
    public String getTitle() {

        // Titles come from app string resources; a type not listed here falls through to an empty
        // title.
        switch (mCategoryType) {
            case CATEGORY_TYPE_SONGS:
                return App.get().getString(R.string.folder_songs);

            case CATEGORY_TYPE_PLAYLISTS:
                return App.get().getString(R.string.folder_playlists);

            case CATEGORY_TYPE_ALBUMS:
                return App.get().getString(R.string.folder_albums);

            case CATEGORY_TYPE_ARTISTS:
                return App.get().getString(R.string.folder_artists);

            case CATEGORY_TYPE_PODCASTS:
                return App.get().getString(R.string.podcasts_title);
        }

        return "";
    }

    @Override
    public TrackCategoryItem getTrack(int position) {
        try {
            // Only the songs folder holds tracks directly; position goes to getTrack unchanged.
            if (mCategoryType != CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            }

            LibraryTrack libraryTrack = SpotifyLibraryDB.getInstance().getTrack(position);
            // Links the track to this folder in the same way getCategoryItem links its children.
            libraryTrack.setParent(this);

            return libraryTrack;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public int[] getTracks(CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY operationPriority) {
        try {
            if (mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                return new SongsItem(0).getTracks(retrieveType, operationPriority);

            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mCategoryType;
    }

    @Override
    public int[] getTracks(
            CATEGORY_SORT_TYPE sortType,
            CATEGORY_RETRIEVE_TYPE retrieveType,
            IMediaDB.SearchFilter filter,
            IMediaDB.OPERATION_PRIORITY operationPriority) {

        try {
            if (mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                return new SongsItem(0).getTracks(sortType, retrieveType, filter, operationPriority);

            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions such as MediaDBException from methods that do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Because of generic erasure the cast to T does nothing at runtime, so the original
        // throwable propagates whether or not it is checked; the RuntimeException return value is
        // never produced.
        throw (T) throwable;
    }
}
