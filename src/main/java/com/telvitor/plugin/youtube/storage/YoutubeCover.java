/*
 * Cover item that only carries a URL, reported for both the URL and the full-path properties;
 * create hands out increasing ids from a static counter.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;

final class YoutubeCover extends CoverCategoryItem {

    /**
     * Shared by all covers; each create takes the current value and then increments it, so ids go
     * 1, 2, 3 within one process.
     */
    private static int nextId = 1;
    private String mUrl;

    private YoutubeCover(int id, String url) {
        super(id);

        mUrl = url;
    }

    static YoutubeCover create(String url) {
        return new YoutubeCover(nextId++, url);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property) {
        switch (category_item_property) {
            case CATEGORY_ITEM_PROPERTY_URL:
                return getUrl();
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return getUrl();
            default:
                return super.getProperty(category_item_property);
        }
    }

    public String getUrl() {
        // A null URL is reported as "".
        return mUrl == null ? "" : mUrl;
    }
}
