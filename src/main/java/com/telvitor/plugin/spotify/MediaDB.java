/*
 * Spotify implementation of IMediaDB that holds two fixed groups of categories and forwards track
 * insertion and unknown category types to a delegate database. getCategories exposes only the five
 * top-level browse categories. getCategory chooses where to look by request origin: hardware
 * requests see only the further categories, other origins also see the top-level ones and finally
 * the delegate. release clears the delegate reference, on which addTrack and the getCategory
 * fallback depend.
 */
package com.telvitor.plugin.spotify;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

import java.util.LinkedHashMap;

import lombok.SneakyThrows;

class MediaDB implements IMediaDB {
    /**
     * Top-level categories; insertion order is kept, so getCategories lists stations, charts, new
     * releases, genres and moods, then Your Music.
     */
    private final LinkedHashMap<CATEGORY_TYPE, Category> categoriesByType = new LinkedHashMap<>();
    private IMediaDB delegate;

    // Further categories, looked up by type in getCategory
    private final Category[] allCategories;

    MediaDB(IMediaDB delegate) {
        this.delegate = delegate;

        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_STATIONS, new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_STATIONS));
        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_CHARTS, new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_CHARTS));
        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_NEW_RELEASES, new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_NEW_RELEASES));
        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS, new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS));
        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC, new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC));

        allCategories = new Category[]{
                new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_SONGS),
                new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS),
                new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS),
                new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS),
                new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS),
                new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS),
                new SearchCategory(this)
        };
    }

    public void release() {
        delegate = null;
    }

    @Override
    public TrackCategoryItem addTrack(String path, String title, String artist, String album, String albumArtist, String genre, int trackNumber, int size, int duration, int rating) throws MediaDBException {
        return delegate.addTrack(path, title, artist, album, albumArtist, genre, trackNumber, size, duration, rating);
    }

    @Override
    public Category[] getCategories() {
        // Builds a new array on each call, so callers cannot change the map through it.
        return categoriesByType.values().toArray(new Category[categoriesByType.size()]);
    }

    @Override
    public Category[] getSearchCategories() {
        // Returns a new empty array on each call.
        return new Category[0];
    }

    /**
     * Hardware origin never reaches the delegate: a type missing from the further categories
     * throws NOT_FOUND. Any other origin checks the top-level map, then the further categories,
     * then falls through to the delegate.
     */
    @SneakyThrows
    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) {
        if (origin == IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW) {
            // Hardware requests are served only from the further categories
            for (Category category : allCategories) {
                if (category.getType() == type) {
                    return category;
                }
            }
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        } else {
            // Base categories first, then the further ones, then the delegate
            if (categoriesByType.containsKey(type)) {
                return categoriesByType.get(type);
            }
            for (Category category : allCategories) {
                if (category.getType() == type) {
                    return category;
                }
            }
        }
        // The delegate is always asked with GUI origin, since only non-hardware requests get here.
        return delegate.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
    }
}
