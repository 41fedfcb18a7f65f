/*
 * Models the single entry of the songs category, with id 0. Its tracks are every track id in the
 * local repository, and its title comes from a string resource.
 */
package com.telvitor.plugin.youtube.category;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.youtube.utils.PluginUtils;

class SongsItem extends CategoryItem {

    SongsItem() {
        super(0);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE filtertype, IMediaDB.OPERATION_PRIORITY items_priority) {
        // Has no sub-items of its own; tracks are reached through getTracks and getTrack instead.
        return new int[0];
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{new YoutubeCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }

    @Override
    public String getTitle() {
        return App.get().getString(R.string.folder_songs);
    }

    @Override
    public TrackCategoryItem getTrack(int trackId) throws MediaDBException {
        return PluginUtils.getLocalRepository().getTrackItem(trackId);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE property, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // Ignores both the retrieve property and the priority and returns every id the local
        // repository holds.
        return PluginUtils.getLocalRepository().getAllIds();
    }
}
