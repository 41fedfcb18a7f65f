/*
 * Helpers for MediaPathItem arrays, the type-and-id steps that make up a MediaPath. Also matches
 * those paths against database category items and the player's MediaState. The array helpers
 * return a new array whenever they change anything, and treat a null input array as empty. getPath
 * resolves a path step by step from its root category. getLastItem, getCategoryType and
 * equalsTrack build on it and turn database failures into null or false.
 */
package com.telvitor.dashlinq.utils;

import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;

import java.util.ArrayList;
import java.util.List;

public class MediaPathUtils {

    /**
     * Copies into an array one element longer and puts item last, so [a, b] plus c gives [a, b,
     * c]. A null item is stored as it is.
     */
    public static MediaPathItem[] appendToArray(MediaPathItem[] array, MediaPathItem item) {

        if (array == null) {
            array = new MediaPathItem[0];
        }

        int l = array.length;

        MediaPathItem[] aItems = new MediaPathItem[l + 1];

        System.arraycopy(array, 0, aItems, 0, l);

        aItems[l] = item;

        return aItems;
    }

    /**
     * A null item gives an empty array rather than null.
     */
    public static MediaPathItem[] convertPathItems(CategoryItem categoryItem) {
        if (categoryItem != null) {
            return new MediaPathItem[]{
                    new MediaPathItem(categoryItem.getType(), categoryItem.getID())
            };
        }

        return new MediaPathItem[0];
    }

    public static MediaPathItem[] convertPathItems(CategoryItem[] categoryItems) {
        List<MediaPathItem> mediaPathItems = new ArrayList<>();
        if (categoryItems != null) {
            // Every element is dereferenced, so a null element inside the array throws
            // NullPointerException.
            for (CategoryItem item : categoryItems) {
                mediaPathItems.add(new MediaPathItem(item.getType(), item.getID()));
            }
        }

        return mediaPathItems.toArray(new MediaPathItem[mediaPathItems.size()]);
    }

    /**
     * A two-step path: parent first, then the item.
     */
    public static MediaPathItem[] convertPathItems(CategoryItem parentItem, CategoryItem categoryItem) {
        // Both arguments must be non-null, because the array overload calls getType on each
        // element.
        return convertPathItems(new CategoryItem[]{parentItem, categoryItem});
    }

    public static MediaPathItem[] convertPathItems(IUICategoryItem categoryItem) {
        if (categoryItem != null) {
            return new MediaPathItem[]{
                    new MediaPathItem(categoryItem.getType(), categoryItem.getID())
            };
        }

        return new MediaPathItem[0];
    }

    /**
     * Shallow copy: the new array holds the same MediaPathItem objects, so later changes to the
     * array don't touch the caller's array.
     */
    public static MediaPathItem[] copyArray(MediaPathItem[] items) {

        MediaPathItem[] resultItems;

        if (items == null) {
            resultItems = new MediaPathItem[0];
            return resultItems;
        }

        // create a copy of the categories array
        int l = items.length;
        resultItems = new MediaPathItem[l];
        System.arraycopy(items, 0, resultItems, 0, l);

        return resultItems;
    }

    /**
     * True only when the root category types are equal, both paths have the same length, and every
     * position matches in type and id. For example, state [A1, B2] against path [A1, B2] is true,
     * but against [A1] it is false.
     */
    public static boolean equalsMediaPath(MediaPath mediaPath, IMediaControl.MediaState state) {

        if (state.mPathCategoryItem == null || state.mCategory == null
                || (state.mCategory.getType() != mediaPath.getRootCategoryType())) {
            return false;
        }

        CategoryItem[] sCategoriesItem = state.mPathCategoryItem;
        MediaPathItem[] sIDs = mediaPath.getPathItems();

        if (sCategoriesItem == null) {
            return false;
        }

        boolean rc = true;

        if (sCategoriesItem.length != sIDs.length) {
            rc = false;
        } else {
            for (int i = 0, l = sCategoriesItem.length; i < l; ++i) {
                if (!itemEquals(sCategoriesItem[i], sIDs[i])) {
                    rc = false;
                    break;
                }
            }
        }

        return rc;
    }

    /**
     * The first step is looked up by id in the root category. Each later step is looked up inside
     * the item found by the step before it, so the order of the path items matters. An empty path
     * gives an empty array. A null db or missing root category throws MediaDBException.
     */
    public static CategoryItem[] getPath(IMediaControl.MEDIA_CONTROL_ORIGIN origin, MediaPath mediaPath, IMediaDB db) throws MediaDBException {
        CategoryItem[] result;

        List<CategoryItem> items = new ArrayList<>();
        CategoryItem currentItem = null;
        for (MediaPathItem i : mediaPath.getPathItems()) {
            if (currentItem == null) {
                currentItem = getRootCategory(origin, mediaPath, db).getItem(i.getItemID());
            } else {
                currentItem = currentItem.getCategoryItem(i.getItemType(), i.getItemID());
            }
            items.add(currentItem);
        }
        result = items.toArray(new CategoryItem[items.size()]);

        return result;
    }

    /**
     * The item at the end of the path, or null when the path is empty or can't be resolved.
     */
    public static CategoryItem getLastItem(MediaPath mediaPath, IMediaDB db) {
        try {
            // Resolves with the GUI origin, and a path with no items gives null.
            final CategoryItem[] path = getPath(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, mediaPath, db);
            return path.length > 0 ? path[path.length - 1] : null;
        } catch (MediaDBException e) {
            return null;
        }
    }

    /**
     * The type of the path's last item, or the root category type when there is none.
     */
    public static IMediaDB.CATEGORY_TYPE getCategoryType(MediaPath mediaPath, IMediaDB db) {
        final CategoryItem item = getLastItem(mediaPath, db);
        return item != null ? item.getType() : mediaPath.getRootCategoryType();
    }

    /**
     * True when the track at the path's track index, in its last item, is the state's track.
     */
    public static boolean equalsTrack(MediaPath mediaPath, IMediaDB db, IMediaControl.MediaState state) {
        final CategoryItem item = getLastItem(mediaPath, db);
        try {
            // False when the path can't be resolved, the state has no track, or reading the track
            // throws.
            return item != null && state.mTrack != null && state.mTrack.itemEquals(item.getTrack(mediaPath.getTrackIndex()));
        } catch (MediaDBException e) {
            return false;
        }
    }

    /**
     * Any lookup failure, and a null db, end in a single CATEGORY_NOT_FOUND exception, so callers
     * only have to handle one error type.
     */
    public static Category getRootCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, MediaPath mediaPath, IMediaDB db) throws MediaDBException {
        if (db != null) {
            try {
                return db.getCategory(origin, mediaPath.getRootCategoryType());
            } catch (MediaDBException ignored) {
            }
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND);
    }

    /**
     * Shifts the existing elements one place right and puts item first, so [b, c] plus a gives [a,
     * b, c].
     */
    public static MediaPathItem[] insertStartToArray(MediaPathItem[] array, MediaPathItem item) {

        if (array == null) {
            array = new MediaPathItem[0];
        }

        int l = array.length;

        MediaPathItem[] aItems = new MediaPathItem[l + 1];

        System.arraycopy(array, 0, aItems, 1, l);

        aItems[0] = item;

        return aItems;
    }

    /**
     * False when either side is null. Otherwise both the type and the id must match.
     */
    public static boolean itemEquals(CategoryItem sCategory, MediaPathItem iID) {

        return !((sCategory == null || iID == null) ||
                (sCategory.getType() != iID.getItemType())
                || (sCategory.getID() != iID.getItemID()));
    }

    /**
     * Prefix match: only positions present in both paths are compared, and extra items on either
     * side are ignored. For example, state [A1, B2, C3] against path [A1, B2] is true, and state
     * [A1] against path [A1, B2] is also true. The root category types must still be equal.
     */
    public static boolean occurrenceMediaPath(MediaPath aMediaPath, IMediaControl.MediaState aMediaState) {

        if (aMediaState.mPathCategoryItem == null || aMediaState.mCategory == null ||
                (aMediaState.mCategory.getType() != aMediaPath.getRootCategoryType())) {
            return false;
        }

        CategoryItem[] sCategoriesItem = aMediaState.mPathCategoryItem;
        MediaPathItem[] sIDs = aMediaPath.getPathItems();

        if (sCategoriesItem == null) {
            return false;
        }

        boolean rc = true;

        for (int i = 0, l = sCategoriesItem.length; i < l; ++i) {

            if (i < sIDs.length) {
                if (!itemEquals(sCategoriesItem[i], sIDs[i])) {
                    rc = false;

                    break;
                }
            }
        }

        return rc;
    }

    /**
     * Keeps elements 0 to index inclusive, so length 5 with index 1 gives the first two items. An
     * index out of range returns the same array instance, not a copy. A null array throws.
     */
    public static MediaPathItem[] removeAllElementWithIndex(MediaPathItem[] mediaPathItems, int index) {
        MediaPathItem[] items = mediaPathItems;

        int l = items.length;
        if (index >= l || index < 0) {
            return items;
        }

        MediaPathItem[] aItems = new MediaPathItem[index + 1];
        System.arraycopy(items, 0, aItems, 0, index + 1);

        return aItems;
    }
}
