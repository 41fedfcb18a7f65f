/*
 * Glide fetcher for covers stored as bytes in the media database. It reads the cover from a
 * CategoryItem, falling back to the item's first album, or else reads the icon of a UI item. It
 * hands the bytes to Glide as an in-memory stream. Covers without byte data, and any error on the
 * CategoryItem path, are reported as CoverNotFoundException. cleanup has nothing to release
 * because the bytes are already in memory.
 */
package com.telvitor.dashlinq.utils.cover;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItemIcon;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

class ByteCoverFetcher implements DataFetcher<InputStream> {
    public static final String TAG = "ByteCoverFetcher";
    private ByteCoverLoaderData mCategoryItem;
    private boolean mIsCanceled;

    ByteCoverFetcher(ByteCoverLoaderData categoryItem) {
        mCategoryItem = categoryItem;
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
        mIsCanceled = true;
    }

    @Override
    public DataSource getDataSource() {
        // LOCAL because the bytes come from the on-device database and not the network.
        return DataSource.LOCAL;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {

        CategoryItem item = mCategoryItem.getCategoryItem();
        if(item != null) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "Load data for: " + item.getTitle());
            }
            try {
                CoverCategoryItem coverCategoryItem = item.getCover();
                if (coverCategoryItem == null) {
                    // Falls back to the cover of the item's first album (index 0); if that lookup
                    // returns null, the dereference throws and lands in the catch below.
                    coverCategoryItem = item.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).getCover();
                }

                // Only byte-array covers are served here; any other kind of cover is reported as
                // not found.
                if (coverCategoryItem != null && coverCategoryItem.isCoverFromByteArray()) {
                    callback.onDataReady(new ByteArrayInputStream(coverCategoryItem.getData()));
                } else {
                    callback.onLoadFailed(new CoverNotFoundException(mCategoryItem.toString()));
                }

            } catch (Exception e) {
                callback.onLoadFailed(new CoverNotFoundException(mCategoryItem.toString()));
            }
        } else {
            // The UI path has no album fallback; only the item's own icon is tried.
            IUICategoryItem uiItem = mCategoryItem.getUiCategoryItem();
            if(uiItem != null) {
                IUICategoryItemIcon coverCategoryItem = uiItem.getIcon();

                if(coverCategoryItem != null && coverCategoryItem.isCoverFromByteArray()) {
                    callback.onDataReady(new ByteArrayInputStream(coverCategoryItem.getData()));
                } else {
                    callback.onLoadFailed(new CoverNotFoundException(mCategoryItem.toString()));
                }
            }
        }
    }
}
