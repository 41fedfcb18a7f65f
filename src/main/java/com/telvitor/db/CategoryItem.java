/*
 * Base type for items in the media database, each identified by a category type from the subclass
 * and an int id. Most query and mutation methods throw MediaDBException NOT_SUPPORTED by default.
 * A few return empty results instead. A subclass therefore overrides only what it serves. The
 * short overloads of getCategoryItems, getTracks and getMoreTracks fill in NONE sorting, LEAF
 * retrieval and no filter, then call the full-argument form, which is the one to override.
 * getCategoryItemsCount is built on those full forms. toString feeds the error messages, so both
 * depend on the subclass's getType.
 */
package com.telvitor.db;

import android.os.Looper;

import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR;

import java.io.Serializable;
import java.util.List;


import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_PARENT;

public abstract class CategoryItem implements Serializable {
    public static final String ALL = "all";
    /**
     * title and meta start as empty strings, so getTitle and toString give no null unless a
     * subclass assigns one.
     */
    protected String title = "";
    protected String meta = "";
    protected int mID;
    /**
     * Stays UNKNOWN when the id-only constructor is used. getItemType reports this value, which is
     * separate from the category kind returned by getType.
     */
    protected CATEGORY_ITEM_TYPE mType = CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_UNKNOWN;

    protected CategoryItem(int id) {
        mID = id;
    }

    protected CategoryItem(CATEGORY_ITEM_TYPE type, int id) {
        mType = type;
        mID = id;
    }

    /**
     * Builds the NOT_SUPPORTED message from the requested category and this item's toString,
     * giving text of the form "category <CATEGORY_TYPE_ALBUMS> does not supported into item ...".
     */
    private String getError(CATEGORY_TYPE categoryType) {
        return String.format("category <%s> does not supported into item %s", categoryType, toString());
    }

    /**
     * Compares the calling thread's Looper with the main Looper and throws a RuntimeException on a
     * match, so subclasses can call this before blocking database work. A thread without a Looper
     * gets null, which never equals the main Looper, so it passes.
     */
    protected static void throwExceptionIfMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException();
        }
    }

    public Category[] getCategories() throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    public CategoryItem getCategoryItem(CATEGORY_TYPE categoryType, int id) throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, getError(categoryType));
    }

    /**
     * Defaults to no sorting, leaf retrieval and no filter, so subclasses need only override the
     * five-argument form.
     */
    public int[] getCategoryItems(CATEGORY_TYPE categoryType, OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return getCategoryItems(categoryType, CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, null, operationPriority);
    }

    public int[] getCategoryItems(CATEGORY_TYPE categoryType, CATEGORY_SORT_TYPE categorySortType, IMediaDB.CATEGORY_RETRIEVE_TYPE categoryRetrieveType, IMediaDB.SearchFilter searchFilter, OPERATION_PRIORITY operationPriority) throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, getError(categoryType));
    }

    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE categoryType) throws UnknownCountException, OutdatedCountException {
        return getCategoryItemsCount(categoryType, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
    }

    /**
     * Counts by fetching the id array at REAL_TIME priority and taking its length: songs and
     * tracks go through getTracks, any other category through getCategoryItems. Example on a
     * subclass that overrides neither: SONGS reaches the four-argument getTracks, which throws
     * NOT_SUPPORTED. That is not NO_CACHE_DATA, so the exception is dropped and the method returns
     * 0.
     */
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE categoryType, IMediaDB.CATEGORY_RETRIEVE_TYPE categoryRetrieveType) throws UnknownCountException, OutdatedCountException {
        int res = 0;
        try {
            switch (categoryType) {
                case CATEGORY_TYPE_SONGS:
                case CATEGORY_TYPE_TRACKS:
                    res = getTracks(categoryRetrieveType, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length;
                    break;
                default:
                    res = getCategoryItems(categoryType, CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, categoryRetrieveType, null, OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length;
                    break;
            }
        } catch (OutdatedCountException e) {
            // OutdatedCountException reaches the caller unchanged. Any MediaDBException other than
            // NO_CACHE_DATA is absorbed and leaves res at 0.
            throw e;
        } catch (MediaDBException exp) {
            // without cached data the count is not known yet
            if (exp.getType() == MEDIADB_EXCEPTION_NO_CACHE_DATA)
                throw new UnknownCountException();
        }
        return res;
    }

    public CoverCategoryItem getCover() throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, " @ " + getType());
    }

    /**
     * Does nothing by default; a subclass that keeps a cover must override this to store it.
     */
    public void setCover(CoverCategoryItem coverCategoryItem) {
    }

    public String[] getExtendedTitle() throws MediaDBException {
        return new String[0];
    }

    public int getID() {
        return mID;
    }

    public CATEGORY_ITEM_TYPE getItemType() {
        return mType;
    }

    /**
     * Returns an empty array rather than throwing, so paging callers see nothing more on items
     * that do not page; getMoreTracks below behaves the same.
     */
    public int[] getMoreCategoryItems(OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return new int[0];
    }

    public int[] getMoreTracks(OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return getMoreTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, operationPriority);
    }

    public int[] getMoreTracks(CATEGORY_SORT_TYPE categorySortType, CATEGORY_RETRIEVE_TYPE categoryRetrieveType, OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return new int[0];
    }

    public CategoryItem getParent() throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NO_PARENT, "into item " + toString());
    }

    /**
     * Only TITLE is answered here, through getTitle. Every other property gives an empty string
     * rather than null. A null argument makes the enum switch throw NullPointerException.
     */
    public String getProperty(CATEGORY_ITEM_PROPERTY categoryItemProperty) {
        switch (categoryItemProperty) {
            case CATEGORY_ITEM_PROPERTY_TITLE:
                return getTitle();
        }

        return "";
    }

    /**
     * PARENT_ID defaults to INVALID_ID (-1), meaning no parent, and every other property to 0.
     * CoverCategoryItem.isEmpty reads SIZE through this, so a cover that does not override it
     * counts as having size 0.
     */
    public long getPropertyLong(CATEGORY_ITEM_PROPERTY categoryItemProperty) {
        switch (categoryItemProperty) {
            case CATEGORY_ITEM_PROPERTY_PARENT_ID:
                return IMediaDB.INVALID_ID;
        }

        return 0;
    }

    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, " @ " + getType());
    }

    public List<CATEGORY_ITEM_PROPERTY> getSupportedProperties() throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, " @ " + getType());
    }

    public abstract CATEGORY_TYPE getType();

    public String getTitle() {
        return title;
    }

    public TrackCategoryItem getTrack(int index) throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, " @ " + getType());
    }

    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE categoryRetrieveType, IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        return getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, categoryRetrieveType, null, operationPriority);
    }

    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE categorySortType, IMediaDB.CATEGORY_RETRIEVE_TYPE categoryRetrieveType, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, " @ " + getType());
    }

    /**
     * Matches on category type and id only, so two items with different titles still match, and a
     * null argument gives false. CoverCategoryItem always reports COVERS, so covers are compared
     * by id alone.
     */
    public boolean itemEquals(CategoryItem categoryItem) {
        return categoryItem != null &&
                getType() == categoryItem.getType() &&
                getID() == categoryItem.getID();
    }

    public int[] search(CATEGORY_ITEM_TYPE categoryItemType, String token, PROPERTY_COMPARE_OPERATOR propertyCompareOperator, OPERATION_PRIORITY operationPriority) throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    public CategoryItem setProperty(CATEGORY_ITEM_PROPERTY categoryItemProperty, String value) throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    public long setPropertyLong(CATEGORY_ITEM_PROPERTY categoryItemProperty, long value) throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    /**
     * A subclass that supports renaming overrides this and assigns title itself.
     */
    public void setTitle(String title) throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, " @ " + getType());
    }

    public void setTracks(int[] tracksIDs) throws MediaDBException {
        throw new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED, " @ " + getType());
    }

    @Override
    public String toString() {
        // Example: an album item with id 5 and title "Blue" prints "CATEGORY_TYPE_ALBUMS: #5
        // Blue". getError and getParent embed this text in their messages.
        return getType() + ": #" + getID() + " " + getTitle();
    }
}
