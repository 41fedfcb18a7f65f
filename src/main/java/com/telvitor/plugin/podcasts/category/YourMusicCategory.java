/*
 * Models three user-library categories: favorites and recents each wrap a single YourMusicItem,
 * while following lists local repository entries directly. getItems and getItem agree on ids. For
 * favorites and recents, getItems returns just 0, and getItem maps 0 or the wrapped item's own id
 * back to that item. Other ids fall through to the local repository.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

class YourMusicCategory extends Category {

    private final CategoryItem mCategoryItem;

    /**
     * Any other type fails construction with category-not-found, so getType in the methods below
     * is one of these three.
     */
    YourMusicCategory(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        super(type);

        switch (type) {
            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);

            case CATEGORY_TYPE_FOLLOWING:
                mCategoryItem = null;
                break;

            case CATEGORY_TYPE_FAVORITES:
                mCategoryItem = new YourMusicItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES, 20001);
                break;

            case CATEGORY_TYPE_RECENTS:
                mCategoryItem = new YourMusicItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS, 20002);
                break;
        }
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY op) throws MediaDBException {
        switch (getType()) {
            case CATEGORY_TYPE_FOLLOWING:
                break;

            case CATEGORY_TYPE_FAVORITES:
            case CATEGORY_TYPE_RECENTS:
                if (mCategoryItem != null) {
                    // A single placeholder id 0, which getItem resolves to mCategoryItem.
                    return new int[]{0};
                }
                break;

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        return PluginUtils.getLocalRepository().getSortedIds(false);
    }

    @Override
    public CategoryItem getItem(int id) throws MediaDBException {
        switch (getType()) {
            case CATEGORY_TYPE_FOLLOWING:
                break;

            case CATEGORY_TYPE_FAVORITES:
            case CATEGORY_TYPE_RECENTS:
                if (mCategoryItem != null) {
                    // In favorites, for example, getItem(0) and getItem(20001) both return the
                    // wrapped item, while getItem(5) goes to the local repository.
                    if ((id == mCategoryItem.getID()) || (id == 0)) {
                        return mCategoryItem;
                    }
                }
                break;

            default:
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }

        return PluginUtils.getLocalRepository().getCategory(id);
    }

    @Override
    public int[] getMoreItems(IMediaDB.OPERATION_PRIORITY op) {
        return new int[0];
    }

}
