/*
 * Represents the flat list of local tracks as one songs-type category item, titled from a string
 * resource and subtitled with a pluralised count of the local repository's category ids. Track ids
 * and tracks come from the local repository, and the item reports no child category items.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

import lombok.SneakyThrows;

class SongsItem extends CategoryItem {
    SongsItem(int id) {
        super(id);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }

    @Override
    @SneakyThrows
    public String[] getExtendedTitle() {
        // count is passed twice, once to pick the plural form and once as the format argument, so
        // a count of 3 selects the plural text with 3 filled in.
        int count = PluginUtils.getLocalRepository().getCategoryIds().length;
        return new String[]{App.get().getResources().getQuantityString(R.plurals.Nsongs, count, count)};
    }

    @Override
    public String getTitle() {
        return App.get().getString(R.string.folder_songs);
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{new PodcastCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
    }

    @Override
    @SneakyThrows
    public TrackCategoryItem getTrack(int trackID) {
        return PluginUtils.getLocalRepository().getTrack(trackID);
    }

    @Override
    @SneakyThrows
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE cat, IMediaDB.OPERATION_PRIORITY op) {
        // Ignores both arguments and returns every local track id; @SneakyThrows lets the
        // repository's checked exceptions pass without being declared.
        return PluginUtils.getLocalRepository().getTrackIds();
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE catType, IMediaDB.OPERATION_PRIORITY op) {
        return new int[0];
    }
}
