/*
 * Serves one category of Pandora browsing, chosen by the type passed to the constructor, by
 * listing item ids and by turning an id back into an item, both from the local repository. Both
 * switches cover the same types apart from the local and remote playlist split, and any other type
 * throws NOT_SUPPORTED.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.utils.PluginUtils;

public class PandoraCategory extends Category {

    public PandoraCategory(IMediaDB.CATEGORY_TYPE categoryType) {
        super(categoryType);
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        switch (getType()) {
            case CATEGORY_TYPE_PLAYLISTS: {
                int[] playlists = PluginUtils.getLocalRepository().getItemIds(false);
                // The fallback means a caller may get remote playlist ids under the local
                // playlists type; getItem resolves both types through getPlaylist, so either kind
                // of id still maps to an item.
                if (playlists.length == 0) {    // no local playlists yet, use the remote ones
                    playlists = PluginUtils.getLocalRepository().getPlaylistIds();
                }
                return playlists;
            }

            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                return PluginUtils.getLocalRepository().getPlaylistIds();
            case CATEGORY_TYPE_ALBUMS:
                return PluginUtils.getLocalRepository().getAlbumIds();
            case CATEGORY_TYPE_ARTISTS:
                return PluginUtils.getLocalRepository().getArtistIds();
            case CATEGORY_TYPE_SONGS:
                // Songs are one aggregate entry with id 0, which getItem answers with
                // PandoraSongsItem(0) whatever id is passed.
                return new int[]{0};

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @Override
    public CategoryItem getItem(int itemID) throws MediaDBException {
        switch (getType()) {
            case CATEGORY_TYPE_REMOTE_PLAYLISTS:
            case CATEGORY_TYPE_PLAYLISTS:
                return PluginUtils.getLocalRepository().getPlaylist(itemID);
            case CATEGORY_TYPE_ALBUMS:
                return PluginUtils.getLocalRepository().getAlbum(itemID);
            case CATEGORY_TYPE_ARTISTS:
                return PluginUtils.getLocalRepository().getArtist(itemID);
            case CATEGORY_TYPE_SONGS:
                return new PandoraSongsItem(0);

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    /**
     * Removal is accepted and ignored for every category type.
     */
    @Override
    public void removeItem(int itemID) {
    }
}
