/*
 * Wraps an IMediaDB so the plugin can find, create and remove its playlists and videos in the
 * local media library. Each operation fetches a Category from db.getCategory with the GUI origin
 * and then searches, reads, adds or removes items through it. getVideo and getPlaylist wrap their
 * results in LibraryVideoItem or LibraryPlaylistItem. Playlist and video lookups work in two
 * passes: a search by key narrows the candidates, then the alternative-id property must equal the
 * wanted id exactly. Playlist meta is stored as a JSON string built by MetaUtils, and
 * @SneakyThrows methods let MediaDBException escape without a throws clause.
 */
package com.telvitor.plugin.youtube.storage;

import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.youtube.utils.FileUtils;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

final class LocalStorage implements ILocalStorage {

    /**
     * The only state; no Category is cached, so every helper asks the database for its category
     * again on each call.
     */
    private final IMediaDB db;

    LocalStorage(IMediaDB mediaDB) {
        db = mediaDB;
    }

    /**
     * Fetches the category of the given type and lets it run the search at async priority; the
     * result is the array of matching item ids, which callers iterate directly.
     */
    private int[] searchCategory(IMediaDB.CATEGORY_TYPE categoryType, IMediaDB.PROPERTY_COMPARE_OPERATOR compareOp, String pattern) throws MediaDBException {
        final Category cat = db.getCategory
                (IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, categoryType);
        return cat.search(pattern, compareOp, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
    }

    private int[] searchEqualItems(IMediaDB.CATEGORY_TYPE categoryType, String pattern) throws MediaDBException {
        return searchCategory(categoryType, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, pattern);
    }

    private TrackCategoryItem getSongTrack(int songId) throws MediaDBException {
        // Item 0 of the songs category serves as the container whose getTrack resolves any song
        // id; getAllVideoIds reads its track list the same way.
        return getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0).getTrack(songId);
    }

    private CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE categoryType, int itemId) throws MediaDBException {
        final Category cat = db.getCategory
                (IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, categoryType);
        return cat.getItem(itemId);
    }

    private CategoryItem addCategoryItem(IMediaDB.CATEGORY_TYPE categoryType, String name) throws MediaDBException {
        final Category cat = db.getCategory
                (IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, categoryType);
        return cat.addItem(null, name);
    }

    @SneakyThrows
    @Override
    public int[] getPlaylistIds() {
        // Playlist ids are read at real-time priority, not the async priority used by
        // searchCategory, and ArrayUtils.remove is then applied with 0 before they are returned.
        final Category category = db.getCategory
                (IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        int[] playlists = category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        return ArrayUtils.remove(playlists, 0);
    }

    @Override
    public int[] getPlaylistIdsByKey(String title) {
        final List<Integer> items = new ArrayList<>();
        for (int playlistId : getPlaylistIds()) {
            final CategoryItem categoryItem = getPlaylist(playlistId);
            // Case-insensitive substring match, so key "mix" matches a title "Morning MIX" and an
            // empty key matches every playlist; each candidate is loaded through getPlaylist, so
            // cost grows with the number of playlists.
            if (categoryItem.getTitle().toLowerCase().contains(title.toLowerCase()))
                items.add(playlistId);
        }

        return ArrayUtils.collectionToArray(items);
    }

    /**
     * The first playlist whose title holds the key, or null.
     */
    @Override
    public CategoryItem findItemByKey(String key) {
        // Matches come in getPlaylistIds order, so with several hits the earliest one in that
        // order is returned.
        int[] ids = getPlaylistIdsByKey(key);
        return ids.length > 0 ? getPlaylist(ids[0]) : null;
    }

    private int findVideoId(String itemId, String key) throws MediaDBException {
        // The key is searched with the EQUAL operator in the songs category; among the hits the
        // first whose alternative id equals itemId wins, and -1 means none did. Callers pass the
        // id first and the key second.
        int[] itemIds = searchEqualItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, key);
        for (int songId : itemIds) {
            TrackCategoryItem item = getVideo(songId);

            final String alternativeId = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
            // Exact, case-sensitive comparison, unlike the title match used for playlists.
            if (alternativeId.equals(itemId)) {
                return songId;
            }
        }
        return -1;
    }

    @Override
    public TrackCategoryItem findVideo(String key, String id) throws MediaDBException {
        final int videoId = findVideoId(id, key);
        // Turns the -1 sentinel into a NOT_FOUND exception, so a caller either gets a track or an
        // exception.
        if (videoId == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }

        return getVideo(videoId);
    }

    @SneakyThrows
    @Override
    public int[] getVideoIdsByKey(String id) {
        // Uses the LIKE operator, so it returns every song the database considers similar to the
        // given string, whereas findVideoId requires equality.
        return searchCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS,
                IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, id);
    }


    private int findPlaylistId(String id, String key) {
        // Candidates come from the case-insensitive title search on key; the first whose
        // alternative id equals id exactly is returned, otherwise -1.
        for (int id2 : getPlaylistIdsByKey(key)) {
            final CategoryItem categoryItem = getPlaylist(id2);

            final String alternativeId = categoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
            if (alternativeId.equals(id)) {
                return id2;
            }
        }
        return -1;
    }

    @SneakyThrows
    @Override
    public TrackCategoryItem getVideo(int id) {
        return new LibraryVideoItem(getSongTrack(id));
    }

    @SneakyThrows
    @Override
    public CategoryItem getPlaylist(int id) {
        return new LibraryPlaylistItem(
                getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, id)
        );
    }

    @SneakyThrows
    @Override
    public CategoryItem createPlaylist(String title) {
        // A new playlist gets meta with empty channel id and title and the unlinked flag true.
        LibraryPlaylistItem playlist = new LibraryPlaylistItem(addCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, title));
        String meta = MetaUtils.toJson("", "", true);
        playlist.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META, meta);
        return playlist;
    }

    @SneakyThrows
    @Override
    public int[] getAllVideoIds() {
        // Reads every track of item 0 in the songs category, unsorted, with no search filter, at
        // real-time priority.
        final CategoryItem categoryItem = getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0);
        return categoryItem.getTracks(
                IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                null, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    public CategoryItem findPlaylist(String key, String id) throws MediaDBException {
        final int categoryId = findPlaylistId(id, key);
        if (categoryId == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }

        return getPlaylist(categoryId);
    }

    @Override
    public void removePlaylist(int id) throws MediaDBException {
        // Removes the id from the songs category, while deletePlaylist removes from the playlists
        // category; the id must belong to the category being targeted.
        removeItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, id);
    }

    @Override
    public void deletePlaylist(int id) throws MediaDBException {
        removeItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, id);
    }

    private void removeItem(IMediaDB.CATEGORY_TYPE categoryType, int itemId) throws MediaDBException {
        final Category category = db.getCategory
                (IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, categoryType);
        category.removeItem(itemId);
    }

    @SneakyThrows
    @Override
    public void removeVideo(int id) {
        // Treats the id as a playlist and only rewrites its meta from its own alternative id and
        // artist properties with the unlinked flag true; removeItem is not called.
        CategoryItem categoryItem = getPlaylist(id);
        categoryItem.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META
                , MetaUtils.toJson(
                        categoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID),
                        categoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST), true));
    }

    @Override
    public int addVideo(String artistKey, String playlistKey, String itemId, String id) throws MediaDBException {
        // The new playlist item is titled by playlistKey; a cover item named by id is added only
        // when id is not null.
        CategoryItem item = addCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlistKey);
        LibraryPlaylistItem playlistItem = new LibraryPlaylistItem(item);

        if (id != null) {
            try {
                int coverId = addCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, id).getID();
                // A cover id of -1 is treated as no cover, so the cover property is set only for a
                // real id.
                if (coverId != -1) {
                    playlistItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_ID, coverId);
                }
            } catch (Exception e) {
                // a MediaDBException may arrive undeclared here and is ignored
                if (!(e instanceof MediaDBException)) {
                    throw e;
                }
            }
        }

        // Meta records artistKey and itemId with the unlinked flag false, then the new playlist's
        // id is returned.
        playlistItem.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META,
                MetaUtils.toJson(artistKey, itemId, false));

        return playlistItem.getID();
    }

    @Override
    public int addVideoDetailed(String videoId, String artist, String albumId, String albumName, int albumPosition,
                                int trackId, int duration, long modified, long created, String coverId) throws MediaDBException {
        // check if track exists
        int id = findVideoId(videoId, artist);
        // reuse the existing track if it can still be loaded
        if (id != -1) {
            try {
                // Called only to prove the existing track still loads; a MediaDBException drops
                // the old id and a new track is added below.
                getSongTrack(id);
                return id;
            } catch (Exception e) {
                // a MediaDBException may arrive undeclared here and is ignored
                if (!(e instanceof MediaDBException)) {
                    throw e;
                }
            }
        }

        // The path is the files directory string joined directly to albumId, so a separator
        // appears only if the directory string already ends with one.
        CategoryItem item = db.addTrack(
                FileUtils.getFilesDirectory() + albumId, videoId, artist,
                albumId, albumName, "", albumPosition,
                0, trackId,
                duration);

        item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, created);

        // TextUtils.isEmpty treats null and "" alike, so the cover is skipped for both; a
        // MediaDBException while adding the cover leaves the track without one but still returns
        // its id.
        if (!TextUtils.isEmpty(coverId)) {
            try {
                CategoryItem coverItem = addCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, coverId);
                item.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_ID, coverItem.getID());
            } catch (Exception e) {
                // a MediaDBException may arrive undeclared here and is ignored
                if (!(e instanceof MediaDBException)) {
                    throw e;
                }
            }
        }

        return item.getID();
    }


}
