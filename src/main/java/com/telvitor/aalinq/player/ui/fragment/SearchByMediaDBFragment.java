/*
 * Runs a media-library search screen that queries the database as the user types or speaks. It
 * shows grouped results in a list and item titles in an autocomplete drop-down. Each text change
 * or submit posts a message to a main-looper handler after 500 ms, replacing any pending one. The
 * handler cancels the previous AsyncTask and starts a new one; its background step calls the
 * database search and its completion step drops empty groups, fills the suggestions, and fills the
 * result list only when the search view's set-text flag is on. Clicking a track queues its whole
 * result group as the first playlist and starts playback; other items open a category screen.
 */
package com.telvitor.aalinq.player.ui.fragment;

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
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.aalinq.player.ui.widget.CustomSearchView;
import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.adapter.SearchAdapter;
import com.telvitor.core.player.ui.activity.BaseStatusBarAppCompatActivity;
import com.telvitor.core.player.ui.fragment.BaseFragment;
import com.telvitor.core.player.utils.ActivityUtils;
import com.telvitor.core.player.utils.StringUtils;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;

import java.util.ArrayList;
import java.util.List;

public class SearchByMediaDBFragment extends BaseFragment implements SearchAdapter.OnItemsClickListener,
        SearchView.OnQueryTextListener,
        CustomSearchView.OnKeyboardState {

    /**
     * Request code 1 << 12, which is 4096; onActivityResult uses it to recognize the reply from
     * the voice screen.
     */
    private final int REQUEST_ACTION_SEARCH = 1 << 12;

    /**
     * Starts as a never-executed task so the first handler message has something to cancel. A new
     * task is created for every search because an AsyncTask can execute only once.
     */
    private SearchTask searchTask = new SearchTask();

    private IMediaDB mediaDB;
    private SearchAdapter mAdapter;
    /**
     * Static, so the length of the last completed query is shared by all instances of this
     * fragment. onPostExecute compares against it to decide whether to reopen the suggestion
     * drop-down.
     */
    private static int mSearchTextLength = 0;
    private SearchHandler mSearchHandler = null;
    private CustomSearchView mSearchView = null;
    private AutoCompleteAdapter mAutoCompleteAdapter = null;
    private int mSearchColor;
    private View rootView;


    public SearchByMediaDBFragment() {
        super(SearchByMediaDBFragment.class.getSimpleName());
    }

    @Override
    public void changeDataIntoAdapter(CategoryItem categoryItem) {
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // A touch outside the search view's bounds closes the soft keyboard, and normal dispatch
        // then continues.
        if (!Utils.isPointInView(mSearchView, ev))
            mSearchView.hideKeyBoard();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public AbsListView getRootView() {
        return mListView;
    }

    @Override
    public void initAdapter(Context context) {
        mAdapter = new SearchAdapter(context);
        mAdapter.setOnItemClickListener(this);
        // Setting the adapter is posted to the list view's message queue, so it runs after the UI
        // work already queued there.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply carrying this fragment's voice request code is handled. The
        // recognized text is read from the "result_key" extra and written into the search field.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ACTION_SEARCH) {
                String query = data.getStringExtra("result_key");
                mSearchView.setText(query);
                mSearchView.hideKeyBoard();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is fetched once and kept for the search task and the suggestion icons. If
        // the category lookup throws, the error is only logged and mFragmentCategoryType is not
        // assigned.
        mediaDB = App.getPlayerManager().getMediaDB();
        mSearchHandler = new SearchHandler(Looper.getMainLooper());
        mSearchColor = getResources().getColor(R.color.search_item_select);
        try {
            mFragmentCategoryType = mediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views are looked up here, so mListView and mSearchView stay null until this runs;
        // onViewCreated, onResume and the touch handling all rely on them.
        rootView = inflater.inflate(R.layout.search_by_mediadb_fragment, container, false);
        mListView = (ListView) rootView.findViewById(R.id.search_result_list);
        mSearchView = (CustomSearchView) rootView.findViewById(R.id.searchView);
        initProgressBar(rootView);
        mSearchView.initView(getActivity());
        mAutoCompleteAdapter = new AutoCompleteAdapter(getActivity());
        mSearchView.setAdapter(mAutoCompleteAdapter);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setKeyboardStateListener(this);
        mSearchView.setVoiceIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                Intent intent = new Intent(activity, VoiceControlActivity.class);
                // The voice screen is started with request_action 1 and REQUEST_ACTION_SEARCH, so
                // its result comes back through onActivityResult.
                intent.putExtra("request_action", 1);
                startActivityForResult(intent, REQUEST_ACTION_SEARCH);
            }
        });
        return rootView;
    }

    /**
     * Left empty because result clicks arrive through SearchAdapter's own callbacks.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Does nothing while the database is not ready. position indexes the group's item ID array:
     * for IDs {7, 9, 12} and position 1, item 9 is clicked. For a track, the playlist receives all
     * three IDs, and SET_TRACK starts playback at index 1 before PLAY is sent.
     */
    @Override
    public void onItemClick(SearchResult searchResult, int position) {
        IMediaDB mediaDB = App.getPlayerManager().getMediaDB();
        if (mediaDB.isReady()) {
            try {
                int[] itemIds = searchResult.getCategoryItems();
                CategoryItem ci = searchResult.getCategoryItem(itemIds[position]);
                if (ci instanceof Track) {
                    Category category = this.mediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                    // The first item of the playlists category serves as the play queue; its
                    // tracks are replaced by the whole result group.
                    Playlist playlist = (Playlist) category.getItem(0);
                    playlist.setTracks(itemIds);
                    IMediaControl mediaControl = App.getPlayerManager().getMediaControl();
                    mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                            playlist,
                            position,
                            0);
                    mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Items other than tracks open their own category screen instead of playing.
                    ActivityUtils.startCategoryActivity(getActivity(), ci);
                }
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemLongClick(SearchResult searchResult, int position) {
        IMediaDB mediaDB = App.getPlayerManager().getMediaDB();
        if (mediaDB.isReady()) {
            try {
                // The item is resolved the same way as on click. If the lookup throws, the field
                // is left unassigned, but the position is still stored and the menu still opens.
                mLongClickItem = searchResult.getCategoryItem(searchResult.getCategoryItems()[position]);
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
            mLongClickItemPosition = position;
            startMenuActivity(false);
        }
    }

    @Override
    public void onKeyboardState(boolean isOpenKeyboard) {
        // Collapses the top content area while the keyboard is open. When the keyboard closes, the
        // area expands again unless the voice button caused the close; in that case onResume
        // expands it after the voice screen returns.
        if (mActivity instanceof BaseStatusBarAppCompatActivity) {
            BaseStatusBarAppCompatActivity activity = (BaseStatusBarAppCompatActivity) mActivity;
            if (isOpenKeyboard) {
                activity.collapseTopContentView();
            } else {
                if (!mSearchView.isClickOnVoiceButton()) {
                    activity.expandTopContentView();
                }
            }
        }
    }

    @Override
    public void onMoreClick(SearchResult searchResult) {
        // "More" on a group opens a category screen for the whole result group, using the group's
        // type.
        ActivityUtils.startCategoryActivity(getActivity(), searchResult, searchResult.getType());
    }

    @Override
    public boolean onQueryTextChange(String searchString) {
        // Empty text clears both adapters at once instead of scheduling a search.
        if (searchString.length() > 0) {
            sendSearchMessageToHandler(searchString);
        } else {
            cleanAdapters();
        }
        return false;
    }

    private void cleanAdapters() {
        // The suggestion adapter's overridden clear only empties its own item list, so
        // notifyDataSetChanged follows to redraw the drop-down.
        mAdapter.clear();
        mAutoCompleteAdapter.clear();
        mAutoCompleteAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String searchString) {
        if (searchString.length() > 0) {
            // The set-text flag marks this search as a submit, so onPostExecute fills the result
            // list. Plain typing leaves the flag off and refreshes only the suggestions.
            mSearchView.setIsSetText(true);
            mSearchView.clearFocus();
            sendSearchMessageToHandler(searchString);
        } else {
            cleanAdapters();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the voice screen, the top area left collapsed by the keyboard is expanded, and the
        // search view restores its own state.
        if (mSearchView.isClickOnVoiceButton()) {
            if (mActivity instanceof BaseStatusBarAppCompatActivity)
                ((BaseStatusBarAppCompatActivity) mActivity).expandTopContentView();
            mSearchView.onResume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Choosing a suggestion writes its title into the field and closes the keyboard. If the
        // field already held exactly that title, a search message is sent directly here.
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String queryString = adapterView.getItemAtPosition(position).toString();
                String previousQueryString = mSearchView.getSearchAutoComplete().getText().toString();
                mSearchView.setText(queryString);
                mSearchView.hideKeyBoard();
                if (previousQueryString.equals(queryString)) {
                    sendSearchMessageToHandler(queryString);
                }
            }
        });
    }

    /**
     * Debounces searches. For example, typing "a", "ab" and "abc" less than 500 ms apart leaves
     * only the "abc" message in the queue, so a single search starts 500 ms after the last
     * keystroke.
     */
    private void sendSearchMessageToHandler(String searchString) {
        Message searchHandlerMessage = mSearchHandler.obtainMessage(SearchHandler.START_SEARCH_TASK, searchString);
        mSearchHandler.removeMessages(SearchHandler.START_SEARCH_TASK);
        mSearchHandler.sendMessageDelayed(searchHandlerMessage, 500);
    }

    /**
     * *****************************************************************************************
     * Inner classes
     * ******************************************************************************************
     */

    private class SearchTask extends AsyncTask<String, Void, List<SearchResult>> {

        private String searchString;

        @Override
        protected List<SearchResult> doInBackground(String... query) {
            // Keeps a lower-cased copy for highlighting and for the length comparison, while the
            // database receives the query unchanged.
            searchString = query[0].toLowerCase();
            return mediaDB.search(query[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setProgressBarVisibility(View.GONE);
            mSearchView.onStopProgress();
        }

        @Override
        protected void onPostExecute(List<SearchResult> items) {
            mListView.setVisibility(View.VISIBLE);
            mAutoCompleteAdapter.clear();
            mAutoCompleteAdapter.setSearchString(searchString);

            List<SearchResult> resultList = new ArrayList<>();

            // show results only for non-empty lists
            if (items.size() != 0) {
                for (SearchResult searchResult : items) {
                    int itemIds[] = null;
                    try {
                        itemIds = searchResult.getCategoryItems();
                        // Groups with no item IDs are left out of both the list and the
                        // suggestions. A group whose IDs cannot be read is logged and skipped.
                        if (itemIds.length != 0) {
                            resultList.add(searchResult);
                            mAutoCompleteAdapter.addItem(searchResult);
                        }

                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Views are only updated while the fragment is visible, but the stored length is
            // updated every time. For example, with a stored length of 3, "abcd" reopens the
            // drop-down; repeating the same 4-letter query does not.
            if (isVisible()) {
                if (mSearchView.isSetText()) {
                    mSearchView.setIsSetText(false);
                    mAdapter.setData(resultList, searchString, mSearchColor);
                    mAdapter.notifyDataSetChanged();
                } else {

                    // show the autocomplete drop-down only when the query length has changed
                    if (mSearchTextLength != searchString.length())
                        mSearchView.getSearchAutoComplete().showDropDown();
                }

                mAutoCompleteAdapter.notifyDataSetChanged();
                setProgressBarVisibility(View.GONE);
                mSearchView.onStopProgress();
            }
            mSearchTextLength = searchString.length();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSearchView.onStartProgress();
            setProgressBarVisibility(View.VISIBLE);

        }
    }

    public class SearchHandler extends Handler {

        /**
         * Message code whose obj field carries the query string.
         */
        public static final int START_SEARCH_TASK = 1;

        public SearchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, which satisfies AsyncTask's rule that execute be called on
            // the UI thread. Cancelling before replacing the task keeps an older search from
            // delivering results over a newer one.
            switch (msg.what) {
                case START_SEARCH_TASK:
                    searchTask.cancel(false);
                    searchTask = new SearchTask();
                    searchTask.execute((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Keeps its own list of CategoryItem objects instead of the ArrayAdapter's strings. getCount,
     * getItem and clear are overridden to use that list, and getItem returns the title that the
     * suggestion click listener writes into the field.
     */
    private class AutoCompleteAdapter extends ArrayAdapter<String> {

        private LayoutInflater mInflater;
        private List<CategoryItem> data;
        private String searchString;
        private int dropDownHeight;

        public AutoCompleteAdapter(Context context) {
            super(context, R.layout.auto_complete_list_item, new ArrayList<String>());
            this.mInflater = null;
            this.data = new ArrayList<>();
            this.dropDownHeight = 0;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Height is one row's measured height times the smaller of the item count and 2, scaled by
         * 1.2 on screens at 320 dpi or below. For a 60 px row and five items that gives 120, or
         * 144 at 320 dpi.
         */
        private int calculateDropDownHeightByHolderView(View holderView) {
            int itemHeightInPixel = holderView.getMeasuredHeight();
            int realItemCount = getCount() >= 2 ? 2 : getCount();
            int dropDownHeight = itemHeightInPixel * realItemCount;

            if (dropDownHeight != 0 && getResources().getDisplayMetrics().densityDpi <= 320) {
                dropDownHeight *= 1.2F;
            }

            return dropDownHeight;
        }

        public void addItem(SearchResult sr) {
            // The size is checked before each add, so the list can reach 26 entries. The cap
            // applies to everything added since the last clear, across all groups.
            if (data.size() > 25) return;
            int itemIds[] = new int[0];
            try {
                itemIds = sr.getCategoryItems();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }

            for (int id : itemIds) {
                if (data.size() > 25) break;
                try {
                    // Items that fail to load are skipped without logging.
                    CategoryItem categoryItem = sr.getCategoryItem(id);
                    data.add(categoryItem);
                } catch (MediaDBException e) {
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
            return data.get(position).getTitle();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.auto_complete_list_item, parent, false);

                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }


            holder.update(data.get(position));
            //Calculate height only when all view measured.
            int newDropDownHeight = calculateDropDownHeightByHolderView(convertView);

            if (newDropDownHeight != 0 && newDropDownHeight != dropDownHeight) {
                dropDownHeight = newDropDownHeight;
                mSearchView.getSearchAutoComplete().setDropDownHeight(dropDownHeight);
            }
            return convertView;
        }

        public void setSearchString(String searchString) {
            this.searchString = searchString;
        }


        public class Holder {
            private TextView titleView = null;
            private ImageView iconView = null;

            public Holder(View imageView) {
                // The icon and title views are looked up by IDs taken from library R classes, not
                // from this app's R.
                this.iconView = (ImageView) imageView.findViewById(com.telvitor.utils.R.id.icon);
                this.titleView = (TextView) imageView.findViewById(com.google.android.gms.R.id.text1);
            }

            public void update(CategoryItem category) {

                // A null item blanks the row, clearing text left over from a recycled view.
                if (category == null) {
                    titleView.setText("");
                    iconView.setImageDrawable(null);
                } else {
                    // Matches of the current search string in the title are highlighted in the
                    // search colour.
                    titleView.setText(StringUtils.buildSpanStringBySearchText(category.getTitle(),
                            searchString,
                            mSearchColor));
                    try {
                        IMediaDB.CATEGORY_TYPE type = category.getType();
                        // Track items use the songs category's icon. If the lookup fails, the icon
                        // is not set, and a recycled row keeps its earlier image.
                        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK) {
                            type = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
                        }

                        Category c = mediaDB.getCategory(type);
                        iconView.setImageDrawable(c.getIcon());
                    } catch (MediaDBException e) {
                    }
                }
            }

        }

    }

}
