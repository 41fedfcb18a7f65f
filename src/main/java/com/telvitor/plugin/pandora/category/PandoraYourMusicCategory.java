/*
 * Exposes the your-music category by asking the local repository for both its item ids and the
 * item behind each id. getMoreItems always returns an empty array, so there is nothing to page.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.utils.PluginUtils;

public class PandoraYourMusicCategory extends Category {
    public PandoraYourMusicCategory() {
        super(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
    }

    @Override
    public CategoryItem getItem(int i) throws MediaDBException {
        // The id is resolved as a category in the local repository.
        return PluginUtils.getLocalRepository().getCategory(i);
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return PluginUtils.getLocalRepository().getYourMusicItemIds();
    }

    @Override
    public int[] getMoreItems(IMediaDB.OPERATION_PRIORITY operation_priority) {
        return new int[0];
    }
}
