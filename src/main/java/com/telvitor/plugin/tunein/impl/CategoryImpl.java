/*
 * Resolves each media category type to its data by delegating to the TuneinMediaDB singleton, with
 * the stations category switching on Plugin.getMode(). getItem returns a single item for the
 * category, getItems returns the list of ids, and getEmptyText returns the message for an empty
 * category. Favorites, recents and records map to fixed playlists with ids 1, 2 and 3. They are
 * reached only through getItem, because getItems rejects them.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.core.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinMediaDB;
import com.telvitor.plugin.tunein.TuneinUtils;

public class CategoryImpl extends Category {

    public CategoryImpl(IMediaDB.CATEGORY_TYPE type) {
        super(type);
    }

    @Override
    public String getEmptyText() {
        // Stays null for every type except favorites, recents and records, each of which gets its
        // own string resource.
        String text = null;
        switch (getType()) {
            case CATEGORY_TYPE_PLAYLISTS:
                break;
            case CATEGORY_TYPE_SONGS:
                break;
            case CATEGORY_TYPE_FOLDERS:
                break;
            case CATEGORY_TYPE_SEARCH:
                break;
            case CATEGORY_TYPE_STATIONS:
                break;
            case CATEGORY_TYPE_NOW_PLAYING:
                break;
            case CATEGORY_TYPE_FAVORITES:
                text = TuneinUtils.getString(R.string.tunein_no_favorites);
                break;
            case CATEGORY_TYPE_RECENTS:
                text = TuneinUtils.getString(R.string.tunein_no_recents);
                break;
            case CATEGORY_TYPE_RECORDS:
                text = TuneinUtils.getString(R.string.tunein_no_records);
                break;
        }

        return text;
    }

    @Override
    public CategoryItem getItem(int id) throws MediaDBException {
        CategoryItem item;
        switch (getType()) {
            case CATEGORY_TYPE_PLAYLISTS:
                item = TuneinMediaDB.getInstance().getPlaylist(id);
                break;
            case CATEGORY_TYPE_SONGS:
                item = TuneinMediaDB.getInstance().getTrack(id);
                break;
            case CATEGORY_TYPE_FOLDERS:
                // The id is ignored: the folders category always yields a fresh Folders item with
                // id 0.
                item = new Folders(0);
                break;
            case CATEGORY_TYPE_SEARCH:
                // Search has no single item here and fails with category-not-found, as do unlisted
                // types, while now-playing fails with not-supported.
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
            case CATEGORY_TYPE_STATIONS:
                // The id argument matters only in the default mode; for example, in mode 1
                // getItem(7) and getItem(0) both return the AM folder.
                switch (Plugin.getMode()) {
                    // AM mode
                    case 1:
                        item = TuneinMediaDB.getInstance().getAMFolder();
                        break;

                    // FM mode
                    case 2:
                        item = TuneinMediaDB.getInstance().getFMFolder();
                        break;

                    default:
                        item = TuneinMediaDB.getInstance().getFolder(id);
                        break;
                }
                break;
            case CATEGORY_TYPE_NOW_PLAYING:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            case CATEGORY_TYPE_FAVORITES:
                // The id argument is ignored for these three types; each maps to a fixed playlist
                // id.
                item = TuneinMediaDB.getInstance().getPlaylist(1);
                break;
            case CATEGORY_TYPE_RECENTS:
                item = TuneinMediaDB.getInstance().getPlaylist(2);
                break;
            case CATEGORY_TYPE_RECORDS:
                item = TuneinMediaDB.getInstance().getPlaylist(3);
                break;
            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
        }
        return item;
    }

    @Override
    public int[] getItems() throws MediaDBException {
        int[] ids;
        switch (getType()) {
            case CATEGORY_TYPE_PLAYLISTS:
                ids = TuneinMediaDB.getInstance().getPlaylists();
                break;
            case CATEGORY_TYPE_SONGS:
                // Songs and folders each expose a single id 0, which getItem turns into track 0 or
                // a Folders item.
                ids = new int[] { 0 };
                break;
            case CATEGORY_TYPE_FOLDERS:
                ids = new int[] { 0 };
                break;
            case CATEGORY_TYPE_SEARCH:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
            case CATEGORY_TYPE_STATIONS:
                // In modes 1 and 2 stations have no id list, so callers must fetch the mode's
                // folder through getItem instead.
                switch (Plugin.getMode()) {
                    // AM and FM modes
                    case 1:
                    case 2:
                        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

                    default:
                        ids = TuneinMediaDB.getInstance().getCategoryFolders();
                        break;
                }
                break;
            case CATEGORY_TYPE_NOW_PLAYING:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            // Favorites, recents and records throw here as well; their contents come from the
            // playlist that getItem returns.
            case CATEGORY_TYPE_FAVORITES:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            case CATEGORY_TYPE_RECENTS:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            case CATEGORY_TYPE_RECORDS:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
        }

        return ids;
    }

    @Override
    public int[] getMoreItems() throws MediaDBException {
        // Paging is not offered at category level; every call throws not-supported.
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }
}
