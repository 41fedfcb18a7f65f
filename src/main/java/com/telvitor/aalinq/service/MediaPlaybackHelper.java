/*
 * Keeps a playback position inside a media database tree: a root-first path of category items, the
 * current track, and the random and repeat modes. setCurrentTrack seeds the position and the track
 * list type. getNextTrack and getPrevTrack then step through the current item's tracks, and when a
 * list runs out with repeat off they move the path on through getNextCategoryItem or
 * getPrevCategoryItem. Those either walk the tree recursively or step to a flat sibling. In random
 * selection mode a stack of played track IDs both blocks repeats and serves as history. Every
 * non-private method is synchronized on the instance, so the path, stack and current track are
 * shared state guarded by that lock.
 */
package com.telvitor.aalinq.service;

import android.util.Pair;

import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

import java.util.Stack;

final class MediaPlaybackHelper {

  private static final String TAG = "MediaPlaybackHelper";

  /**
   * Values for mRandomStackDirection, which records which navigation call started a random run; it
   * is reset only while the stack holds at most one ID.
   */
  private static final int DIRECTION_BACKWARD = 2;
  private static final int DIRECTION_FORWARD = 1;

  /**
   * Every database query made here uses real-time priority.
   */
  private final IMediaDB.OPERATION_PRIORITY mDefaultOperationPriority = IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;

  /**
   * Origin, database and category are stored by setCurrentTrack; getCategory compares the origin
   * it is given with the stored one.
   */
  private IMediaControl.MEDIA_CONTROL_ORIGIN mMediaControlOrigin;
  private IMediaDB mMediaDB;
  private Category mCategory;

  /**
   * getNextTrack sets this to forward and getPrevTrack to backward. When it points the other way,
   * a call walks back through the stack instead of drawing a new random track.
   */
  private int mRandomStackDirection;

  private IMediaControl.PLAYER_MODE_RANDOM mRandomMode = IMediaControl.PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF;
  private IMediaControl.PLAYER_MODE_REPEAT mRepeatMode = IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF;

  /**
   * Replaced by setCurrentTrack with the type that MediaUtils.getTrackListInfo reports, and used
   * in every getTracks call so indices match the list the track was chosen from.
   */
  private IMediaDB.CATEGORY_RETRIEVE_TYPE mCurrentRetrieveType = IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;

  /**
   * IDs already picked in random mode, most recent on top; randomTrackIndex skips any ID found
   * here.
   */
  private Stack<Integer> mRandomStackTrackIDs;
  /**
   * Root-first path whose last element is the current category item; an empty array means no
   * position. Add and remove build new arrays, replace writes in place, and the getters hand out
   * clones.
   */
  private CategoryItem[] mMediaPath;
  private TrackCategoryItem mCurrentTrack;

  /**
   * Set by getNextTrack and getPrevTrack before any mode handling, so it changes even when the
   * step later throws.
   */
  private IMediaControl.MEDIA_CONTROL_EVENT mPrevControlNavigationEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;

  MediaPlaybackHelper() {

    mRandomStackTrackIDs = new Stack<Integer>();
    mMediaPath = new CategoryItem[0];
  }

  /**
   * Appends by copying into an array one longer, e.g. [A, B] becomes [A, B, item].
   */
  private void addLastCategoryItemIntoPath(CategoryItem item) {

    if (mMediaPath.length <= 0) {
      mMediaPath = new CategoryItem[]{item};
    } else {
      CategoryItem[] temp = new CategoryItem[mMediaPath.length + 1];
      System.arraycopy(mMediaPath, 0, temp, 0, mMediaPath.length);
      temp[temp.length - 1] = item;
      mMediaPath = temp;
    }
  }

  /**
   * Linear search for the first matching position, or -1; a -1 later fails the range check in
   * getTrackWithCurrentCategoryItem.
   */
  private static int findIndexByCategoryItemAndTrackID(int[] trackIDs, int trackID) {

    for (int i=0; i<trackIDs.length; ++i) {
      if (trackID == trackIDs[i])
        return i;
    }

    return -1;
  }

  /**
   * Same search as above, but a child missing from its parent's list is reported as NOT_SUPPORTED
   * instead of -1.
   */
  private static int getIndex(int[] retrieveItems, int categoryItemID) throws MediaDBException {

    for (int index=0; index<retrieveItems.length; ++index) {
      if (categoryItemID == retrieveItems[index])
        return index;
    }
    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
  }

  /**
   * Depth-first walk to the next item that directly holds tracks, keeping mMediaPath in step so
   * its last entry is the result. With isDown it enters the first child; otherwise it moves to the
   * next sibling, or pops and climbs with isDown false. Example: path [R, A, A2], where A2 is A's
   * last child and B follows A under R. The walk finds no children under A2, pops to [R, A], then
   * replaces A with B, giving [R, B] if B holds tracks.
   */
  private CategoryItem getNextSubCategoryItem(CategoryItem categoryItem, boolean isDown) throws MediaDBException {

    try {

      final IMediaDB.CATEGORY_TYPE categoryType = categoryItem.getType();

      if (isDown) {
        int[] retrieveItems = categoryItem.getCategoryItems(categoryType, mDefaultOperationPriority);
        if (retrieveItems.length > 0) {
          CategoryItem result = categoryItem.getCategoryItem(categoryType, retrieveItems[0]);
          // An item without tracks is still appended, so the recursive call can find its siblings
          // through the path if it also has no children.
          if (result.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) > 0) {
            addLastCategoryItemIntoPath(result);
            return result;
          } else {
            addLastCategoryItemIntoPath(result);
            return getNextSubCategoryItem(result, true);
          }
        }
      }

      final CategoryItem parentItem = categoryItem.getParent();
      // An item that is its own parent is the root; the walk wraps by descending from it again.
      if (categoryItem.getID() == parentItem.getID()) {
        return getNextSubCategoryItem(categoryItem, true);
      } else {
        int[] retrieveItems = parentItem.getCategoryItems(categoryType, mDefaultOperationPriority);
        int index = getIndex(retrieveItems, categoryItem.getID());
        // There is a next sibling only when the index is not the last one.
        if (index < (retrieveItems.length - 1)) {
          CategoryItem result = parentItem.getCategoryItem(categoryType, retrieveItems[index + 1]);
          if (result.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) > 0) {
            removedLastCategoryItemIntoPath();
            addLastCategoryItemIntoPath(result);
            return result;
          } else {
            replaceLastCategoryItemIntoPath(result);
            return getNextSubCategoryItem(result, true);
          }
        } else {
          // Climbing uses isDown false so the parent is not re-entered from its first child.
          removedLastCategoryItemIntoPath();
          return getNextSubCategoryItem(parentItem, false);
        }
      }
    } catch (final StackOverflowError e) {
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND);
    }
  }

  /**
   * Mirror of getNextSubCategoryItem: it enters the last child, steps to the previous sibling
   * while the index is above 0, and otherwise pops and climbs.
   */
  private CategoryItem getPrevSubCategoryItem(CategoryItem categoryItem, boolean isDown) throws MediaDBException {

    try {

      final IMediaDB.CATEGORY_TYPE categoryType = categoryItem.getType();

      if (isDown) {
        int[] retrieveItems = categoryItem.getCategoryItems(categoryType, mDefaultOperationPriority);
        if (retrieveItems.length > 0) {
          CategoryItem result = categoryItem.getCategoryItem(categoryType, retrieveItems[retrieveItems.length - 1]);
          if (result.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) > 0) {
            addLastCategoryItemIntoPath(result);
            return result;
          } else {
            addLastCategoryItemIntoPath(result);
            return getPrevSubCategoryItem(result, true);
          }
        }
      }

      CategoryItem parentItem = categoryItem.getParent();
      if (categoryItem.getID() == parentItem.getID()) {
        return getPrevSubCategoryItem(categoryItem, true);
      } else {
        int[] retrieveItems = parentItem.getCategoryItems(categoryType, mDefaultOperationPriority);
        int index = getIndex(retrieveItems, categoryItem.getID());
        if (index > 0) {
          CategoryItem result = parentItem.getCategoryItem(categoryType, retrieveItems[index - 1]);
          if (result.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) > 0) {
            removedLastCategoryItemIntoPath();
            addLastCategoryItemIntoPath(result);
            return result;
          } else {
            replaceLastCategoryItemIntoPath(result);
            return getPrevSubCategoryItem(result, true);
          }
        } else {
          removedLastCategoryItemIntoPath();
          return getPrevSubCategoryItem(parentItem, false);
        }
      }
    } catch (final StackOverflowError e) {
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND);
    }
  }

  /**
   * The trackID argument is used as an index into trackIDs. The method sets mCurrentTrack as a
   * side effect, and throws INVALID when there is no current item or the index is out of range,
   * including the -1 from the search helpers.
   */
  private TrackCategoryItem getTrackWithCurrentCategoryItem(int[] trackIDs, int trackID) throws MediaDBException {

    final CategoryItem categoryItem = getCurrentCategoryItem();
    if (categoryItem != null && (trackID >= 0 && trackID < trackIDs.length)) {
      mCurrentTrack = categoryItem.getTrack(trackIDs[trackID]);
      return mCurrentTrack;
    } else
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
  }

  /**
   * True only when parentItem is a strict ancestor of childItem; database errors are printed and
   * yield false.
   */
  private static boolean hasChildren(CategoryItem parentItem, CategoryItem childItem) {

    try {

      final int parentID = parentItem.getID();
      CategoryItem parentOfChild = childItem.getParent();
      CategoryItem prevItem = childItem;
      // Walk up until the root (invalid ID or an item that is its own parent)
      while (parentOfChild.getID() != -1 && parentOfChild.getID() != prevItem.getID()) {
        if (parentOfChild.getID() == parentID)
          return true;
        prevItem = parentOfChild;
        parentOfChild = parentOfChild.getParent();
      }

    } catch (MediaDBException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * True when the item's own type is among the categories it contains, meaning it can hold
   * children of its own type. This picks the recursive tree walk over the flat sibling step;
   * errors yield false.
   */
  private static boolean isSubType(CategoryItem categoryItem) {

    try {
      final IMediaDB.CATEGORY_TYPE categoryType = categoryItem.getType();
      for (Category curCategory : categoryItem.getCategories()) {
        if (categoryType == curCategory.getType())
          return true;
      }
    } catch (MediaDBException e) {
    }
    return false;
  }

  /**
   * Called once a track index passes the end of the list, before deciding whether to move to
   * another item.
   */
  private void loadMoreTracks(CategoryItem categoryItem) throws MediaDBException {

    try {
      categoryItem.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    } catch (MediaDBException e) {
      // Only a missing cache is reported; other errors are ignored
      if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA) {
        throw e;
      }
    }

  }

  /**
   * Starts at a random index and scans circularly for the first ID not on the stack, then pushes
   * it. Example: tracks [7, 8, 9], stack [8], start 1: 8 is skipped, 9 is pushed, and 2 is
   * returned. Returns -1 for an empty list or when every ID is already on the stack.
   */
  private int randomTrackIndex(int[] tracks) {
    if (tracks.length == 0)
      return -1;
    int index = (int) (Math.random() * tracks.length);
    int i = 0;
    do {
      int trackID = tracks[index];
      if (mRandomStackTrackIDs.search(trackID) < 0) {
        mRandomStackTrackIDs.push(trackID);
        return index;
      }
      index = (index + 1) % tracks.length;
      i++;
    } while (i < tracks.length);
    return -1;
  }

  /**
   * Drops the last path entry; an empty path stays empty.
   */
  private void removedLastCategoryItemIntoPath() {

    if (mMediaPath.length <= 0) {
      mMediaPath = new CategoryItem[0];
    } else {
      CategoryItem[] temp = new CategoryItem[mMediaPath.length - 1];
      System.arraycopy(mMediaPath, 0, temp, 0, temp.length);
      mMediaPath = temp;
    }
  }

  /**
   * On an empty path this starts a one-element path instead of replacing.
   */
  private void replaceLastCategoryItemIntoPath(CategoryItem item) {

    if (mMediaPath.length <= 0) {
      mMediaPath = new CategoryItem[]{item};
    } else {
      mMediaPath[mMediaPath.length - 1] = item;
    }
  }

  /**
   * Clears the position, history and modes, but keeps the origin, database, category, retrieve
   * type and random direction.
   */
  synchronized void close() {
    mCurrentTrack = null;
    mMediaPath = new CategoryItem[0];
    mRandomStackTrackIDs.clear();
    mRandomMode = IMediaControl.PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF;
    mRepeatMode = IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF;
  }

  /**
   * For the stored origin it returns the stored category. For another origin it asks the database
   * for that origin's category of the same type. It returns null when nothing is set or the lookup
   * fails.
   */
  synchronized Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin) {

    if (origin == mMediaControlOrigin) {
      return mCategory;
    } else {

      final IMediaDB mediaDB = mMediaDB;
      final Category category = mCategory;

      if (mediaDB != null && category != null) {
        try {
          return mediaDB.getCategory(origin, category.getType());
        } catch (MediaDBException e) {
          e.printStackTrace();
        }
      }

    }

    return null;
  }

  synchronized IMediaDB.CATEGORY_TYPE getCategoryType(IMediaControl.MEDIA_CONTROL_ORIGIN origin) {

    final Category category = getCategory(origin);
    return category != null ? category.getType() : null;
  }

  synchronized CategoryItem getCurrentCategoryItem() {
    if (mMediaPath.length > 0)
      return mMediaPath[mMediaPath.length - 1];
    return null;
  }

  synchronized int getCurrentCategoryItemCountTracks() throws MediaDBException {

    CategoryItem category = getCurrentCategoryItem();
    if (category != null)
      return category.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
    else
      return 0;
  }

  synchronized TrackCategoryItem getCurrentTrack() {
    return mCurrentTrack;
  }

  /**
   * Returns a copy of the updated path. A nested item uses the tree walk and ignores the category.
   * Otherwise the last path entry is replaced by the item after it in the category's list.
   * Example: items [4, 5, 6] with current 5 moves to 6, while current 6 or an ID not in the list
   * throws NOT_FOUND.
   */
  synchronized CategoryItem[] getNextCategoryItem(Category category) throws MediaDBException {

    CategoryItem currentCategoryItem = getCurrentCategoryItem();
    if (currentCategoryItem == null)
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

    if (isSubType(currentCategoryItem)) {
      getNextSubCategoryItem(currentCategoryItem, true);
      return mMediaPath.clone();
    }

    if (category == null)
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    else {
      int[] categoryItems = category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
      final int currentID = currentCategoryItem.getID();
      for (int i = 0; i < categoryItems.length; i++) {
        if (currentID == categoryItems[i] && i < (categoryItems.length - 1)) {
          replaceLastCategoryItemIntoPath(category.getItem(categoryItems[i + 1]));
          return mMediaPath.clone();
        }
      }
    }

    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
  }

  /**
   * Finds the current track's index in the current item's list, then picks the next index by
   * repeat and random mode. Moving to another item goes through getNextCategoryItem, whose
   * exceptions propagate.
   */
  synchronized TrackCategoryItem getNextTrack(Category category) throws MediaDBException {

    final CategoryItem categoryItem = getCurrentCategoryItem();
    if (categoryItem == null)
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

    int currentTrackID = -1;
    if (mCurrentTrack != null) {
      currentTrackID = mCurrentTrack.getID();
    }

    int trackIndex = 0;
    int[] tracks = categoryItem.getTracks(mCurrentRetrieveType, mDefaultOperationPriority);
    if (currentTrackID != -1) {
      // An unknown track leaves the index past the end of the list
      trackIndex = tracks.length;
      for (int i = 0; i < tracks.length; i++) {
        if (currentTrackID == tracks[i]) {
          trackIndex = i;
          break;
        }
      }
    }

    mPrevControlNavigationEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK;

    // Repeat single returns the same index; a current track missing from the list gives an index
    // equal to the length, which throws.
    if (mRepeatMode == IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SINGLE)
      return getTrackWithCurrentCategoryItem(tracks, trackIndex);

    switch (mRandomMode) {
      case PLAYER_MODE_RANDOM_OFF: {
        // Example: with 3 tracks and index 2, the result is 3, which is not below 3, so the list
        // is exhausted. With repeat off the next item's list starts at 0; otherwise the same list
        // wraps to 0.
        trackIndex = (trackIndex + 1);
        if (trackIndex >= tracks.length) {
          loadMoreTracks(categoryItem);
          if (mRepeatMode == IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF) {
            getNextCategoryItem(category);
            tracks = getCurrentCategoryItem().getTracks(mCurrentRetrieveType, mDefaultOperationPriority);
          }
          trackIndex = 0;
        }
        break;
      }
      case PLAYER_MODE_RANDOM_SELECTION: {
        // With at most one ID in history there is nothing to walk back through, so the run counts
        // as forward.
        if (mRandomStackTrackIDs.size() <= 1)
          mRandomStackDirection = DIRECTION_FORWARD;

        if (mRandomStackDirection == DIRECTION_FORWARD) {
          trackIndex = randomTrackIndex(tracks);
          // When every track has been drawn, repeat off moves to the next item and keeps the
          // history, while repeat on clears it and draws again from the same list.
          if (trackIndex < 0) {
            loadMoreTracks(categoryItem);
            if (mRepeatMode == IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF) {
              getNextCategoryItem(category);
              tracks = getCurrentCategoryItem().getTracks(mCurrentRetrieveType, mDefaultOperationPriority);
            } else
              mRandomStackTrackIDs.clear();
            trackIndex = randomTrackIndex(tracks);
          }
        } else {
          // Drops the current track from the top so the peek below yields the track played before
          // it; an ID missing from this item's list gives index -1 and an exception.
          if (mRandomStackTrackIDs.peek() == mCurrentTrack.getID())
            mRandomStackTrackIDs.pop();
          final int newTrackID = mRandomStackTrackIDs.peek();
          final int[] categoryItemTrackIDs = categoryItem.getTracks(mCurrentRetrieveType, mDefaultOperationPriority);
          trackIndex = findIndexByCategoryItemAndTrackID(categoryItemTrackIDs, newTrackID);
        }
        break;
      }
    }

    return getTrackWithCurrentCategoryItem(tracks, trackIndex);
  }

  /**
   * Cloned so callers cannot change the stored array, though the items themselves are shared.
   */
  synchronized CategoryItem[] getPathCategoryItems() {
    return mMediaPath.clone();
  }

  /**
   * Bit 3 marks random and bit 4 marks repeat; both on gives 8 | 16 = 24.
   */
  synchronized int getPlayerModeFlags() {
    int flags = 0;
    if (mRandomMode != IMediaControl.PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF)
      flags |= 1 << 3;
    if (mRepeatMode != IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF)
      flags |= 1 << 4;
    return flags;
  }

  /**
   * Mirror of getNextCategoryItem using the item before the current one; the first item, or an ID
   * not in the list, throws NOT_FOUND.
   */
  synchronized CategoryItem[] getPrevCategoryItem(Category category) throws MediaDBException {

    CategoryItem currentCategoryItem = getCurrentCategoryItem();
    if (currentCategoryItem == null)
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

    if (isSubType(currentCategoryItem)) {
      getPrevSubCategoryItem(currentCategoryItem, true);
      return mMediaPath.clone();
    }

    if (category == null)
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    else {
      int[] categoryItems = category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
      final int currentID = currentCategoryItem.getID();
      for (int i = 0; i < categoryItems.length; i++) {
        if (currentID == categoryItems[i] && i > 0) {
          replaceLastCategoryItemIntoPath(category.getItem(categoryItems[i - 1]));
          return mMediaPath.clone();
        }
      }
    }

    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
  }

  synchronized IMediaControl.MEDIA_CONTROL_EVENT getPrevControlNavigationEvent() {
    return mPrevControlNavigationEvent;
  }

  /**
   * Mirror of getNextTrack, but it steps backwards and does not ask for more tracks.
   */
  synchronized TrackCategoryItem getPrevTrack(Category category) throws MediaDBException {

    CategoryItem categoryItem = getCurrentCategoryItem();

    if (categoryItem == null)
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

    int currentTrackID = -1;
    if (mCurrentTrack != null) {
      currentTrackID = mCurrentTrack.getID();
    }

    int trackIndex = 0;
    int[] tracks = categoryItem.getTracks(mCurrentRetrieveType, mDefaultOperationPriority);
    if (currentTrackID != -1) {
      // An unknown track leaves the index past the end of the list
      trackIndex = tracks.length;
      for (int i = 0; i < tracks.length; i++) {
        if (currentTrackID == tracks[i]) {
          trackIndex = i;
          break;
        }
      }
    }

    mPrevControlNavigationEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK;

    if (mRepeatMode == IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SINGLE)
      return getTrackWithCurrentCategoryItem(tracks, trackIndex);

    switch (mRandomMode) {
      case PLAYER_MODE_RANDOM_OFF: {
        // Example: index 0 gives -1. With repeat off the previous item's last track is chosen;
        // otherwise the same list wraps to its last index.
        trackIndex = (trackIndex - 1);
        if (trackIndex < 0) {
          if (mRepeatMode == IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF) {
            getPrevCategoryItem(category);
            tracks = getCurrentCategoryItem().getTracks(mCurrentRetrieveType, mDefaultOperationPriority);
          }
          trackIndex = tracks.length - 1;
        }
        break;
      }
      case PLAYER_MODE_RANDOM_SELECTION: {
        // With no history the run counts as backward, so this call draws a random track rather
        // than walking the stack.
        if (mRandomStackTrackIDs.size() <= 1)
          mRandomStackDirection = DIRECTION_BACKWARD;

        if (mRandomStackDirection == DIRECTION_BACKWARD) {
          trackIndex = randomTrackIndex(tracks);
          if (trackIndex < 0) {
            if (mRepeatMode == IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF) {
              getPrevCategoryItem(category);
              tracks = getCurrentCategoryItem().getTracks(mCurrentRetrieveType, mDefaultOperationPriority);
              trackIndex = randomTrackIndex(tracks);
            } else {
              mRandomStackTrackIDs.clear();
              trackIndex = randomTrackIndex(tracks);
            }
          }
        } else {
          if (mRandomStackTrackIDs.peek() == mCurrentTrack.getID())
            mRandomStackTrackIDs.pop();
          final int newTrackID = mRandomStackTrackIDs.peek();
          final int[] categoryItemTrackIDs = categoryItem.getTracks(mCurrentRetrieveType, mDefaultOperationPriority);
          trackIndex = findIndexByCategoryItemAndTrackID(categoryItemTrackIDs, newTrackID);
        }
      }

    }

    return getTrackWithCurrentCategoryItem(tracks, trackIndex);
  }

  /**
   * Returns a copy, so callers can save the history without changing it.
   */
  synchronized Stack<Integer> getRandomStack() {
    Stack<Integer> stack = new Stack<Integer>();
    stack.addAll(mRandomStackTrackIDs);
    return stack;
  }

  /**
   * Returns 0 when there is no item or track, when the track is not in the list, or on a database
   * error, so 0 alone does not prove the first track is playing.
   */
  synchronized int getTrackIndex() {
    try {
      CategoryItem categoryItem = getCurrentCategoryItem();
      if (categoryItem == null || mCurrentTrack == null)
        return 0;

      int[] tracks = categoryItem.getTracks(mCurrentRetrieveType, mDefaultOperationPriority);
      final int trackID = mCurrentTrack.getID();

      for (int i = 0; i < tracks.length; i++) {
        if (trackID == tracks[i])
          return i;
      }
    } catch (MediaDBException e) {
      return 0;
    }
    return 0;
  }

  /**
   * Reports 0 whenever no track is set, even if the current item has tracks.
   */
  synchronized int getTracksCountForCurrentCategoryItem() {
    try {
      CategoryItem categoryItem = getCurrentCategoryItem();
      if (categoryItem == null || mCurrentTrack == null)
        return 0;

      return categoryItem.getTracks(mCurrentRetrieveType, mDefaultOperationPriority).length;
    } catch (MediaDBException e) {
      return 0;
    }
  }

  synchronized void init() {
  }

  /**
   * All checks and the track lookup run before any field is written, so a failure leaves the
   * earlier position untouched. The last path entry must be non-null and trackIndex must fall
   * inside the track list; e.g. 5 tracks with index 7 throws with " array.length= 5, index= 7". A
   * successful call clears the random history.
   */
  synchronized void setCurrentTrack(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaDB mediaDB, Category category,
                                    CategoryItem[] path, int trackIndex, CategoryItem parentCategory) throws MediaDBException {

    CategoryItem categoryItem = null;
    if (path.length > 0)
      categoryItem = path[path.length - 1];

    if (categoryItem == null)
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);

    final Pair<IMediaDB.CATEGORY_RETRIEVE_TYPE, int[]> trackListInfo = MediaUtils.getTrackListInfo(categoryItem, mDefaultOperationPriority);
    final int[] tracks = trackListInfo.second;
    mCurrentRetrieveType = trackListInfo.first;

    if (trackIndex < 0 || tracks == null || trackIndex >= tracks.length) {
      String param = tracks != null ? String.valueOf(tracks.length) : "NULL";
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID, " array.length= " + param + ", index= " + trackIndex);
    }

    TrackCategoryItem track = categoryItem.getTrack(tracks[trackIndex]);

    mMediaControlOrigin = origin;
    mMediaDB = mediaDB;
    mCategory = category;

    mCurrentTrack = track;
    mRandomStackTrackIDs.clear();
    mMediaPath = path.clone();
    try {
      // Playlist items do not pass their track list to parentCategory, and a failure to set it
      // does not undo the new position.
      if (parentCategory != null && categoryItem.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
        parentCategory.setTracks(tracks);
    } catch (MediaDBException e) {
      // do nothing
    }
  }

  /**
   * With repeat off the history is cleared. The current track is then pushed if it is absent, so
   * the next random draw will not pick it again.
   */
  synchronized void setRandomMode(IMediaControl.PLAYER_MODE_RANDOM PlayerModeRandom) {
    mRandomMode = PlayerModeRandom;
    if (mRepeatMode == IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF)
      mRandomStackTrackIDs.clear();
    if (mCurrentTrack != null) {
      final int currentTrackID = mCurrentTrack.getID();
      if (mRandomStackTrackIDs.search(currentTrackID) < 0)
        mRandomStackTrackIDs.push(currentTrackID);
    }
  }

  /**
   * Stores the given stack as the live history; together with getRandomStack it lets callers save
   * and restore random history.
   */
  synchronized void setRandomStack(Stack<Integer> stack) {
    mRandomStackTrackIDs = stack;
  }

  /**
   * Only stores the mode, leaving the stack alone; it takes effect on the next navigation call.
   */
  synchronized void setRepeatMode(IMediaControl.PLAYER_MODE_REPEAT repeat) {
    mRepeatMode = repeat;
  }
}
