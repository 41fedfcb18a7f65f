/*
 * Holds a cover image's URL and returns it for both the URL and full-path properties. Other
 * properties go to the superclass.
 */
package com.telvitor.plugin.spotify.impl.browser;

import android.support.annotation.NonNull;

import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;

public class BrowserCover extends CoverCategoryItem {

    private static final long serialVersionUID = 1L;
    private String mUrl;

    public BrowserCover(int ID, String url) {
        super(ID);
        mUrl = url;
    }

    public String getUrl() {
        // Substitutes an empty string for a null URL, so getProperty always returns a non-null
        // value.
        return mUrl == null ? "" : mUrl;
    }

    @Override
    @NonNull
    public String getProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY propertyID) {
        switch (propertyID) {
            case CATEGORY_ITEM_PROPERTY_URL:
                return getUrl();
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return getUrl();
            default:
                return super.getProperty(propertyID);
        }
    }
}
