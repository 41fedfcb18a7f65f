/*
 * Maps media-database state (a Category, a CategoryItem and its path) onto the UI browse model
 * held by ModelManager. Each lookup first picks the top-level UI category of a matching type. It
 * then walks or searches its children, comparing entries with itemEquals, which converts each UI
 * item back to a database item. MediaDBException is caught inside each search, so failures show up
 * as null or as a fallback to a wider model node.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.impl.ModelManager;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

public class UICategoryItemUtils {

  /**
   * True only when both are non-null, the UI item is a track, and the IDs match.
   */
  public static boolean equals(TrackCategoryItem mTrack, IUICategoryItem categoryItem) {
    return mTrack != null && categoryItem != null
        && categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS
        && mTrack.getID() == categoryItem.getID();
  }

  /**
   * Depth-first search: each top-level item is compared, then its folder subtree is searched
   * before moving to the next sibling. A recursive result is kept only if it matches.
   */
  private static IUICategoryItem findFolder(IUICategory category, CategoryItem itemSearch) {
    try {
      int count = category.getCategoryItemsCount();
      for (int i = 0; i < count; i++) {
        IUICategoryItem item = category.getCategoryItem(i);
        if (itemEquals(item, itemSearch)) {
          return item;
        } else {
          item = findFolder(item, itemSearch);
          if (itemEquals(item, itemSearch)) {
            return item;
          }
        }
      }

    } catch (MediaDBException e) {
      e.printStackTrace();
    }
    return null;
  }

  private static IUICategoryItem findFolder(IUICategoryItem folder, CategoryItem itemSearch) {
    try {
      // Only folder-type children are followed, since folders are what nest.
      int count = folder.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
      for (int i = 0; i < count; i++) {
        IUICategoryItem item = folder.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, i);
        if (itemEquals(item, itemSearch)) {
          return item;
        } else {
          item = findFolder(item, itemSearch);
          if (itemEquals(item, itemSearch)) {
            return item;
          }
        }
      }

    } catch (MediaDBException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the deepest UI node that matches the state. If none matches, it returns the matching
   * top category, or playing-now when no category of that type exists. Null state or null category
   * gives null.
   */
  public static IBaseCategoryDataModel findItem(IMediaControl.MediaState stateSearch) {
    if (stateSearch == null) {
      return null;
    }
    Category categorySearch = stateSearch.mCategory;
    CategoryItem itemSearch = stateSearch.mCategoryItem;
    CategoryItem[] pathSearch = stateSearch.mPathCategoryItem;

    if (categorySearch == null) {
      return null;
    }
    IUICategory category = null;
    IMediaDB.CATEGORY_TYPE type = categorySearch.getType();
    for (IUICategory cat : ModelManager.getCategories()) {
      if (cat.getType() == type) {
        category = cat;
        break;
      }
    }
    if (category == null) {
      return ModelManager.getUICategoryPlayingNow();
    }

    // Without an item or path, the category itself is the best match.
    if (itemSearch == null || pathSearch == null) {
      return category;
    }

    IUICategoryItem item = null;
    // The first path element is looked up among the category's top items, and each later element
    // among the children of the previous match that share its type. The walk stops at the first
    // miss.
    for (int i = 0; i < pathSearch.length; i++) {
      if (i == 0) {
        item = findItem(category, pathSearch[0]);
      } else {
        if (item == null) {
          break;
        }
        item = findItem(item, pathSearch[i]);
      }
    }

    if (item != null) {
      return item;
    }

    // A failed path walk in Your Music that starts at a playlist and ends on a playlist item is
    // sent to playing-now. This covers the on-the-go list, which the path lookup does not find. An
    // empty path skips this check and returns the category.
    if (category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC) {
      // On the go list
      if (pathSearch.length > 0 && pathSearch[0] != null
          && pathSearch[0].getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
          && itemSearch.getItemType() == IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST) {
        return ModelManager.getUICategoryPlayingNow();
      }
    }
    return category;
  }

  public static IUICategoryItem findItem(IUICategoryItem category, CategoryItem itemSearch) {
    if (category == null || itemSearch == null) {
      return null;
    }

    try {
      // Only children of the searched item's own type are scanned, and the first match is
      // returned.
      int count = category.getCategoryItemsCount(itemSearch.getType());
      for (int i = 0; i < count; i++) {
        IUICategoryItem item = category.getCategoryItem(itemSearch.getType(), i);
        if (itemEquals(item, itemSearch)) {
          return item;
        }
      }

    } catch (MediaDBException e) {
      e.printStackTrace();
    }
    return null;
  }

  private static IUICategoryItem findItem(IUICategory category, CategoryItem itemSearch) {
    if (category == null || itemSearch == null) {
      return null;
    }

    try {
      int count = category.getCategoryItemsCount();
      for (int i = 0; i < count; i++) {
        IUICategoryItem item = category.getCategoryItem(i);
        if (itemEquals(item, itemSearch)) {
          return item;
        }
      }

    } catch (MediaDBException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static IUICategoryItem getCategoryItemWithTrack(IUICategoryItem categoryItem,
      IMediaDB.CATEGORY_TYPE type) {

    // Only track items qualify, and any other type returns null. The track's database item
    // supplies its first related item of the requested type, such as its album, which is then
    // searched for in the UI model.
    if (categoryItem.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
      return null;
    }
    try {
      CategoryItem categoryItem0 = ModelManager.getCategoryItem(categoryItem);
      if (categoryItem0 == null) {
        return null;
      }

      CategoryItem itemSearch = categoryItem0.getCategoryItem(type, 0);

      IUICategory category = null;
      for (IUICategory cat : ModelManager.getCategories()) {
        if (cat.getType() == type) {
          category = cat;
          break;
        }
      }
      if (category == null) {
        return null;
      }

      // Folders are searched recursively because they nest. Other types are matched only against
      // the category's top-level items.
      if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
        return findFolder(category, itemSearch);
      } else {
        int count = category.getCategoryItemsCount();
        for (int i = 0; i < count; i++) {
          IUICategoryItem item = category.getCategoryItem(i);
          if (itemEquals(item, itemSearch)) {
            return item;
          }
        }

      }
    } catch (MediaDBException e) {
      // not found
    }
    return null;
  }

  public static String getMessageFromException(Throwable e) {
    // Only MediaDBException is mapped. Types not listed in the switch also give null.
    if (e == null || !(e instanceof MediaDBException)) {
      return null;
    }
    MediaDBException mediaDBException = ((MediaDBException) e);
    String res = null;

    Context context = App.get();
    switch (mediaDBException.getType()) {
      case MEDIADB_EXCEPTION_NO_ITEM_FOUND:
        res = context.getString(R.string.no_items_found);
        break;
      case MEDIADB_EXCEPTION_NETWORK_ERROR:
        res = context.getString(R.string.exception_network_error);
        break;
      case MEDIADB_EXCEPTION_NOT_LOGGED:
        res = context.getString(R.string.exception_not_logged);
        break;
      case MEDIADB_EXCEPTION_NATIVE_ERROR:
        res = context.getString(R.string.exception_local_db);
        break;
      // Plugin messages are shown as the plugin wrote them rather than as a localized string.
      case PLUGIN_CUSTOM_MESSAGE:
        res = mediaDBException.getRawMessage();
        break;
    }
    return res;
  }

  public static boolean isOnTheGoPlaylist(IUICategoryItem categoryItem) {
    // A playlist item with ID 0 is treated as the on-the-go playlist.
    return categoryItem != null && categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
        && categoryItem.getID() == 0;
  }

  public static boolean itemEquals(IUICategoryItem item0, CategoryItem item1) {
    // The UI item is converted to its database item and compared with CategoryItem.itemEquals. A
    // null search item is never equal.
    return item1 != null && item1.itemEquals(ModelManager.getCategoryItem(item0));
  }

}
