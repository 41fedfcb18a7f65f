/*
 * Provides a search category that combines the base class's search with the Spotify offline
 * library and the online browser. search returns the base result if it is non-empty. Otherwise it
 * queries offline playlists and tracks, adds online hits when connected, removes online hits that
 * equal a library hit, searches artists and albums online only, and returns the base class's
 * items. initItems registers four GUI categories with a command that resolves items by type and id
 * through the same helper that mergeResults uses. Checked exceptions leave as unchecked through
 * sneakyThrow.
 */
package com.telvitor.plugin.spotify;

import com.telvitor.db.BaseSearchCategory;
import com.telvitor.db.BaseSearchCategoryItem;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.category.SongsItem;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

final class SearchCategory extends BaseSearchCategory {

    /**
     * Marked transient, so Java serialization leaves it out.
     */
    private transient IMediaDB mediaDB;

    SearchCategory(IMediaDB mediaBD) {
        super("Spotify");
        this.mediaDB = mediaBD;
    }

    /**
     * For album, artist and playlist types, the browser's id check decides whether the item comes
     * from the browser or the library. Songs always yield a fresh SongsItem(0) whatever the id is.
     * Any other type throws a NOT_SUPPORTED MediaDBException, which is rethrown unchecked.
     */
    private static CategoryItem createCategoryItem(IMediaDB.CATEGORY_TYPE categoryType, int id) {
        try {
            switch (categoryType) {
                case CATEGORY_TYPE_ALBUMS:
                case CATEGORY_TYPE_REMOTE_ALBUMS:
                    return SpotifyBrowser.isBrowserAlbum(id) ?
                            SpotifyBrowser.getInstance().getAlbum(id) :
                            SpotifyLibraryDB.getInstance().getAlbum(id);

                case CATEGORY_TYPE_ARTISTS:
                case CATEGORY_TYPE_REMOTE_ARTISTS:
                    return SpotifyBrowser.isBrowserArtist(id) ?
                            SpotifyBrowser.getInstance().getArtist(id) :
                            SpotifyLibraryDB.getInstance().getArtist(id);

                case CATEGORY_TYPE_SONGS:
                    return new SongsItem(0);
                case CATEGORY_TYPE_PLAYLISTS:
                case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                    return SpotifyBrowser.isBrowserPlaylist(id) ?
                            SpotifyBrowser.getInstance().getPlaylist(id) :
                            SpotifyLibraryDB.getInstance().getPlaylist(id);
            }

            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void initItems() {
        try {
            final BaseSearchCategoryItem.GetItemCommand command = new BaseSearchCategoryItem.GetItemCommand() {

                @Override
                public CategoryItem getCategoryItem(final IMediaDB.CATEGORY_TYPE categoryType, final int id) {
                    return createCategoryItem(categoryType, id);
                }

                @Override
                @SneakyThrows
                public TrackCategoryItem getTrack(final int id) {
                    // A track is looked up through item 0 of the songs category.
                    return mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0).getTrack(id);
                }
            };

            // If one getCategory call throws, the exception is printed and the categories after it
            // are not registered.
            putItem(mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS), command);
            putItem(mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS), command);
            putItem(mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS), command);
            putItem(mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS), command);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int[] search(String phrase, IMediaDB.PROPERTY_COMPARE_OPERATOR operator, IMediaDB.OPERATION_PRIORITY priority) {
        try {
            phrase = phrase.trim();

            // A non-empty base result is returned unchanged, and no new queries are made.
            final int[] lastResult = super.search(phrase, operator, priority);
            if (lastResult.length > 0) {
                return lastResult;
            }

            final int libraryPlaylistIds[] = SpotifyLibraryDB.getInstance().searchOfflinePlaylists(phrase);

            int playlistIds[] = new int[0];
            if (isOnline()) {
                // An online failure is rethrown only when the offline search found nothing. For
                // example, with three library playlists and a network error, those three ids alone
                // become the playlist result.
                try {
                    playlistIds = SpotifyBrowser.getInstance().searchPlaylists(phrase, 20, 0);
                } catch (Exception e) {
                    if (libraryPlaylistIds.length == 0) {
                        throw e;
                    }
                }
            }
            // Library hits come first; see mergeResults for how duplicates are dropped.
            setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, mergeResults(libraryPlaylistIds, playlistIds, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS));

            int libraryTrackIds[] = SpotifyLibraryDB.getInstance().searchOfflineTracks(phrase);

            int trackIds[] = new int[0];
            if (isOnline()) {
                try {
                    trackIds = SpotifyBrowser.getInstance().searchTracks(phrase, 20, 0);
                } catch (Exception e) {
                    if (libraryTrackIds.length == 0) {
                        throw e;
                    }
                }
            }
            setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, mergeResults(libraryTrackIds, trackIds, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS));

            // Artists and albums are only searched online
            if (isOnline()) {
                setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, SpotifyBrowser.getInstance().searchArtists(phrase, 20, 0));
                setResult(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, SpotifyBrowser.getInstance().searchAlbums(phrase, 20, 0));
            }

            if (isOnline()) {
                // The phrase is saved only when online, after all results have been set.
                saveSearch(phrase);
            }

            // The result is read back from the base class with real-time priority rather than
            // being built from the ids above.
            return getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Keeps every ids1 entry in order and appends an ids2 entry only if no ids1 item itemEquals
     * it. For example, with ids1 {4, 9}, ids2 {12, 15} and item 12 equal to item 9, the result is
     * {4, 9, 15}. ids2 entries are never compared with each other, and song ids are resolved
     * through SongsItem(0).getTrack.
     */
    private static int[] mergeResults(int ids1[], int ids2[], IMediaDB.CATEGORY_TYPE type) {
        final List<Integer> filterIds = new ArrayList<>();
        final List<CategoryItem> uniqueItems = new ArrayList<>();
        for (int id1 : ids1) {
            uniqueItems.add((type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) ?
                    new SongsItem(0).getTrack(id1) :
                    SearchCategory.createCategoryItem(type, id1));
            filterIds.add(id1);
        }
        for (int id2 : ids2) {
            final CategoryItem item2 = (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) ?
                    new SongsItem(0).getTrack(id2) :
                    SearchCategory.createCategoryItem(type, id2);
            boolean containsInUniqueItems = false;
            for (CategoryItem item1 : uniqueItems) {
                if (item1.itemEquals(item2)) {
                    containsInUniqueItems = true;
                    break;
                }
            }
            if (!containsInUniqueItems) {
                filterIds.add(id2);
            }
        }
        return ArrayUtils.collectionToArray(filterIds);
    }

    /**
     * Reports offline when no plugin instance exists.
     */
    private static boolean isOnline() {
        try {
            return Plugin.getInstance().isInternetOnline();
        } catch (IPlugin.NotInitializedException e) {
            return false;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable leaves unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" so the compiler
        // sees that the method does not return normally.
        throw (T) thrown;
    }
}
