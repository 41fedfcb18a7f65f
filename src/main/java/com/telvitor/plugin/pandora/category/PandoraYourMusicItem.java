/*
 * Models one folder under your music, whose kind (playlists, songs, albums, artists) is fixed at
 * construction by a category type. Lookups and listings are routed by that type to the local
 * repository. Types it does not handle raise MediaDBException, which @SneakyThrows lets escape
 * methods that do not declare it. The extended title formats an item count with a plural resource,
 * counting the songs folder under the tracks type. setTracks reads a shorter id list as one track
 * taken out of favorites.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;

import lombok.SneakyThrows;

public class PandoraYourMusicItem extends CategoryItem {

    /**
     * Fixed folder kind; getType returns it and every switch below branches on it.
     */
    private final IMediaDB.CATEGORY_TYPE mCategoryType;

    public PandoraYourMusicItem(IMediaDB.CATEGORY_TYPE categoryType, int id) {
        super(id);
        mCategoryType = categoryType;
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new PandoraCategory(mCategoryType)
        };
    }

    @Override
    @SneakyThrows
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE categoryType, int id) {
        final CategoryItem item;

        // Branches on the requested type, not the folder type; tracks and any other type throw
        // CATEGORY_NOT_FOUND.
        switch (categoryType) {
            case CATEGORY_TYPE_PLAYLISTS:
                item = PluginUtils.getLocalRepository().getPlaylist(id);
                break;
            case CATEGORY_TYPE_ALBUMS:
                item = PluginUtils.getLocalRepository().getAlbum(id);
                break;
            case CATEGORY_TYPE_ARTISTS:
                item = PluginUtils.getLocalRepository().getArtist(id);
                break;
            case CATEGORY_TYPE_TRACKS:
            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
        }

        return item;
    }

    @Override
    @SneakyThrows
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE category,
                                  IMediaDB.CATEGORY_SORT_TYPE sort_type,
                                  IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType,
                                  IMediaDB.SearchFilter search_filter,
                                  IMediaDB.OPERATION_PRIORITY operation_priority) {
        // The request must match the folder type, except that a songs folder also accepts tracks:
        // songs with TRACKS passes, while an albums folder asked for ARTISTS throws.
        if (category != mCategoryType
                && !(mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS && category == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS)) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
        }

        final int[] itemIds;

        // The songs folder falls to default and passes the original request to the base class.
        switch (mCategoryType) {
            case CATEGORY_TYPE_PLAYLISTS:
                itemIds = PluginUtils.getLocalRepository().getItemIds(false);
                break;
            case CATEGORY_TYPE_ALBUMS:
                itemIds = PluginUtils.getLocalRepository().getAlbumIds();
                break;
            case CATEGORY_TYPE_ARTISTS:
                itemIds = PluginUtils.getLocalRepository().getArtistIds();
                break;
            case CATEGORY_TYPE_TRACKS:
            default:
                return super.getCategoryItems(category, sort_type, retrieveType, search_filter, operation_priority);
        }

        return itemIds;
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        // The plural resource is picked by type; any other type throws NOT_SUPPORTED before
        // counting.
        int resId = 0;
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            resId = R.plurals.Nplaylists;
        } else if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            resId = R.plurals.Nsongs;
        } else if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            resId = R.plurals.Nalbums;
        } else if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
            resId = R.plurals.Nartists;
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        final StringBuilder result = new StringBuilder();

        // Songs are counted under the tracks type; a count of 3 is passed both to choose the
        // plural form and as the format argument.
        int count = getCategoryItemsCount(mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS ? IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS : mCategoryType);
        result.append(App.get().getResources().getQuantityString(resId, count, count));

        return new String[]{
                result.toString()
        };
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        // Always reported as offline (1), whatever the folder type.
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) return 1L;

        return super.getPropertyLong(property);
    }

    /**
     * @return Folder title from resources
     */
    @Override
    public String getTitle() {
        // Types without a title resource give an empty string.
        switch (mCategoryType) {
            case CATEGORY_TYPE_PLAYLISTS: return App.get().getString(R.string.folder_playlists);
            case CATEGORY_TYPE_SONGS    : return App.get().getString(R.string.folder_songs);
            case CATEGORY_TYPE_ALBUMS   : return App.get().getString(R.string.albums_title);
            case CATEGORY_TYPE_ARTISTS  : return App.get().getString(R.string.artists_title);
            default: return "";
        }
    }

    /**
     * Implements method for CATEGORY_TYPE_SONGS.<br>
     * In this case gets track from local repository.
     * @param trackId the Track ID to retrieve
     * @return Track object from DB
     */
    @Override
    @SneakyThrows
    public TrackCategoryItem getTrack(int trackId) {
        if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return PluginUtils.getLocalRepository().getTrack(trackId);
        }

        // Thrown unchecked through @SneakyThrows for every non-songs folder.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    /**
     * Implements method for CATEGORY_TYPE_SONGS.<br>
     * In this case gets track list from local repository.
     * @param sort_type Sorting type (unused)
     * @param retrieve_type TYPE retrieve type for list of IDs (unused)
     * @param search_filter Filter for search (unused)
     * @param operation_priority Operation priority (unused)
     * @return Track IDs
     */
    @Override
    @SneakyThrows
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.SearchFilter search_filter, IMediaDB.OPERATION_PRIORITY operation_priority) {
        if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return PluginUtils.getLocalRepository().getTrackIds();
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mCategoryType;
    }

    /**
     * Implements method for CATEGORY_TYPE_SONGS.<br>
     * In this case removes from favorites the first stored track that is missing from the given IDs.
     * @param ids IDs of the remaining tracks
     */
    @Override
    public void setTracks(int[] ids) throws MediaDBException {
        // A null list is ignored and changes nothing.
        if (ids == null) return;

        if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            int[] oldIds = PluginUtils.getLocalRepository().getTrackIds();
            // An equal length returns at once, even if the ids differ.
            if (oldIds.length == ids.length) return;

            int id = -1;
            // For example, stored [1,2,3] against new [1,3] finds 2; only the first missing id is
            // handled.
            for (int oldId : oldIds) {
                if (ArrayUtils.findIndex(ids, oldId) == -1) {
                    id = oldId;
                    break;
                }
            }

            // No stored id is missing, for example when the new list is longer, so nothing
            // changes.
            if (id == -1) return;

            // Removing a song here clears its favorite flag in the local repository.
            PluginUtils.getLocalRepository().setTrackFlagged(PluginUtils.getLocalRepository().getTrack(id), false);
        } else {
            // Other folder types defer to the base class.
            super.setTracks(ids);
        }
    }
}
