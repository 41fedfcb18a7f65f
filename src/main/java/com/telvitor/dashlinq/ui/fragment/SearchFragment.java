/*
 * Runs a media search screen: typed or spoken text is held back for 500 ms by a main-looper
 * Handler, which cancels any running background task and starts a new one. That task queries each
 * search category of the media database with a LIKE match and returns a list of (category, id
 * array) pairs. renderSearchResult sends this list to an autocomplete dropdown while typing. On
 * submit it also sends it to a sectioned list that shows up to five rows per category, with a
 * footer for more. Tapping a track plays the category's whole id list from that row; tapping
 * another item opens a category screen. The last result, its query and the long-pressed entry go
 * into instance state and are rendered again on restore.
 */
package com.telvitor.dashlinq.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.ui.activity.BaseFragmentActivity;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarAppCompatActivity;
import com.telvitor.dashlinq.ui.activity.CategoryActivity;
import com.telvitor.dashlinq.ui.customElements.CustomSearchView;
import com.telvitor.dashlinq.ui.model.ViewHolder;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.dashlinq.utils.DataInfoUtils;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.utils.Logger;
import com.telvitor.utils.StringUtils;
import com.telvitor.utils.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchFragment extends BaseFragment implements OnItemsClickListener, SearchView.OnQueryTextListener, CustomSearchView.OnKeyboardState {
    /**
     * Request code shared by the voice activity launch and the onActivityResult check that reads
     * its spoken query.
     */
    private static final int REQUEST_ACTION_SEARCH = 1000;
    /**
     * Bundle key for the last result list; it is written only while the result list shows at least
     * one row, so its presence on restore means there is something to redraw.
     */
    private static final String KEY_LAST_SEARCH_RESULT = "extra_key_last_search_result";
    private static final String KEY_LAST_SEARCH_QUERY = "extra_key_last_search_query";
    /**
     * Bundle keys for the long-pressed entry's id array and category, saved separately and joined
     * again into one entry in onActivityCreated.
     */
    private static final String KEY_VALUE = "extra_key_value";
    private static final String KEY_CATEGORY = "extra_key_category";

    /**
     * Entry last long-pressed, kept so that playCategoryItem can act on it after the menu screen
     * returns; null until the first long press.
     */
    @Nullable
    private Map.Entry<Category, int[]> mLongClickCategoryItemEntryMap;

    /**
     * Last list passed to renderSearchResult. It is cast to ArrayList on render and restore, so
     * any list handed to renderSearchResult must be an ArrayList, as the one built by SearchTask
     * is.
     */
    private ArrayList<Map.Entry<Category, int[]>> mLastSearchResult = null;
    /**
     * Query of the last rendered result; the handler compares new queries to it, and
     * onViewStateRestored uses it to decide whether to search again.
     */
    private String mLastSearchQuery = "";
    /**
     * True while the bottom panel is expanded or being dragged; while set, renderSearchResult
     * leaves the autocomplete list empty.
     */
    private boolean mBottomPanelExpanded = false;
    private boolean mIsVisibleToUser = false;

    private SearchTask mSearchTask = null;
    private SearchAdapter mSearchAdapter;
    private SearchHandler mSearchHandler = null;
    private CustomSearchView mSearchView = null;
    private AutoCompleteAdapter mAutoCompleteAdapter = null;
    private int mSearchColor;
    /**
     * Static, so it is shared by every instance: the length of the last rendered query, used to
     * reopen the dropdown only when the length has changed.
     */
    private static int mSearchTextLength = 0;
    /**
     * Registered in onResume and removed in onPause, so panel changes are only followed while the
     * fragment is resumed.
     */
    BaseFragmentActivity.OnBottomPanelStateChangedListener mBottomPanelStateChangedListener = new BaseFragmentActivity.OnBottomPanelStateChangedListener() {
        @Override
        public void onStateChanged(SlidingUpPanelLayout.PanelState state) {
            // Dragging counts as expanded, so the dropdown closes as soon as the user starts
            // pulling the panel up.
            mBottomPanelExpanded = state == SlidingUpPanelLayout.PanelState.EXPANDED ||
                    state == SlidingUpPanelLayout.PanelState.DRAGGING;
            if (mIsVisibleToUser && mBottomPanelExpanded) {
                mSearchView.getSearchAutoComplete().dismissDropDown();
            }
        }
    };

    /**
     * Fetched when the fragment object is built, so the stream service connection must already be
     * able to supply the database at that point.
     */
    @NonNull
    private final IMediaDB mMediaDB = StreamServiceConnection.get().getMediaDB();

    public SearchFragment() {
        super(SearchFragment.class.getSimpleName());
    }

    /**
     * Called when the query text becomes empty. Resetting mLastSearchQuery to "" means the next
     * typed query never matches it in the handler's duplicate check.
     */
    private void cleanAdapters() {
        mSearchAdapter.clear();
        mAutoCompleteAdapter.clear();
        mAutoCompleteAdapter.notifyDataSetChanged();
        mLastSearchQuery = "";
        if (mLastSearchResult != null)
            mLastSearchResult.clear();
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Any touch outside the search view closes the keyboard; the event is still passed on
        // unchanged.
        if (!Utils.isPointInView(mSearchView, ev)) {
            mSearchView.hideKeyBoard();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void changeDataIntoAdapter(final CategoryItem item) {
    }

    @Override
    public AbsListView getRootView() {
        return mListView;
    }

    @Override
    public void initAdapter(final Context context) {
        mSearchAdapter = new SearchAdapter(context);
        mSearchAdapter.setOnItemClickListener(this);
        // The adapter is attached through post, so setAdapter runs later from the list view's
        // message queue rather than during this call.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setAdapter(mSearchAdapter);
            }
        });
        setEmptyTextView(getString(R.string.enter_keyword_or_phrase_to_search));
    }

    @Override
    public void loadData() {
    }

    @Override
    public void notifyDataSetChanged() {
        if (mSearchAdapter != null) {
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The long-press entry is always rebuilt here, even when its keys were never saved, so its
        // category and values may both be null afterwards.
        if (savedInstanceState != null) {
            Category category = (Category) savedInstanceState.getSerializable(KEY_CATEGORY);
            int[] valueForLongClick = (int[]) savedInstanceState.getSerializable(KEY_VALUE);
            mLongClickCategoryItemEntryMap = new AbstractMap.SimpleEntry<>(category, valueForLongClick);
            try {
                if (savedInstanceState.containsKey(KEY_LAST_SEARCH_RESULT)) {
                    mLastSearchResult = (ArrayList<Map.Entry<Category, int[]>>) savedInstanceState.getSerializable(KEY_LAST_SEARCH_RESULT);
                    String lastSearchQuery = savedInstanceState.getString(KEY_LAST_SEARCH_QUERY);
                    Logger.d(TAG, "Restore state = " + lastSearchQuery + ". Size = " + mLastSearchResult.size());
                    // submitted and force are both true, so the restored list is put into the list
                    // adapter even though the fragment may not be visible yet.
                    renderSearchResult(lastSearchQuery, mLastSearchResult, true, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "On activity result = " + requestCode + " " + resultCode);

        // The voice activity returns its text under "result_key"; that text is shown in the field
        // and searched as a submitted query.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ACTION_SEARCH) {
            String query = data.getStringExtra("result_key");
            mSearchView.setText(query);
            mSearchView.hideKeyBoard();
            sendSearchMessageToHandler(query, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler runs on the main looper, so SearchTask objects are created and executed from
        // the main thread, which AsyncTask requires.
        mSearchHandler = new SearchHandler(Looper.getMainLooper());
        mSearchColor = ContextCompat.getColor(getContext(), R.color.search_item_select);
        // Tells the base class this screen shows search results, not a normal category.
        mCategoryType = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.search_by_mediadb_fragment, container, false);
        mListView = (ListView) convertView.findViewById(R.id.search_result_list);
        mSearchView = (CustomSearchView) convertView.findViewById(R.id.searchView);
        // The search view is wired to the autocomplete adapter, the query listener and the
        // keyboard listener before the fragment returns its view.
        mSearchView.initView(getActivity());

        mAutoCompleteAdapter = new AutoCompleteAdapter(getActivity());
        mSearchView.setAdapter(mAutoCompleteAdapter);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setKeyboardStateListener(this);

        mSearchView.setVoiceIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the voice activity for a search result; its answer comes back through
                // onActivityResult with REQUEST_ACTION_SEARCH.
                VoiceControlActivity.start(new VoiceControlActivity.Builder(getActivity(), SearchFragment.this, VoiceControlActivity.VoiceAction.SEARCH).startForResult(REQUEST_ACTION_SEARCH));
            }
        });

        mSearchView.setOnResetListener(new CustomSearchView.OnResetListener() {
            @Override
            public void onReset() {
                // After a reset, the hint text returns only when the result list holds no rows, so
                // a shown result is not covered by it.
                if (mSearchAdapter != null && mSearchAdapter.getCount() == 0) {
                    setEmptyTextView(getString(R.string.enter_keyword_or_phrase_to_search));
                }
            }
        });

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onItemClick(Map.Entry<Category, int[]> categoryItemEntry, int position) {
        play(categoryItemEntry, position);
    }

    @Override
    public void onItemLongClick(Map.Entry<Category, int[]> categoryItemEntry, int position) {
        // Stores the entry, its category, the resolved item and the row index in fields that the
        // menu flow and playCategoryItem read later. A null entry or a failed lookup is logged,
        // and no menu opens.
        try {
            mLongClickCategoryItemEntryMap = categoryItemEntry;
            mLongClickCategory = categoryItemEntry.getKey();
            mLongClickItem = getCategoryItem(categoryItemEntry, position);
            mLongClickItemPosition = position;
            startMenuActivity(false);
        } catch (Throwable throwable) {
            Logger.e(TAG, throwable.getMessage(), throwable);
        }
    }

    @Override
    public void onKeyboardState(boolean open) {
        // An open keyboard collapses the top content. When the keyboard closes because the voice
        // button was tapped, the top content stays collapsed here; onResume expands it when the
        // voice screen returns.
        if (mActivity instanceof BaseStatusBarAppCompatActivity) {
            final BaseStatusBarAppCompatActivity activity = (BaseStatusBarAppCompatActivity) mActivity;
            if (open) {
                activity.collapseTopContentView();
            } else if (!mSearchView.isClickOnVoiceButton()) {
                activity.expandTopContentView();
            }
        }
    }

    @Override
    public void onMoreClick(Map.Entry<Category, int[]> categoryItemEntry) {
        // The footer opens a category screen that gets the category type and the full id array of
        // that category, not only the five rows shown.
        mMediaPath = new MediaPath(categoryItemEntry.getKey().getType());
        CategoryActivity.start(getActivity(), mMediaPath.clone(), categoryItemEntry.getKey().getType(), categoryItemEntry.getValue());
    }

    @Override
    public void onPause() {
        // The keyboard layout listener is detached before super.onPause, matching the attach that
        // follows super.onResume.
        mSearchView.detachKeyboardGlobalLayoutListener();
        super.onPause();
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).removeBottomPanelStateChangedListener(mBottomPanelStateChangedListener);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each text change schedules a search that is not submitted, which only fills the
        // dropdown. Clearing the text empties both adapters at once. Returning false leaves the
        // search view's own handling in place.
        if (query.length() > 0) {
            sendSearchMessageToHandler(query, false);
        } else {
            cleanAdapters();
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting clears focus and schedules a submitted search, which is the only way results
        // reach the main list besides voice input, suggestion taps and restore.
        if (query.length() > 0) {
            mSearchView.clearFocus();
            sendSearchMessageToHandler(query, true);
        } else {
            cleanAdapters();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back from the voice screen: the top content that onKeyboardState left collapsed
        // is expanded, and the search view is told it has resumed.
        if (mSearchView.isClickOnVoiceButton()) {
            if (mActivity instanceof BaseStatusBarAppCompatActivity) {
                ((BaseStatusBarAppCompatActivity) mActivity).expandTopContentView();
            }
            mSearchView.onResume();
        }
        mSearchView.attachKeyboardGlobalLayoutListener();

        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).addBottomPanelStateChangedListener(mBottomPanelStateChangedListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The long-press entry is saved whenever it exists, so a menu opened before a restart can
        // still find its item.
        if (mLongClickCategoryItemEntryMap != null) {
            outState.putSerializable(KEY_CATEGORY, mLongClickCategoryItemEntryMap.getKey());
            outState.putSerializable(KEY_VALUE, mLongClickCategoryItemEntryMap.getValue());
        }
        try {
            // The result is saved only while the list shows rows; the query saved with it is the
            // one the list adapter holds, which is the last submitted query.
            if (mLastSearchResult != null && mSearchAdapter.getCount() > 0) {
                outState.putSerializable(KEY_LAST_SEARCH_RESULT, mLastSearchResult);
                outState.putString(KEY_LAST_SEARCH_QUERY, mSearchAdapter.getQuery());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tapping a suggestion puts that suggestion's title, from AutoCompleteAdapter.getItem,
        // into the field and runs it as a submitted search.
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String query = adapterView.getItemAtPosition(i).toString();
                mSearchView.getSearchAutoComplete().getText().toString();
                mSearchView.setText(query);
                mSearchView.hideKeyBoard();
                mSearchView.clearFocus();
                sendSearchMessageToHandler(query, true);
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // After the view state is restored the field may still hold text. The search then runs
        // again, unsubmitted, unless that text was already rendered and a result is kept.
        String query = mSearchView.getSearchAutoComplete().getText().toString();
        if (!TextUtils.isEmpty(query)) {
            mSearchView.clearFocus();
            if (!query.equals(mLastSearchQuery) || mLastSearchResult == null) {
                sendSearchMessageToHandler(query, false);
            }
        }
    }

    @Override
    protected void playCategoryItem(CategoryItem item) {
        // Tracks are played again through the stored long-press entry and row. Other types build a
        // media path from the entry's category type plus the item and leave the rest to the base
        // class; with no stored entry, nothing happens for them.
        switch (item.getType()) {
            case CATEGORY_TYPE_TRACKS:
                play(mLongClickCategoryItemEntryMap, mLongClickItemPosition);
                break;
            default:
                if (mLongClickCategoryItemEntryMap != null) {
                    mMediaPath = new MediaPath(mLongClickCategoryItemEntryMap.getKey().getType());
                    mMediaPath.add(item);
                    super.playCategoryItem(item);
                }
                break;
        }
    }

    @NonNull
    private static CategoryItem getCategoryItem(@Nullable Map.Entry<Category, int[]> categoryItemEntry, int position) throws MediaDBException {
        CategoryItem item;
        if (categoryItemEntry == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        int value = categoryItemEntry.getValue()[position];
        if (categoryItemEntry.getKey().getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            CategoryItem trackGroup = categoryItemEntry.getKey().getItem(0);
            item = trackGroup.getTrack(value);
        } else {
            item = categoryItemEntry.getKey().getItem(value);
        }
        return item;
    }

    /**
     * A track tap replaces the tracks of the first playlist item with the category's full id
     * array, then sends set-track with the tapped position and a play event. For example, values
     * [12, 40, 5] and position 2 queue those three tracks and start at the third. Other items open
     * a category screen.
     */
    private void play(@Nullable Map.Entry<Category, int[]> categoryItemEntry, int position) {
        try {
            CategoryItem categoryItem = getCategoryItem(categoryItemEntry, position);
            if (categoryItem instanceof TrackCategoryItem) {

                Category category = mMediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                CategoryItem playlist = category.getItem(0);
                playlist.setTracks(categoryItemEntry.getValue());

                IMediaControl mediaControl = StreamServiceConnection.get().getMediaControl();
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                        category.getType(),
                        MediaPathUtils.convertPathItems(playlist),
                        position, 0);

                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);

                // Refreshing the list lets getView recompute which row matches the playing track,
                // so that row is marked.
                mSearchAdapter.notifyDataSetChanged();
            } else {
                mMediaPath = new MediaPath(categoryItemEntry.getKey().getType());
                CategoryActivity.start(getActivity(), mMediaPath.clone().add(categoryItem));
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Overload without force: results are drawn only while the fragment is visible.
     */
    private synchronized void renderSearchResult(final String query, List<Map.Entry<Category, int[]>> items,
                                                 final boolean submitted) {
        renderSearchResult(query, items, submitted, false);
    }

    private synchronized void renderSearchResult(final String query, List<Map.Entry<Category, int[]>> items,
                                                 final boolean submitted, boolean force) {
        // Progress is hidden first, even when the result turns out to match what is already shown.
        setProgressBarVisibility(View.GONE);
        mSearchView.onStopProgress();

        // isDataSet compares only the query and the per-category types and counts, so a result
        // with the same counts but different ids is treated as already shown and skipped.
        if (!mSearchAdapter.isDataSet(query, items)) {
            mLastSearchResult = (ArrayList<Map.Entry<Category, int[]>>) items;
            mLastSearchQuery = query;
            mListView.setVisibility(View.VISIBLE);
            mAutoCompleteAdapter.clear();
            mAutoCompleteAdapter.setSearchString(query);
            Logger.d(TAG, "Is bottom panel expanded = " + mBottomPanelExpanded);
            // While the bottom panel is expanded the dropdown is kept empty, so no suggestions
            // appear under it.
            if (!mBottomPanelExpanded) {
                for (Map.Entry<Category, int[]> item : items) {
                    mAutoCompleteAdapter.addItem(item);
                }
            }
            // Off screen, the result is stored but not drawn unless force is set, as it is on
            // restore.
            if (isVisible() || force) {
                if (submitted) {
                    Logger.d(TAG, "Setting adapter = " + query);
                    // The result is empty when no category has ids: counts [0, 0, 0] are empty,
                    // but [0, 2, 0] are not.
                    boolean isEmpty = true;
                    for (Map.Entry<Category, int[]> item : items) {
                        int[] itemsId = item.getValue();
                        if (itemsId != null && itemsId.length > 0) {
                            isEmpty = false;
                            break;
                        }
                    }
                    if (isEmpty) {
                        setEmptyTextView(getString(R.string.no_results_found));
                        // Clearing the list also empties mLastSearchResult, since both hold the
                        // same list. The list adapter then reports zero rows, so the "no results"
                        // text stays visible.
                        items.clear();
                    }
                    mSearchAdapter.setData(items, query, mSearchColor);
                    mSearchAdapter.notifyDataSetChanged();
                    // After a submit the suggestions are cleared and the dropdown closed, so only
                    // the list shows results.
                    mAutoCompleteAdapter.clear();
                    mSearchView.getSearchAutoComplete().dismissDropDown();
                } else if (mSearchTextLength != query.length()) {
                    mSearchView.getSearchAutoComplete().showDropDown();
                }
                mAutoCompleteAdapter.notifyDataSetChanged();
            }
            // Updated even when nothing was drawn, so the next length comparison uses this query.
            mSearchTextLength = query.length();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
    }

    private void sendSearchMessageToHandler(String query, boolean submitted) {
        // The message is obtained before removeMessages but is not queued yet, so only older
        // pending searches are dropped. Typing "a", "ab" and "abc" within 500 ms starts one
        // search, for "abc". arg1 carries the submitted flag.
        Message msg = mSearchHandler.obtainMessage(SearchHandler.START_SEARCH_TASK, query);
        msg.arg1 = submitted ? 1 : 0;
        mSearchHandler.removeMessages(SearchHandler.START_SEARCH_TASK);
        mSearchHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * One search run. onPreExecute shows progress on the main thread, doInBackground queries the
     * database, and onPostExecute renders the result. A cancelled task gets onCancelled instead
     * and only hides the progress.
     */
    private class SearchTask extends AsyncTask<Void, Void, List<Map.Entry<Category, int[]>>> {
        private String mSearchString;
        private boolean mSubmitted;
        private Throwable mThrowable = null;

        SearchTask(String searchString, boolean submitted) {
            mSearchString = searchString;
            mSubmitted = submitted;
        }

        @Override
        protected List<Map.Entry<Category, int[]>> doInBackground(Void... voids) {
            Category[] categories = mMediaDB.getSearchCategories();
            List<Map.Entry<Category, int[]>> databaseResultSet = new ArrayList<>();
            // A category whose search throws is left out of the result and its error kept for
            // logging, so the other categories still return their ids.
            for (Category category : categories) {
                try {
                    databaseResultSet.add(new AbstractMap.SimpleEntry<>(category, category.search(
                            mSearchString, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE,
                            IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC)));
                } catch (MediaDBException e) {
                    e.printStackTrace();
                    mThrowable = e;
                }
            }
            return databaseResultSet;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setProgressBarVisibility(View.GONE);
            mSearchView.onStopProgress();
        }

        @Override
        protected void onPostExecute(List<Map.Entry<Category, int[]>> databaseResult) {
            // Only the last error from doInBackground is logged; a partial result is rendered
            // anyway.
            if (mThrowable != null) {
                Logger.e("SearchTask", mThrowable.getMessage(), mThrowable);
            }
            Logger.d(TAG, "Web query finished = " + mSearchString);
            renderSearchResult(mSearchString, databaseResult, mSubmitted);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSearchView.onStartProgress();
            setProgressBarVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs scheduled searches on the main thread so that only one SearchTask is current at a time.
     */
    private final class SearchHandler extends Handler {
        private static final int START_SEARCH_TASK = 1;

        private SearchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case START_SEARCH_TASK:
                    if (mSearchTask != null) {
                        // cancel(false) lets a running query finish, but AsyncTask then calls
                        // onCancelled instead of onPostExecute, so a stale result is never
                        // rendered.
                        mSearchTask.cancel(false);
                    }
                    // A new task starts unless no task has ever run and the query equals
                    // mLastSearchQuery, as for a restored result. Once any task exists, every
                    // message starts a new search.
                    if (mSearchTask != null || !mLastSearchQuery.equals(message.obj)) {
                        mSearchTask = new SearchTask((String) message.obj, (message.arg1 == 1));
                        mSearchTask.execute();
                    }
                    break;
            }
        }
    }

    /**
     * Suggestion adapter that holds database items rather than strings. getCount and getItem read
     * mData, and getItem returns an item's title, which the suggestion click turns into the query.
     */
    private final class AutoCompleteAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater = null;
        private List<CategoryItem> mData = new ArrayList<>();

        private String mSearchString;
        private int mDropDownHeight = 0;

        private AutoCompleteAdapter(Context context) {
            super(context, R.layout.auto_complete_list_item, new ArrayList<String>());
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Height for at most two visible rows, using the row's measured height. For example, 60 px
         * and three items give 120, which becomes 144 at densities up to xhigh. An unmeasured row
         * gives 0, which callers ignore.
         */
        private int calculateDropDownHeightByHolderView(View view) {
            int itemHeight = view.getMeasuredHeight();
            int count = getCount();
            int visibleRows = getCount() >= 2 ? 2 : count;
            int dropDownHeight = itemHeight * visibleRows;
            if (dropDownHeight != 0 && getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
                dropDownHeight *= 1.2f;
            }
            return dropDownHeight;
        }

        /**
         * Adds an entry's items until the list holds more than 25. The size is checked before each
         * add, so it can reach 26. Ids that fail lookup are skipped quietly. For SONGS, if item 0
         * cannot be read, the whole category is skipped.
         */
        void addItem(Map.Entry<Category, int[]> value) {
            if (mData.size() <= 25) {
                try {
                    CategoryItem trackList = null;
                    if (value.getKey().getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                        trackList = value.getKey().getItem(0);
                    }
                    for (int itemId : value.getValue()) {
                        if (mData.size() > 25) {
                            break;
                        }
                        try {
                            if (value.getKey().getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                                mData.add(trackList.getTrack(itemId));
                            } else {
                                mData.add(value.getKey().getItem(itemId));
                            }
                        } catch (MediaDBException ex) {
                        }
                    }
                } catch (MediaDBException e) {
                }
            }
        }

        @Override
        public void clear() {
            mData.clear();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position).getTitle();
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.auto_complete_list_item, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.update(mData.get(position));

            // The dropdown height is recomputed on each bind and pushed to the search view only
            // when it is non-zero and has changed, which avoids repeated layout requests.
            int dropDownHeight = calculateDropDownHeightByHolderView(convertView);
            if (dropDownHeight != 0 && dropDownHeight != mDropDownHeight) {
                mDropDownHeight = dropDownHeight;
                mSearchView.getSearchAutoComplete().setDropDownHeight(mDropDownHeight);
            }
            return convertView;
        }

        void setSearchString(String searchString) {
            mSearchString = searchString;
        }

        private final class Holder {
            private TextView mTitleView = null;
            private ImageView mIconView = null;

            private Holder(View view) {
                mIconView = (ImageView) view.findViewById(R.id.icon);
                mTitleView = (TextView) view.findViewById(R.id.text1);
            }

            /**
             * A null item clears the row. Otherwise the title is highlighted with the current
             * search string, and the icon uses the SONGS icon for tracks. A failed icon lookup
             * leaves the previous image in place.
             */
            public void update(CategoryItem item) {
                if (item == null) {
                    mTitleView.setText("");
                    mIconView.setImageDrawable(null);
                } else {
                    mTitleView.setText(StringUtils.buildSpanStringBySearchText(item.getTitle(), mSearchString, mSearchColor));
                    try {
                        IMediaDB.CATEGORY_TYPE type = item.getType();
                        if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
                            type = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
                        }
                        mIconView.setImageResource(Category.getIconRes(type));
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * One list row per category: a header with the category title, up to five child item views,
     * and a "more" footer when the category has more than five ids. The click callbacks go to the
     * fragment as OnItemsClickListener.
     */
    private static final class SearchAdapter extends BaseAdapter {
        public final static String TAG = SearchAdapter.class.getSimpleName();
        private LayoutInflater mInflater = null;
        private OnItemsClickListener mListener;
        private Context mContext;
        private String mSearchString = "";
        private List<Map.Entry<Category, int[]>> mItems = new ArrayList<>();
        private int mIlluminationColor;
        private boolean mIsLandscape;
        private final IMediaControl mMediaControl;

        private SearchAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mIsLandscape = Utils.isLandscape(context);
            mMediaControl = StreamServiceConnection.get().getMediaControl();
        }

        /**
         * Highlights the search string in all three text fields of a row, using the colour given
         * in setData.
         */
        private void addSpanStyle(ViewHolder.RowData rowData) {
            CharSequence title = StringUtils.buildSpanStringBySearchText(rowData.getTitle(), mSearchString, mIlluminationColor);
            CharSequence description = StringUtils.buildSpanStringBySearchText(rowData.getDescription(), mSearchString, mIlluminationColor);
            CharSequence extra = StringUtils.buildSpanStringBySearchText(rowData.getExtraData(), mSearchString, mIlluminationColor);

            rowData.setTitle(title);
            rowData.setDescription(description);
            rowData.setExtraData(extra);
        }

        /**
         * Treats data as already shown when the query matches and the categories have the same
         * types and id counts in the same order. For example, [SONGS: 3, ALBUMS: 1] matches
         * another [SONGS: 3, ALBUMS: 1] for the same query even if the ids differ.
         */
        private boolean isDataSet(String query, @NonNull List<Map.Entry<Category, int[]>> newItems) {
            if (!mSearchString.equals(query)) {
                return false;
            } else {
                if (mItems.size() == newItems.size()) {
                    for (int i = 0; i < mItems.size(); i++) {
                        if (mItems.get(i).getKey().getType() != newItems.get(i).getKey().getType()) {
                            return false;
                        }
                        if (mItems.get(i).getValue().length != newItems.get(i).getValue().length) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Resets the query to "" so that isDataSet fails for any later non-empty query, then
         * redraws the list with no rows.
         */
        public void clear() {
            if (mItems != null) {
                mItems.clear();
            }
            mSearchString = "";
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Nullable
        @Override
        public Map.Entry<Category, int[]> getItem(int index) {
            // Positions past the end return null, which getView treats as an empty row and the
            // click callbacks pass on as a null entry.
            if (index >= mItems.size()) {
                return null;
            }
            return mItems.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public List<Map.Entry<Category, int[]>> getItems() {
            return mItems;
        }

        public String getQuery() {
            return mSearchString;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RootViewHolder holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.search_item, parent, false);

                holder = new RootViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (RootViewHolder) view.getTag();
            }

            // The row's position is stored in its holder on every bind, so listeners installed
            // once per holder find the current entry when clicked.
            holder.setId(position);
            Map.Entry<Category, int[]> entry = getItem(position);
            if (entry != null && entry.getValue() != null) {
                IMediaDB.CATEGORY_TYPE type = entry.getKey().getType();
                int size = entry.getValue().length;

                try {
                    // Empty categories hide their header. For example, eight ids show five child
                    // rows and the footer, while three ids show rows 0 to 2 and hide the rest.
                    holder.mHeader.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
                    holder.mFooter.setVisibility(size > 5 ? View.VISIBLE : View.GONE);
                    holder.mHeader.setText(Category.getTitle(type).toUpperCase());

                    for (int i = 0; i < holder.mLayout.getChildCount(); i++) {
                        View child = holder.mLayout.getChildAt(i);
                        if (i < size && i < 5) {
                            CategoryItem item;
                            int itemId = entry.getValue()[i];
                            // SONGS ids are track indices inside the category's item 0; other ids
                            // go to getItem, the same rule as getCategoryItem.
                            if (entry.getKey().getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                                item = entry.getKey().getItem(0);
                                item = item.getTrack(itemId);
                            } else {
                                item = entry.getKey().getItem(itemId);
                            }
                            child.setVisibility(View.VISIBLE);

                            final ViewHolder childHolder = ViewHolder.getHolder(mContext, child, type);
                            final ViewHolder.RowData rowData;
                            boolean occurrence;

                            // A track is marked when it equals the track now playing. Other items
                            // are marked when they appear in the current media path.
                            if (item instanceof TrackCategoryItem) {
                                TrackCategoryItem track = (TrackCategoryItem) item;
                                childHolder.initHolder(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS, item);
                                rowData = DataInfoUtils.getSongData(track, i, size, mIsLandscape);
                                IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                                occurrence = mediaState.mTrack != null &&
                                        mediaState.mTrack.itemEquals(item);
                            } else {
                                childHolder.initHolder(type, item);
                                // Up to two extended titles fill the description and extra fields;
                                // any that are missing stay null. For example, ["A"] becomes ["A",
                                // null].
                                String[] titles = item.getExtendedTitle();
                                List<String> rows = new ArrayList<>();
                                rows.add(null);
                                rows.add(null);
                                int rowCount = titles.length > rows.size() ? rows.size() : titles.length;
                                for (int j = 0; j < rowCount; j++) {
                                    rows.set(j, titles[j]);
                                }
                                rowData = new ViewHolder.RowData(item.getTitle(), rows.get(0), rows.get(1));
                                occurrence = CategoryItemUtils.occurrenceMediaPath(mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPathCategoryItem, item);
                            }
                            // Highlighting is skipped when the query is empty, so rows show plain
                            // text.
                            if (!TextUtils.isEmpty(mSearchString) && rowData != null) {
                                addSpanStyle(rowData);
                            }
                            childHolder.showCover(item, occurrence);
                            childHolder.reload(rowData, occurrence);
                        } else {
                            child.setVisibility(View.GONE);
                        }
                    }
                } catch (MediaDBException e) {
                }
            }
            return view;
        }

        /**
         * Stores the caller's list itself, not a copy, so clearing that list elsewhere, for
         * example mLastSearchResult in cleanAdapters, also empties this adapter.
         */
        public void setData(@NonNull List<Map.Entry<Category, int[]>> items, @NonNull String query, int illuminationColor) {
            mItems = items;
            mSearchString = query;
            mIlluminationColor = illuminationColor;
        }

        public void setOnItemClickListener(OnItemsClickListener listener) {
            mListener = listener;
        }

        private final class RootViewHolder {
            private TextView mHeader;
            private View mFooter;
            private LinearLayout mLayout;
            private int mId;

            private RootViewHolder(View view) {
                mHeader = (TextView) view.findViewById(R.id.header);
                mFooter = view.findViewById(R.id.footer);
                mLayout = (LinearLayout) view.findViewById(R.id.items);
                initListener();
            }

            /**
             * Listeners are installed once per inflated row. Each child keeps its fixed index j
             * and reads mId at click time, so it always reports the entry now bound to the row.
             * mListener must be set before any click.
             */
            private void initListener() {
                mFooter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onMoreClick(getItem(mId));
                    }
                });
                for (int i = 0; i < mLayout.getChildCount(); i++) {
                    final int j = i;
                    mLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onItemClick(getItem(mId), j);
                        }
                    });
                    mLayout.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            mListener.onItemLongClick(getItem(mId), j);
                            return true;
                        }
                    });
                }
            }

            public void setId(int position) {
                mId = position;
            }
        }
    }
}
