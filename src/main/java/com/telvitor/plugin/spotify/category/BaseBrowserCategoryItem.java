/*
 * Holds the shared base for browsed catalog items. It keeps a loaded flag that subclasses set
 * after fetching data, and it refuses to report item counts until a user is present and the cached
 * data is both loaded and fresh. Subclasses call this class's count method and then validateCache
 * from their own count overrides. Callers therefore get UnknownCountException or
 * OutdatedCountException instead of a misleading number.
 */
package com.telvitor.plugin.spotify.category;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;

public abstract class BaseBrowserCategoryItem extends CategoryItem {

    /**
     * Starts false, so counts stay unknown until a subclass marks the item loaded.
     */
    private boolean mLoaded = false;

    protected BaseBrowserCategoryItem(IMediaDB.CATEGORY_ITEM_TYPE type, int id) {
        super(type, id);
    }

    protected BaseBrowserCategoryItem(int id) {
        super(id);
    }

    public boolean getLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    // Throws if the item is not loaded yet or the cached data for uri is older than expiredMs
    protected void validateCache(String uri, int expiredMs) throws UnknownCountException, OutdatedCountException {
        if (!getLoaded()) {
            throw new UnknownCountException();
        }
        SpotifyBrowser browser = SpotifyBrowser.getInstance();
        if (browser.isCacheStale(uri, expiredMs)) {
            throw new OutdatedCountException();
        }
    }

    /**
     * An uninitialized plugin and a missing signed-in user are both reported as an unknown count,
     * and the base CategoryItem count runs only when neither applies.
     */
    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE in_category_type, IMediaDB.CATEGORY_RETRIEVE_TYPE in_retrieve_type) throws UnknownCountException, OutdatedCountException {
        try {
            if (Plugin.getInstance().getUser() == null) {
                throw new UnknownCountException();
            }
        } catch (IPlugin.NotInitializedException e) {
            throw new UnknownCountException();
        }
        return super.getCategoryItemsCount(in_category_type, in_retrieve_type);
    }

}
