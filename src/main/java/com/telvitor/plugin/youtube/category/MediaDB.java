/*
 * Presents the plugin's media database by wrapping another IMediaDB. Track insertion and category
 * types the plugin does not handle go to the wrapped database. Songs, playlists, remote playlists
 * and search are answered with the plugin's own category objects. Only the playlists category is
 * stored in the ordered map, so it is the sole entry getCategories returns.
 */
package com.telvitor.plugin.youtube.category;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

import java.util.LinkedHashMap;

public class MediaDB implements IMediaDB {

    /**
     * Insertion-ordered, so getCategories lists categories in the order they were put; a type
     * found here is returned before the switch in getCategory is consulted.
     */
    private final LinkedHashMap<CATEGORY_TYPE, Category> categories;
    private IMediaDB wrappedDb;
    private final Category searchCategory;

    public MediaDB(IMediaDB wrappedDatabase) {
        wrappedDb = wrappedDatabase;
        categories = new LinkedHashMap<>();
        categories.put(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, new YoutubeCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS));
        // Built last and given this instance, so the search category can later fetch the playlists
        // and songs categories through getCategory.
        searchCategory = new SearchCategory(this);
    }

    @Override
    public TrackCategoryItem addTrack(String source, String title, String album, String artist, String filepath, String imagepath, int size, int flags, int tracknumber, int year) throws MediaDBException {
        // A null wrapped database counts as not initialized; getCategory applies the same check
        // before resolving any type.
        if (wrappedDb == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
        return wrappedDb.addTrack(source, title, album, artist, filepath, imagepath, size, flags, tracknumber, year);
    }

    @Override
    public Category[] getCategories() {
        return categories.values().toArray(new Category[categories.size()]);
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) throws MediaDBException {
        if (wrappedDb == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
        // A mapped type returns the same shared instance on every call. Songs and remote playlists
        // get a fresh YoutubeCategory per call, and search returns the single searchCategory.
        if (categories.containsKey(type)) {
            return categories.get(type);
        } else {
            switch (type) {
                case CATEGORY_TYPE_SONGS: {
                    return new YoutubeCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                }
                case CATEGORY_TYPE_PLAYLISTS: {
                    return new YoutubeCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                }
                case CATEGORY_TYPE_REMOTE_PLAYLISTS: {
                    return new YoutubeCategory(CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS);
                }
                case CATEGORY_TYPE_SEARCH: {
                    return searchCategory;
                }

                // Every type the plugin does not handle is delegated, so origin only matters to
                // the wrapped database.
                default: {
                    return wrappedDb.getCategory(origin, type);
                }
            }
        }
    }

    @Override
    public Category[] getSearchCategories() {
        // Always empty, so no extra search categories are offered through this method.
        return new Category[0];
    }

}
