/*
 * A cover image item that carries only a URL, reports it for both the URL and full-path
 * properties, and leaves every other property to CoverCategoryItem.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;

public class BrowserCover extends CoverCategoryItem {
    private static final long serialVersionUID = 1L;
    private String mUrl;

    public BrowserCover(int index, String url) {
        super(index);
        mUrl = url;
    }

    public String getUrl() {
        // A null URL is reported as an empty string, so this getter never returns null.
        return (mUrl == null) ? "" : mUrl;
    }

    @Override
    public String getProperty(CATEGORY_ITEM_PROPERTY category) {
        switch (category) {
            case CATEGORY_ITEM_PROPERTY_URL:
                return getUrl();
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return getUrl();
            default:
                return super.getProperty(category);
        }

    }
}
