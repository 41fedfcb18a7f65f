/*
 * Shows one media-library category as a scrolling list or grid. The user can drill into nested
 * category items, go back up, start playback and page in more rows. The newInstance factories
 * store the arguments, onCreate reads them, and onCreateView builds the list or grid with a hidden
 * progress footer. loadData then fills the UniversalListAdapter in one of three ways: directly,
 * through the adapter's own loading, or through AsyncTask subclasses whose onPostExecute runs on
 * the main thread. The flags isLoading, loadingMoreTracks and noMoreTracks are shared by click
 * handling, the paging listener and these tasks. Scroll positions sit on in-memory stacks while
 * drilling in, are also saved through PluginPreferences, and are restored once per save under
 * needRestoreListPosition.
 */
package com.telvitor.core.player.ui.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.Interface.IAdapterListener;
import com.telvitor.core.player.VariableHelper;
import com.telvitor.core.player.adapter.UniversalListAdapter;
import com.telvitor.core.player.bg.AbsBGTask;
import com.telvitor.core.player.ui.activity.AbsToolBarActivity;
import com.telvitor.core.player.utils.ActivityUtils;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.Plugin;
import com.telvitor.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class UniversalListFragment extends BaseFragment {

    /**
     * Bundle key under which all three factories store the display type; onCreate reads it back
     * through the same constant.
     */
    public static final String DISPLAY_TYPE_2 = "display_type";

    /**
     * Bundle key for an optional track id. Its presence in the arguments, not its value, turns on
     * isPlayFromSavePosition. It is a non-final static, so reassigning it changes the key for
     * every instance.
     */
    public static String TRACK_ID = "track_id";

    /**
     * Held as AbsListView so most calls work on both the list and the grid. ListView-only calls
     * such as setSelectionFromTop are made only after an instanceof or displayType check.
     */
    private AbsListView mListView = null;

    private View mRootView;

    /**
     * Paging indicator: in list mode a ProgressBar added as a ListView footer, in grid mode a view
     * from the inflated layout. It stays GONE except while a load-more task runs.
     */
    private View footerView;

    /**
     * Set when a page request returns no ids, which stops onLoadingMore from starting more tasks.
     * reloadData and a finished drill-in load clear it, and changeAdapterByBack restores the
     * parent's value.
     */
    private boolean noMoreTracks = false;

    /**
     * True while a load-more task is in flight, so repeated onLoadingMore calls from the adapter
     * do not start duplicate requests.
     */
    private boolean loadingMoreTracks = false;

    private Category.DISPLAY_TYPE displayType = Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST;

    /**
     * Scroll state saved before drilling into a child. index is the first visible adapter position
     * and offset the pixel top of the first child view, the two values setSelectionFromTop takes.
     */
    private class PositionListView {
        public int index = 0;
        public int offset = 0;
    }

    /**
     * Holds one entry per drill-in level, pushed in onItemClick and popped in changeAdapterByBack.
     * Only list mode applies the popped value; grid mode pops it and discards it.
     */
    private Stack<PositionListView> mStackPosition = new Stack<PositionListView>();

    /**
     * Runs in step with mStackPosition: it holds each parent level's noMoreTracks value, pushed
     * and popped together with the scroll entry.
     */
    private Stack<Boolean> mNoMoreStack = new Stack<Boolean>();

    /**
     * When true, onResume scrolls to the playing or saved track and, for playlists, starts
     * playback at the saved index. onCreate sets it when the arguments carry TRACK_ID; the
     * playlist branch clears it once playback starts.
     */
    public boolean isPlayFromSavePosition = false;

    /**
     * -1 means no target; otherwise onResume scrolls to this track id after the other restore
     * steps.
     */
    private int mTrackID = -1;

    /**
     * Set while a foreground load (drill-in listener, folder root or station) runs; onItemClick
     * ignores clicks meanwhile so navigations cannot overlap.
     */
    private boolean isLoading = false;

    /**
     * Makes each restore method apply a saved position only once. The save methods and the
     * drill-in listener set it; both restore methods clear it after applying.
     */
    private boolean needRestoreListPosition = true;

    /**
     * The tag starts as the simple class name; onCreate appends the category type once the
     * category is known.
     */
    public UniversalListFragment() {
        super(UniversalListFragment.class.getSimpleName());
    }

    /**
     * Factory for a whole category with no bound item, so loadData takes the category-wide path
     * through an AsyncTask.
     */
    public static UniversalListFragment newInstance(IMediaDB.CATEGORY_TYPE typeCategory, Category.DISPLAY_TYPE displayType) {
        UniversalListFragment fragment = new UniversalListFragment();

        Bundle args = new Bundle();
        args.putSerializable("typeCategory", typeCategory);
        args.putSerializable(DISPLAY_TYPE_2, displayType);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory bound to one category item; onCreate stores it in mCategoryInstance, and loadData
     * and paging then work on that item.
     */
    public static UniversalListFragment newInstance(CategoryItem categoryItem, IMediaDB.CATEGORY_TYPE typeCategory, Category.DISPLAY_TYPE displayType) {
        UniversalListFragment fragment = new UniversalListFragment();

        Bundle args = new Bundle();
        args.putSerializable("categoryItem", categoryItem);
        args.putSerializable("typeCategory", typeCategory);
        args.putSerializable(DISPLAY_TYPE_2, displayType);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the factory above, but the TRACK_ID entry makes onResume restore a play position and
     * scroll to trackID.
     */
    public static UniversalListFragment newInstance(CategoryItem categoryItem, IMediaDB.CATEGORY_TYPE typeCategory, Category.DISPLAY_TYPE displayType, int trackID) {
        UniversalListFragment fragment = new UniversalListFragment();

        Bundle args = new Bundle();
        args.putSerializable("categoryItem", categoryItem);
        args.putSerializable("typeCategory", typeCategory);
        args.putSerializable(DISPLAY_TYPE_2, displayType);
        args.putInt(TRACK_ID, trackID);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is dereferenced without a null check, so the fragment must be built through
        // one of the factories.
        Bundle bundle = getArguments();
        if (bundle.containsKey("categoryItem")) {
            mCategoryInstance = (CategoryItem) bundle.getSerializable("categoryItem");
        }

        if (bundle.containsKey(TRACK_ID)) {
            isPlayFromSavePosition = true;
            mTrackID = bundle.getInt(TRACK_ID);
        }

        // If the category lookup throws, the error is logged and displayType keeps its list
        // default, because its assignment sits after getCategory in the same try block.
        try {
            mFragmentCategoryType = getCategory();
            setTAG(UniversalListFragment.class.getSimpleName() + "_" + mFragmentCategoryType.getType().toString());
            displayType = (Category.DISPLAY_TYPE) bundle.getSerializable(DISPLAY_TYPE_2);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // List mode builds the footer in code and attaches it to the ListView. Grid mode takes it
        // from the inflated layout, since GridView has no addFooterView.
        if (displayType == Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST) {
            mRootView = inflater.inflate(R.layout.library_fragment_list_vew, container, false);
            footerView = new ProgressBar(getActivity());
            mListView = (ListView) mRootView.findViewById(R.id.list_view);
            ((ListView) mListView).addFooterView(footerView);
        } else {
            mRootView = inflater.inflate(R.layout.library_fragment_grid_view_footer, container, false);
            mListView = (AbsListView) mRootView.findViewById(R.id.fragment_grid);
            footerView = mRootView.findViewById(R.id.indicatorLayout);
            // Column fitting runs only in landscape; in portrait the grid keeps whatever column
            // setup the layout gives it.
            if (Utils.isLandscape(mActivity)) {
                initGridView((GridView) mListView);
            }
        }

        // updateEmptyText returns early without mRootView and mListView, so it must run after both
        // are assigned.
        updateEmptyText();
        initProgressBar(mRootView);

        // The footer stays hidden until a load-more task shows it.
        footerView.setVisibility(View.GONE);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }

    /**
     * Fits as many fixed-width columns as the screen width allows and centres them by splitting
     * the leftover width into equal left and right padding. Example: width 1080, selector padding
     * 0, column 300, spacing 20 gives floor((1080 + 20) / 320) = 3 columns. The grid width is then
     * 3*300 + 2*20 = 940, leaving 140, so each side gets 70 px.
     */
    private void initGridView(GridView gridView) {
        if (gridView != null) {
            final DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final int columnWidth = getResources().getDimensionPixelSize(R.dimen.grid_view_item_width);
            final int horizontalSpace = getResources().getDimensionPixelOffset(R.dimen.grid_view_item_spacing);

            // The left plus right padding of the selector drawable counts as width the columns
            // cannot use; without a selector it is 0.
            int marginPadding = 0;
            Rect rect = new Rect();
            Drawable selectorDr = gridView.getSelector();
            if (selectorDr != null) {
                selectorDr.getPadding(rect);
                marginPadding = rect.left + rect.right;
            }

            // n columns have only n - 1 gaps. Adding one spacing to the available width before
            // dividing by column + spacing gives the largest n with n*column + (n-1)*spacing
            // within the width.
            int numOfColumns = (int) Math.floor((1f * (metrics.widthPixels - marginPadding + horizontalSpace)) / (columnWidth + horizontalSpace));

            int gridWidth = numOfColumns * columnWidth + ((numOfColumns - 1) * horizontalSpace);

            int horizontalSpaceRow = metrics.widthPixels - (gridWidth + marginPadding);

            gridView.setNumColumns(numOfColumns);
            // Halving an odd leftover drops one pixel to integer division.
            gridView.setPadding(horizontalSpaceRow / 2, gridView.getPaddingTop(), horizontalSpaceRow / 2,
                    gridView.getPaddingBottom());
        }
    }

    @Override
    public AbsListView getRootView() {
        return mListView;
    }

    /**
     * Reads the category type from the arguments, falling back to folders only when there are no
     * arguments, and asks the media database for that Category. MediaDBException from the database
     * reaches the caller.
     */
    public Category getCategory() throws MediaDBException {
        IMediaDB.CATEGORY_TYPE typeCategory = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
        if (getArguments() != null) {
            typeCategory = (IMediaDB.CATEGORY_TYPE) getArguments().getSerializable("typeCategory");
        }
        IMediaDB mediaDB = App.getPlayerManager().getMediaDB();
        return mediaDB.getCategory(typeCategory);
    }

    /**
     * Picks the row layout from the display type and hooks mAdapterListener so the adapter can
     * request more rows. setAdapter is posted to the view's message queue, so it runs on the UI
     * thread after work already queued there.
     */
    @Override
    public void initAdapter(Context context) {
        int layoutId = displayType == Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST ? R.layout.library_fragment_list_item
                : R.layout.library_fragment_grid_item;
        mAdapter = new UniversalListAdapter(context, layoutId, mFragmentCategoryType);
        ((UniversalListAdapter) mAdapter).setListener(mAdapterListener);
        mListView.post(new Runnable() {
            @Override
            public void run() {
                // Both branches set the same adapter; the casts route the call to ListView's or
                // GridView's own setAdapter.
                if (mListView instanceof ListView) {
                    ((ListView) mListView).setAdapter(mAdapter);
                } else {
                    ((GridView) mListView).setAdapter(mAdapter);
                }
            }
        });
    }

    /**
     * Moves the adapter to the parent of its current item and saves the parent's id as the last
     * browsed item. It then pops the scroll entry and paging flag pushed on the way in. A
     * MediaDBException from the load is only logged and skips both pops, leaving the stacks as
     * they were.
     */
    private void changeAdapterByBack() {
        try {
            CategoryItem prevItem = ((UniversalListAdapter) mAdapter).getCurrentItem().getParent();

            // The key is "category_item_id_brows_" plus the category type, the same key
            // onItemClick writes and the folder and category loading tasks read.
            mPluginPreferences.putIntAndApply("category_item_id_brows_" + mFragmentCategoryType.getType(), prevItem.getID());

            ((UniversalListAdapter) mAdapter).loadData(prevItem, true, null);
            if (!mStackPosition.empty()) {
                PositionListView p = mStackPosition.pop();
                // Grid mode pops the entry but does not apply it.
                if (displayType == Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST) {
                    ((ListView) mListView).setSelectionFromTop(p.index, p.offset);
                }
            }
            if (!mNoMoreStack.empty()) {
                noMoreTracks = mNoMoreStack.pop();
            }
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
        }
    }

    @Override
    public boolean onBackPressed() {
        // The current level's scroll position is saved under its item before any back move, so
        // returning to it later can restore it.
        savePositionListViewByCategoryInstance(((UniversalListAdapter) mAdapter).getCurrentItem());

        // goToBack runs only when the adapter shows a folder and always returns true, so the press
        // is consumed exactly when isFolder() is true.
        return ((UniversalListAdapter) mAdapter).isFolder() && goToBack();
    }

    /**
     * Ignores clicks until the media database reports ready and while a foreground load runs. A
     * track starts playback, and a category item either opens in place or hands off to a category
     * activity. A click at position 0 on a non-category row, or one whose id is -1, goes back a
     * level unless the adapter is at its root.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!App.getPlayerManager().getMediaDB().isReady()) {
            return;
        }

        if(isLoading){
            return;
        }

        UniversalListAdapter adapterTemp = ((UniversalListAdapter) mAdapter);

        if (id != -1) {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof CategoryItem) {
                // Track is checked inside the CategoryItem branch, so a track counts as a category
                // item here.
                if (item instanceof Track) {
                    // With a bound item, the raw click position is passed as the track index.
                    // Otherwise the adapter maps it through getTrackPositionByCurrentCategoryItem
                    // relative to its current item.
                    if (mCategoryInstance != null) {
                        mStartPlaybackActivity.onStartPlaybackActivity(mCategoryInstance, position, TAG);

                    } else if (adapterTemp.getCurrentItem() != null) {
                        mStartPlaybackActivity.onStartPlaybackActivity(adapterTemp.getCurrentItem(),
                                adapterTemp.getTrackPositionByCurrentCategoryItem(position), TAG);
                    }
                } else {
                    // In the stations category under the plugin checked here, a click loads the
                    // station's tracks off the main thread and plays it instead of drilling in.
                    if (mFragmentCategoryType.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS
                            && App.getPlayerManager().getPluginId() == Plugin.SPOTIFY) {
                        new LoadRadioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (CategoryItem) item);
                    } else {
                        CategoryItem categoryItem = (CategoryItem) item;

                        // Scroll state and paging flag are pushed before leaving this level,
                        // whichever way the item is then opened, so changeAdapterByBack can
                        // restore both.
                        PositionListView p = new PositionListView();
                        p.index = getRootView().getFirstVisiblePosition();
                        View v = getRootView().getChildAt(0);
                        p.offset = (v == null) ? 0 : v.getTop();
                        mStackPosition.push(p);

                        mNoMoreStack.push(noMoreTracks);

                        // Records the opened item's id so the folder or station loading tasks can
                        // reopen it later.
                        mPluginPreferences.putIntAndApply("category_item_id_brows_" + mFragmentCategoryType.getType(), categoryItem.getID());

                        Plugin plugin = App.getPlayerManager().getPluginId();
                        IMediaDB.CATEGORY_TYPE categorType = categoryItem.getType();
                        // Only folder or station items under the two plugins named here open
                        // inside this fragment through the drill-in listener; every other item
                        // starts a category activity.
                        boolean localPlugin = plugin == Plugin.LOCAL || plugin == Plugin.TUNEIN;
                        boolean typeView = categorType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS
                                || categorType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS;
                        if (typeView && localPlugin) {
                            adapterTemp.loadData(categoryItem, true, mLoadAndShowItemsListener);
                        } else {
                            if (mActivity instanceof AbsToolBarActivity) {
                                AbsToolBarActivity activityTemp = (AbsToolBarActivity) mActivity;
                                if (!activityTemp.isShowPanels()) {
                                    activityTemp.setPanelsVisibility(false);
                                }
                            }
                            ActivityUtils.startCategoryActivity(getActivity(), categoryItem);
                        }
                    }

                }
                // After any category-item click, the shared VariableHelper flag finishes this
                // activity if it is the category activity class. The flag is then cleared whether
                // or not it was set.
                Class clazz = App.get().getAppUIModule().getCategoryActivityClass();
                if (VariableHelper.isClickOnCaver && clazz.isInstance(mActivity)) {
                    mActivity.finish();
                }
                VariableHelper.isClickOnCaver = false;
            } else if (position == 0 && !adapterTemp.isRootItem()) {
                goToBack();
            }
        } else if (position == 0 && !adapterTemp.isRootItem()) {
            goToBack();
        }
    }

    /**
     * Reloads playlists when the shared refresh flag asks for it. For a fragment built with
     * TRACK_ID it then restores position in up to three steps. It scrolls to the playing track,
     * falls back to the saved track id, and for playlists jumps to the saved index and starts
     * playback there.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mFragmentCategoryType != null && mFragmentCategoryType.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS && VariableHelper.needRefreshPlaylists) {
            reloadData();
        }

        if (isPlayFromSavePosition && mCategoryInstance != null) {

            int trackID = -1;

            Track track = App.getPlayerManager().getMediaControl().getMediaState().track;

            if (track != null) {
                trackID = track.getID();
            }

            // The playing track is tried only outside the songs category.
            // scrollToTrackIDIntoListView returns -1 when the adapter does not hold that id, which
            // sends control to the saved-id fallback.
            if (trackID != -1 && mCategoryInstance.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                trackID = scrollToTrackIDIntoListView(trackID);
            } else {
                trackID = -1;
            }

            if (trackID == -1) {
                trackID = PluginPreferences.getSaveTrackIDByCategoryInstance(mCategoryInstance);
                scrollToTrackIDIntoListView(trackID);
            }

            if (isPlayFromSavePosition && mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                int trackId = mPluginPreferences.getTrackIndexByPl(mCategoryInstance.getID());
                // A missing saved index (-1) becomes 0, so playback starts at the first track.
                trackId = (trackId == -1) ? 0 : trackId;
                if (mListView instanceof ListView) {
                    ((ListView) mListView).setSelectionFromTop(trackId, 0);
                } else {
                    mListView.setSelection(trackId);
                }
                // Cleared before playback starts so a later onResume does not start it again.
                isPlayFromSavePosition = false;
                mStartPlaybackActivity.onStartPlaybackActivity(mCategoryInstance, trackId, TAG);
            }

            if (mTrackID != -1) {
                scrollToTrackIDIntoListView(mTrackID);
            }
        }

        // The adapter is refreshed only while getUserVisibleHint reports the fragment as visible.
        if(getUserVisibleHint()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void refreshUI() {
        super.refreshUI();
        // The empty text is re-applied before notifying, so an empty result shows the category's
        // current message.
        updateEmptyText();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reacts to a track chosen elsewhere, only under the two plugins checked here. Folders adopt
     * the track's folder as the bound item. Playlists and albums find the row holding the track
     * and, 500 ms later, select it and open it in a category activity. Other categories and
     * non-track items are ignored, and any Throwable is logged.
     */
    @Override
    public void changeDataIntoAdapter(final CategoryItem categoryItem) {
        try {
            Plugin plugin = App.getPlayerManager().getPluginId();
            if (categoryItem != null && categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK &&
                    (plugin == Plugin.LOCAL || plugin == Plugin.GMUSIC)) {
                final Track track = (Track) categoryItem;
                final UniversalListAdapter adapter = ((UniversalListAdapter) mAdapter);

                IMediaDB.CATEGORY_TYPE currentCategoryType = mFragmentCategoryType.getType();
                if (currentCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                    mCategoryInstance = track.getFolder();
                } else {
                    boolean playLists = currentCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
                    boolean album = currentCategoryType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;

                    if (playLists | album) {
                        final int position = adapter.getPositionCategoryItemByTrack(track);

                        // -1 means no row holds the track, and nothing is scheduled.
                        if (position != -1) {
                            mListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mListView.setSelection(position);
                                    ActivityUtils.startCategoryActivity(getActivity(), adapter.getItem(position));
                                }
                            }, 500);
                        }
                    }
                }
            }

        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Takes one of three paths. A bound search result (two plugins, not songs) puts its item ids
     * straight into the adapter. Any other bound item is loaded by the adapter, with
     * mLoadAndShowItemsListener as callback only for other plugins. With no bound item, an
     * AsyncTask loads either the folder tree or the whole category.
     */
    @Override
    public void loadData() {
        if (mCategoryInstance != null) {
            if (Utils.isLocalOrGMusicPlugin() && mCategoryInstance instanceof SearchResult && mCategoryInstance.getType() != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                SearchResult sr = (SearchResult) mCategoryInstance;
                try {
                    mAdapter.setData(sr.getCategoryItems());
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }

                // Dropping the binding makes paging, onPause and later loads treat the fragment as
                // unbound, using the adapter's current item or the category type.
                mCategoryInstance = null;
            } else {
                AbsBGTask.OnTaskListener<CategoryItem> onTaskListener = null;
                // isCurrent ends up true only for a folder item shown outside the category
                // activity; every other case passes false.
                boolean isCurrent = false;
                if (!Utils.isLocalOrGMusicPlugin()) {
                    onTaskListener = mLoadAndShowItemsListener;
                } else if (mCategoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                    FragmentActivity activity = getActivity();
                    Class clazz = App.get().getAppUIModule().getCategoryActivityClass();
                    isCurrent = !clazz.isInstance(activity);
                }
                ((UniversalListAdapter) mAdapter).loadData(mCategoryInstance, isCurrent, onTaskListener);
            }
            // Restore and notify are posted so they run on the UI thread after the adapter's
            // queued updates.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    restorePositionListViewByCategoryInstance();
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else {
            if (mFragmentCategoryType.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
                new LoadFolderCategoryAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadCategoryDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFragmentCategoryType);
            }
        }

        // Marks the fragment loaded as soon as loading starts; the started tasks may still be
        // running.
        mIsFragmentLoaded = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (((UniversalListAdapter) mAdapter).getCurrentItem() != null) {
            savePositionListViewByCategoryInstance(((UniversalListAdapter) mAdapter).getCurrentItem());
        } else if (mCategoryInstance != null) {
            savePositionListViewByCategoryInstance(mCategoryInstance);
        } else {
            savePositionListViewByCategoryType(mFragmentCategoryType);
        }
    }

    /**
     * Shared callback for adapter loads started on drill-in and by the folder and station restore
     * paths. It shows progress and blocks clicks while loading, then swaps the result into the
     * view. Both callbacks do nothing once the fragment is detached.
     */
    private AbsBGTask.OnTaskListener<CategoryItem> mLoadAndShowItemsListener = new AbsBGTask.OnTaskListener<CategoryItem>() {
        private void changeDataIntoListView(final CategoryItem categoryInstance) {
            mListView.post(new Runnable() {
                @Override
                public void run() {

                    // In list mode the view wraps the adapter in a HeaderViewListAdapter because
                    // of the footer, so it is unwrapped to reach the UniversalListAdapter.
                    ListAdapter adapter = (ListAdapter) mListView.getAdapter();
                    if (adapter instanceof HeaderViewListAdapter) {
                        adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                    }

                    if (adapter instanceof UniversalListAdapter) {
                        // Detaching and reattaching the adapter around setData makes the view
                        // rebuild its rows and scroll state for the new data.
                        mListView.setAdapter(null);
                        ((UniversalListAdapter) adapter).setData(categoryInstance);
                        mListView.setAdapter(adapter);
                    }

                    getRootView().clearFocus();
                    // Re-arming the flag forces the newly shown item's saved position to be
                    // applied. Paging is then reset for the new level.
                    needRestoreListPosition = true;
                    restorePositionListViewByCategoryInstance();
                    noMoreTracks = false;
                }
            });
        }

        @Override
        public void onPreExecute() {
            if (!isDetached()) {
                isLoading = true;
                setProgressBarVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPostExecute(CategoryItem data) {
            if (!isDetached()) {
                changeDataIntoListView(data);
                setProgressBarVisibility(View.GONE);
                isLoading = false;
            }
        }
    };

    /**
     * Picks the folder to show first. In the background it takes the first root folder with tracks
     * and descends while one child holds all of them. onPostExecute then reopens the last browsed
     * folder if it lies under that root.
     */
    private class LoadFolderCategoryAsync extends AsyncTask<Void, Void, CategoryItem> {

        /**
         * Descends through children while a child holds every track of its parent, skipping folder
         * levels that add nothing. The first child with between 1 and the parent's count decides;
         * children with more are passed over. Example: a root with 10 tracks whose first such
         * child has 10 recurses into it; if that child has 4, the root is returned.
         */
        private CategoryItem initRootItem(CategoryItem categoryItem) {

            if (categoryItem == null) {
                return null;
            }

            Category category = mFragmentCategoryType;

            int tracksCount = getCountTracks(categoryItem);

            if (Logger.DEBUG) {
                String info = String.format("CategoryItem(type= %s title= %s) tracks # = %s",
                        categoryItem.getType(), categoryItem.getTitle(), tracksCount);
                Logger.d(TAG, info);
            }

            try {
                // A child that fails to load is skipped; a failure listing the children returns
                // the item itself.
                int[] ids = categoryItem.getCategoryItems(category.getType());

                for (int id : ids) {
                    CategoryItem item;
                    try {
                        item = categoryItem.getCategoryItem(id, categoryItem.getType());
                    } catch (MediaDBException e) {
                        continue;
                    }
                    int count = getCountTracks(item);
                    if (count > 0) {
                        if (count < tracksCount) {
                            return categoryItem;
                        } else if (count == tracksCount) {
                            return initRootItem(item);
                        }
                    }
                }
            } catch (MediaDBException e) {
            }

            return categoryItem;
        }

        /**
         * Counts tracks recursively under the item. Any error or a null id array counts as 0,
         * which makes the item look empty to both callers.
         */
        private int getCountTracks(CategoryItem categoryItem) {
            int count = 0;
            try {
                int[] ids = categoryItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_RECURSIVE);
                count = (ids != null) ? ids.length : 0;
            } catch (Throwable t) {
            }
            return count;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isLoading = true;
            setProgressBarVisibility(View.VISIBLE);
        }

        /**
         * Keeps only items that are their own parent, which is how roots appear in this data. It
         * throws when the category has no items and skips items whose lookup fails.
         */
        private List<CategoryItem> getRootItemList() throws MediaDBException {
            Category category = mFragmentCategoryType;

            int ids[] = category.getItems();

            if (ids == null || ids.length == 0) {
                throw new MediaDBException("Not items into category " + category.toString());
            }

            List<CategoryItem> list = new ArrayList<CategoryItem>();

            for (int id : ids) {
                try {
                    CategoryItem item = category.getItem(id);
                    CategoryItem parent = item.getParent();
                    if (parent.getID() == item.getID()) {
                        list.add(item);
                    }
                } catch (Throwable t) {
                }
            }

            return list;
        }

        /**
         * Returns the descended root of the first root item with tracks. Returns null when none
         * has tracks or the root list cannot be read.
         */
        @Override
        protected CategoryItem doInBackground(Void... voids) {
            try {
                List<CategoryItem> list = getRootItemList();
                for (CategoryItem item : list) {
                    if (getCountTracks(item) > 0) {
                        if (initRootItem(item) != null) {
                            return initRootItem(item);
                        }
                    }
                }
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }

            return null;
        }

        /**
         * Walks up the parent chain comparing ids only. Returns true when saveItem is the item or
         * one of its ancestors. The walk stops with false after comparing a self-parented root, at
         * an id of -1 or at a missing parent.
         */
        private boolean isItemWithParentItem(CategoryItem item, CategoryItem saveItem) throws MediaDBException {

            if (item == null || saveItem == null) {
                return false;
            }
            if (item.getID() == -1 || saveItem.getID() == -1 || item.getParent() == null) {
                return false;
            }

            if (item.getID() == saveItem.getID()) {
                return true;
            }

            if (item.getParent().getID() == item.getID()) {
                return false;
            }

            return isItemWithParentItem(item.getParent(), saveItem);
        }

        /**
         * Reads the last browsed id. If it is set and differs from the computed root, the saved
         * item is opened only when it is the root or a descendant; otherwise the root is shown. A
         * null root or a failed lookup ends in the catch, which shows the root.
         */
        @Override
        protected void onPostExecute(CategoryItem categoryItem) {
            setProgressBarVisibility(View.GONE);
            isLoading = false;

            // -1 is the default when nothing was browsed yet, and it goes straight to setRootItem.
            int mSavedItemId = mPluginPreferences.getInt("category_item_id_brows_" + mFragmentCategoryType.getType(), -1);

            UniversalListAdapter adapter = (UniversalListAdapter) mAdapter;

            try {
                if (mSavedItemId != -1 && categoryItem.getID() != mSavedItemId) {

                    adapter.setOnlyRootItem(categoryItem);

                    CategoryItem item = mFragmentCategoryType.getItem(mSavedItemId);

                    if (isItemWithParentItem(item, categoryItem)) {
                        adapter.loadData(item, true, mLoadAndShowItemsListener);
                    } else {
                        adapter.setRootItem(categoryItem);
                    }

                } else {
                    adapter.setRootItem(categoryItem);
                }
            } catch (MediaDBException | NullPointerException e) {
                Logger.e(TAG, e.getMessage(), e);
                ((UniversalListAdapter) mAdapter).setRootItem(categoryItem);
            }
        }
    }

    /**
     * Fetches a station's tracks off the main thread, then starts playback at index 0 or shows the
     * error message in a long toast.
     */
    private class LoadRadioTask extends AsyncTask<CategoryItem, Void, Void> {
        private CategoryItem radio;
        private Exception mException;

        @Override
        protected void onPreExecute() {
            setProgressBarVisibility(View.VISIBLE);
            isLoading = true;
        }

        @Override
        protected Void doInBackground(CategoryItem... params) {

            try {
                radio = params[0];
                radio.getTracks();
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setProgressBarVisibility(View.GONE);
            isLoading = false;
            if(mException != null){
                Toast.makeText(App.get(), mException.getMessage(), Toast.LENGTH_LONG).show();
            }else {
                mStartPlaybackActivity.onStartPlaybackActivity(radio, 0, TAG);
            }
        }
    }

    /**
     * Loads the whole category in the background. The result is a CategoryItem, meaning the item
     * at index 0 with its tracks fetched, for local songs or when listing items is not supported.
     * Otherwise it is the category's int[] of item ids. onPostExecute dispatches on the result's
     * type and restores the matching saved position.
     */
    private class LoadCategoryDataAsync extends AsyncTask<Category, Void, Object> {
        private Exception mException;

        private CategoryItem getCategoryItemWrapper(Category category) {
            CategoryItem parent = null;
            try {
                parent = category.getItem(0);
                parent.getTracks();
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }
            return parent;
        }

        @Override
        protected Object doInBackground(Category... params) {

            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            Category category = params[0];
            Object result = null;
            if (App.getPlayerManager().getPluginId() == Plugin.LOCAL
                    && category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                result = getCategoryItemWrapper(category);
            } else {
                try {
                    result = category.getItems();
                } catch (MediaDBException e) {
                    // Only a not-supported error falls back to the wrapper item; other error types
                    // leave result null.
                    if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED) {
                        result = getCategoryItemWrapper(category);
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Object result) {

            // A failure recorded by the wrapper fetch skips the update and the station reopen.
            if(mException == null) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result instanceof CategoryItem) {
                            ((UniversalListAdapter) mAdapter).loadData((CategoryItem) result, false, null);
                            notifyDataSetChanged();
                            restorePositionListViewByCategoryInstance();
                        } else {
                            mAdapter.setData((int[]) result);
                            notifyDataSetChanged();
                            restorePositionListViewByCategoryType();
                        }
                    }
                });

                // For stations, the last opened station is reopened through the drill-in listener
                // after the category list is set.
                if (mFragmentCategoryType.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS) {
                    int mSavedItemId = mPluginPreferences.getInt("category_item_id_brows_" + mFragmentCategoryType.getType(), -1);
                    if (mSavedItemId != -1) {
                        try {
                            CategoryItem item = mFragmentCategoryType.getItem(mSavedItemId);
                            if (item != null) {
                                ((UniversalListAdapter) mAdapter).loadData(item, true, mLoadAndShowItemsListener);
                            }
                        } catch (MediaDBException e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the next page of both tracks and child items of one category item. The result puts
     * track ids at [0] and child ids at [1]; either may be null.
     */
    private class LoadMoreCategoryItemDataAsync extends AsyncTask<CategoryItem, Void, int[][]> {
        private Exception mException;
        private CategoryItem categoryItem;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingMoreTracks = true;
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected int[][] doInBackground(CategoryItem... params) {
            int[][] result = null;
            try {
                categoryItem = params[0];

                int[] tracks = categoryItem.getMoreTracks();
                int[] cis = categoryItem.geMoreCategoryItems();
                result = new int[][] {tracks, cis};
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final int[][] result) {
            footerView.setVisibility(View.GONE);
            loadingMoreTracks = false;

            if (mException == null) {
                // The page counts as the last one when neither part holds any id, whatever mix of
                // null and empty arrays that takes. Example: {[], null} sets noMoreTracks, while
                // {[7], null} appends one track.
                if (result == null || (result[0] == null && result[1] == null)
                        || ((result[0] != null && result[0].length == 0) && result[1] == null)
                        || ((result[1] != null && result[1].length == 0) && result[0] == null)
                        || (result[0] != null && result[0].length == 0) && (result[1] != null && result[1].length == 0)) {
                    noMoreTracks = true;
                } else {
                    IMediaControl control = App.getPlayerManager().getMediaControl();
                    if (control != null) {
                        CategoryItem mediaCategoryItem = control.getMediaState().categoryInstance;
                        // When the paged item is the one now playing, the new track ids also go to
                        // the media control's addTracks; failures there are ignored.
                        if (mediaCategoryItem != null && categoryItem.getID() == mediaCategoryItem.getID() && result[0] != null) {
                            try {
                                control.addTracks(result[0]);
                            } catch (MediaDBException e) {
                            }
                        }
                    }

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result[0] != null) {
                                ((UniversalListAdapter) mAdapter).addTraks(result[0]);
                            }
                            if (result[1] != null) {
                                ((UniversalListAdapter) mAdapter).addItems(result[1]);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Category-level paging fetches more item ids, and null or empty marks the end. An error
     * leaves noMoreTracks unchanged, so the next onLoadingMore tries again.
     */
    private class LoadMoreCategoryDataAsync extends AsyncTask<Category, Void, int[]> {
        private Exception mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingMoreTracks = true;
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected int[] doInBackground(Category... params) {
            int[] result = null;
            try {
                Category category = params[0];
                result = category.getMoreItems();
            } catch (MediaDBException e) {
                mException = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final int[] result) {
            footerView.setVisibility(View.GONE);
            loadingMoreTracks = false;
            if(mException == null) {
                if (result == null || result.length == 0) {
                    noMoreTracks = true;
                } else {
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            ((UniversalListAdapter) mAdapter).addItems(result);
                        }
                    });
                }
            }
        }
    }

    /**
     * The adapter calls this when it wants more rows. It starts one page request at a time and
     * none after the end, paging the bound item first, then the adapter's current item, else the
     * whole category.
     */
    private IAdapterListener mAdapterListener = new IAdapterListener() {
        @Override
        public void onLoadingMore() {
            if (!loadingMoreTracks && !noMoreTracks) {
                if (mCategoryInstance != null) {
                    new LoadMoreCategoryItemDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCategoryInstance);
                } else if (((UniversalListAdapter) mAdapter).getCurrentItem() != null) {
                    new LoadMoreCategoryItemDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((UniversalListAdapter) mAdapter).getCurrentItem());
                } else {
                    new LoadMoreCategoryDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFragmentCategoryType);
                }
            }
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In the genres-and-moods category long clicks are consumed and do nothing.
        if (mFragmentCategoryType.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS) {
            return true;
        }

        return super.onItemLongClick(parent, view, position, id);
    }

    @Override
    public void reloadData() {
        // Clearing noMoreTracks lets paging resume after a full reload.
        noMoreTracks = false;
        loadData();
    }

    /**
     * Below the root it stops any fling and moves to the parent. At the root of the folders
     * category it only shows a toast. It returns true on every path.
     */
    private boolean goToBack() {

        if (!((UniversalListAdapter) mAdapter).isRootItem()) {
            // A fling still running would keep scrolling after the parent's data and restored
            // position are applied.
            stopScroll(mListView);
            changeAdapterByBack();
        } else if (mFragmentCategoryType.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) {
            mDialog.showToast(R.string.top_folrder_set);
        }

        return true;
    }

    /**
     * Returns the adapter position of the track id, or -1. Only on a hit does it scroll there and
     * post an adapter refresh.
     */
    private int scrollToTrackIDIntoListView(int trackID) {
        int position = ((UniversalListAdapter) mAdapter).findPositionTrackForTrackID(trackID);
        if (position != -1) {

            if (mListView instanceof ListView) {
                ((ListView) mListView).setSelectionFromTop(position, 0);
            } else {
                mListView.setSelection(position);
            }

            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        return position;
    }

    private void restorePositionListViewByCategoryInstance() {

        // Returns without scrolling unless a save or the drill-in listener re-armed the flag.
        if (!needRestoreListPosition) {
            return;
        }

        UniversalListAdapter mAdapter = (UniversalListAdapter) this.mAdapter;

        // Both values are looked up under the adapter's current item; grid mode uses only the
        // index.
        int indexItem = PluginPreferences.getListPositionByCategoryInstance(mAdapter.getCurrentItem());
        int offsetItem = PluginPreferences.getListOffsetByCategoryInstance(mAdapter.getCurrentItem());

        if (mListView instanceof ListView) {
            ((ListView) mListView).setSelectionFromTop(indexItem, offsetItem);
        } else {
            mListView.setSelection(indexItem);
        }

        needRestoreListPosition = false;
    }

    private void restorePositionListViewByCategoryType() {

        if (!needRestoreListPosition) {
            return;
        }

        // Same lookup as the item-based restore, keyed by the category instead, for the unbound
        // category-wide list.
        int indexItem = PluginPreferences.getListPositionByCategoryType(mFragmentCategoryType);

        int offsetItem = PluginPreferences.getListOffsetByCategoryType(mFragmentCategoryType);

        if (mListView instanceof ListView) {
            ((ListView) mListView).setSelectionFromTop(indexItem, offsetItem);
        } else {
            mListView.setSelection(indexItem);
        }

        needRestoreListPosition = false;
    }

    private void savePositionListViewByCategoryInstance(CategoryItem categoryItem) {
        // Re-arms the restore flag so the next load applies the position saved here.
        needRestoreListPosition = true;

        int listPosition = getRootView().getFirstVisiblePosition();
        View view = getRootView().getChildAt(0);
        // The offset is the first child's top, 0 when no child is laid out yet.
        int offset = (view != null) ? view.getTop() : 0;
        PluginPreferences.saveListPositionByCategoryInstance(categoryItem, listPosition, offset);
    }

    private void savePositionListViewByCategoryType(Category category) {
        // Same capture as the item-based save, stored under the category so
        // restorePositionListViewByCategoryType can read it.
        needRestoreListPosition = true;

        int listPosition = getRootView().getFirstVisiblePosition();
        View view = getRootView().getChildAt(0);
        int offset = (view != null) ? view.getTop() : 0;
        PluginPreferences.saveListPositionByCategoryType(category, listPosition, offset);
    }

    // Ends a running fling through the list view's private fling runnable.
    private void stopScroll(AbsListView mListView) {
        try {
            Class<?> absListViewClass = AbsListView.class;
            Field field;

            // Any reflection failure, such as a missing member, is swallowed, and the fling is
            // left running.
            field = absListViewClass.getDeclaredField("mFlingRunnable");
            field.setAccessible(true);
            Object mFlingRunnable = field.get(mListView);

            if (mFlingRunnable != null) {
                Class<?> flingRunnableClass = Class.forName("android.widget.AbsListView$FlingRunnable");
                Method method = flingRunnableClass.getDeclaredMethod("endFling");
                method.setAccessible(true);
                method.invoke(mFlingRunnable);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the category's empty text on the empty-text view and registers it as the list's empty
     * view. It returns quietly if the category or views are not ready, which is why both
     * onCreateView and refreshUI call it. A null text keeps the view's existing text.
     */
    private void updateEmptyText() {

        if (mFragmentCategoryType == null || mRootView == null || mListView == null) {
            return;
        }

        TextView textEmpty = (TextView) mRootView.findViewById(R.id.empty_text);
        if (textEmpty != null) {
            final String emptyText = mFragmentCategoryType.getEmptyText();
            if (emptyText != null) {
                textEmpty.setText(emptyText);
            }
            mListView.setEmptyView(textEmpty);
        }
    }
}
