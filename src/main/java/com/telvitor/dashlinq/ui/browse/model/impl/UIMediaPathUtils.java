/*
 * Saves and restores the browse position as a comma-separated path of "type:id" segments. The path
 * is kept in plugin preferences under one key per root category type, next to a key holding the
 * last root type. The save methods write the root type and then either store the item's path
 * (built by getPath from the item up through its parents) or remove it. getLastCategoryItem reads
 * both back, takes the root category from ModelManager and walks the path down with findByPath,
 * doing one findItem lookup per segment. When resolving fails, callers get the root category, or
 * the first listed category if no root is stored.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.PluginUtils;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.MediaPathItem;
import com.telvitor.plugin.IPlugin;

import java.util.StringTokenizer;

public class UIMediaPathUtils {
    /**
     * Holds the int value of the last root category type, written by both save methods and read by
     * the one-argument getLastCategoryItem.
     */
    private static final String KEY_PREFERENCES_UI_MEDIA_PATH_ROOT_CATEGORY = "ui_media_path_root_category";
    /**
     * Suffix added to the root category type's string form by getPathPositionKey, so each root
     * type keeps its own stored path.
     */
    private static final String KEY_PREFERENCES_UI_MEDIA_PATH_POSITIONS = "_ui_media_path_positions";

    /**
     * Resolves a path from getPath, for example "1:7,3:42,". StringTokenizer drops the empty piece
     * after the trailing comma. The first segment is looked up among rootCategory's items, and
     * each later segment among the previous match's children of that type. Returns the last match,
     * or null for an empty path, for a negative or unknown type value, or when a lookup finds
     * nothing, because the next segment then breaks out with categoryItem still null.
     */
    public static IBaseCategoryDataModel findByPath(String path, IUICategory rootCategory) {
        IUICategoryItem categoryItem = null;
        StringTokenizer pathTokenizer = new StringTokenizer(path, ",");
        int pathCount = pathTokenizer.countTokens();
        for (int i = 0; i < pathCount; i++) {
            String pathItem = pathTokenizer.nextToken();
            String[] itemData = pathItem.split(":");
            try {
                if (itemData.length == 2) {
                    int itemType = Integer.parseInt(itemData[0]);
                    int itemID = Integer.parseInt(itemData[1]);

                    IMediaDB.CATEGORY_TYPE categoryType = getCategoryTypeByValue(itemType);
                    if (categoryType == null) {
                        return null;
                    }

                    if (i == 0) {
                        categoryItem = findItem(rootCategory, new MediaPathItem(categoryType, itemID));
                    } else if (categoryItem != null) {
                        categoryItem = findItem(categoryItem, new MediaPathItem(categoryType, itemID));
                    } else {
                        // An earlier lookup found nothing, so deeper segments cannot be resolved.
                        break;
                    }
                } else {
                    // A segment without exactly one colon is caught below and skipped, and the
                    // loop goes on with categoryItem unchanged.
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException ex) {
                // NumberFormatException from parseInt is also an IllegalArgumentException, so a
                // non-numeric segment is skipped the same way.
                ex.printStackTrace();
            }
        }
        return categoryItem;
    }

    /**
     * Linear scan of a root category's items for the first one with the same type and ID. An item
     * that fails to load is skipped, while a failure of the count returns null.
     */
    private static IUICategoryItem findItem(IUICategory items, MediaPathItem itemPath) {
        try {
            for (int i = 0, count = items.getCategoryItemsCount(); i < count; i++) {
                try {
                    IUICategoryItem item = items.getCategoryItem(i);
                    if (itemEquals(item, itemPath)) {
                        return item;
                    }
                } catch (MediaDBException ignored) {
                }
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same scan, but only over children of the segment's type, using the type-filtered count and
     * index, so i counts within that type.
     */
    private static IUICategoryItem findItem(IUICategoryItem items, MediaPathItem itemPath) {
        try {

            final IMediaDB.CATEGORY_TYPE itemType = itemPath.getItemType();

            for (int i = 0, count = items.getCategoryItemsCount(itemType); i < count; i++) {
                try {
                    IUICategoryItem item = items.getCategoryItem(itemType, i);
                    if (itemEquals(item, itemPath)) {
                        return item;
                    }
                } catch (MediaDBException ignored) {
                }
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a stored int back to its enum constant by comparing getValue of each constant; negative
     * or unmatched values give null.
     */
    private static IMediaDB.CATEGORY_TYPE getCategoryTypeByValue(int value) {
        IMediaDB.CATEGORY_TYPE categoryType = null;
        if (value >= 0) {
            for (IMediaDB.CATEGORY_TYPE ct : IMediaDB.CATEGORY_TYPE.values()) {
                if (ct.getValue() == value) {
                    categoryType = ct;
                    break;
                }
            }
        }
        return categoryType;
    }

    /**
     * The stored root type (default -1) picks the root category, and the two-argument overload
     * then resolves the stored path inside it. If no constant matches or ModelManager throws, the
     * first listed category is returned, or null when there are none.
     */
    public static IBaseCategoryDataModel getLastCategoryItem(PluginPreferences preferences) {
        IUICategory rootCategory = null;
        try {
            int categoryType = preferences.getInt(KEY_PREFERENCES_UI_MEDIA_PATH_ROOT_CATEGORY, -1);
            for (IMediaDB.CATEGORY_TYPE ct : IMediaDB.CATEGORY_TYPE.values()) {
                if (ct.getValue() == categoryType) {
                    rootCategory = ModelManager.getCategory(ct);
                    break;
                }
            }
        } catch (IBaseCategoryDataModel.UICategoryException e) {
            e.printStackTrace();
        }
        if (rootCategory != null) {
            IBaseCategoryDataModel categoryItem = getLastCategoryItem(preferences, rootCategory);
            return categoryItem != null ? categoryItem : rootCategory;
        }

        IUICategory[] categories = ModelManager.getCategories();
        return categories.length > 0 ? categories[0] : null;
    }

    /**
     * Builds the path root-first by prepending each ancestor, so item 3:42 under parent 1:7 gives
     * "1:7,3:42,". Every segment, the last included, ends with a comma.
     */
    public static String getPath(IUICategoryItem item) {
        StringBuilder builder = new StringBuilder();
        IUICategoryItem iterItem = item;
        while (iterItem != null) {
            builder.insert(0, iterItem.getType().getValue() + ":" + iterItem.getID() + ",");
            iterItem = iterItem.getParent();
        }
        return builder.toString();
    }

    private static String getPathPositionKey(IMediaDB.CATEGORY_TYPE categoryType) {
        return categoryType + KEY_PREFERENCES_UI_MEDIA_PATH_POSITIONS;
    }

    /**
     * Matches on enum identity of the type and on equal ID; a null on either side never matches.
     */
    public static boolean itemEquals(IUICategoryItem item, MediaPathItem find) {
        if (item != null && find != null &&
                item.getType() == find.getItemType() && item.getID() == find.getItemID()) {
            return true;
        }

        return false;
    }

    /**
     * Synchronous save that Java picks when the argument is statically an IUICategory, since it is
     * the more specific overload. It stores the root type and removes any saved path, so the next
     * restore stops at the category itself. A null model writes nothing.
     */
    public static void saveUIMediaPath(IUICategory model) {
        if (model == null)
            return;

        PluginPreferences preferences = PluginUtils.getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
        IMediaDB.CATEGORY_TYPE rootCategoryType = model.getType();
        preferences.applyInt(KEY_PREFERENCES_UI_MEDIA_PATH_ROOT_CATEGORY, rootCategoryType.getValue());
        preferences.applyRemoveKey(getPathPositionKey(rootCategoryType));
    }

    /**
     * Each call starts its own thread, so two quick saves may apply in either order. A category
     * clears the path as above, and an item stores its root category's type and its full path. Any
     * other model, null included, throws on the new thread, not in the caller.
     */
    public static void saveUIMediaPath(final IBaseCategoryDataModel model) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PluginPreferences preferences = PluginUtils.getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                IUICategoryItem categoryItem;
                IUICategory category;
                if (model instanceof IUICategory) {
                    category = (IUICategory) model;
                    categoryItem = null;
                } else if (model instanceof IUICategoryItem) {
                    categoryItem = (IUICategoryItem) model;
                    category = categoryItem.getRootCategory();
                } else {
                    throw new RuntimeException("Not supported IBaseCategoryDataModel model");
                }

                IMediaDB.CATEGORY_TYPE rootCategoryType = category.getType();
                preferences.applyInt(KEY_PREFERENCES_UI_MEDIA_PATH_ROOT_CATEGORY, rootCategoryType.getValue());

                final String key = getPathPositionKey(rootCategoryType);
                if (categoryItem != null) {
                    preferences.applyString(key, getPath(categoryItem));
                } else {
                    preferences.applyRemoveKey(key);
                }
            }
        }).start();
    }

    /**
     * A missing stored path reads as "", which findByPath resolves to null, so the root category
     * itself is returned; a null root returns null.
     */
    public static IBaseCategoryDataModel getLastCategoryItem(PluginPreferences preferences, IUICategory rootCategory) {
        if (rootCategory == null) {
            return null;
        }
        String key = getPathPositionKey(rootCategory.getType());
        String path = preferences.getString(key, "");
        IBaseCategoryDataModel categoryItem = findByPath(path, rootCategory);
        return categoryItem != null ? categoryItem : rootCategory;
    }
}
