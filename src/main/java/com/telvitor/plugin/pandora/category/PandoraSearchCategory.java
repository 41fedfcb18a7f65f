/*
 * Search category that returns whatever the base class finds for a query and otherwise queries the
 * repositories itself, storing one result list per category type. initItems registers five
 * categories taken from the media database, all resolved through one shared command that maps
 * category types to items.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.BaseSearchCategory;
import com.telvitor.db.BaseSearchCategoryItem;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.pandora.utils.PluginUtils;

public class PandoraSearchCategory extends BaseSearchCategory {
    /**
     * Transient, so Java serialization skips it and a deserialized instance holds null here.
     */
    private transient IMediaDB mediaDb;

    public PandoraSearchCategory(IMediaDB mediaDB) {
        super("Pandora");
        this.mediaDb = mediaDB;
    }

    @Override
    protected void initItems() {

        try {
            // Playlists, albums and artists resolve from the local repository and songs to the
            // aggregate id-0 item; every other type, the search category included, is looked up as
            // a Pandora source.
            BaseSearchCategoryItem.GetItemCommand cmd = new BaseSearchCategoryItem.GetItemCommand() {
                @Override
                public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE catType, int itemID) throws MediaDBException {
                    switch (catType) {
                        case CATEGORY_TYPE_PLAYLISTS:
                            return PluginUtils.getLocalRepository().getPlaylist(itemID);
                        case CATEGORY_TYPE_ALBUMS:
                            return PluginUtils.getLocalRepository().getAlbum(itemID);
                        case CATEGORY_TYPE_ARTISTS:
                            return PluginUtils.getLocalRepository().getArtist(itemID);
                        case CATEGORY_TYPE_SONGS:
                            return new PandoraSongsItem(0);
                        default:
                            return PluginUtils.getPandoraRepository().getSourceAt(itemID);
                    }
                }

                @Override
                public TrackCategoryItem getTrack(int trackID) throws MediaDBException {
                    // Tracks come from the songs item, which reads them from the local repository.
                    return new PandoraSongsItem(0).getTrack(trackID);
                }
            };

            // Every category is requested with GUI origin; if any call throws, the ones after it
            // are not registered and the error is only printed.
            this.putItem(this.mediaDb.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS), cmd);
            this.putItem(this.mediaDb.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS), cmd);
            this.putItem(this.mediaDb.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS), cmd);
            this.putItem(this.mediaDb.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS), cmd);
            this.putItem(this.mediaDb.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH), cmd);


        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int[] search(String param, IMediaDB.PROPERTY_COMPARE_OPERATOR operator, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // Trimming makes ' rock ' and 'rock' run the same query; a null query throws
        // NullPointerException here.
        param = param.trim();

        // Any non-empty result from the base search is returned as is, and the repositories are
        // not queried.
        int[] searchList = super.search(param, operator, priority);
        if (searchList.length > 0) {
            return searchList;
        }

        // Four types are searched in the local repository and the SEARCH type by name in the
        // Pandora repository; the query is then saved and the combined items are read back at
        // real-time priority.
        setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, PluginUtils.getLocalRepository().search(param, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS));
        setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, PluginUtils.getLocalRepository().search(param, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS));
        setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, PluginUtils.getLocalRepository().search(param, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS));
        setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, PluginUtils.getLocalRepository().search(param, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS));
        setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH, PluginUtils.getPandoraRepository().getIdsByName(param));
        saveSearch(param);

        return getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }
}
