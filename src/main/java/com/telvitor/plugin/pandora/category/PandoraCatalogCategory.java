/*
 * Top-level category for one ModuleType, typed by that module's category type. Both the id list
 * and each item come from the catalog repository for the module.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.utils.PluginUtils;

/**
 * One catalog module at the top level: its genres and stations come from the catalog repository,
 * which caches them.
 */
public class PandoraCatalogCategory extends Category {

    private final ModuleType mModuleType;

    public PandoraCatalogCategory(ModuleType moduleType) {
        super(moduleType.getCategoryType());
        mModuleType = moduleType;
    }

    @Override
    public CategoryItem getItem(int id) throws MediaDBException {
        // A top-level item has no parent, hence the null.
        return PluginUtils.getCatalogRepository().updateItem(id, mModuleType, null);
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return PluginUtils.getCatalogRepository().loadCatalog(mModuleType, priority);
    }

    @Override
    public int[] getMoreItems(IMediaDB.OPERATION_PRIORITY priority) {
        return new int[0];
    }
}
