/*
 * Implements a category of the local media database by forwarding each request to the shared
 * MediaDB with this category's type, and by wrapping the returned IDs in the matching item class.
 * Only playlists and covers can be created. Removing a song deletes the track itself. The songs
 * category exposes a single pseudo-item with ID 0, which getItem turns into an all-songs item.
 * Methods marked @SneakyThrows throw MediaDBException without declaring it.
 */
package com.telvitor.db.localdb;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR;
import com.telvitor.db.MediaDBException;

import lombok.SneakyThrows;

class CategoryLocal extends Category {

    /**
     * Shared database handle; every method reads or writes through it and passes it on to each
     * item it creates.
     */
    protected final MediaDB mMediaDB;

    CategoryLocal(MediaDB mediaDB, CATEGORY_TYPE categoryType) {
        super(categoryType);
        mMediaDB = mediaDB;
    }

    @SneakyThrows
    @Override
    public CategoryItem addItem(String title, String data) {
        CategoryItem item = null;

        // Only playlist and cover categories can be added to; for any other type, item stays null
        // and the check below throws NOT_SUPPORTED.
        switch (getType()) {
            case CATEGORY_TYPE_PLAYLISTS:
                int playlistID = mMediaDB.addCategoryItem(getType(), title, data);
                item = new PlaylistItemLocal(mMediaDB, playlistID);
                break;
            case CATEGORY_TYPE_COVERS:
                int coverID = mMediaDB.addCategoryItem(getType(), title, data);
                item = new CoverItemLocal(mMediaDB, coverID);
                break;
        }

        if (item == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
        return item;
    }

    @Override
    public void removeItem(int itemID) throws MediaDBException {
        final CATEGORY_TYPE type = getType();
        // Songs are real tracks, so removal goes to removeTrack; every other type removes a
        // category entry keyed by the same ID.
        switch (type) {
            case CATEGORY_TYPE_SONGS:
                mMediaDB.removeTrack(itemID);
                break;
            default:
                mMediaDB.removeCategoryItem(type, itemID);
        }
    }

    @Override
    public int[] search(String category, PROPERTY_COMPARE_OPERATOR op, OPERATION_PRIORITY priority) throws MediaDBException {
        return mMediaDB.search(getType(), category, op);
    }

    @Override
    public int[] getItems(OPERATION_PRIORITY priority) throws MediaDBException {
        // The songs category is listed as the single ID 0, which getItem below accepts and rejects
        // for any other ID.
        if (getType() == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return new int[]{0};
        } else {
            return mMediaDB.getItems(getType());
        }
    }

    @SneakyThrows
    @Override
    public CategoryItem getItem(int id) {
        switch (getType()) {
            case CATEGORY_TYPE_ALBUMS:
                return new AlbumItemLocal(mMediaDB, id);
            case CATEGORY_TYPE_GENRES:
                return new GenreItemLocal(mMediaDB, id);
            case CATEGORY_TYPE_ARTISTS:
                return new ArtistItemLocal(mMediaDB, id);
            case CATEGORY_TYPE_PLAYLISTS:
                return new PlaylistItemLocal(mMediaDB, id);
            case CATEGORY_TYPE_COVERS:
                return new CoverItemLocal(mMediaDB, id);
            case CATEGORY_TYPE_SONGS:
                // Only the pseudo-ID 0 from getItems is valid for songs; for example, getItem(3)
                // throws INPUT_PARAMETER_IS_INVALID.
                if (id != 0) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
                }
                return new AllSongsItemLocal(mMediaDB, id);
            case CATEGORY_TYPE_FOLDERS:
                return new FolderItemLocal(mMediaDB, id);
            // Types without a local item class here, such as tracks, end in CATEGORY_NOT_FOUND.
            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
        }
    }

    @Override
    public int[] getAlphabetIndex() throws MediaDBException {
        // Songs are looked up under the tracks type; every other type passes through unchanged.
        return mMediaDB.getAlphabetIndex(getType() == CATEGORY_TYPE.CATEGORY_TYPE_SONGS ? CATEGORY_TYPE.CATEGORY_TYPE_TRACKS : getType());
    }
}
