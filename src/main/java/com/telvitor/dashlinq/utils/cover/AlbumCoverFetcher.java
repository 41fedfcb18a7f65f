/*
 * Glide data fetcher that looks for an album cover online. It searches LastFmSearch with the
 * track's title, artist, album and year, then streams the first result URL through Glide's
 * HttpUrlFetcher. The track comes either straight from the load key or from resolving its UI item
 * through ModelManager. cancel and cleanup are forwarded to the HTTP fetcher once it exists; a
 * cancel that comes earlier only sets the flag checked after the search.
 */
package com.telvitor.dashlinq.utils.cover;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.impl.ModelManager;
import com.telvitor.dashlinq.utils.cover.search.lastfm.LastFmSearch;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

class AlbumCoverFetcher implements DataFetcher<InputStream> {
    public static final String TAG = "AlbumCoverFetcher";
    /**
     * Timeout in milliseconds handed to HttpUrlFetcher.
     */
    private static final int TIMEOUT = 1000;
    /**
     * Set by cancel and read once, after the search returns.
     */
    private boolean mIsCanceled;
    private HttpUrlFetcher mHttpUrlFetcher;
    private AlbumCoverLoaderData mAlbumCoverLoaderData;

    AlbumCoverFetcher(AlbumCoverLoaderData albumCoverLoaderData) {
        mAlbumCoverLoaderData = albumCoverLoaderData;
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public void cleanup() {
        if (mHttpUrlFetcher != null) {
            mHttpUrlFetcher.cleanup();
        }
    }

    @Override
    public void cancel() {
        mIsCanceled = true;
        if (mHttpUrlFetcher != null) {
            mHttpUrlFetcher.cancel();
        }
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        // The search runs synchronously inside loadData, before any download starts.
        LastFmSearch lastFm = new LastFmSearch();

        // Used only in the failure message; stays empty when neither a track nor a UI item is
        // present.
        String itemTitle = "";
        TrackCategoryItem item = mAlbumCoverLoaderData.getTrack();

        List<CoverData> covers = new ArrayList<>();
        if (item != null) {
            itemTitle = item.toString();
        } else {
            IUICategoryItem uiItem = mAlbumCoverLoaderData.getUITrack();
            if (uiItem != null) {
                itemTitle = uiItem.toString();
                // Only track items are searched; any other category item leaves item null, and the
                // load fails on the empty covers list.
                CategoryItem categoryItem = ModelManager.getCategoryItem(uiItem);
                if (categoryItem instanceof TrackCategoryItem) {
                    item = (TrackCategoryItem) categoryItem;
                }
            }
        }

        if (item != null) {
            try {
                covers = lastFm.search(
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE),
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST),
                        item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALBUM),
                        (int) item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_YEAR)
                );
            } catch (Exception e) {
                // Any search error leaves covers empty, so the request ends as a load failure
                // below.
                e.printStackTrace();
            }
        }

        // When cancelled, neither callback is called.
        if (!mIsCanceled) {
            if (covers.size() > 0) {
                Logger.d(TAG, "Fetch cover: " + covers.get(0).getUrl());
                // Only the first result is tried; if that download fails, no other result is
                // attempted.
                mHttpUrlFetcher = new HttpUrlFetcher(new GlideUrl(covers.get(0).getUrl()), TIMEOUT);
                mHttpUrlFetcher.loadData(priority, callback);
            } else {
                callback.onLoadFailed(new NoSuchElementException("Can't load cover for: " + itemTitle));
            }
        }
    }

}
