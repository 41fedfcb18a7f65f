/*
 * Search result grouped under a single category type, taken from getType(). For a SONGS result its
 * item ids are track ids: getTracks returns them and getCategoryItem resolves them as tracks,
 * while getCategoryItems(type) returns an empty array. For any other type the ids are served as
 * category items and getTracks returns an empty array. The title is the display title of the
 * matching category in the player's MediaDB.
 */
package com.telvitor.core.media.db.models;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;

public class SearchResultImpl extends SearchResult {

    public SearchResultImpl(int id) {
        super(id);
    }

    @Override
    public int[] getCategoryItems(CATEGORY_TYPE type) throws MediaDBException {
        // The type argument is not consulted; the result depends only on this result's own type.
        if (getType() == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return new int[0];
        }

        // Returns the stored ids as they are, without the null guard that the no-argument overload
        // adds.
        return items;
    }

    @Override
    public int[] getCategoryItems() throws MediaDBException {
        int[] items = super.getCategoryItems();
        // A null array becomes an empty one, so callers can loop over it without a null check.
        return items == null ? new int[0] : items;
    }

    @Override
    public CategoryItem getCategoryItem(int index, CATEGORY_TYPE type) throws MediaDBException {
        // Resolves the id under the given type rather than this result's own type.
        return MediaDB.getInstance().getItem(type, index);
    }

    @Override
    public CategoryItem getCategoryItem(int index) throws MediaDBException {
        CategoryItem item = null;
        switch (getType()) {
            // Song results are resolved as tracks. All other types go through the two-argument
            // overload using this result's own type.
            case CATEGORY_TYPE_SONGS:
                item = getTrack(index);
                break;

            default:
                item = getCategoryItem(index, getType());
        }

        return item;
    }

    @Override
    public String getTitle() {
        CATEGORY_TYPE type = getType();

        switch (type) {
            // TRACK results use the SONGS category's title.
            case CATEGORY_TYPE_TRACK:
                type = CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
                break;
        }

        String name;
        try {
            name = App.getPlayerManager().getMediaDB().getCategory(type).getTitle();
        } catch (MediaDBException e) {
            // If the category lookup fails, the localized "unknown" string resource is shown
            // instead.
            name = App.get().getString(R.string.unknown_value);
        }

        return name;
    }

    @Override
    public Track getTrack(int trackIndex) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackIndex);
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        // For song results the track ids are the stored item ids, already null-guarded by
        // getCategoryItems().
        if (getType() == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return getCategoryItems();
        }

        return new int[0];
    }

    @Override
    public int[] getMoreTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        return new int[0];
    }
}
