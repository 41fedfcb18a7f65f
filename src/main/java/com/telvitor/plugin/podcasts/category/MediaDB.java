/*
 * Wraps another IMediaDB so podcast categories answer first and other types fall through to the
 * delegate. The constructor fixes one browse category and three YourMusicCategory entries by type,
 * plus playlist and song search categories and one SearchCategory that is handed this wrapper.
 * getCategory checks the fixed map, then builds a PodcastCategory for songs, playlists and remote
 * playlists, returns the shared search category for search, and otherwise asks the delegate. A
 * null delegate makes both getCategory and addTrack throw not-initialized.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

import java.util.LinkedHashMap;

public class MediaDB implements IMediaDB {

    private IMediaDB delegate;
    private final LinkedHashMap<CATEGORY_TYPE, Category> categories;
    private final Category[] searchCategories;
    private final Category searchCategory;

    public MediaDB(IMediaDB delegate) {
        this.delegate = delegate;
        categories = new LinkedHashMap<>();
        categories.put(CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS, new BrowseCategory(CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS));
        // A MediaDBException from any YourMusicCategory constructor is only printed, so the map
        // keeps just the entries put before the failure.
        try {
            categories.put(CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING, new YourMusicCategory(CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING));
            categories.put(CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES, new YourMusicCategory(CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES));
            categories.put(CATEGORY_TYPE.CATEGORY_TYPE_RECENTS, new YourMusicCategory(CATEGORY_TYPE.CATEGORY_TYPE_RECENTS));
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        searchCategories = new Category[]{
                new PodcastCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS),
                new PodcastCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
        };
        searchCategory = new SearchCategory(this);
    }

    @Override
    public TrackCategoryItem addTrack(String filename, String artist, String album, String genre, String coverFileName, String trackPath, int trackIndex, int duration, int size, int year) throws MediaDBException {
        if (delegate == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
        return delegate.addTrack(filename, artist, album, genre, coverFileName, trackPath, trackIndex, duration, size, year);
    }

    @Override
    public Category[] getCategories() {
        // Returns a new array in insertion order: podcasts first, then following, favorites and
        // recents as far as construction succeeded.
        return categories.values().toArray(new Category[0]);
    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) throws MediaDBException {
        if (delegate == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        // Fixed entries are checked before the switch, so a type that is in the map never reaches
        // the delegate.
        if (categories.containsKey(type)) {
            return categories.get(type);

        } else {
            // Songs, playlists and remote playlists get a new PodcastCategory on each call,
            // separate from the instances held in searchCategories.
            switch (type) {
                case CATEGORY_TYPE_SONGS:
                    return new PodcastCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                case CATEGORY_TYPE_PLAYLISTS:
                    return new PodcastCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                case CATEGORY_TYPE_REMOTE_PLAYLISTS:
                    return new PodcastCategory(CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS);
                case CATEGORY_TYPE_SEARCH:
                    return searchCategory;
            }

            // Every other type, including one left out of the map after a failed constructor, is
            // served by the delegate.
            return delegate.getCategory(origin, type);
        }
    }

    @Override
    public Category[] getSearchCategories() {
        // The clone stops callers from replacing array slots, but the Category objects inside are
        // still shared.
        return searchCategories.clone();
    }
}
