/*
 * Search-only category: listing yields nothing, and search returns Pandora repository ids matching
 * the trimmed name. Id 0 maps to the aggregate songs item, and any other id resolves as a Pandora
 * source.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.utils.PluginUtils;

public class PandoraSearchSongCategory extends Category {

    public PandoraSearchSongCategory() {
        super(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) {
        return new int[0];
    }

    @Override
    public CategoryItem getItem(int itemID) throws MediaDBException {
        // Id 0 is kept for the songs item, the same id PandoraCategory lists for songs.
        if (itemID == 0)
            return new PandoraSongsItem(0);
        return PluginUtils.getPandoraRepository().getSourceAt(itemID);
    }

    @Override
    public int[] search(String param, IMediaDB.PROPERTY_COMPARE_OPERATOR operator, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return PluginUtils.getPandoraRepository().getIdsByName(param.trim());
    }
}
