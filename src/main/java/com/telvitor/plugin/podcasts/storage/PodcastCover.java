/*
 * A cover that holds only a URL, returned for both URL and FULL_PATH lookups; a null URL reads as
 * an empty string.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;

final class PodcastCover extends CoverCategoryItem {

    /**
     * Counter shared by all covers: ids start at 1 and rise by one with each create call.
     */
    private static int nextId = 1;

    static PodcastCover create(final String url) {
        return new PodcastCover(nextId++, url);
    }

    private String mUrl;

    private PodcastCover(int id, String url) {
        super(id);
        this.mUrl = url;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_URL:
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return getUrl();
            default:
                return super.getProperty(property);
        }
    }

    public String getUrl() {
        return mUrl != null ? mUrl : "";
    }

}
