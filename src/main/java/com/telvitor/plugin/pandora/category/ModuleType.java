/*
 * Maps each catalog module to its numeric id and to the media DB category type it is shown as,
 * with a reverse lookup by id. Only GENRES exists: module 1, listed as genre stations.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.IMediaDB;

/**
 * The music catalog modules the plugin browses: the module id sent to browse.getMusicCatalog and
 * the media DB category each one is listed under.
 */
public enum ModuleType {
    GENRES(1, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_STATION);

    private final int moduleId;
    private final IMediaDB.CATEGORY_TYPE categoryType;

    ModuleType(int moduleId, IMediaDB.CATEGORY_TYPE categoryType) {
        this.moduleId = moduleId;
        this.categoryType = categoryType;
    }

    public int getModuleId() {
        return moduleId;
    }

    public IMediaDB.CATEGORY_TYPE getCategoryType() {
        return categoryType;
    }

    /**
     * Null for a module id the plugin does not know.
     */
    public static ModuleType findById(int moduleId) {
        // Linear scan over the constants: findById(1) gives GENRES, and any other id gives null.
        for (ModuleType type : values()) {
            if (type.moduleId == moduleId) {
                return type;
            }
        }
        return null;
    }
}
