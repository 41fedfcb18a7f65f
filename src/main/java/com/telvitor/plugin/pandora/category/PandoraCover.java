/*
 * Cover image item that carries only a URL and gives it back for both URL and full-path property
 * requests.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;

public class PandoraCover extends CoverCategoryItem {

    /**
     * Shared by all instances and pre-incremented in create, so the first cover gets id 1 and
     * later ids keep rising while the class stays loaded.
     */
    private static int nextId = 0;

    private String mUrl;

    private PandoraCover(int id, String url) {
        super(id);
        mUrl = url;
    }

    public static PandoraCover create(String url) {
        return new PandoraCover(++nextId, url);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY prop) {
        switch (prop) {
            case CATEGORY_ITEM_PROPERTY_URL:
                return getUrl();

            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return getUrl();
        }

        return super.getProperty(prop);
    }

    public String getUrl() {
        return (mUrl == null) ? "" : mUrl;
    }
}
