/*
 * Supplies a shared search for IMediaDB implementations. The public search lowercases the pattern,
 * then queries artists, albums and tracks in turn, adding one SearchResult for each category that
 * has matches. Within a result, the matched item ids are ordered by how many times MediaDB.search
 * returned each one. A category with no hits raises MediaDBException, which the loop catches and
 * logs, so that category is left out of the list. All other IMediaDB methods are left to
 * subclasses.
 */
package com.telvitor.plugin.generic.interfaces;

import com.telvitor.core.media.db.models.SearchResultImpl;
import com.telvitor.core.player.utils.MapUtil;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.SearchResult;
import com.telvitor.media.MediaDB;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * When implementing IMediaDB for the particular plugin you can simply extend this class and implements
 * all the rest of methods required by IMediaDB with some specific logic required by your plugin.
 * At the base class the method search(String pattern) is already implemented, you don't need to change it,
 * if the base version of this method isn't ok for your plugin you may not extend this class and implement IMediaDB directly.
 */
public abstract class AbsMediaDBInterface implements IMediaDB {

    public static final String TAG = IMediaDB.class.getSimpleName();

    private SearchResult search(CATEGORY_TYPE categoryType, String pattern) throws MediaDBException {
        // The result's id is the category ordinal; track searches carry the SONGS type, while
        // other categories keep their own type.
        SearchResultImpl result = new SearchResultImpl(categoryType.ordinal());

        if (categoryType == CATEGORY_TYPE.CATEGORY_TYPE_TRACK)
            result.setType(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        else
            result.setType(categoryType);

        // Null or empty hits throw, so every result that reaches the list holds at least one item.
        final int[] items = MediaDB.getInstance().search(categoryType, pattern);
        if (items == null || items.length == 0) {
            throw new MediaDBException("Not found \"" + pattern + "\" into MediaDB type= " + categoryType);
        }

        // Counts repeats of each id. For example, hits [5, 3, 5, 5, 3, 8] give {5=3, 3=2, 8=1},
        // which the MAX_TO_MIN sort by value below orders as 5, 3, 8.
        final Map<Integer, Integer> mapItems = new HashMap<>();
        for (int item : items) {
            if (!mapItems.containsKey(item))
                mapItems.put(item, 1);
            else
                mapItems.put(item, mapItems.get(item) + 1);
        }

        Map<Integer, Integer> mapItemsSorted = MapUtil.sortByValue(mapItems, MapUtil.ORDER.MAX_TO_MIN);

        int[] itemsResult = MapUtil.setIntToArray(mapItemsSorted.keySet());

        result.setItems(itemsResult);

        // Debug builds only: each result id is looked up again in MediaDB to log its track count,
        // id and title.
        if (Logger.DEBUG) {
            Logger.w(TAG, "categoryType= " + categoryType + " pattern= " + pattern);
            for (int i = 0, length = itemsResult.length; i < length; i++) {
                CategoryItem categoryItem = MediaDB.getInstance().getItem(categoryType, itemsResult[i]);
                Logger.w(TAG, "type= " + categoryType + " tracks= "
                        + (categoryItem.getTracks() != null ? "" + categoryItem.getTracks().length : "TRACKS NULL")
                        + " itemID= " + categoryItem.getID() + " itemTitle= " + categoryItem.getTitle());
            }
        }

        return result;
    }

    private CATEGORY_TYPE[] getCategoryBySearch() {
        return new CATEGORY_TYPE[]{
                CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS,
                CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS,
                CATEGORY_TYPE.CATEGORY_TYPE_TRACK
        };
    }

    private List<SearchResult> search(CATEGORY_TYPE[] categoryType, String pattern) {
        List<SearchResult> result = new ArrayList<>();

        for (CATEGORY_TYPE type : categoryType) {
            try {
                result.add(search(type, pattern));
            } catch (MediaDBException e) {
                // Exceptions of type CUSTOM are logged only in debug builds, and other types go to
                // the error log. Either way the category is skipped and the remaining categories
                // are still searched.
                if (e.getType() != MediaDBException.TYPE.CUSTOM)
                    Logger.e(e.getMessage());
                else {
                    if (Logger.DEBUG)
                        Logger.d(TAG, e.getMessage());
                }
            }
        }
        return result;
    }

    @Override
    public List<SearchResult> search(String pattern) {
        // Lowercasing happens once here, before any category is searched.
        pattern = pattern.toLowerCase();
        CATEGORY_TYPE[] categories = getCategoryBySearch();
        return search(categories, pattern);
    }
}
