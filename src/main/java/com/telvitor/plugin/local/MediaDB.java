/*
 * Fronts the local plugin's media database by passing each call to a delegate IMediaDB. With no
 * delegate, getCategories and getSearchCategories return empty arrays, while addTrack and
 * getCategory throw a not-initialized MediaDBException. getCategory returns a SearchCategory for
 * the search type. For any other type it wraps the delegate's category in WrapperCategory. That
 * wrapper turns items into PlaylistCategoryItem or BaseCategoryItem and keeps playlist files on
 * disk in step with database entries. Checked exceptions leave through sneakyThrow where an
 * overridden method does not declare them.
 */
package com.telvitor.plugin.local;

import com.telvitor.dashlinq.App;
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
import com.telvitor.plugin.generic.PlaylistHelper;
import com.telvitor.plugin.generic.Preferences;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.IOException;

class MediaDB implements IMediaDB {

    /**
     * May be null, which is why every method checks it first.
     */
    private final IMediaDB delegate;

    public MediaDB(IMediaDB delegate) {
        this.delegate = delegate;
    }

    @Override
    public TrackCategoryItem addTrack(String album, String artist, String composer, String genre, String path,
                                      String filename, int track, int discNo, int duration, int fileSize) throws MediaDBException {
        if (delegate != null)
            return delegate.addTrack(album, artist, composer, genre, path, filename, track, discNo, duration, fileSize);

        // sneakyThrow throws by itself; the throw keyword here only lets the compiler see that the
        // method ends.
        throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED));
    }

    @Override
    public Category[] getCategories() {
        if (delegate != null)
            return delegate.getCategories();

        return new Category[0];
    }

    @Override
    public Category[] getSearchCategories() {
        if (delegate != null)
            return delegate.getSearchCategories();

        return new Category[0];
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        if (delegate != null) {

            // Each call builds a new SearchCategory around this wrapper, not the delegate. Its
            // lookups therefore come back through getCategory and receive wrapped categories.
            if (type == CATEGORY_TYPE.CATEGORY_TYPE_SEARCH)
                return new SearchCategory(this);

            // The caller's origin is not passed on. The delegate is always asked with the GUI
            // origin.
            Category category = delegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
            return new WrapperCategory(category);
        }

        throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED));
    }

    /**
     * Throws a checked exception from a method that does not declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so the compiler asks for no throws
        // clause. The cast is erased at run time, so the original exception object is thrown
        // unchanged.
        throw (T) thrown;
    }

    private static final class SearchCategory extends BaseSearchCategory {

        /**
         * transient keeps the database reference out of default serialization.
         */
        private transient IMediaDB db;

        private SearchCategory(IMediaDB db) {
            super("Local");
            this.db = db;
        }

        @Override
        protected void initItems() {
            // Items are looked up by category type and index through the database. Tracks are
            // always taken from item 0 of the songs category.
            final BaseSearchCategoryItem.GetItemCommand getItemCommand = new BaseSearchCategoryItem.GetItemCommand() {
                @Override
                public CategoryItem getCategoryItem(CATEGORY_TYPE type, int item) throws MediaDBException {
                    return db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type).getItem(item);
                }

                @Override
                public TrackCategoryItem getTrack(int track) throws MediaDBException {
                    return db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0).getTrack(track);
                }
            };

            for (Category category : db.getSearchCategories()) {
                putItem(category, getItemCommand);
            }
        }

        @Override
        public int[] search(String query, PROPERTY_COMPARE_OPERATOR operator, OPERATION_PRIORITY priority) throws MediaDBException {
            // If the base class already yields items for this query, they are returned as they are
            // and no category is searched.
            int[] result = super.search(query, operator, priority);
            if (result.length > 0)
                return result;

            // Otherwise each search category is searched and its result is stored under that
            // category's type. The query is saved, and the combined items are then read back
            // through getItems.
            for (Category category : db.getSearchCategories()) {
                final int[] items = category.search(query, operator, priority);
                setResult(category.getType(), items);
            }

            saveSearch(query);

            return getItems(priority);
        }
    }

    private static final class WrapperCategory extends Category {

        private Category mCategory;

        private WrapperCategory(Category category) {
            super(category.getType());
            mCategory = category;
        }

        /**
         * Builds the playlist directory from the media path preference, the lowercased plugin name
         * and the plugin description. It returns null when the plugin is not initialized.
         */
        private static String getPlaylistPath() {
            try {
                final Plugin plugin = Plugin.getInstance();
                final String path = Preferences.getMediaPath(plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID));
                final File shufflePlaylist = PlaylistHelper.getPlaylistDirectory(App.get(), plugin.getName().toLowerCase(),
                        plugin.getDescription(), path);
                return shufflePlaylist.getAbsolutePath();
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public CategoryItem addItem(String path, String name) {
            try {
                // Whenever the playlist directory is known, it replaces the path the caller passed
                // in.
                final String playlistPath = getPlaylistPath();
                if (playlistPath != null)
                    path = playlistPath;

                switch (getType()) {
                    case CATEGORY_TYPE_PLAYLISTS: {

                        // A name such as "Road" becomes "Road.m3u", while "Mix.m3u" stays the same
                        // and null stays null.
                        if (name != null && !name.endsWith(".m3u"))
                            name += ".m3u";

                        // A playlist that already exists under the same name is refused before
                        // anything is added.
                        final int pos = CategoryItemUtils.getCategoryItemPositionWithCategoryByName(mCategory, name);
                        if (pos >= 0)
                            throw new MediaDBException("Playlist exist");

                        // The database entry is added first and the file second. If creating the
                        // file throws, or the file already exists, the new entry is removed again
                        // before the error is thrown.
                        final PlaylistCategoryItem playlistCategoryItem = new PlaylistCategoryItem(mCategory.addItem(path, name));
                        final File playlist = playlistCategoryItem.getFile();
                        if (!playlist.exists()) {
                            final File dir = playlist.getParentFile();
                            if (dir.exists() || dir.mkdirs()) {
                                try {
                                    playlist.createNewFile();
                                    return playlistCategoryItem;
                                } catch (IOException e) {
                                    mCategory.removeItem(playlistCategoryItem.getID());
                                    throw new MediaDBException("Playlist not create: " + e.getMessage());
                                }
                            }

                            break;
                        } else {
                            mCategory.removeItem(playlistCategoryItem.getID());
                            throw new MediaDBException("Playlist not create");
                        }
                    }
                    default:
                        break;
                }

                return mCategory.addItem(path, name);
            } catch (Throwable t) {
                // addItem declares no checked exceptions, so the MediaDBException thrown above is
                // rethrown unchanged through sneakyThrow.
                throw sneakyThrow(t);
            }
        }

        @Override
        public int[] getAlphabetIndex() throws MediaDBException {
            return mCategory.getAlphabetIndex();
        }

        @Override
        public int getIconRes() {
            return mCategory.getIconRes();
        }

        @Override
        public CategoryItem getItem(int iItem) throws MediaDBException {
            // Each call builds a new wrapper, so two calls for the same index give two different
            // objects.
            switch (getType()) {
                case CATEGORY_TYPE_PLAYLISTS:
                    return new PlaylistCategoryItem(mCategory.getItem(iItem));
                default:
                    return new BaseCategoryItem(mCategory.getItem(iItem));
            }

        }

        @Override
        public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
            return mCategory.getItems(priority);
        }

        @Override
        public int[] getMoreItems(OPERATION_PRIORITY priority) throws MediaDBException {
            return mCategory.getMoreItems(priority);
        }

        @Override
        public String getTitle() {
            return mCategory.getTitle();
        }

        @Override
        public void removeItem(int iItem) throws MediaDBException {
            switch (getType()) {
                case CATEGORY_TYPE_PLAYLISTS: {

                    if (iItem == 0) // Do not delete "On The Go" playlist
                        throw new MediaDBException("Playlist \"On The Go\" not deleted.");

                    // This cast holds because getItem returns a PlaylistCategoryItem for the
                    // playlists type.
                    final PlaylistCategoryItem playlistCategoryItem = (PlaylistCategoryItem) getItem(iItem);
                    // Only mutable playlists have a file deleted, and a file that is already
                    // missing is skipped. If deletion fails, the method logs and throws before the
                    // database entry is removed, so that entry stays.
                    if (playlistCategoryItem.isMutable()) {
                        final File playlist = playlistCategoryItem.getFile();
                        if (playlist.exists() && !playlist.delete()) {
                            final String message = "Playlist not deleted. " + playlist.getAbsoluteFile();
                            Logger.e(message);
                            throw new MediaDBException(message);
                        }
                    }
                }
            }

            // Every category type ends here. For playlists it is reached only after the file step
            // above has succeeded.
            mCategory.removeItem(iItem);
        }

        @Override
        public void setActive() {
            // The plugin is told that this wrapper, not the inner category, has loaded. A
            // not-initialized plugin is only printed.
            try {
                Plugin.getInstance().onCategoryLoaded(this);
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return mCategory.toString();
        }
    }
}
