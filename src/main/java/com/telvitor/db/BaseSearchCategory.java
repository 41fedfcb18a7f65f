/*
 * Keeps one search screen's results per category and restores them across restarts from shared
 * preferences. A subclass registers its categories through putItem inside initItems, and each
 * becomes a BaseSearchCategoryItem keyed by its type. saveSearch gathers every item's current IDs
 * into a list of (type, IDs) pairs and stores it as JSON with the query, both under keys suffixed
 * with mKey. getItem and search first run initItemsInternal, which builds the items once and
 * rereads the saved results and query while the last query is empty. search returns IDs only when
 * the query matches the saved one, ignoring case.
 */
package com.telvitor.db;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR;
import com.telvitor.utils.ArrayUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public abstract class BaseSearchCategory extends Category {

    /**
     * mKey is appended with no separator, so a key of "music" gives "search_stringmusic" and
     * "search_resultmusic".
     */
    private static final String PREFIX_KEY_SEARCH_STRING = "search_string";
    private static final String PREFIX_KEY_SEARCH_RESULT = "search_result";
    private final String mKey;
    /**
     * Empty means no query is known yet, and initItemsInternal uses that to decide whether to read
     * preferences again.
     */
    private String mLastSearch = "";
    /**
     * LinkedHashMap keeps putItem order, so ID arrays come out in registration order; putting a
     * type twice replaces its item but keeps its first position.
     */
    private Map<CATEGORY_TYPE, BaseSearchCategoryItem> mItems = new LinkedHashMap<>();

    public BaseSearchCategory(String key) {
        super(CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        mKey = key;
    }

    /**
     * Collects each item's getID() in iteration order; an empty collection yields a zero-length
     * array.
     */
    private static int[] categoryItemsToIds(Collection<BaseSearchCategoryItem> categoryItems) {
        List<Integer> items = new ArrayList<>();
        for (BaseSearchCategoryItem item : categoryItems) {
            items.add(item.getID());
        }
        return ArrayUtils.toIntArray(items);
    }

    /**
     * Items are built once, but saved results are reread whenever mLastSearch is empty, which
     * includes after a failed parse or when the saved query itself was empty.
     */
    private void initItemsInternal() {
        if (mItems.isEmpty()) {
            initItems();
        }
        if (TextUtils.isEmpty(mLastSearch)) {
            restoreSearch();
        }
    }

    /**
     * Results are applied before the query is read; if parsing throws, the method returns early,
     * mLastSearch stays empty and the next initItemsInternal call tries again.
     */
    private void restoreSearch() {
        String result = App.get().getPref().getString(PREFIX_KEY_SEARCH_RESULT + mKey, "");
        if (!TextUtils.isEmpty(result)) {
            try {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic list type at runtime so Gson
                // knows the element type of the stored pairs.
                Type type = new TypeToken<List<Pair<CATEGORY_TYPE, int[]>>>() {
                }.getType();
                List<Pair<CATEGORY_TYPE, int[]>> result_pair = gson.fromJson(result, type);
                if (result_pair != null) {
                    for (Pair<CATEGORY_TYPE, int[]> item : result_pair) {
                        setResult(item.first, item.second);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        mLastSearch = App.get().getPref().getString(PREFIX_KEY_SEARCH_STRING + mKey, "");
    }

    protected abstract void initItems();

    /**
     * Empties each item's result array but keeps the items, so getItems still returns the same
     * IDs.
     */
    protected void clearItems() {
        for (BaseSearchCategoryItem item : mItems.values()) {
            item.setItems(new int[0]);
        }
    }

    /**
     * Lombok's SneakyThrows lets the checked MediaDBException escape without a throws clause; an
     * ID matching no item raises MEDIADB_EXCEPTION_INVALID_ID.
     */
    @Override
    @SneakyThrows
    public CategoryItem getItem(int id) {
        initItemsInternal();
        for (BaseSearchCategoryItem categoryItem : mItems.values()) {
            if (categoryItem.getID() == id)
                return categoryItem;
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
    }

    /**
     * Does not run initItemsInternal, so before the first getItem or search it returns whatever
     * putItem has registered so far.
     */
    @Override
    public int[] getItems(OPERATION_PRIORITY priority) {
        return categoryItemsToIds(mItems.values());
    }

    /**
     * The new item starts with an empty result array.
     */
    protected void putItem(Category category, BaseSearchCategoryItem.GetItemCommand getItemCommand) {
        mItems.put(category.getType(), new BaseSearchCategoryItem(category, getItemCommand));
    }

    /**
     * mLastSearch changes before results are gathered, so search matches the new query even if
     * saving stops; a MediaDBException from any item returns without writing preferences, other
     * exceptions are rethrown. Songs are read through getTracks, every other type through
     * getCategoryItems.
     */
    protected void saveSearch(String query) throws MediaDBException {
        mLastSearch = query;

        Gson gson = new Gson();
        List<Pair<CATEGORY_TYPE, int[]>> result = new ArrayList<>();
        for (Map.Entry<CATEGORY_TYPE, BaseSearchCategoryItem> item : mItems.entrySet()) {
            try {
                result.add(new Pair<>(item.getKey(),
                            (item.getKey() == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) ?
                            item.getValue().getTracks(
                                    CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                                    OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) :
                            item.getValue().getCategoryItems(
                                    item.getKey(),
                                    OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)
                ));
            } catch (Exception ex) {
                // A database error aborts saving; anything else propagates
                if (ex instanceof MediaDBException) {
                    return;
                }
                throw ex;
            }
        }
        // Both keys go into one editor and apply writes them asynchronously.
        App.get().getPref().edit().putString(PREFIX_KEY_SEARCH_STRING + mKey, query).putString(PREFIX_KEY_SEARCH_RESULT + mKey, gson.toJson(result)).apply();
    }

    @Override
    public int[] search(String query, PROPERTY_COMPARE_OPERATOR property, OPERATION_PRIORITY priority) throws MediaDBException {
        initItemsInternal();

        // Example: saved "Beatles" with query "beatles" returns all item IDs; query "Queen"
        // empties every item and returns a zero-length array.
        if (!query.equalsIgnoreCase(mLastSearch)) {
            clearItems();
            return new int[0];
        }

        return categoryItemsToIds(mItems.values());
    }

    /**
     * Types with no registered item are ignored, so restored pairs for unregistered categories are
     * dropped.
     */
    protected void setResult(CATEGORY_TYPE type, int[] items) {
        if (mItems.containsKey(type))
            mItems.get(type).setItems(items);
    }
}
