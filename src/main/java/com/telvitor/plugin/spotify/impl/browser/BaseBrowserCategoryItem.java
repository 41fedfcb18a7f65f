/*
 * Provides the shared base for browser-backed items, which tracks whether a subclass has loaded
 * its content and gates count queries on that. getCategoryItemsCount reports an unknown count when
 * the plugin is not initialized or has no current user, and otherwise defers to CategoryItem.
 * Subclasses call checkIfNeedsUpdate after that check to report an unknown count before their
 * first load, or an outdated count when SpotifyBrowser says the cached content at a URL is stale.
 */
package com.telvitor.plugin.spotify.impl.browser;

import android.support.annotation.NonNull;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;

public abstract class BaseBrowserCategoryItem extends CategoryItem {

    /**
     * Starts false, so checkIfNeedsUpdate reports an unknown count until a subclass calls
     * setLoaded(true) after fetching.
     */
    private boolean mLoaded = false;

    protected BaseBrowserCategoryItem(@NonNull IMediaDB.CATEGORY_ITEM_TYPE type, int ID) {
        super(type, ID);
    }

    protected BaseBrowserCategoryItem(int ID) {
        super(ID);
    }

    /**
     * The loaded check runs first, so an item that was never loaded always reports an unknown
     * count rather than an outdated one.
     */
    protected void checkIfNeedsUpdate(@NonNull String url, int cacheTTL) throws OutdatedCountException, UnknownCountException {
        if (!isLoaded()) {
            throw new UnknownCountException();
        }
        if (SpotifyBrowser.getInstance().shouldUpdateContent(url, cacheTTL)) {
            throw new OutdatedCountException();
        }
    }

    @Override
    public int getCategoryItemsCount(@NonNull IMediaDB.CATEGORY_TYPE typeCategory, @NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws UnknownCountException, OutdatedCountException {
        try {
            if (Plugin.getInstance().getCurrentUser() == null) {
                throw new UnknownCountException();
            }

        } catch (IPlugin.NotInitializedException e) {
            throw new UnknownCountException();
        }
        return super.getCategoryItemsCount(typeCategory, retrieveType);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean mLoaded) {
        this.mLoaded = mLoaded;
    }
}
