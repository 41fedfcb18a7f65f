/*
 * Shows one level of a media library category as a list or a grid, drills into folder-like items
 * in place or opens other items in a new CategoryActivity, and starts playback when a track row is
 * tapped. loadData takes one of three sources: the category item named by the MediaPath, an
 * explicit id array from the arguments, or a whole category type fetched by background AsyncTasks,
 * with later pages fetched through the adapter listener's onLoadingMore. Scroll positions are
 * written to plugin preferences, per item or per category type, on pause and before leaving a
 * level. They are read back once after new data lands, gated by mNeedRestoreListPosition. Drilling
 * in place also pushes the scroll position and the paging flag onto two stacks that a back step
 * pops, and the last browsed item id is stored under "category_item_id_brows_" plus the category
 * type so that later loads can reopen it.
 */
package com.telvitor.dashlinq.ui.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.core.player.VariableHelper;
import com.telvitor.dashlinq.bg.AbsBGTask;
import com.telvitor.dashlinq.ui.activity.AbsToolBarActivity;
import com.telvitor.dashlinq.ui.activity.CategoryActivity;
import com.telvitor.dashlinq.ui.adapter.IAdapterListener;
import com.telvitor.dashlinq.ui.adapter.UniversalListAdapter;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.MediaPath;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.AbsListViewUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class UniversalListFragment extends BaseFragment {

    /**
     * Arguments key that getBundle writes the display type under and onCreate reads it back from.
     */
    public static final String DISPLAY_TYPE_2 = "display_type";

    /**
     * Posted to the list view so a saved scroll place is applied after layout. A ListView gets
     * setSelectionFromTop with the pixel offset. Any other AbsListView first tries to restore a
     * saved GridView state and otherwise falls back to setSelection, which keeps no offset.
     */
    private static final class ListViewSetSelectionFromTopRunnable implements Runnable {

        @NonNull
        private final AbsListView mListView;
        private int mPosition;
        private int mOffset;

        /**
         * Full view state from onSaveInstanceState. It is applied only to a GridView and is null
         * for restores that read positions from preferences.
         */
        private Parcelable mListViewState;

        private ListViewSetSelectionFromTopRunnable(@NonNull AbsListView listView, int position, int offset, Parcelable listViewState) {
            mListView = listView;
            mPosition = position;
            mOffset = offset;
            mListViewState = listViewState;
        }

        /**
         * Returns true only when a GridView state was present and was applied without throwing.
         * Any Throwable is swallowed and reported as false, so run falls back to setSelection.
         */
        private boolean restorePosition() {
            try {
                if (mListView instanceof GridView && mListViewState != null) {
                    ((GridView) mListView).onRestoreInstanceState(mListViewState);
                    return true;
                }
            } catch (Throwable e) {
                // ignored
            }
            return false;
        }

        @Override
        public void run() {
            // A negative index is clamped, so a stored -1 shows the first row instead of passing a
            // negative position to the view.
            if (mPosition < 0)
                mPosition = 0;

            if (mListView instanceof ListView) {
                ((ListView) mListView).setSelectionFromTop(mPosition, mOffset);
            } else {
                if (!restorePosition())
                    mListView.setSelection(mPosition);
            }
        }
    }

    /**
     * Set once a paging task comes back with nothing new. From then on onLoadingMore starts no
     * tasks until reloadData, a finished load through mLoadAndShowItemsListener, or a back step
     * pops an earlier value.
     */
    private boolean mNoMoreTracks = false;
    /**
     * True from a paging task's onPreExecute to its onPostExecute, so onLoadingMore cannot start a
     * second task while one is running.
     */
    private boolean mLoadingMoreTracks = false;
    /**
     * Indicator shown while a page loads. It is a ProgressBar added as the ListView footer in list
     * mode, or the grid layout's indicator view.
     */
    private View mFooterView;

    private Category.DISPLAY_TYPE mDisplayType = Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST;
    /**
     * Positions captured by createStackPosition before drilling into a folder in place.
     * changeAdapterByBack pops one per back step, so each level reopens where it was left.
     */
    private Stack<PositionListView> mStackPosition = new Stack<>();
    /**
     * Holds the mNoMoreTracks value of each level left through a non-track click. It is popped on
     * back, so paging state returns per level.
     */
    private Stack<Boolean> mNoMoreStack = new Stack<>();

    /**
     * True while folder root discovery or an item load through mLoadAndShowItemsListener runs.
     * During that time clicks are ignored and back presses are reported as handled.
     */
    private boolean mIsLoading = false;
    /**
     * One-shot gate for the two restore methods: each save sets it and each restore clears it, so
     * a saved position is applied at most once per save.
     */
    private boolean mNeedRestoreListPosition = true;

    public UniversalListFragment() {
        super(UniversalListFragment.class.getSimpleName());
    }

    /**
     * The showAllTracks flag makes initAdapter switch the adapter to the ALL retrieve type.
     */
    public static UniversalListFragment newInstance(Category.DISPLAY_TYPE displayType, MediaPath mediaPath, boolean showAllTracks) {
        UniversalListFragment instance = new UniversalListFragment();
        instance.setArguments(getBundle(displayType, mediaPath, showAllTracks));
        return instance;
    }

    /**
     * Also stores ids under "items". loadData then fills the adapter straight from them, and a
     * tapped track plays from that id list through playTrackThroughOnTheGo.
     */
    public static UniversalListFragment newInstance(Category.DISPLAY_TYPE displayType, MediaPath mediaPath, boolean showAllTracks, int[] ids) {
        UniversalListFragment instance = new UniversalListFragment();
        Bundle bundle = getBundle(displayType, mediaPath, showAllTracks);
        bundle.putIntArray("items", ids);
        instance.setArguments(bundle);
        return instance;
    }


    /**
     * Builds the arguments shared by both factories. The MediaPath goes under "mediaData", which
     * onCreate requires to be non-null.
     */
    private static Bundle getBundle(Category.DISPLAY_TYPE displayType, MediaPath mediaPath, boolean showAllTracks) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("mediaData", mediaPath);
        bundle.putBoolean("showAllTracksWithCategoryItem", showAllTracks);
        bundle.putSerializable(DISPLAY_TYPE_2, displayType);
        return bundle;
    }

    /**
     * Away from the root level, this stops any fling so the saved first visible row is stable,
     * saves the position of the level being left and loads the parent. At the root of a folders
     * category it shows a toast instead. Every branch returns true, so the press counts as
     * handled.
     */
    private boolean goToBack() {
        if (!mAdapter.isRootItem()) {
            AbsListViewUtils.stopScroll(mListView);
            savePositionListViewByCategoryItem(mAdapter.getCurrentItem());

            changeAdapterByBack();
            return true;
        } else if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            mDialog.showToast(R.string.top_folrder_set);
            return true;
        }
        return true;
    }

    /**
     * Stores the parent's id as the last browsed item, loads the parent, then pops the scroll
     * position and paging flag that were pushed when this level was entered. If getParent or
     * loadData throws MediaDBException, only a warning is logged and neither stack is popped.
     */
    private void changeAdapterByBack() {
        final CategoryItem currentItem = mAdapter.getCurrentItem();
        if (currentItem != null) {
            savePositionListViewByCategoryItem(currentItem);

            try {
                final CategoryItem parentItem = currentItem.getParent();

                // Same key format as in onItemClick and both load tasks, so the reopen logic there
                // finds the parent after this step.
                final String key = "category_item_id_brows_" + mCategoryType;
                getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).applyInt(key, parentItem.getID());

                mAdapter.loadData(parentItem, true, null);

                if (!mStackPosition.empty()) {
                    final PositionListView positionListView = mStackPosition.pop();
                    if (Logger.DEBUG)
                        Logger.d(TAG, "get with stack: " + positionListView);
                    // The popped entry carries the view state as well, so a GridView returns to
                    // its exact scroll place rather than only to a row.
                    mListView.post(new ListViewSetSelectionFromTopRunnable(mListView,
                            positionListView.mIndex,
                            positionListView.mOffset,
                            positionListView.mListViewState));
                }

                // Restores whether the parent level had already run out of pages.
                if (!mNoMoreStack.empty())
                    mNoMoreTracks = mNoMoreStack.pop();
            } catch (MediaDBException e) {
                Logger.w(e.getMessage());
            }
        }
    }


    /**
     * Chooses the row layout by display type and gives the adapter its own clone of the MediaPath.
     * It then attaches the listener that handles paging and errors, and sets the item named by the
     * path as the parent. Setting the adapter on the view is posted to the view's message queue
     * rather than done inline.
     */
    @Override
    public void initAdapter(Context context) {
        final int layoutId = mDisplayType == Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST ? R.layout.library_fragment_list_item
                : R.layout.library_fragment_grid_item;


        mAdapter = new UniversalListAdapter(
                context,
                layoutId,
                mMediaPath.clone());

        mAdapter.setListener(mAdapterListener);

        mAdapter.setParentCategoryItem(mCategoryInstance);

        if (getArguments().getBoolean("showAllTracksWithCategoryItem", false))
            mAdapter.setRetrieveType(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL);

        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setAdapter(mAdapter);
            }
        });
    }

    /**
     * Loads a whole category type when no item and no id list was given. The background result is
     * normally the int[] of the category's item ids. When the category holds exactly one item
     * whose extended title is the single string "all", the result is that item with its tracks
     * already fetched, so the list opens straight into it.
     */
    private class LoadCategoryDataAsync extends AsyncTask<IMediaDB.CATEGORY_TYPE, Void, Object> {

        /**
         * Written on the background thread and read in onPostExecute; non-null means error text is
         * shown instead of data.
         */
        private MediaDBException mException;

        @Override
        protected void onPostExecute(final Object result) {
            // Stations are set to show as folders whether or not the load succeeded.
            if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS) {
                mAdapter.setShowAsFolders(true);
            }

            if (mException == null) {

                // A single-item result becomes the adapter's current item and restores its scroll
                // place by item key. An id array fills the adapter at category level and restores
                // by category-type key.
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result instanceof CategoryItem) {
                            mAdapter.loadData((CategoryItem) result, false, null);
                            notifyDataSetChanged();
                            restorePositionListViewByCategoryInstance();
                        } else {
                            mAdapter.setData((int[]) result);
                            notifyDataSetChanged();
                            restorePositionListViewByCategoryType();
                        }
                    }
                });

                // For stations and genres-and-moods, the last browsed item saved under the browse
                // key is loaded on top of the category data; -1 means nothing was saved.
                if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS
                        || mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS) {

                    final PluginPreferences preferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                    final int id = preferences.getInt("category_item_id_brows_" + mCategoryType, -1);
                    if (id != -1) {
                        try {
                            final CategoryItem currentItem = getFragmentCategory().getItem(id);
                            mAdapter.loadData(currentItem, true, mLoadAndShowItemsListener);
                        } catch (MediaDBException e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            } else {
                if (Logger.DEBUG)
                    Logger.e("not load data, msg= " + mException.getMessage());

                // On failure the adapter is emptied and the exception's message is shown as the
                // empty text.
                cleanAdapterData();
                setEmptyTextView(getMessageFromMediaDBException(mException));
            }
        }

        @Override
        protected Object doInBackground(IMediaDB.CATEGORY_TYPE... params) {
            // The database query runs at the highest thread priority.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            Object result = null;
            try {
                final Category category = getCategory(params[0]);
                int[] items = category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);

                result = items;

                // Only a lone item is examined. For example, ids {42} whose item has extended
                // title ["all"] return item 42, while any other item count returns the id array.
                if (items.length == 1) {
                    final CategoryItem item = category.getItem(items[0]);

                    String[] extendedTitle = null;
                    // If reading the extended title fails, no unwrapping happens and the id array
                    // is returned.
                    try {
                        extendedTitle = item.getExtendedTitle();
                    } catch (MediaDBException e) {
                        // ignored
                    }

                    if (extendedTitle != null && extendedTitle.length == 1 && extendedTitle[0].equals("all")) {
                        result = getCategoryItemWrapper(item);
                    }
                }
            } catch (MediaDBException e) {
                mException = e;
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        /**
         * Fetches the item's leaf tracks on the background thread and drops the return value. On
         * failure it records the exception and returns null, which onPostExecute then shows as
         * error text.
         */
        private CategoryItem getCategoryItemWrapper(CategoryItem item) {
            try {
                item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            } catch (MediaDBException e) {
                mException = e;
                item = null;
            }

            return item;
        }
    }

    /**
     * Finds the starting folder for a folders category. It takes the first root item with tracks,
     * descends through initRootItem to the deepest folder that still holds all of that root's
     * tracks, and onPostExecute reopens the last browsed folder when it lies under that root.
     */
    private class LoadFolderCategoryAsync extends AsyncTask<Void, Void, CategoryItem> {

        /**
         * A root is an item whose parent has its own id. An empty category throws, which
         * doInBackground turns into empty text, and items that fail to load are skipped.
         */
        private List<CategoryItem> getRootItemList() throws MediaDBException {
            final Category fragmentCategory = getFragmentCategory();
            final int[] items = fragmentCategory.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);

            if (items.length == 0)
                throw new MediaDBException("Not items into category " + fragmentCategory.toString());

            final List<CategoryItem> rootItemList = new ArrayList<>();

            CategoryItem item;
            for (int id : items) {
                try {
                    item = fragmentCategory.getItem(id);

                    final CategoryItem parent = item.getParent();
                    if (parent.getID() == item.getID())
                        rootItemList.add(item);
                } catch (Throwable e) {
                    // ignore
                }
            }

            return rootItemList;
        }

        /**
         * True when item is parentItem or lies below it. Any item with ID -1 yields false, and the
         * walk ends at a root, an item that is its own parent, after comparing it, so it does not
         * loop there.
         */
        private boolean isItemWithParentItem(CategoryItem item, CategoryItem parentItem) throws MediaDBException {
            return (item != null && parentItem != null
                    && item.getID() != -1
                    && parentItem.getID() != -1)
                    && (item.getID() == parentItem.getID()
                    || item.getParent().getID() != item.getID()
                    && isItemWithParentItem(item.getParent(), parentItem));
        }

        /**
         * Counts every track below the item. A database failure gives IMediaDB.INVALID_COUNT
         * instead of an exception.
         */
        private int getCountTracks(CategoryItem item) {
            try {
                return item.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL);
            } catch (MediaDBException e) {
                return IMediaDB.INVALID_COUNT;
            }
        }

        /**
         * Descends while a single child holds every track of the current folder. For example, a
         * root with 120 tracks whose first child with tracks also has 120 recurses into that
         * child. If that child's first child with tracks has only 30, the tracks are split, so
         * that child is returned.
         */
        @Nullable
        private CategoryItem initRootItem(@Nullable CategoryItem parent, @NonNull IMediaDB.OPERATION_PRIORITY priority) {
            if (parent == null)
                return null;

            final int childCountTracks = getCountTracks(parent);

            if (Logger.DEBUG) {
                final String msg = String.format("CategoryItem(type= %s title= %s) tracks # = %s", parent.getType(), parent.getTitle(), childCountTracks);
                Logger.d(TAG, msg);
            }

            CategoryItem curItem = parent;
            try {
                final int[] items = curItem.getCategoryItems(mCategoryType,
                        null,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                        null,
                        priority);

                // Children that fail to load, or whose count is zero, negative or larger than the
                // parent's, are passed over. If no child decides, or listing fails, the folder
                // itself is returned.
                for (int id : items) {
                    CategoryItem item;
                    try {
                        item = curItem.getCategoryItem(curItem.getType(), id);
                    } catch (MediaDBException e) {
                        continue;
                    }

                    final int countTracks = getCountTracks(item);

                    if (countTracks > 0) {
                        // has track
                        if (countTracks < childCountTracks) {
                            // stop
                            return curItem;
                        } else if (countTracks == childCountTracks) {
                            // go deeper
                            curItem = initRootItem(item, priority);
                            return curItem;
                        }
                    }
                }
            } catch (MediaDBException ex) {
                // ignored
            }

            return curItem;
        }

        @Nullable
        @Override
        protected CategoryItem doInBackground(Void... params) {
            CategoryItem rootItem;
            try {
                final List<CategoryItem> rootItemList = getRootItemList();

                for (CategoryItem parentItem : rootItemList) {
                    if (getCountTracks(parentItem) > 0) {
                        rootItem = initRootItem(parentItem, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                        if (rootItem != null)
                            return initRootItem(parentItem, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                    }
                }

            } catch (MediaDBException e) {
                Logger.w(e.getMessage());
                setEmptyTextView(getMessageFromMediaDBException(e));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Marks the fragment busy and shows progress before the background walk starts.
            super.onPreExecute();

            mIsLoading = true;
            setProgressBarVisibility(View.VISIBLE);
        }

        /**
         * Hides progress and clears the busy flag, then picks what to show from the result and the
         * saved browse id.
         */
        @Override
        protected void onPostExecute(CategoryItem categoryItem) {
            setProgressBarVisibility(View.GONE);
            mIsLoading = false;

            final PluginPreferences preferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
            final int key = preferences.getInt("category_item_id_brows_" + mCategoryType, -1);

            if (categoryItem == null) {
                // With no root found, the adapter is reset to an empty, non-folder state with no
                // root item.
                mAdapter.clean();
                mAdapter.setShowAsFolders(false);
                mAdapter.setRootItem(null);

                mAdapter.notifyDataSetChanged();
            } else {
                try {
                    // With no saved browse id, or one equal to the found root, the root is shown
                    // directly.
                    if (key == -1 || categoryItem.getID() == key)
                        mAdapter.setRootItem(categoryItem);
                    else {
                        // The root is only registered here. The saved folder is loaded when it is
                        // the root or lies under it, and otherwise the root is shown. A
                        // MediaDBException or NullPointerException, for example from a saved id
                        // that no longer resolves, also falls back to the root.
                        mAdapter.setOnlyRootItem(categoryItem);
                        final CategoryItem newItem = getFragmentCategory().getItem(key);

                        if (isItemWithParentItem(newItem, categoryItem)) {
                            mAdapter.loadData(newItem, true, mLoadAndShowItemsListener);
                        } else {
                            mAdapter.setRootItem(categoryItem);
                        }
                    }
                } catch (MediaDBException | NullPointerException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    mAdapter.setRootItem(categoryItem);
                }
            }
        }
    }

    /**
     * Fetches the next page of a category item as {tracks, child item ids}. The footer indicator
     * is toggled only when the plugin is not local or GMusic. A failed fetch leaves mNoMoreTracks
     * unchanged, so the next onLoadingMore tries again.
     */
    private class LoadMoreCategoryItemDataAsync extends AsyncTask<CategoryItem, Void, int[][]> {

        private Exception mException;

        private CategoryItem mCategoryItem;

        @Nullable
        @Override
        protected int[][] doInBackground(final CategoryItem... params) {
            int[][] result = null;
            try {
                mCategoryItem = params[0];

                int[] tracks;
                int[] moreCategoryItems;

                tracks = mCategoryItem.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                moreCategoryItems = mCategoryItem.getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);

                result = new int[][]{tracks, moreCategoryItems};
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final int[][] result) {
            if (!UtilsOld.isLocalOrGMusicPlugin())
                mFooterView.setVisibility(View.GONE);

            mLoadingMoreTracks = false;
            if (mException == null) {
                // Every mix of null and empty parts counts as the end. For example, {[], null} or
                // {[], []} sets mNoMoreTracks, while {[7, 8], []} appends tracks 7 and 8 and
                // passes the empty item array to addItems.
                if (result == null
                        || (result[0] == null
                        && result[1] == null)
                        || (result[0] != null
                        && result[0].length == 0
                        && result[1] == null)
                        || (result[1] != null
                        && result[1].length == 0
                        && result[0] == null)
                        || (result[0] != null
                        && result[0].length == 0
                        && result[1] != null
                        && result[1].length == 0)) {
                    mNoMoreTracks = true;
                } else {
                    // Appending is posted so the adapter changes on the list view's message queue.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result[0] != null)
                                mAdapter.addTracks(result[0]);

                            if (result[1] != null)
                                mAdapter.addItems(result[1]);
                        }
                    });
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mLoadingMoreTracks = true;

            if (!UtilsOld.isLocalOrGMusicPlugin())
                mFooterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pages a whole category type through getMoreItems. Unlike the item variant, a failure, a null
     * result or an empty array all set mNoMoreTracks, and the footer is always toggled.
     */
    private class LoadMoreCategoryDataAsync extends AsyncTask<IMediaDB.CATEGORY_TYPE, Void, int[]> {

        private Exception mException;

        @Override
        protected void onPostExecute(final int[] result) {
            mFooterView.setVisibility(View.GONE);

            mLoadingMoreTracks = false;
            if (mException == null && (result != null && result.length != 0)) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.addItems(result);
                    }
                });
            } else {
                mNoMoreTracks = true;
            }
        }

        @Override
        protected int[] doInBackground(IMediaDB.CATEGORY_TYPE... params) {
            int[] result = null;
            try {
                result = getCategory(params[0]).getMoreItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            } catch (MediaDBException e) {
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mLoadingMoreTracks = true;
            mFooterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While a load runs, the press is reported as handled. Otherwise the current position is
     * saved, and the fragment handles the press only when the adapter shows folders. A false
     * return leaves the press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (mIsLoading)
            return true;

        savePositionListViewByCategoryItem(mAdapter.getCurrentItem());
        return mAdapter.isFolder() && goToBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing MediaPath throws IllegalArgumentException. The category type and the last item
        // of the path are resolved against the media database and drive every later load.
        final Bundle arg = getArguments();
        mMediaPath = (MediaPath) arg.getSerializable("mediaData");

        if (mMediaPath == null)
            throw new IllegalArgumentException();

        final IMediaDB mediaDB = getMediaDB();

        mCategoryType = MediaPathUtils.getCategoryType(mMediaPath, mediaDB);
        mCategoryInstance = MediaPathUtils.getLastItem(mMediaPath, mediaDB);
        mDisplayType = (Category.DISPLAY_TYPE) arg.getSerializable(DISPLAY_TYPE_2);


        // The tag includes the category type, so log lines from fragments of different types can
        // be told apart.
        setTAG(UniversalListFragment.class.getSimpleName() + "_" + mCategoryType.toString());
    }

    /**
     * List mode adds a ProgressBar as the ListView footer, while grid mode uses the layout's
     * indicator view and computes its columns in landscape. The footer starts hidden until a page
     * loads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (mDisplayType == Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST) {

            view = inflater.inflate(R.layout.library_fragment_list_vew, container, false);

            mFooterView = new ProgressBar(getActivity());
            mListView = (ListView) view.findViewById(R.id.list_view);
            ((ListView) mListView).addFooterView(mFooterView);

        } else {

            view = inflater.inflate(R.layout.library_fragment_grid_view_footer, container, false);

            mListView = (AbsListView) view.findViewById(R.id.fragment_grid);
            mFooterView = view.findViewById(R.id.indicatorLayout);

            if (Utils.isLandscape(mActivity)) {
                initGridView((GridView) mListView);
            }
        }


        mFooterView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Long clicks are passed straight to the base class by onItemLongClick.
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }


    /**
     * Ignored while a load runs. Track rows start playback, and other category rows either drill
     * in place or open a new CategoryActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mIsLoading)
            return;

        // A row with id -1, or a non-CategoryItem row at position 0, acts as an up row and goes
        // back when the adapter is not at its root.
        if (id != -1) {
            Object itemAtPosition = parent.getItemAtPosition(position);

            if (itemAtPosition instanceof CategoryItem) {

                if (((CategoryItem) itemAtPosition).getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
                    // With an "items" argument, playback runs from that id list. Otherwise it runs
                    // from a clone of the MediaPath with the track index set, with the current
                    // item appended when the path holds no items.
                    if (getArguments().containsKey("items"))
                        playTrackThroughOnTheGo(getArguments().getIntArray("items"), mAdapter.getTrackPositionByCurrentCategoryItem(position));
                    else {
                        int trackPositionByCurrentCategoryItem = mAdapter.getTrackPositionByCurrentCategoryItem(position);
                        MediaPath mediaPath = mMediaPath.clone().setTrackIndex(trackPositionByCurrentCategoryItem);

                        if (mediaPath.isEmptyItemPath()) {
                            mediaPath.add(mAdapter.getCurrentItem());
                        }

                        playCategoryItem(mediaPath);
                    }

                } else {
                    CategoryItem item = (CategoryItem) itemAtPosition;


                    // Pushed on every non-track click, whichever branch follows.
                    mNoMoreStack.push(mNoMoreTracks);

                    // Remote playlists inside genres-and-moods are not saved as the last browsed
                    // item. Every other item is saved, so a later load can reopen it.
                    if (mCategoryType != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS
                            || item.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS) {
                        getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID)
                                .applyInt("category_item_id_brows_" + mCategoryType, item.getID());
                    }

                    PluginID pluginId = StreamServiceConnection.get().getPlugin();
                    IMediaDB.CATEGORY_TYPE type = item.getType();

                    // In-place drilling happens only for folder or station items under the LOCAL,
                    // TUNEIN or SPOTIFY plugins, after pushing the current scroll position.
                    // Anything else opens CategoryActivity with the adapter's path extended by the
                    // item.
                    boolean isSupported = pluginId == PluginID.LOCAL
                            || pluginId == PluginID.TUNEIN
                            || pluginId == PluginID.SPOTIFY;
                    boolean isFolderType = type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS
                            || type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS;

                    if (isFolderType && isSupported) {
                        createStackPosition();
                        mAdapter.loadData(item, true, mLoadAndShowItemsListener);
                    } else {
                        if (mActivity instanceof AbsToolBarActivity) {
                            final AbsToolBarActivity activity = (AbsToolBarActivity) mActivity;
                            if (!activity.isShowPanels())
                                activity.setPanelsVisibility(false);
                        }

                        MediaPath mediaPath = mAdapter.getMediaPath()
                                .add(item);
                        CategoryActivity.start(getActivity(), mediaPath);
                    }
                }
            } else if (position == 0 && !mAdapter.isRootItem()) {
                goToBack();
            }
        } else if (position == 0 && !mAdapter.isRootItem()) {
            goToBack();
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return super.onItemLongClick(parent, view, position, id);
    }

    @Override
    public AbsListView getRootView() {
        return mListView;
    }


    /**
     * Receives item loads that finish off the main thread. onPreExecute marks the fragment busy
     * and shows progress, and onPostExecute swaps the loaded item into the adapter. Both return
     * early when the fragment is detached.
     */
    private AbsBGTask.OnTaskListener<CategoryItem> mLoadAndShowItemsListener =
            new AbsBGTask.OnTaskListener<CategoryItem>() {
                @Override
                public void onPostExecute(final CategoryItem item) {
                    if (isDetached())
                        return;

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            ListAdapter adapter = mListView.getAdapter();
                            // A ListView with a footer wraps its adapter in HeaderViewListAdapter,
                            // so in list mode it is unwrapped to reach the UniversalListAdapter.
                            if (adapter instanceof HeaderViewListAdapter) {
                                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                            }

                            if (adapter instanceof UniversalListAdapter) {
                                // Detaching and reattaching the adapter around setData makes the
                                // view reset and rebuild all rows for the new level.
                                mListView.setAdapter(null);
                                ((UniversalListAdapter) adapter).setData(item);
                                mListView.setAdapter(adapter);
                            }

                            getRootView().clearFocus();

                            // Forces a restore for the newly shown item even if no save happened,
                            // and re-enables paging for this level.
                            mNeedRestoreListPosition = true;
                            restorePositionListViewByCategoryInstance();
                            mNoMoreTracks = false;
                        }
                    });

                    // Progress is hidden and the busy flag cleared at once, while the adapter swap
                    // is still queued on the view.
                    setProgressBarVisibility(View.GONE);
                    mIsLoading = false;
                }

                @Override
                public void onPreExecute() {
                    if (isDetached())
                        return;

                    mIsLoading = true;
                    setProgressBarVisibility(View.VISIBLE);
                }
            };

    /**
     * Load errors become empty text. onLoadingMore chooses the paging source: the item from the
     * MediaPath first, then the adapter's current item, and otherwise the whole category type.
     * Each task runs on the thread pool executor.
     */
    private IAdapterListener mAdapterListener = new IAdapterListener() {
        @Override
        public void onError(MediaDBException e, IMediaDB.CATEGORY_TYPE categoryType) {
            setEmptyTextView(getMessageFromMediaDBException(e, categoryType));
        }

        @Override
        public void onLoadingMore() {
            if (mLoadingMoreTracks || mNoMoreTracks)
                return;

            if (mCategoryInstance != null)
                new LoadMoreCategoryItemDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCategoryInstance);
            else {
                if (mAdapter.getCurrentItem() != null)
                    new LoadMoreCategoryItemDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAdapter.getCurrentItem());
                else
                    new LoadMoreCategoryDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCategoryType);
            }
        }
    };

    /**
     * Fills the adapter from one of three sources. Afterwards it sets up the fast-scroll letter
     * view and marks the fragment loaded, whether or not a background task is still running.
     */
    @Override
    public void loadData() {
        if (mCategoryInstance != null) {


            // For local or GMusic plugins no listener is passed. A folders item there loads with
            // all tracks unless the fragment sits in CategoryActivity, while other plugins get the
            // listener that swaps in the result and manages progress.
            boolean showAllTracks = false;
            AbsBGTask.OnTaskListener<CategoryItem> listener = null;
            if (UtilsOld.isLocalOrGMusicPlugin()) {
                if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                    showAllTracks = !(getActivity() instanceof CategoryActivity);
                }
            } else {
                listener = mLoadAndShowItemsListener;
            }

            mAdapter.loadData(mCategoryInstance, showAllTracks, listener);

            mListView.post(new Runnable() {
                @Override
                public void run() {
                    restorePositionListViewByCategoryInstance();
                    mAdapter.notifyDataSetChanged();
                }
            });

        } else if (getArguments().containsKey("items")) {

            // The explicit id list is added as tracks for songs and stations, and as category
            // items for every other type.
            mAdapter.clean();

            final int[] items = getArguments().getIntArray("items");
            IMediaDB.CATEGORY_TYPE categoryType = MediaPathUtils.getCategoryType(mMediaPath, getMediaDB());
            if (categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS || categoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS) {
                mAdapter.addTracks(items);
            } else {
                mAdapter.addItems(items);
            }

            mAdapter.notifyDataSetChanged();
        } else {
            // Folders start root discovery. For Spotify genres-and-moods or stations with a
            // current item already in the adapter, the data is kept and only redrawn, and every
            // other type loads the category in the background.
            if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                new LoadFolderCategoryAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (mAdapter.getCurrentItem() != null && StreamServiceConnection.get().getPlugin() == PluginID.SPOTIFY && (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS || mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS)) {
                mAdapter.notifyDataSetChanged();
            } else {
                new LoadCategoryDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCategoryType);
            }
        }

        initFastScrollLetterView();

        mIsFragmentLoaded = true;
    }

    /**
     * Saves the first visible row index and the top offset of its view under keys built from the
     * item's type and id. It also arms the restore gate, and does nothing for a null item or a
     * missing view.
     */
    private void savePositionListViewByCategoryItem(@Nullable CategoryItem item) {
        final AbsListView listView = getRootView();

        if (listView != null && item != null) {
            final View view = listView.getChildAt(0);
            final int firstVisiblePosition = listView.getFirstVisiblePosition();
            // The first child's top is negative when the row is partly scrolled off. For example,
            // row 12 starting at -40 px saves index 12 and offset -40, which setSelectionFromTop
            // reproduces; with no child laid out the offset is 0.
            final int position = view == null ? 0 : view.getTop();

            final PluginPreferences preferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);

            final String positionKey = getPreferencesKeyListViewPosition(item);
            final String offsetKey = getPreferencesKeyListViewOffset(item);

            preferences.applyInt(positionKey, firstVisiblePosition);
            preferences.applyInt(offsetKey, position);

            if (Logger.DEBUG) {
                final String msg = String.format(Locale.US, "save @ itemID=%d, itemTitle=%s, index=%d, offset=%d",
                        item.getID(), item.getTitle(), firstVisiblePosition, position);
                Logger.v(TAG, msg);
            }

            mNeedRestoreListPosition = true;
        }
    }

    /**
     * Same as the item variant but keyed by category type, for the category-level list.
     */
    private void savePositionListViewByCategoryType(IMediaDB.CATEGORY_TYPE categoryType) {
        final AbsListView listView = getRootView();

        if (listView != null) {
            final View view = listView.getChildAt(0);
            final int firstVisiblePosition = listView.getFirstVisiblePosition();
            final int position = view == null ? 0 : view.getTop();

            final PluginPreferences preferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);

            final String positionKey = getPreferencesKeyListViewPosition(categoryType);
            final String offsetKey = getPreferencesKeyListViewOffset(categoryType);

            preferences.applyInt(positionKey, firstVisiblePosition);
            preferences.applyInt(offsetKey, position);

            if (Logger.DEBUG) {
                final String msg = String.format(Locale.US, "save @ type=%s, index=%d, offset=%d",
                        categoryType, firstVisiblePosition, position);
                Logger.v(TAG, msg);
            }

            mNeedRestoreListPosition = true;
        }
    }

    /**
     * Reads the current item's saved index and offset, each defaulting to 0 (the top). It posts
     * them with no view state, so a grid uses setSelection, and clears the gate. Nothing happens
     * when the gate is off or there is no current item.
     */
    private void restorePositionListViewByCategoryInstance() {
        final CategoryItem currentItem = mAdapter.getCurrentItem();
        if (mNeedRestoreListPosition && currentItem != null) {

            final PluginPreferences preferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);

            final String positionKey = getPreferencesKeyListViewPosition(currentItem);
            final String offsetKey = getPreferencesKeyListViewOffset(currentItem);

            int index = preferences.getInt(positionKey, 0);
            int offset = preferences.getInt(offsetKey, 0);

            mListView.post(new ListViewSetSelectionFromTopRunnable(mListView, index, offset, null));

            mNeedRestoreListPosition = false;

            if (Logger.DEBUG) {
                final String msg = String.format(Locale.US, "restore @ itemID=%d, itemTitle=%s, index=%d, offset=%d",
                        currentItem.getID(), currentItem.getTitle(), index, offset);
                Logger.v(TAG, msg);
            }
        }
    }

    /**
     * Category-type counterpart of the item restore, used when the list shows a whole category
     * rather than one item.
     */
    private void restorePositionListViewByCategoryType() {
        if (mNeedRestoreListPosition && mCategoryType != null) {

            final PluginPreferences preferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);

            final String positionKey = getPreferencesKeyListViewPosition(mCategoryType);
            final String offsetKey = getPreferencesKeyListViewOffset(mCategoryType);

            int index = preferences.getInt(positionKey, 0);
            int offset = preferences.getInt(offsetKey, 0);

            mListView.post(new ListViewSetSelectionFromTopRunnable(mListView, index, offset, null));
            mNeedRestoreListPosition = false;

            if (Logger.DEBUG) {
                final String msg = String.format(Locale.US, "restore @ type=%s, index=%d, offset=%d",
                        mCategoryType, index, offset);
                Logger.v(TAG, msg);
            }
        }
    }

    /**
     * Saves the position of the level on screen, preferring the adapter's current item, then the
     * item from the MediaPath, then the category type.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mAdapter.getCurrentItem() != null) {
            savePositionListViewByCategoryItem(mAdapter.getCurrentItem());
        } else if (mCategoryInstance != null) {
            savePositionListViewByCategoryItem(mCategoryInstance);
        } else {
            savePositionListViewByCategoryType(mCategoryType);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Playlists reload when the shared needRefreshPlaylists flag is set, and a visible
        // fragment is redrawn either way.
        if (mCategoryType != null) {
            if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS && VariableHelper.needRefreshPlaylists) {
                reloadData();
            }
        }

        if (getUserVisibleHint())
            notifyDataSetChanged();
    }

    @Override
    public void refreshUI() {
        super.refreshUI();
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Re-initialises the adapter and re-enables paging before loading again; the position stacks
     * are left as they are.
     */
    @Override
    public void reloadData() {
        if (mAdapter != null)
            mAdapter.reInit();
        mNoMoreTracks = false;
        loadData();
    }

    /**
     * Reacts only to track items under the LOCAL or GMusic plugins. In a folders category it just
     * records the track's folder as the category instance, without reloading. In playlists or
     * albums it finds the row holding the track and, after 500 ms, selects that row and opens
     * CategoryActivity for it. Any Throwable, including a failed cast, is logged.
     */
    @Override
    public void changeDataIntoAdapter(CategoryItem item) {
        try {
            PluginID plugin = StreamServiceConnection.get().getPlugin();

            if (item != null
                    && item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS
                    && (plugin == PluginID.LOCAL
                    || plugin == PluginID.GMUSIC)) {

                if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                    mCategoryInstance = item.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, 0);
                    return;
                }

                if (mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                        || mCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {

                    // The cast is covered by the catch below; a position of -1 means no row holds
                    // the track, and the method then returns without action.
                    final int pos = mAdapter.getPositionCategoryItemByTrack((TrackCategoryItem) item);

                    if (pos != -1) {
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setSelection(pos);
                                MediaPath mediaPath = mMediaPath.clone().add(mAdapter.getItem(pos));
                                CategoryActivity.start(getActivity(), mediaPath);
                            }
                        }, 500);
                        return;
                    }

                }

            }
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        }

    }


    /**
     * Sizes landscape grid columns to the screen and splits the leftover width into equal side
     * padding. For example, width 1280, column 300, spacing 20 and no selector padding gives
     * floor(1300 / 320) = 4 columns. Those use 4*300 + 3*20 = 1260 px, so the leftover 20 px
     * becomes 10 px per side.
     */
    private void initGridView(GridView gridView) {
        int width;
        int columnWidth;
        int columnSpacing;
        if (gridView == null)
            return;


        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        columnWidth = getResources().getDimensionPixelSize(R.dimen.grid_view_item_width);
        columnSpacing = getResources().getDimensionPixelOffset(R.dimen.grid_view_item_spacing);

        int selectorPadding = 0;
        Rect rect = new Rect();
        // The selector drawable's left and right padding is subtracted from the usable width.
        if (gridView.getSelector() != null) {
            gridView.getSelector().getPadding(rect);
            selectorPadding = rect.left + rect.right;
        }


        // One spacing is added to the width because n columns have only n-1 gaps between them.
        int numColumns = (int) Math.floor(1f * (displayMetrics.widthPixels - selectorPadding + columnSpacing)
                / (columnWidth + columnSpacing));

        width = displayMetrics.widthPixels - (numColumns * columnWidth + (numColumns - 1) * columnSpacing + selectorPadding);
        gridView.setNumColumns(numColumns);
        gridView.setPadding(width / 2, gridView.getPaddingTop(), width / 2, gridView.getPaddingBottom());
    }

    /**
     * Captures the first visible index, its pixel offset and the full view state before drilling
     * into a folder in place; changeAdapterByBack pops the entry on the way back.
     */
    private void createStackPosition() {
        final AbsListView listView = getRootView();

        if (listView != null) {
            PositionListView positionListView = new PositionListView();
            positionListView.mIndex = listView.getFirstVisiblePosition();
            final View childAt = listView.getChildAt(0);
            positionListView.mOffset = childAt == null ? 0 : childAt.getTop();
            positionListView.mListViewState = listView.onSaveInstanceState();
            mStackPosition.push(positionListView);

            if (Logger.DEBUG)
                Logger.d(TAG, "Added to stack: " + positionListView);
        }
    }

    /**
     * Category-type keys hold positions for category-level lists. Item keys also include the type,
     * so items of different types with the same id do not share a slot.
     */
    @NonNull
    private static String getPreferencesKeyListViewPosition(@NonNull IMediaDB.CATEGORY_TYPE categoryType) {
        return "list_view_position_category_" + categoryType;
    }

    @NonNull
    private static String getPreferencesKeyListViewOffset(@NonNull IMediaDB.CATEGORY_TYPE categoryType) {
        return "list_view_offset_category_" + categoryType;
    }

    @NonNull
    private static String getPreferencesKeyListViewPosition(@NonNull CategoryItem item) {
        return "list_view_position_item_" + item.getType() + "_" + item.getID() ;
    }

    @NonNull
    private static String getPreferencesKeyListViewOffset(@NonNull CategoryItem item) {
        return "list_view_offset_item_" + item.getType() + "_" + item.getID();
    }

    /**
     * One entry of mStackPosition; toString leaves out the view state.
     */
    private static class PositionListView {
        private int mIndex = 0;
        private int mOffset = 0;
        private Parcelable mListViewState;

        @Override
        public String toString() {
            return "PositionListView{" +
                    "index=" + mIndex +
                    ", offset=" + mOffset +
                    '}';
        }
    }
}
