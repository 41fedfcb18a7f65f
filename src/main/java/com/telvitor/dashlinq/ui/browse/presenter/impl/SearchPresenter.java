/*
 * Runs text searches over the media database and turns the results into rows for a search screen.
 * Calls to search() are debounced on a main-looper Handler. The surviving request reaches
 * searchIntoModel, which saves the query, cancels any running SearchRunnable and starts a new one
 * on the background executor. That runnable groups the hit IDs by category type and passes them to
 * the model's setSearchResult, with this presenter as the callback. In updateView, mResultList is
 * rebuilt with one row per search type; when the only type is songs, each row is a single track
 * instead.
 */
package com.telvitor.dashlinq.ui.browse.presenter.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.async.Callback;
import com.telvitor.dashlinq.async.threadpool.DefaultExecutorSupplier;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUISearchCategory;
import com.telvitor.dashlinq.ui.browse.presenter.ISearchCategoryPresenter;
import com.telvitor.dashlinq.ui.browse.view.IRowView;
import com.telvitor.dashlinq.ui.browse.view.ISearchCategoryView;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.input.FocusHelper;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private presenter that backs both the result list and the autocomplete menu for one
 * IUISearchCategory model.
 */
class SearchPresenter extends BaseCategoryDataPresenter<IUISearchCategory, ISearchCategoryView> implements ISearchCategoryPresenter {

    private static final String PREF_KEY_SAVE_SEARCH_QUERY = "search_query";
    /**
     * Debounce delay in milliseconds, used with sendMessageDelayed.
     */
    private static final int SEARCH_TASK_DELAY = 500;
    private static final int START_SEARCH_TASK = 1;
    private final Handler mSearchHandler;
    /**
     * Cleared at the start of every search.
     */
    private final Set<IMediaDB.CATEGORY_TYPE> mShowMore = new HashSet<>();
    /**
     * One Item per search category type, in model order, rebuilt by updateLocalData; rows in the
     * non-unwrapped mode index into it.
     */
    private final List<Item> mResultList = new ArrayList<>();
    private String mSearchQuery;
    /**
     * True while the latest search came from typing. In that state getItemViewHolderCount returns
     * 0 and updateView refreshes only the autocomplete menu.
     */
    private boolean mIsTextChange;
    /**
     * Runs on the main looper, so searchIntoModel always runs on the UI thread no matter which
     * thread called search(). Returning false also lets the Handler's own handleMessage run, which
     * does nothing for a plain Handler.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case START_SEARCH_TASK:
                    // search() packs the text in obj and the two flags as 1 or 0 in arg1 and arg2;
                    // they are unpacked back into booleans here.
                    String searchText = (String) msg.obj;
                    boolean isTextReset = (msg.arg1 == 1);
                    boolean isTextChange = (msg.arg2 == 1);

                    searchIntoModel(searchText, isTextReset, isTextChange);
                    break;
            }

            return false;
        }
    };
    /**
     * The latest background search, kept so the next search can cancel it before starting its own.
     */
    private SearchRunnable mSearchRunnable;

    /**
     * Re-runs the query saved in instance-scoped plugin preferences right away, without the
     * debounce, as a full (non-text-change) search. An empty or missing query starts nothing.
     */
    SearchPresenter(IUISearchCategory model) {
        super(model);

        mSearchHandler = new Handler(Looper.getMainLooper(), mCallback);
        mSearchQuery = restoreSearchQueryIntoPreferences();

        if (!TextUtils.isEmpty(mSearchQuery)) {
            searchIntoModel(mSearchQuery, false, false);
        }
    }

    private static void cancelBG(Runnable r) {
        DefaultExecutorSupplier.getInstance().cancelBG(r);
    }

    private static void executeBG(Runnable r) {
        DefaultExecutorSupplier.getInstance().executeBG(r);
    }

    /**
     * Returns null unless the model's only search type is songs. In that case it returns the song
     * at the given position, and a MediaDBException is printed and also yields null.
     */
    private IUICategoryItem getTrack(int position) throws IBaseCategoryDataModel.UICategoryException {
        IUICategoryItem item = null;

        IUISearchCategory model = mModel;
        if (model != null) {
            IMediaDB.CATEGORY_TYPE[] searchTypes = model.getSearchCategoriesType();
            if (searchTypes.length == 1 && searchTypes[0] == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                IMediaDB.CATEGORY_TYPE type = model.getSearchCategoriesType()[0];
                IUICategoryItem categoryItem = model.getCategoryItem(type);
                try {
                    item = categoryItem.getCategoryItem(type, position);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }
        }

        return item;
    }

    private static boolean removeSearchQueryWithPreferences() {
        return getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID)
                .removeKey(PREF_KEY_SAVE_SEARCH_QUERY);
    }

    private static String restoreSearchQueryIntoPreferences() {
        return getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID)
                .getString(PREF_KEY_SAVE_SEARCH_QUERY, null);
    }

    /**
     * Reports true whatever applyString does.
     */
    private static boolean saveSearchQueryIntoPreferences(String query) {
        getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID)
                .applyString(PREF_KEY_SAVE_SEARCH_QUERY, query);
        return true;
    }

    /**
     * Marks data as loading, turns off state restore and shows the progress bar before work
     * starts. A full search (isTextChange false) also clears the rows, resets the model with no
     * callback and hides the voice view. A text-change search keeps the current list on screen.
     */
    private void searchIntoModel(String query, boolean isTextReset, boolean isTextChange) {
        IUISearchCategory model = mModel;

        if (model != null) {
            setFlag(Flags.IsDataLoading, true);
            setFlag(Flags.NeedToRestoreState, false);
            visibleProgressBar(true);

            mSearchQuery = query;
            mIsTextChange = isTextChange;
            mShowMore.clear();

            if (!isTextChange) {
                mResultList.clear();
                model.onReset(null);
                visibleSearchVoiceView(false);
            }

            saveSearchQueryIntoPreferences(mSearchQuery);

            // cancel() sets the runnable's own flag, so a search that is already running will not
            // publish stale results over the new ones. cancelBG is then asked to drop it from the
            // executor.
            if (mSearchRunnable != null) {
                mSearchRunnable.cancel();
                cancelBG(mSearchRunnable);
            }

            mSearchRunnable = new SearchRunnable(model, query, this);
            executeBG(mSearchRunnable);
        }
    }

    /**
     * True only when exactly one search type is set and it is songs. In that mode rows are single
     * tracks rather than one row per category type.
     */
    private boolean unwrapItem() {
        IUISearchCategory model = mModel;
        if (model != null) {
            IMediaDB.CATEGORY_TYPE[] searchTypes = model.getSearchCategoriesType();
            return (searchTypes.length == 1 && searchTypes[0] == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        }
        return false;
    }

    /**
     * Rebuilds the rows first and then recomputes mActivePosition. The order matters because
     * getActivePosition reads mResultList.
     */
    private void updateLocalData() {
        IUISearchCategory model = mModel;

        mResultList.clear();

        if (model != null) {
            for (IMediaDB.CATEGORY_TYPE type : model.getSearchCategoriesType()) {
                mResultList.add(new Item(type));
            }
        }

        // Recomputes the highlighted row against the list built just above.
        mActivePosition = getActivePosition(getMediaState());
    }

    private void visibleProgressBar(boolean show) {
        ISearchCategoryView view = view();
        if (view != null) {
            if (show) {
                view.showLoadingProgressBar();
            } else {
                view.hideLoadingProgressBar();
            }
        }
    }

    private void visibleSearchVoiceView(boolean show) {
        ISearchCategoryView view = view();
        if (view != null) {
            if (show) {
                view.showSearchVoiceView();
            } else {
                view.hideSearchVoiceView();
            }
        }
    }

    /**
     * The active entry is taken from the first element of the playback path if there is one.
     * Otherwise it is the current track, counted as a song.
     */
    @Override
    protected int getActivePosition(IMediaControl.MediaState st) {
        IUISearchCategory model = mModel;

        // Use local list
        List<Item> categoryList = new ArrayList<>(mResultList);
        int size = categoryList.size();

        IMediaDB.CATEGORY_TYPE active = null;
        int activeID = -1;

        CategoryItem[] pathCategoryItem = st.mPathCategoryItem;
        if (pathCategoryItem != null && pathCategoryItem.length > 0) {
            active = pathCategoryItem[0].getType();
            activeID = pathCategoryItem[0].getID();
        } else if (st.mTrack != null) {
            active = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
            activeID = st.mTrack.getID();
        }

        // In unwrapped mode, the row at mTrackIndex counts as active only if its ID matches the
        // playing track. If it does not match, or on an error, the result is -1.
        if (unwrapItem()) {
            if (st.mTrack != null) {
                try {
                    IUICategoryItem trackItem = getTrack(st.mTrackIndex);
                    if (trackItem != null && trackItem.getID() == st.mTrack.getID()) {
                        return st.mTrackIndex;
                    }
                } catch (IBaseCategoryDataModel.UICategoryException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An Item's ID is its type's getValue(). A row matches only when both the active type
            // and the active ID equal that type's value; for example, a type with value 3 matches
            // only when activeID is 3.
            for (int i = 0; i < size; i++) {
                Item item = categoryList.get(i);
                boolean isActive = (item.mCategoryType == active && item.mItemID == activeID);
                if (isActive) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Gives 0 while autocompleting. In unwrapped mode it gives the item count of the single songs
     * type. Otherwise it gives one row per type; for example, two search types give 2 rows.
     */
    @Override
    public int getItemViewHolderCount() {
        if (mIsTextChange) {
            return 0;
        } else if (unwrapItem()) {
            IUISearchCategory model = mModel;
            if (model != null) {
                IMediaDB.CATEGORY_TYPE[] categories = model.getSearchCategoriesType();
                return model.getCategoryItemsCount(categories[0]);
            }
            return 0;
        } else {
            return mResultList.size();
        }
    }

    /**
     * Treats position as a flat index over all types' item IDs joined in type order. Each type
     * that is too short subtracts its length. For example, with 3 IDs in the first type and 5 in
     * the second, position 4 becomes 1 and binds the second type's item 1. If nothing matches, or
     * a UICategoryException occurs, the view is left unchanged.
     */
    @Override
    public void onBindAutocompleteViewHolder(IRowView view, int position) {
        IUISearchCategory model = mModel;
        if (model != null) {
            try {
                for (IMediaDB.CATEGORY_TYPE type : model.getSearchCategoriesType()) {
                    int[] itemIDs = model.getCategoryItemsIDs(type);
                    if (position < itemIDs.length) {
                        if (position >= 0 && position < itemIDs.length) {
                            IUICategoryItem item = model.getCategoryItem(type);
                            try {
                                item = item.getCategoryItem(type, position);
                                view.bind(item);
                                view.setActive(true);
                                view.setEnabled(true);
                                return;
                            } catch (MediaDBException mdbe) {
                                // ignore, continue with the next category
                            }
                        }
                    } else {
                        position -= itemIDs.length;
                    }
                }
            } catch (IBaseCategoryDataModel.UICategoryException uice) {
                return;
            }
        }
    }

    /**
     * Binds either the track (unwrapped mode) or the category item of the row's type. The row
     * shows as active at mActivePosition. The second flag is true only while playback is in the
     * play state and not waiting.
     */
    @Override
    public void onBindItemViewHolder(ISearchCategoryView.IHeaderViewHolder holder, int position) {
        IUISearchCategory model = mModel;

        if (model != null) {
            try {
                IUICategoryItem item = null;
                if (unwrapItem()) {
                    item = getTrack(position);
                } else {
                    Item iType = mResultList.get(position);
                    item = model.getCategoryItem(iType.mCategoryType);
                }
                if (item != null) {
                    holder.bind(this, item);
                    holder.setActive(mActivePosition == position,
                            getMediaState().mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY
                                    && !getMediaState().mIsWaiting);
                    holder.setEnabled(isItemEnabled(item));
                    return;
                }
            } catch (IBaseCategoryDataModel.UICategoryException e) {
                // ignore
            }
        }

        // error handle
        holder.cleanViews();
    }

    @Override
    public boolean onItemClicked(RecyclerView recyclerView, int position, View v) {
        IUISearchCategory model = mModel;
        // Bounds are checked against the current row count, which is 0 during autocomplete, so
        // every click is rejected in that state.
        if (model == null || position < 0 || position >= getItemViewHolderCount()) {
            return false;
        }

        ISearchCategoryView view = view();

        try {
            IUICategoryItem item = null;
            if (unwrapItem()) {
                item = getTrack(position);
            } else {
                Item iType = mResultList.get(position);
                item = model.getCategoryItem(iType.mCategoryType);
            }

            if (view != null && item != null) {
                // play track
                if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
                    requestFocusPlayedItem(position);
                    item = model.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                    return playCategoryItem(item, position, 0);
                }

                // open category
                if (FocusHelper.isVlineKeyActive()) {
                    mLastSelectedPosition = position;
                }

                view.openCategoryItem(item, v);

                return true;
            }
        } catch (IBaseCategoryDataModel.UICategoryException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Long clicks are handled only for unwrapped song rows; every other case returns false.
     */
    @Override
    public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
        IUISearchCategory model = mModel;
        if (model == null) {
            return false;
        }

        if (unwrapItem()) {
            try {
                IUICategoryItem item = getTrack(position);
                if (item != null) {
                    return onItemLongClicked(item, true, null);
                }
            } catch (IBaseCategoryDataModel.UICategoryException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Forgets the saved query so it is not restored next time, then resets the model with this
     * presenter passed in, unlike the null passed by searchIntoModel.
     */
    @Override
    public void onReset() {
        IUISearchCategory model = mModel;
        if (model != null) {
            removeSearchQueryWithPreferences();
            model.onReset(this);
        }
    }

    @Override
    protected void play(IUICategoryItem item, int position, int shuffle) throws Exception {
        IUISearchCategory model = mModel;
        if (model == null) {
            return;
        }

        super.play(item, position, shuffle);
    }

    /**
     * obtainMessage only builds the message, so the removeMessages call that follows drops only
     * earlier pending searches and not this one. For example, calls at 0, 200 and 400 ms lead to a
     * single search at about 900 ms with the last text.
     */
    @Override
    public void search(String text, boolean isTextReset, boolean isTextChange) {
        Message msg = mSearchHandler.obtainMessage(START_SEARCH_TASK, text);
        msg.arg1 = isTextReset ? 1 : 0;
        msg.arg2 = isTextChange ? 1 : 0;

        mSearchHandler.removeMessages(START_SEARCH_TASK);
        mSearchHandler.sendMessageDelayed(msg, SEARCH_TASK_DELAY);
    }

    @Override
    public String searchQuery() {
        return mSearchQuery;
    }

    @Override
    public void updateModel() {
        reloadData();
    }

    /**
     * updateLocalData runs first so the rows and active position match the model before the view
     * reads them. During autocomplete only the menu is refreshed. Otherwise the base view update
     * runs, and once loading has finished the voice view is shown exactly when there are no rows.
     */
    @Override
    protected void updateView() {
        IUISearchCategory model = mModel;
        ISearchCategoryView view = view();

        updateLocalData();

        if (view != null && model != null) {
            view.setItem(model);
        }

        if (mIsTextChange) {
            if (view != null) {
                view.updateAutoCompleteMenu();
            }
        } else {
            super.updateView();

            if (!getFlag(Flags.IsDataLoading)) {
                visibleSearchVoiceView(getItemViewHolderCount() <= 0);
            }
        }
    }

    /**
     * Row key for one search category type; the public constructor uses the type's value as the
     * ID.
     */
    private static final class Item {
        private final IMediaDB.CATEGORY_TYPE mCategoryType;
        private final int mItemID;

        public Item(IMediaDB.CATEGORY_TYPE categoryType) {
            this.mCategoryType = categoryType;
            mItemID = categoryType.getValue();
        }

        private Item(IMediaDB.CATEGORY_TYPE categoryType, int itemID) {
            mItemID = itemID;
            this.mCategoryType = categoryType;
        }
    }

    /**
     * Runs on an executor thread. The cancel flag is checked before the query starts and again
     * before results are published.
     */
    private static final class SearchRunnable implements Runnable {
        private final IUISearchCategory mSearchCategory;
        private final String mSearchString;
        private final Callback mCallback;
        private final Map<IMediaDB.CATEGORY_TYPE, int[]> mResult = new LinkedHashMap<IMediaDB.CATEGORY_TYPE, int[]>();
        private boolean mIsCanceled;

        private SearchRunnable(IUISearchCategory searchCategory, String searchString, Callback callback) {
            this.mSearchCategory = searchCategory;
            this.mCallback = callback;
            this.mSearchString = searchString;
        }

        public void cancel() {
            mIsCanceled = true;
        }

        @Override
        public void run() {
            Category searchCategory = mSearchCategory.getSearchCategory();
            if (mIsCanceled) {
                return;
            }

            try {
                // LIKE search at async priority. Each hit is then expanded at real-time priority:
                // songs hits into their tracks, other hits into their items of the same type.
                int[] ids = searchCategory.search(mSearchString, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
                if (ids.length > 0) {
                    for (int id : ids) {
                        IMediaDB.CATEGORY_TYPE type = searchCategory.getItem(id).getType();
                        int[] trackIds;
                        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                            trackIds = searchCategory.getItem(id).getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                        } else {
                            trackIds = searchCategory.getItem(id).getCategoryItems(type,
                                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                        }

                        if (trackIds.length > 0) {
                            // Empty expansions are skipped. The LinkedHashMap keeps the order in
                            // which types were first seen, and a later hit of the same type
                            // replaces the array but keeps its place.
                            mResult.put(type, trackIds);
                        }
                    }
                }
            } catch (MediaDBException e) {
                e.printStackTrace();
            }

            // Also reached after a MediaDBException, in which case whatever was collected up to
            // that point is published unless the search was canceled.
            if (!mIsCanceled) {
                mSearchCategory.setSearchResult(mResult, mCallback);
            }
        }
    }
}
