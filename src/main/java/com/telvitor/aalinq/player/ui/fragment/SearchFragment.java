/*
 * Runs the media search screen: typed, submitted or voice-dictated text is debounced through a
 * main-looper Handler, which cancels the previous SearchTask and starts a new one on the thread
 * pool. A finished search fills both the result list adapter and an auto-complete dropdown, whose
 * entries are capped by ITEMS_LIMIT. Clicking a track starts playback, while any other category
 * item is loaded in the background by LoadAndShowCategoryItem and then opened as a category
 * activity. The shared isLoading flag makes click handlers ignore input while such a load runs.
 * onCreate must provide mediaDB and the handler, and onViewCreated must build the auto-complete
 * adapter, before any query arrives.
 */
package com.telvitor.aalinq.player.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.aalinq.player.ui.widget.CustomSearchView;
import com.telvitor.core.player.App;
import com.telvitor.core.player.adapter.SearchAdapter;
import com.telvitor.core.player.ui.fragment.BaseFragment;
import com.telvitor.core.player.utils.ActivityUtils;
import com.telvitor.core.player.utils.StringUtils;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements TextView.OnEditorActionListener, SearchAdapter.OnItemsClickListener, SearchView.OnQueryTextListener {

    /**
     * Request code passed to the voice activity and checked in onActivityResult, so only its
     * result is written into the search field.
     */
    private final int REQUEST_ACTION_SEARCH = 4096;

    private CustomSearchView searchInput;
    private IMediaDB mediaDB;

    private SearchAdapter mAdapter;

    /**
     * Most recent search; the handler replaces it on each new query, and onPause cancels it with
     * interruption.
     */
    private SearchTask searchTask = null;
    /**
     * True between onPreExecute and onPostExecute of LoadAndShowCategoryItem; the click and
     * long-click handlers return early while it is set.
     */
    private boolean isLoading = false;

    private AutoCompleteAdapter mAutoCompleteAdapter = null;

    /**
     * Resolved once in onCreate and used to highlight the matched part of each dropdown title.
     */
    private int mSearchColor;

    private SearchHandler mSearchHandler = null;

    public SearchFragment() {
        super(SearchFragment.class.getSimpleName());
    }

    /**
     * Empties both adapters so a new result set never mixes with the previous one; called first in
     * SearchTask.onPostExecute.
     */
    private void cleanAdapters() {
        mAdapter.setData(new ArrayList<SearchResult>());
        mAdapter.notifyDataSetChanged();

        mAutoCompleteAdapter.clear();
        mAutoCompleteAdapter.notifyDataSetChanged();
    }

    private void initSearchView() {
        // mAutoCompleteAdapter must already exist here because it is attached below; onViewCreated
        // constructs it before calling this method.
        searchInput.initView(getActivity());
        searchInput.getSearchAutoComplete().setOnEditorActionListener(this);
        searchInput.setOnQueryTextListener(this);

        searchInput.getSearchAutoComplete().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchInput.setAdapter(mAutoCompleteAdapter);

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchInput.hideKeyBoard();
                searchInput.clearFocus();

                // The position indexes the dropdown's flat list, while categoryItemIndex is the
                // item's index inside its own SearchResult, which is what playback needs.
                AutoCompleteAdapter.ListElement element = mAutoCompleteAdapter.getListElement(position);
                if (element.categoryItem instanceof Track) {
                    mStartPlaybackActivity.onStartPlaybackActivity(element.searchResult, element.categoryItemIndex, SearchFragment.this.TAG);
                } else {
                    new LoadAndShowCategoryItem().execute(element.categoryItem);
                }
            }
        });

        // Reset empties the dropdown data and notifies it, then clears the result list.
        searchInput.setOnResetListener(new CustomSearchView.OnResetListener() {
            @Override
            public void onReset() {
                mAutoCompleteAdapter.clear();
                mAutoCompleteAdapter.notifyDataSetChanged();
                mAdapter.clear();
            }
        });

        if (Build.VERSION.SDK_INT > 16) { // dismiss listener is only available above API 16
            searchInput.getSearchAutoComplete().setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    searchInput.clearFocus();
                }
            });
        }
    }

    // Debounces the search: a pending query is replaced by the newest one.
    private void sendSearchMessageToHandler(String query) {
        // The new message is obtained before removeMessages runs, so only queued older queries are
        // dropped. Example: typing "ab" and then "abc" within 3 s leaves only "abc", which is
        // searched 3000 ms after the last change.
        Message message = mSearchHandler.obtainMessage(SearchHandler.START_SEARCH_TASK, query);
        mSearchHandler.removeMessages(SearchHandler.START_SEARCH_TASK);
        mSearchHandler.sendMessageDelayed(message, 3000);
    }

    @Override
    public void changeDataIntoAdapter(CategoryItem data) {
    }

    @Override
    public AbsListView getRootView() {
        return mListView;
    }

    @Override
    public void initAdapter(Context ctx) {
        mAdapter = new SearchAdapter(ctx);
        mAdapter.setOnItemClickListener(this);
        // Attaching the adapter is posted to the list view's message queue, so it happens later on
        // the UI thread, not during this call.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setAdapter(mAdapter);
            }
        });
    }

    @Override
    public void loadData() {
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The voice activity returns its recognized text under "result_key"; keyboard and focus
        // are dropped afterwards so the dropdown can show.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_ACTION_SEARCH)) {
            String result = data.getStringExtra("result_key");
            searchInput.setText(result);
            searchInput.hideKeyBoard();
            searchInput.clearFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaDB = App.getPlayerManager().getMediaDB();
        // Bound to the main looper so every SearchTask is created and executed on the UI thread,
        // as AsyncTask requires.
        mSearchHandler = new SearchHandler(Looper.getMainLooper());
        // If the lookup fails, the exception is only printed and mFragmentCategoryType is left
        // unassigned here.
        try {
            mFragmentCategoryType = mediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        } catch (MediaDBException ignore) {
            ignore.printStackTrace();
        }
        mSearchColor = getResources().getColor(R.color.search_item_select);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_by_mediadb_fragment, container, false);
    }

    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        // Done only hides the keyboard and consumes the event; any other action returns false, so
        // default handling applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            searchInput.hideKeyBoard();
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

    }

    @Override
    public void onItemClick(SearchResult searchResult, int index) {
        // Clicks are ignored until the database is ready and while a category item is still
        // loading.
        if ((!App.getPlayerManager().getMediaDB().isReady()) || isLoading) return;

        CategoryItem categoryItem = null;
        int[] ids = null;

        // Category items are tried first. If getCategoryItems throws before returning, ids stays
        // null and the tracks branch below is used. If it returns but getCategoryItem fails, ids
        // is non-null, so no fallback happens and the click does nothing.
        try {
            ids = searchResult.getCategoryItems();
            categoryItem = searchResult.getCategoryItem(ids[index]);
        } catch (MediaDBException ignore) {
        }

        if (ids == null) {
            try {
                categoryItem = searchResult.getTrack(searchResult.getTracks()[index]);
            } catch (MediaDBException ignore) {
            }
        }
        // Tracks go straight to playback with the result and index; any other item type is loaded
        // in the background first.
        if (categoryItem != null) {
            if (categoryItem instanceof Track) {
                mStartPlaybackActivity.onStartPlaybackActivity(searchResult, index, TAG);
            } else {
                new LoadAndShowCategoryItem().execute(categoryItem);
            }
        }
    }

    @Override
    public void onItemLongClick(SearchResult searchResult, int index) {
        if ((!App.getPlayerManager().getMediaDB().isReady()) || isLoading) return;
        mLongClickItem = null;

        // Unlike onItemClick, the fallback to tracks here depends on whether an item was found,
        // not on whether the id array was obtained.
        try {
            mLongClickItem = searchResult.getCategoryItem(searchResult.getCategoryItems()[index]);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        if (mLongClickItem == null) {
            try {
                mLongClickItem = searchResult.getTrack(searchResult.getTracks()[index]);
            } catch (MediaDBException ignore) {
            }
        }
        // The position is recorded even when no item was resolved; the menu opens only for a
        // resolved item.
        mLongClickItemPosition = index;
        if (mLongClickItem != null) {
            startMenuActivity(false);
        }
    }

    @Override
    public void onMoreClick(SearchResult searchResult) {
        // Opens the whole result group in a category activity, typed by the result's own type.
        ActivityUtils.startCategoryActivity(getActivity(), searchResult, searchResult.getType());
    }

    @Override
    public void onPause() {
        // cancel(true) may interrupt the worker thread; AsyncTask then calls onCancelled, which
        // hides both progress indicators.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "onQueryTextChange = " + newText);
        }
        // Empty text schedules nothing, but an already queued search still fires after its delay.
        if ((newText != null) && (newText.length() > 0)) {
            sendSearchMessageToHandler(newText);
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "onQueryTextSubmit = " + query);
        }

        // Submission uses the same 3000 ms debounce as typing rather than searching at once, and
        // clears focus first.
        if ((query != null) && (query.length() > 0)) {
            searchInput.clearFocus();
            sendSearchMessageToHandler(query);
        }

        return false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListView = (ListView) view.findViewById(R.id.search_result_list);

        searchInput = (CustomSearchView) view.findViewById(R.id.searchView);

        // Built before initSearchView, which attaches it to the search view.
        mAutoCompleteAdapter = new AutoCompleteAdapter(getActivity());

        initProgressBar(view);
        initSearchView();

        searchInput.setVoiceIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = getActivity();
                Intent intent = new Intent(ctx, VoiceControlActivity.class);
                intent.putExtra("request_action", 1);

                startActivityForResult(intent, REQUEST_ACTION_SEARCH);
            }
        });

        // The superclass runs only after the list view, progress bar and search view are set up.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void refreshUI() {
        super.refreshUI();
        mAdapter.notifyDataSetChanged();
    }

    private class AutoCompleteAdapter extends ArrayAdapter<String> {
        /**
         * isEnoughItems uses ">", so adding stops only after the size exceeds the limit: at 25
         * entries one more is added, giving at most 26.
         */
        private static final int ITEMS_LIMIT = 25;

        /**
         * One dropdown row: the owning result, the resolved item and that item's index within the
         * result.
         */
        public class ListElement {
            public SearchResult searchResult;
            public CategoryItem categoryItem;
            public int categoryItemIndex;
        }

        private LayoutInflater mInflater = null;
        private List<ListElement> data = new ArrayList<>();
        private String searchString;
        private int dropDownHeight = 0;

        public AutoCompleteAdapter(Context ctx) {
            // The list given to the superclass stays empty; getCount, getItem and clear are
            // overridden to use data instead.
            super(ctx, R.layout.auto_complete_list_item, new ArrayList<String>());
            mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private void addItem(SearchResult sr, CategoryItem item, int index) {
            ListElement le = new ListElement();
            le.searchResult = sr;
            le.categoryItem = item;
            le.categoryItemIndex = index;
            data.add(le);
        }

        private boolean isEnoughItems() {
            return (data.size() > ITEMS_LIMIT);
        }

        /**
         * Fills rows from the result's category items, or from its tracks when getCategoryItems
         * threw before returning. Indexes restart at 0 for each result, and the cap is checked
         * before and during each loop.
         */
        public void addItem(SearchResult sr) {
            if (isEnoughItems()) {
                return;
            }

            int[] ids = null;
            try {
                ids = sr.getCategoryItems();
                int index = 0;
                for (int id : ids) {
                    if (isEnoughItems()) {
                        break;
                    }
                    addItem(sr, sr.getCategoryItem(id), index++);
                }
            } catch (MediaDBException ignore) {
                ignore.printStackTrace();
            }

            if (ids == null) {
                try {
                    ids = sr.getTracks();
                    int index = 0;
                    for (int id : ids) {
                        if (isEnoughItems()) {
                            break;
                        }
                        addItem(sr, sr.getTrack(id), index++);
                    }
                } catch (MediaDBException ignore) {
                    ignore.printStackTrace();
                }
            }
        }

        @Override
        public void clear() {
            data.clear();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            // The dropdown text for a position is the title of its category item.
            return data.get(position).categoryItem.getTitle();
        }

        public ListElement getListElement(int position) {
            return data.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder _holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.auto_complete_list_item, parent, false);
                _holder = new Holder(convertView);
                convertView.setTag(_holder);
            } else {
                _holder = (Holder) convertView.getTag();
            }
            CategoryItem result = data.get(position).categoryItem;
            _holder.update(result);

            // The dropdown is sized to twice the row's measured height; for a 60 px row it becomes
            // 120 px. setDropDownHeight is called only when this value changes.
            int autoCompleteTextViewHeight = convertView.getMeasuredHeight() * 2;
            if ((autoCompleteTextViewHeight != dropDownHeight)) {
                dropDownHeight = autoCompleteTextViewHeight;
                searchInput.getSearchAutoComplete().setDropDownHeight(dropDownHeight);
            }

            return convertView;
        }

        public void setSearchString(String s) {
            searchString = s;
        }

        public class Holder {
            private TextView titleView = null;
            private ImageView iconView = null;

            public Holder(View v) {
                iconView = (ImageView) v.findViewById(R.id.icon);
                titleView = (TextView) v.findViewById(R.id.text1);
            }

            public void update(CategoryItem item) {
                // Recycled rows keep old content, so a null item explicitly blanks both the text
                // and the icon.
                if (null == item) {
                    titleView.setText("");
                    iconView.setImageDrawable(null);
                    return;
                }

                // searchString is set in SearchTask.onPostExecute before rows are added, so the
                // highlight matches the query that produced them.
                titleView.setText(StringUtils.buildSpanStringBySearchText(item.getTitle(), searchString, mSearchColor));
                try {
                    // The icon comes from the category of the item's type; a lookup failure is
                    // ignored.
                    Category category = mediaDB.getCategory(item.getType());
                    iconView.setImageDrawable(category.getIcon());
                } catch (MediaDBException ignore) {
                }
            }
        }
    }

    /**
     * Runs one query against the media database; its UI callbacks switch the search view's
     * progress state on and off.
     */
    private class SearchTask extends AsyncTask<Void, Void, List<SearchResult>> {
        private String searchString;

        public SearchTask(String searchString) {
            this.searchString = searchString;
        }

        @Override
        protected List<SearchResult> doInBackground(Void... params) {
            // Runs on a pool thread; every UI work happens in the other callbacks.
            return mediaDB.search(searchString);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after any cancel, so a superseded search
         * never shows its results.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            setProgressBarVisibility(View.GONE);
            searchInput.onStopProgress();
        }

        @Override
        protected void onPostExecute(List<SearchResult> data) {
            // Adapters are cleared and the highlight text is updated before new rows are added.
            cleanAdapters();
            mAutoCompleteAdapter.setSearchString(searchString);

            setProgressBarVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            // With no results the list stays empty after cleanAdapters; otherwise each result is
            // copied into a new list for the main adapter and expanded into rows for the dropdown.
            if (data.size() != 0) {
                List<SearchResult> results = new ArrayList<>();
                for (SearchResult sr : data) {
                    results.add(sr);
                    mAutoCompleteAdapter.addItem(sr);
                }
                mAdapter.setData(results);
                mAdapter.notifyDataSetChanged();
            }
            // Notified even with no results so the dropdown reflects the cleared data.
            mAutoCompleteAdapter.notifyDataSetChanged();

            searchInput.onStopProgress();
            searchInput.hideKeyBoard();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchInput.onStartProgress();
            setProgressBarVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves a category item's contents off the UI thread, then opens it, or shows the error as
     * a toast.
     */
    private class LoadAndShowCategoryItem extends AsyncTask<CategoryItem, Void, CategoryItem> {

        private Exception mException;

        @Override
        protected CategoryItem doInBackground(CategoryItem... categoryItems) {
            CategoryItem item = null;
            try {
                // Both calls run here only so the work happens on the worker thread; their return
                // values are not kept. On failure the item becomes null and the exception is
                // stored.
                item = categoryItems[0];
                item.getTracks();
                item.getCategoryItems(item.getType());
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
                item = null;
            }
            return item;
        }

        @Override
        protected void onPostExecute(CategoryItem categoryItem) {
            setProgressBarVisibility(View.GONE);
            isLoading = false;
            // mException is written in doInBackground and read here; AsyncTask orders the two
            // steps, so a failure shows a toast instead of opening the category.
            if (mException != null) {
                Toast.makeText(App.get(), mException.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                ActivityUtils.startCategoryActivity(getActivity(), categoryItem);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarVisibility(View.VISIBLE);
            isLoading = true;
        }
    }

    private class SearchHandler extends Handler {
        /**
         * The only message code; sendSearchMessageToHandler removes pending ones of this code
         * before sending.
         */
        public static final int START_SEARCH_TASK = 1;

        public SearchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_SEARCH_TASK:
                    // cancel(false) does not interrupt the running query, but still makes
                    // AsyncTask call onCancelled instead of onPostExecute, so a slower older
                    // search cannot overwrite newer results.
                    if (searchTask != null) {
                        searchTask.cancel(false);
                    }

                    searchTask = new SearchTask((String) msg.obj);
                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }
    }
}
