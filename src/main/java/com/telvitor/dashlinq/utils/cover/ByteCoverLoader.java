/*
 * Glide model loader for byte-stored covers. handles screens requests before any fetch by checking
 * that the cover reports a positive size, using the same first-album fallback as ByteCoverFetcher.
 * buildLoadData wraps the key in a ByteCoverFetcher, and Factory returns a new stateless loader
 * each time.
 */
package com.telvitor.dashlinq.utils.cover;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItemIcon;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;

import java.io.InputStream;

class ByteCoverLoader implements ModelLoader<ByteCoverLoaderData, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(ByteCoverLoaderData byteCoverLoaderData, int width, int height, Options options) {
        // The key object also serves as Glide's cache key for this load.
        return new LoadData<>(byteCoverLoaderData, new ByteCoverFetcher(byteCoverLoaderData));
    }

    @Override
    public boolean handles(ByteCoverLoaderData byteCoverLoaderData) {
        // Any exception, such as a missing first album, makes handles return false, so that model
        // never reaches the fetcher.
        try {
            CategoryItem item = byteCoverLoaderData.getCategoryItem();
            if (item != null) {
                CoverCategoryItem coverCategoryItem = item.getCover();
                if (coverCategoryItem != null) {
                    // A size above zero counts as a cover being present; a cover of size 0 is
                    // rejected here.
                    return coverCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) > 0;
                } else {
                    // Same first-album fallback as ByteCoverFetcher, so handles checks the cover
                    // the fetcher will later read.
                    coverCategoryItem = item.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).getCover();
                    return coverCategoryItem != null && coverCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) > 0;
                }
            } else {
                IUICategoryItem uiItem = byteCoverLoaderData.getUiCategoryItem();
                if (uiItem != null) {
                    IUICategoryItemIcon coverCategoryItem = uiItem.getIcon();
                    // A UI item is judged by its icon's size alone, with no album fallback.
                    return coverCategoryItem != null && coverCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) > 0;
                }
            }
        } catch (Exception e) {
        }
        // Reached when both wrapped items are null, or after an exception.
        return false;
    }

    static class Factory implements ModelLoaderFactory<ByteCoverLoaderData, InputStream> {

        @Override
        public ModelLoader<ByteCoverLoaderData, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new ByteCoverLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
