/*
 * Wraps a delegate media database for the Gmusic plugin. The delegate's categories, minus folders,
 * are exposed through WrapperCategory objects that check the plugin's login state before each
 * call. When a call fails or comes back empty, they also check internet availability, so the error
 * reported is "not connected" rather than a generic one. A search-type request instead gets a
 * SearchCategory, which runs a query across the delegate's search categories. Checked
 * MediaDBExceptions are raised through sneakyThrow from methods whose signatures do not declare
 * them.
 */
package com.telvitor.plugin.gmusic;

import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.BaseSearchCategory;
import com.telvitor.db.BaseSearchCategoryItem;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.LinkedHashMap;

class MediaDB implements IMediaDB {

    /**
     * May be null. Then addTrack and getCategory throw NOT_INITIALIZED, while getCategories and
     * getSearchCategories return empty arrays.
     */
    private final IMediaDB delegate;
    /**
     * Filled only in the constructor and keyed by type, so each type appears at most once.
     * Insertion order is kept, so getCategories lists types in the delegate's order.
     */
    private final LinkedHashMap<CATEGORY_TYPE, Category> categoriesByType;

    public MediaDB(IMediaDB delegate) {
        this.delegate = delegate;

        categoriesByType = new LinkedHashMap<>();
        if (this.delegate != null) {
            Category[] categories =  this.delegate.getCategories();
            for (final Category category : categories) {
                // Folder categories are never exposed by this wrapper.
                if (category.getType() != CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                    // If the delegate reports two categories of the same type, the later wrapper
                    // replaces the earlier one. The type keeps its first position, because a
                    // LinkedHashMap does not reorder on re-put.
                    categoriesByType.put(category.getType(), new WrapperCategory(category));
                }
            }
        }
    }

    @Override
    public TrackCategoryItem addTrack(String title, String album, String artist, String genre, String url, String cover, int number, int year, int duration, int size) {
        if (delegate == null) {
            // addTrack declares no checked exception, so NOT_INITIALIZED is raised unchecked
            // through sneakyThrow.
            throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED));
        }
        try {
            return delegate.addTrack(title, album, artist, genre, url, cover, number, year, duration, size);
        } catch (Exception e) {
            // Any exception from the delegate, checked or not, reaches the caller unchanged.
            throw sneakyThrow(e);
        }
    }

    @Override
    public Category[] getCategories() {
        // Returns the wrappers built at construction, so repeated calls yield the same Category
        // instances.
        return categoriesByType.values().toArray(new Category[categoriesByType.size()]);
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) throws MediaDBException {
        if (delegate == null) {
            throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED));
        }

        // A new SearchCategory is built on every call and holds no state from earlier searches.
        // For every other type, the caller's origin is not forwarded: the GUI origin is always
        // passed, and a fresh wrapper is created each time.
        if (type == CATEGORY_TYPE.CATEGORY_TYPE_SEARCH) {
            return new SearchCategory(this);
        }
        return new WrapperCategory(delegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type));
    }

    @Override
    public Category[] getSearchCategories() {
        if (delegate != null) {
            // The delegate's search categories are returned as they are, without WrapperCategory,
            // so no login or connectivity check applies to them.
            return delegate.getSearchCategories();
        } else {
            return new Category[0];
        }
    }

    /**
     * Rethrows the given exception, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // At each call site T is inferred as RuntimeException, so the compiler asks for no throws
        // clause. The RuntimeException return type lets callers write "throw sneakyThrow(...)" so
        // flow analysis sees the branch end.
        throw (T) throwable;
    }

    private static final class SearchCategory extends BaseSearchCategory {

        /**
         * Set once by the constructor. Being transient, it is skipped by Java serialization.
         */
        private transient IMediaDB mediaDb;

        @Override
        protected void initItems() {
            // Lookups go through mediaDb.getCategory, so for this class's MediaDB they return
            // WrapperCategory objects and get the login and connectivity checks.
            BaseSearchCategoryItem.GetItemCommand getItemCommand = new BaseSearchCategoryItem.GetItemCommand() {
                @Override
                public CategoryItem getCategoryItem(CATEGORY_TYPE type, int id) throws MediaDBException {
                    return mediaDb.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type)
                            .getItem(id);
                }

                @Override
                public TrackCategoryItem getTrack(int id) throws MediaDBException {
                    // A track id is resolved through item 0 of the songs category.
                    return mediaDb.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                            .getItem(0).getTrack(id);
                }
            };

            // One search item is registered per delegate search category, in the order the
            // delegate returns them.
            Category[] categories = mediaDb.getSearchCategories();
            for (Category category : categories) {
                putItem(category, getItemCommand);
            }
        }

        private SearchCategory(IMediaDB mediaDb) {
            super("Gmusic");
            this.mediaDb = mediaDb;
        }

        @Override
        public int[] search(String query, PROPERTY_COMPARE_OPERATOR property_compare_operator, OPERATION_PRIORITY operation_priority) throws MediaDBException {
            // A non-empty result from the base search is returned as is, skipping the per-category
            // queries below.
            int[] result = super.search(query, property_compare_operator, operation_priority);
            if (result.length > 0) {
                return result;
            }
            Category[] categories = mediaDb.getSearchCategories();
            for (Category category : categories) {
                // Each search category is queried directly and its ids are stored under that
                // category's type. The query is then saved, and the combined ids come from
                // getItems.
                setResult(category.getType(), category.search(query, property_compare_operator, operation_priority));
            }
            saveSearch(query);
            return getItems(operation_priority);
        }
    }

    private static final class WrapperCategory extends Category {

        /**
         * The wrapped delegate category. Every override forwards to it after the checks.
         */
        private Category mCategoryLocal;

        private WrapperCategory(Category local) {
            super(local.getType());
            mCategoryLocal = local;
        }

        private static void ensureInternetConnected() {
            try {
                // Returns quietly when online, so callers then pass on their own result or
                // exception.
                if (!Plugin.getInstance().isInternetAvailable()) {
                    throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED));
                }
            } catch (IPlugin.NotInitializedException e) {
                // If the plugin is not initialized, that counts as not connected.
                throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED));
            }
        }

        private static void ensureLoggedIn() {
            try {
                // No current account means not logged in. An uninitialized plugin is treated the
                // same way.
                if (Plugin.getInstance().getCurrentAccount() == null) {
                    throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED));
                }
            } catch (IPlugin.NotInitializedException e) {
                throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED));
            }
        }

        @Override
        public CategoryItem addItem(String title, String artist) throws MediaDBException {
            ensureLoggedIn();

            switch (getType()) {
                case CATEGORY_TYPE_PLAYLISTS:
                    // Playlist names are stored with an .m3u suffix, so "Road" becomes "Road.m3u".
                    // A null name is passed on unchanged.
                    if (artist != null && !artist.endsWith(".m3u")) {
                        artist += ".m3u";
                    }

                    // The duplicate check uses the suffixed name, so "Road" and "Road.m3u"
                    // collide.
                    if (CategoryItemUtils.getCategoryItemPositionWithCategoryByName(mCategoryLocal, artist) >= 0) {
                        throw sneakyThrow(new MediaDBException("Playlist exist"));
                    }

                    return mCategoryLocal.addItem(title, artist);
                default:
                    try {
                        // For non-playlist types the title argument is dropped and only the second
                        // argument is forwarded.
                        return mCategoryLocal.addItem(null, artist);
                    } catch (Exception e) {
                        if (e instanceof MediaDBException) {
                            // A MediaDBException is first checked against connectivity, so it may
                            // surface as INTERNET_NOT_CONNECTED instead. Other exceptions skip
                            // that check.
                            ensureInternetConnected();
                        }
                        throw sneakyThrow(e);
                    }
            }
        }

        @Override
        public int[] getAlphabetIndex() throws MediaDBException {
            ensureLoggedIn();
            try {
                int[] items = mCategoryLocal.getAlphabetIndex();
                if (items.length == 0) {
                    // An empty index may mean the data could not be fetched. If the device is
                    // online, the empty array is returned.
                    ensureInternetConnected();
                }
                return items;
            } catch (MediaDBException e) {
                ensureInternetConnected();
                throw e;
            }
        }

        @Override
        public int getIconRes() {
            return mCategoryLocal.getIconRes();
        }

        @Override
        public CategoryItem getItem(int id) {
            ensureLoggedIn();
            try {
                CategoryItem item = mCategoryLocal.getItem(id);
                switch (getType()) {
                    case CATEGORY_TYPE_PLAYLISTS:
                        // Playlist items are wrapped so they gain the file-backed title, URL and
                        // mutability handling.
                        return new PlaylistCategoryItem(item);
                    default:
                        return new BaseCategoryItem(item);
                }
            } catch (Exception e) {
                if (e instanceof MediaDBException) {
                    ensureInternetConnected();
                }
                throw sneakyThrow(e);
            }
        }

        @Override
        public int[] getItems(OPERATION_PRIORITY priority) {
            ensureLoggedIn();
            try {
                int[] items = mCategoryLocal.getItems(priority);
                // An empty list triggers the connectivity check. When online, the empty array is a
                // valid result.
                if (items.length == 0) {
                    ensureInternetConnected();
                }
                return items;
            } catch (Exception e) {
                if (e instanceof MediaDBException) {
                    ensureInternetConnected();
                }
                throw sneakyThrow(e);
            }
        }

        @Override
        public int[] getMoreItems(OPERATION_PRIORITY priority) throws MediaDBException {
            ensureLoggedIn();
            try {
                int[] items = mCategoryLocal.getMoreItems(priority);
                if (items.length == 0) {
                    ensureInternetConnected();
                }
                return items;
            } catch (MediaDBException e) {
                ensureInternetConnected();
                throw e;
            }
        }

        @Override
        public String getTitle() {
            return mCategoryLocal.getTitle();
        }

        @Override
        public void removeItem(int id) throws MediaDBException {
            ensureLoggedIn();
            try {
                switch (getType()) {

                    case CATEGORY_TYPE_PLAYLISTS:
                        // Id 0 is reserved for the "On The Go" playlist, which is never removed.
                        // Like every MediaDBException in this try, it passes through the
                        // connectivity check in the catch.
                        if (id == 0) {
                            throw new MediaDBException("Playlist \"On The Go\" not deleted.");
                        }

                        // For this category type getItem always returns a PlaylistCategoryItem, so
                        // the cast holds.
                        PlaylistCategoryItem item = (PlaylistCategoryItem) getItem(id);
                        // Only mutable playlists, which have an existing .m3u file, get their file
                        // deleted. If the delete fails, the exception stops the local item from
                        // being removed.
                        if (item.isMutable()) {
                            File f = item.getFile();
                            if (f.exists()) {
                                if (!f.delete()) {
                                    String msg = "Playlist not deleted. " + f.getAbsoluteFile();
                                    Logger.e(msg);
                                    throw new MediaDBException(msg);
                                }
                            }
                        }

                        mCategoryLocal.removeItem(id);
                        break;

                    default:
                        mCategoryLocal.removeItem(id);
                }
            } catch (MediaDBException e) {
                // Local failures such as the "On The Go" refusal also become
                // INTERNET_NOT_CONNECTED when offline.
                ensureInternetConnected();
                throw e;
            }
        }

        @Override
        public int[] search(String text, PROPERTY_COMPARE_OPERATOR operator, OPERATION_PRIORITY priority) {
            ensureLoggedIn();
            try {
                int[] ids = mCategoryLocal.search(text, operator, priority);
                if (ids.length == 0) {
                    ensureInternetConnected();
                }
                return ids;
            } catch (Exception e) {
                if (e instanceof MediaDBException) {
                    ensureInternetConnected();
                }
                throw sneakyThrow(e);
            }
        }

        @Override
        public void setActive() {
            try {
                // Reports this wrapper as the active category. An uninitialized plugin is only
                // printed, not propagated.
                Plugin.getInstance().onCategoryChanged(this);
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
        }
    }
}
