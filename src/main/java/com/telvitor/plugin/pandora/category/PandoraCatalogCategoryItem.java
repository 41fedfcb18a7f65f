/*
 * Holds a catalog category's module, id, title, art URL and the cache ids of its stations. The
 * station list is handed out as a copy, and each station is fetched through the catalog repository
 * with this item as its parent. The cache key is built from the category id, and isValid checks a
 * stored copy before it is used.
 */
package com.telvitor.plugin.pandora.category;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.utils.PluginUtils;

/**
 * One category of a catalog module (a genre), holding the cache ids of its stations. Its stations
 * are read back through the catalog repository, which makes this item their parent.
 */
public class PandoraCatalogCategoryItem extends CategoryItem implements CacheModel {

    private final ModuleType mModuleType;
    private final String mCategoryId;
    private final String mArtUrl;
    /**
     * Cache ids of the stations. Null makes isValid false, and getCategoryItems and
     * getCategoryItemsCount need it non-null.
     */
    private int[] mSourceIds;
    private long mLastModified;
    /**
     * Transient, so it is left out when the item is serialized; until setParent is called,
     * getParent gives the item itself.
     */
    private transient CategoryItem mParent;

    public PandoraCatalogCategoryItem(int id, ModuleType moduleType, String categoryId, String title, String artUrl,
                                      int[] sourceIds) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_FOLDER, id);
        this.title = title;
        mModuleType = moduleType;
        mCategoryId = categoryId;
        mArtUrl = artUrl;
        mSourceIds = sourceIds;
    }

    @Keep
    public PandoraCatalogCategoryItem(int id, PandoraCatalogCategoryItem item) {
        // Copy under a new id, which @Keep keeps through code shrinking. The station array is
        // shared with the source, not copied.
        this(id, item.mModuleType, item.mCategoryId, item.title, item.mArtUrl, item.mSourceIds);
    }

    public void setSourceIds(int[] sourceIds) {
        mSourceIds = sourceIds;
    }

    public void setParent(CategoryItem parent) {
        mParent = parent;
    }

    /**
     * A stored category is usable only with its module, its id and its station list.
     */
    public boolean isValid() {
        return mModuleType != null && !TextUtils.isEmpty(mCategoryId) && mSourceIds != null;
    }

    @Override
    public String getKey() {
        // Prefixed with catalog_category, so category id 42 gives catalog_category42.
        return "catalog_category" + mCategoryId;
    }

    @Override
    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        // Throws NullPointerException when the module is null, which isValid rules out.
        return mModuleType.getCategoryType();
    }

    @Override
    public CategoryItem getParent() {
        return mParent != null ? mParent : this;
    }

    @Override
    public CoverCategoryItem getCover() {
        // No art URL means no cover.
        return TextUtils.isEmpty(mArtUrl) ? null : PandoraCover.create(mArtUrl);
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new PandoraCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS)
        };
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_SORT_TYPE sortType,
                                  IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.SearchFilter filter,
                                  IMediaDB.OPERATION_PRIORITY priority) {
        // A copy, so callers can't alter the stored list. The type, sort, filter and priority are
        // ignored.
        return mSourceIds.clone();
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type) {
        return mSourceIds.length;
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        // Passing this makes the item the station's parent.
        return PluginUtils.getCatalogRepository().updateItem(id, mModuleType, this);
    }
}
