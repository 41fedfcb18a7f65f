/*
 * Feeds an Android list or grid with media-database entries: a ".." back row when the view is
 * below its root, then category item IDs from mModel, then track IDs from mModelTracks. loadData
 * either fills both arrays at once through setData, or clears them and starts a LoadAndShowItems
 * background task; addItems and addTracks append to them. getItem turns a position into a
 * CategoryItem on demand, from mAdapterCategory at top level or from mCurrentItem below it, and
 * asking for the last row triggers a track refresh or a load-more request. getView binds that item
 * to a reused ViewHolder row and marks it as playing from the cached media state. Scroll events go
 * to an IChangePosition listener, and errors and empty results go to IAdapterListener.
 */
package com.telvitor.dashlinq.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.bg.AbsBGTask;
import com.telvitor.dashlinq.bg.LoadAndShowItems;
import com.telvitor.dashlinq.ui.model.ViewHolder;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.dashlinq.utils.DataInfoUtils;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.media.MediaPathItem;
import com.telvitor.utils.ArrayUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL;
import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;

@SuppressWarnings({"unused", "WeakerAccess"})
public class UniversalListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

  // Rows taken by the ".." entry at position 0; it is counted only while isRootItem() is false.
  private final static int BACK_ROW = 1;
  private final String mTag;
  private CategoryItem mRootItem = null;
  private MediaPath mMediaPath;
  private CategoryItem mCurrentItem = null;
  private boolean mShowAsFolders = false;
  // Category IDs come first and track IDs after them. A data position p (back row already removed)
  // is a category when p < mModel.length, otherwise index p - mModel.length in mModelTracks; with
  // 3 categories and 5 tracks, p = 4 is track index 1.
  private int[] mModel = new int[0];
  private int[] mModelTracks = new int[0];
  private Context mContext = null;
  private LayoutInflater mInflater = null;
  private int mRowViewResourceId = 0;
  private int mFirstVisibleItem = 0;
  // Last position passed to getView; reset to MAX_VALUE by notifyDataSetChanged so the grid
  // position-0 check in getView cannot match a position from before the change.
  private int mLastPosition = Integer.MAX_VALUE;
  private IChangePosition mPositionListener;
  // Row last bound at position 0 in grid display, compared in getView to skip binding the same row
  // twice in a row.
  private View mLastView = null;
  private LoadAndShowItems mLoadAndShowItems;
  @NonNull
  private IMediaDB.CATEGORY_RETRIEVE_TYPE mCurrentRetrieveType = CATEGORY_RETRIEVE_TYPE_LEAF;
  @Nullable
  private IAdapterListener mListener;
  private IMediaControl.MediaState mMediaState;
  private CATEGORY_TYPE mCategoryType;
  private CategoryItem mParentCategoryItem = null;
  private boolean mIsLandscape;

  @Nullable
  private Category mAdapterCategory;

  // The category type is resolved from the menu path first, because mTag and reInit both read
  // mCategoryType.
  public UniversalListAdapter(Context context, int dataItemId, @NonNull MediaPath menuMediaPath) {
    mContext = context;
    mRowViewResourceId = dataItemId;
    mMediaPath = menuMediaPath;
    mCategoryType = MediaPathUtils.getCategoryType(mMediaPath, StreamServiceConnection.get().getMediaDB());
    mTag = "Adapter " + mCategoryType.toString();
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    reInit();
    mIsLandscape = Utils.isLandscape(context);
  }

  // Takes a data position with the back row already removed; positions past mModel fall through to
  // the track array.
  private int getCategoryItemIDByPosition(int position) throws MediaDBException {
    if (isCategoryItem(position)) {
      return mModel[position];
    } else {
      return getTrackIDByPosition(position);
    }
  }

  // Picks the child IDs of categoryItem to list. Stations list folders. Genres-and-moods list
  // remote playlists when the item has a parent with a different ID; otherwise they list folders
  // and clear mRootItem, mCurrentItem and mShowAsFolders, so isRootItem() becomes true. Every
  // other type lists leaf children of categoryType. Throws INPUT_PARAMETER_IS_INVALID on a null
  // item.
  private int[] getCategoryItemsIsNotEmpty(CategoryItem categoryItem, CATEGORY_TYPE categoryType) throws MediaDBException {
    if (categoryItem == null) {
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
    }

    int[] categoryItems;
    if (categoryType == CATEGORY_TYPE_STATIONS) {
      categoryItems = categoryItem.getCategoryItems(CATEGORY_TYPE_FOLDERS, OPERATION_PRIORITY_REAL_TIME);
    } else if (categoryType == CATEGORY_TYPE_GENRES_AND_MOODS) {
      CategoryItem parent = null;
      try {
        // A failing getParent counts as having no parent, so the folder branch is taken.
        parent = categoryItem.getParent();
      } catch (MediaDBException ignored) {
      }
      if (parent != null && parent.getID() != categoryItem.getID()) {
        categoryItems = categoryItem.getCategoryItems(CATEGORY_TYPE_REMOTE_PLAYLISTS, OPERATION_PRIORITY_REAL_TIME);
      } else {
        categoryItems = categoryItem.getCategoryItems(CATEGORY_TYPE_FOLDERS, OPERATION_PRIORITY_REAL_TIME);
        mRootItem = null;
        mCurrentItem = null;
        mShowAsFolders = false;
      }

    } else {
      categoryItems = categoryItem.getCategoryItems(categoryType, null, CATEGORY_RETRIEVE_TYPE_LEAF, null, OPERATION_PRIORITY_REAL_TIME);
    }
    // In folder mode only, each child is looked up and kept when it holds at least one track at
    // any depth; children whose lookup throws are logged and dropped. This costs one database
    // lookup per child.
    if (categoryType != CATEGORY_TYPE_STATIONS && categoryType != CATEGORY_TYPE_GENRES_AND_MOODS && mShowAsFolders) {
      List<Integer> foldersAndDeleteEmpty = new ArrayList<>();
      for (int categoryID : categoryItems) {
        boolean isEmpty;
        try {
          isEmpty = categoryItem.getCategoryItem(categoryType, categoryID).getCategoryItemsCount(CATEGORY_TYPE_TRACKS, CATEGORY_RETRIEVE_TYPE_ALL) == 0;
        } catch (MediaDBException e) {
          // items that can't be read are skipped
          isEmpty = true;
          Logger.e(mTag, e.getMessage(), e);
        }
        if (!isEmpty) {
          foldersAndDeleteEmpty.add(categoryID);
        }
      }
      categoryItems = ArrayUtils.toIntArray(foldersAndDeleteEmpty);
    }
    return categoryItems;
  }

  // Calls getTracks first and discards the result and any error. It then tests the child counts in
  // a fixed priority order and returns the first type with a nonzero count. When no type matches,
  // it returns SONGS whether or not tracks exist.
  public static CATEGORY_TYPE getInnerCategoryType(@NonNull CategoryItem categoryItem, @NonNull OPERATION_PRIORITY priority) {
    try {
      categoryItem.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, priority);
    } catch (MediaDBException ignored) {
    }
    if (getCount(categoryItem, CATEGORY_TYPE_YOUR_MUSIC_SONGS) != 0) {
      return CATEGORY_TYPE_YOUR_MUSIC_SONGS;
    } else if (getCount(categoryItem, CATEGORY_TYPE_YOUR_MUSIC) != 0) {
      return CATEGORY_TYPE_YOUR_MUSIC;
    } else if (getCount(categoryItem, CATEGORY_TYPE_ALBUMS) != 0) {
      return CATEGORY_TYPE_ALBUMS;
    } else if (getCount(categoryItem, CATEGORY_TYPE_REMOTE_ALBUMS) != 0) {
      return CATEGORY_TYPE_REMOTE_ALBUMS;
    } else if (getCount(categoryItem, CATEGORY_TYPE_ARTISTS) != 0) {
      return CATEGORY_TYPE_ARTISTS;
    } else if (getCount(categoryItem, CATEGORY_TYPE_PLAYLISTS) != 0) {
      return CATEGORY_TYPE_PLAYLISTS;
    } else if (getCount(categoryItem, CATEGORY_TYPE_REMOTE_PLAYLISTS) != 0) {
      return CATEGORY_TYPE_REMOTE_PLAYLISTS;
    } else if (getCount(categoryItem, CATEGORY_TYPE_FOLDERS) != 0) {
      return CATEGORY_TYPE_FOLDERS;
    } else if (getCount(categoryItem, CATEGORY_TYPE_GENRES) != 0) {
      return CATEGORY_TYPE_GENRES;
    } else if (getCount(categoryItem, CATEGORY_TYPE_TRACKS) > 0) {
      return CATEGORY_TYPE_SONGS;
    } else {
      return CATEGORY_TYPE_SONGS;
    }
  }

  // The count of one child type; 0 while it is not known.
  private static int getCount(@NonNull CategoryItem categoryItem, CATEGORY_TYPE type) {
    try {
      int count = categoryItem.getCategoryItemsCount(type);
      return count == IMediaDB.INVALID_COUNT ? 0 : count;
    } catch (MediaDBException e) {
      return 0;
    }
  }

  // Resolves a data position in one of three ways. At top level (no current item), a SONGS
  // category takes the track from its first item, and any other category takes the item by ID.
  // Below a current item, a category position is resolved through the inner type, which is
  // recomputed on every call. Any other position is a track of the current item.
  private CategoryItem getItemOrTrack(int position) throws MediaDBException {
    CategoryItem categoryItem;
    if (mCurrentItem == null) {
      if (mAdapterCategory == null) {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
      }
      if (mAdapterCategory.getType() == CATEGORY_TYPE_SONGS) {
        categoryItem = mAdapterCategory.getItem(0).getTrack(getCategoryItemIDByPosition(position));
      } else {
        categoryItem = mAdapterCategory.getItem(getCategoryItemIDByPosition(position));
      }
    } else if (isCategoryItem(position)) {
      CATEGORY_TYPE innerType = getInnerCategoryType(mCurrentItem, OPERATION_PRIORITY_REAL_TIME);
      int categoryItemIDByPosition = getCategoryItemIDByPosition(position);
      switch (innerType) {
        case CATEGORY_TYPE_SONGS:
        case CATEGORY_TYPE_TRACKS:
          categoryItem = mCurrentItem.getTrack(categoryItemIDByPosition);
          break;
        default:
          categoryItem = mCurrentItem.getCategoryItem(innerType, categoryItemIDByPosition);
          break;
      }
    } else {
      categoryItem = mCurrentItem.getTrack(getTrackIDByPosition(position));
    }
    return categoryItem;
  }

  @NonNull
  private IMediaControl.MediaState getMediaState() {
    // Fetched lazily once; notifyDataSetChanged refreshes it and setMediaState replaces it.
    if (mMediaState == null) {
      mMediaState = StreamServiceConnection.get().getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
    }
    return mMediaState;
  }

  private int getTrackIDByPosition(int position) throws MediaDBException {
    // Shifts past the category IDs and throws INVALID_ID outside the track range; with 2
    // categories and 3 tracks, position 5 maps to index 3 and throws.
    position -= mModel.length;
    if (position < 0 || position >= mModelTracks.length) {
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
    }
    return mModelTracks[position];
  }

  private boolean isCategoryItem(int position) {
    return position < mModel.length;
  }

  private boolean isTrackItem(int position) {
    // Has no lower bound, so any position below mModel.length + mModelTracks.length passes;
    // getItemId tests isCategoryItem first.
    return (position - mModel.length) < mModelTracks.length;
  }

  private void loadMore() {
    if (mListener != null) {
      mListener.onLoadingMore();
    }
  }

  // Reports SONGS as TRACKS when the current item is itself not a songs item, and does nothing
  // without a listener.
  private void onError(MediaDBException e) {
    if (mListener != null) {
      CATEGORY_TYPE type = mCategoryType;
      if (type == CATEGORY_TYPE_SONGS && mCurrentItem != null && mCurrentItem.getType() != CATEGORY_TYPE_SONGS) {
        type = CATEGORY_TYPE_TRACKS;
      }
      mListener.onError(e, type);
    }
  }

  private void setNoItemFoundTextIfNeed() {
    // Fires only when both arrays are empty. Because clean() empties both arrays and then calls
    // this, each clean() reports NO_ITEM_FOUND to a set listener.
    if (mModel != null && mModel.length == 0 && mModelTracks != null && mModelTracks.length == 0) {
      onError(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND));
    }
  }

  // If parent is already in the media path, calls removeAllElementWithIndex with its index and
  // reloads mAdapterCategory; otherwise appends parent to the path. A null parent leaves the path
  // unchanged.
  private void updateMediaPath(@Nullable CategoryItem parent) {
    if (parent != null) {
      MediaPathItem[] pathItems = mMediaPath.getPathItems();
      int index = -1;
      for (int i = 0; i < pathItems.length; i++) {
        if (MediaPathUtils.itemEquals(parent, pathItems[i])) {
          index = i;
          break;
        }
      }
      if (index < 0) {
        mMediaPath.add(parent);
      } else {
        mMediaPath.removeAllElementWithIndex(index);
        reInit();
      }
    }
  }

  public void addItems(int[] items) {
    // Appends to the existing IDs rather than replacing them, then redraws.
    mModel = ArrayUtils.addIntArray(mModel, items);
    notifyDataSetChanged();
  }

  public void addTracks(int[] trackIDs) {
    mModelTracks = ArrayUtils.addIntArray(mModelTracks, trackIDs);
    notifyDataSetChanged();
  }

  public void clean() {
    mModel = new int[0];
    mModelTracks = new int[0];
    mFirstVisibleItem = 0;
    setNoItemFoundTextIfNeed();
  }

  public void cleanAll() {
    clean();
    mRootItem = null;
    mCurrentItem = null;
  }

  /**
   * Return position of trackId in list data
   *
   * @param trackId track ID
   * @return index of trackId in list data or -1 if track not present
   */
  public int findPositionTrackForTrackID(int trackId) {
    // Scans mModel, not mModelTracks, and returns an index that has no back-row offset.
    for (int i = 0; i < mModel.length; i++) {
      if (mModel[i] == trackId) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int getCount() {
    // For example, below the root with 2 categories and 3 tracks this returns 1 + 2 + 3 = 6.
    int backRow = isRootItem() ? 0 : BACK_ROW;
    return backRow + mModel.length + mModelTracks.length;
  }

  public CategoryItem getCurrentItem() {
    return mCurrentItem;
  }

  @Override
  @Nullable
  public CategoryItem getItem(int position) {
    //noinspection ConstantConditions
    if (!isRootItem() && position == 0) {
      return null;
    }
    if (!isRootItem()) {
      position = position - 1;
    }
    CategoryItem categoryItem = null;
    // True only for the last data row. The current item's leaf tracks are fetched again, and a
    // changed length replaces mModelTracks through addTracks, which redraws. Otherwise, or with no
    // current item, loadMore asks the listener for more. With a count of 6 below the root, this is
    // data position 4.
    if (position == getCount() - (isRootItem() ? 0 : BACK_ROW) - 1) {
      boolean isChanged = false;
      int[] categoryItems = null;
      try {
        if (mCurrentItem != null) {
          categoryItems = mCurrentItem.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
          if (categoryItems.length != mModelTracks.length) {
            mModelTracks = new int[0];
            addTracks(categoryItems);
            isChanged = true;
          }
        }
      } catch (MediaDBException ignored) {
      }

      if (!isChanged) {
        loadMore();
      }
    }
    try {
      // Database failures are only logged, so callers get null; getView then returns such a row
      // without binding it.
      categoryItem = getItemOrTrack(position);
    } catch (MediaDBException e) {
      Logger.w(e.getMessage() + " adapterCategory= " + mCategoryType);
    }
    return categoryItem;
  }

  @Override
  public long getItemId(int position) {
    boolean rootItem = isRootItem();
    try {
      if (!rootItem && position > 0) {
        position = position - 1;
      }
      if (isCategoryItem(position)) {
        return getCategoryItemIDByPosition(position);
      } else if (isTrackItem(position)) {
        return getTrackIDByPosition(position);
      }
    } catch (MediaDBException ignored) {
    }
    return -1;
  }

  public MediaPath getMediaPath() {
    return mMediaPath.clone();
  }

  // Returns the index in mModel of the category holding the track, without a back-row offset.
  // Album and artist adapters compare each ID with the track's first album or artist. Other
  // adapters load each category's leaf tracks and search them, skipping categories that fail to
  // load. Returns -1 when nothing matches.
  public int getPositionCategoryItemByTrack(@Nullable TrackCategoryItem track) throws MediaDBException {
    if (mModel == null || track == null) {
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
    }
    int trackID = track.getID();
    if (trackID == -1) {
      throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
    }
    int needCategoryID = -1;
    if (mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
      needCategoryID = track.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).getID();
    } else if (mCategoryType == CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
      needCategoryID = track.getCategoryItem(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0).getID();
    }
    for (int i = 0; i < mModel.length; i++) {
      int categoryItemID = mModel[i];
      if (needCategoryID != -1) {
        if (categoryItemID == needCategoryID) {
          return i;
        }
      } else {
        try {
          CategoryItem categoryItem = mCurrentItem == null ? getItemOrTrack(i) : mCurrentItem.getCategoryItem(getInnerCategoryType(mCurrentItem, OPERATION_PRIORITY_REAL_TIME), categoryItemID);
          int sizeTemp[] = categoryItem.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
          for (int trackInQueueID : sizeTemp) {
            if (trackInQueueID == trackID) {
              return i;
            }
          }
        } catch (MediaDBException ignored) {
        }
      }

    }
    return -1;
  }

  public int getTrackPositionByCurrentCategoryItem(int position) {
    // Turns an adapter position into a track index; below the root with 2 categories, position 5
    // gives 5 - 2 - 1 = 2.
    int trackPosition = position - mModel.length;
    return isRootItem() ? trackPosition : trackPosition - BACK_ROW;
  }

  @Override
  public View getView(int position, View row, ViewGroup parent) {
    ViewHolder holder;
    // New rows are inflated and keep their ViewHolder in the view tag; recycled rows reuse that
    // holder.
    if (row == null) {
      row = mInflater.inflate(mRowViewResourceId, parent, false);
      holder = ViewHolder.getHolder(mContext, row, mCategoryType);
      row.setTag(holder);
    } else {
      holder = (ViewHolder) row.getTag();
    }
    // In grid display, a second call for position 0 right after another one with the same row view
    // returns without binding again.
    if (Category.getDisplayType(mCategoryType) == Category.DISPLAY_TYPE.DISPLAY_TYPE_GRID && position == 0 && mLastPosition == 0) {
      if (mLastView == row) {
        return row;
      }
      mLastView = row;
    }
    mLastPosition = position;
    ViewHolder.RowData rowData = null;
    boolean isPlaying = false;
    // Asking for the last row here can start a track refresh or a load-more request.
    CategoryItem categoryItem = getItem(position);
    if (categoryItem == null) {
      // Only the back row is drawn when there is no item; other unresolved positions return the
      // row as it is.
      if (isRootItem() || position != 0) {
        return row;
      } else {
        holder.initHolder(mCategoryType, null);
        rowData = new ViewHolder.RowData(" .. ", null, null);
        holder.setDefaultHolderIcon(false, CATEGORY_TYPE_FOLDERS);
      }
    } else {
      try {
        if (categoryItem.getType() == CATEGORY_TYPE_TRACKS) {
          holder.initHolder(CATEGORY_TYPE_TRACKS, categoryItem);
          // Converts the position to a 0-based track index for the song data. Below the root with
          // no categories, position 3 becomes 2. The total passed along is the track count, or the
          // category count when there are no tracks.
          if (mModel.length > 0) {
            position = position - mModel.length;
          }
          if (!isRootItem()) {
            position = position - BACK_ROW;
          }
          rowData = DataInfoUtils.getSongData(categoryItem, position, mModelTracks.length > 0 ? mModelTracks.length : mModel.length, mIsLandscape);
          isPlaying = CategoryItemUtils.isPlayingTrack(getMediaState(), mMediaPath, categoryItem);
        } else {
          holder.initHolder(mCategoryType, categoryItem);
          String[] categoryData = categoryItem.getExtendedTitle();
          List<String> extendedTitle = new ArrayList<>();
          // Two null slots hold the two subtitle fields: a shorter extended title leaves the
          // missing fields null, and entries beyond two are ignored.
          extendedTitle.add(null);
          extendedTitle.add(null);
          int size = categoryData.length > extendedTitle.size() ? extendedTitle.size() : categoryData.length;
          for (int i = 0; i < size; i++) {
            extendedTitle.set(i, categoryData[i]);
          }
          rowData = new ViewHolder.RowData(categoryItem.getTitle(),
              extendedTitle.get(0),
              extendedTitle.get(1));
          isPlaying = CategoryItemUtils.isPlayingCategoryItem(getMediaState(), mMediaPath, categoryItem);
        }
      } catch (MediaDBException ex) {
        Logger.e(ex.getMessage());
      }
      // Runs even when reading the row data threw, in which case rowData is still null when reload
      // is called.
      holder.showCover(categoryItem, isPlaying);
    }
    holder.reload(rowData, isPlaying);
    return row;
  }

  public boolean isFolder() {
    return mShowAsFolders;
  }

  public boolean isRootItem() {
    // True with no navigation state, when the current and root items share an ID, or whenever
    // folder mode is off, so flat mode never shows a back row.
    return (mRootItem == null && mCurrentItem == null)
        || (mRootItem != null
        && mCurrentItem != null
        && mRootItem.getID() == mCurrentItem.getID())
        || !mShowAsFolders;
  }

  // Sets folder mode from the flag. A running background load is stopped only when a new one is
  // requested. The first call, with no root yet, takes the root from the item's path and rebuilds
  // mMediaPath from it when the path is usable. Otherwise the path is updated by updateMediaPath.
  // A null task listener loads at once through setData. Otherwise the list is cleared and
  // LoadAndShowItems runs on the thread-pool executor, handing its results to that listener.
  public void loadData(@Nullable CategoryItem itemsFor, boolean is, AbsBGTask.OnTaskListener<CategoryItem> onTaskListener) {
    if (onTaskListener != null && mLoadAndShowItems != null) {
      mLoadAndShowItems.stopTask();
    }
    mShowAsFolders = is;
    if (mRootItem == null) {
      List<CategoryItem> path = CategoryItemUtils.getPathByRootItem(itemsFor);
      // A usable path is longer than one entry, or has a single entry equal to the item itself.
      if (path.size() > 1 || (path.size() == 1 && path.get(0).itemEquals(itemsFor))) {
        setOnlyRootItem(path.get(0));
        mMediaPath = new MediaPath(mMediaPath.getRootCategoryType(), path.toArray(new CategoryItem[path.size()]));
        reInit();
      } else {
        updateMediaPath(itemsFor);
      }
    } else {
      updateMediaPath(itemsFor);
    }
    mCurrentItem = itemsFor;
    if (onTaskListener == null) {
      setData(mCurrentItem);
    } else {
      clean();
      notifyDataSetChanged();
      mLoadAndShowItems = new LoadAndShowItems(onTaskListener, mContext);
      mLoadAndShowItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemsFor);
    }
  }

  @Override
  public void notifyDataSetChanged() {
    // The media state is refreshed before the base call, so rows rebound after it see the current
    // playback state.
    mMediaState = StreamServiceConnection.get().getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
    super.notifyDataSetChanged();
    mLastPosition = Integer.MAX_VALUE;
  }

  @Override
  public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Only the first visible position is kept; the item counts are not used.
    mFirstVisibleItem = firstVisibleItem;
    if (mPositionListener != null)
      mPositionListener.onPosition(mFirstVisibleItem);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (mPositionListener != null) {
      mPositionListener.onScrollStateChanged(view, scrollState);
    }
  }

  // Declared final because the constructor calls it. A failed lookup leaves mAdapterCategory null
  // and is logged.
  public final void reInit() {
    try {
      mAdapterCategory = StreamServiceConnection.get().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, mCategoryType);
    } catch (MediaDBException e) {
      mAdapterCategory = null;
      Logger.e(mTag, e.getMessage(), e);
    }
  }

  // With retrieve type ALL, only mModelTracks is replaced, and mModel is left unchanged; if that
  // fetch fails, the normal path runs. The normal path sets the child categories first, then the
  // leaf tracks. Note that setData(int[]) checks for emptiness against the previous mModelTracks.
  public void setData(CategoryItem categoryItem) {
    if (categoryItem == null) {
      Logger.e("categoryItem is null");
      return;
    }
    if (mCurrentRetrieveType == CATEGORY_RETRIEVE_TYPE_ALL) {
      try {
        mModelTracks = categoryItem.getTracks(CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME);
        notifyDataSetChanged();
        return;
      } catch (MediaDBException e) {
        e.printStackTrace();
        onError(e);
      }
    }
    try {
      setData(getCategoryItemsIsNotEmpty(categoryItem, mCategoryType));
    } catch (MediaDBException e) {
      onError(e);
    }
    // When an album adapter shows an artist, the tracks are not fetched, and mModelTracks keeps
    // its previous contents.
    if (mAdapterCategory != null
        && mAdapterCategory.getType() == CATEGORY_TYPE_ALBUMS
        && categoryItem.getType() == CATEGORY_TYPE_ARTISTS)
      return;
    try {
      mModelTracks = categoryItem.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
      notifyDataSetChanged();
    } catch (MediaDBException e) {
      mModelTracks = new int[0];
      e.printStackTrace();
      onError(e);
    }
    setNoItemFoundTextIfNeed();
  }

  public void setData(int[] items) {
    // A null array is stored as an empty one, so the length checks elsewhere need no null test.
    if (items != null) {
      mModel = items;
    } else {
      mModel = new int[0];
    }
    setNoItemFoundTextIfNeed();
    notifyDataSetChanged();
  }

  public void setListener(@Nullable IAdapterListener listener) {
    mListener = listener;
  }

  // Stays in effect only until the next notifyDataSetChanged fetches the state again.
  public void setMediaState(@NonNull IMediaControl.MediaState mediaState) {
    mMediaState = mediaState;
  }

  public void setOnlyRootItem(CategoryItem rootItem) {
    // Sets the root without loading anything, unlike setRootItem.
    mRootItem = rootItem;
  }

  public void setParentCategoryItem(CategoryItem currentCategoryItem) {
    mParentCategoryItem = currentCategoryItem;
  }

  public void setPositionListener(IChangePosition changePosition) {
    mPositionListener = changePosition;
  }

  public void setRetrieveType(@NonNull IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) {
    mCurrentRetrieveType = retrieveType;
  }

  public void setRootItem(CategoryItem rootItem) {
    setOnlyRootItem(rootItem);
    if (rootItem != null) {
      // Loads the root at once (no task listener) with folder mode turned on.
      loadData(rootItem, true, null);
    }
  }

  public void setShowAsFolders(boolean folders) {
    mShowAsFolders = folders;
  }

  // Receives the first visible position on every scroll event and each scroll-state change
  // forwarded by the adapter.
  public interface IChangePosition {
    void onPosition(int position);

    void onScrollStateChanged(AbsListView absListView, int scrollState);
  }
}
