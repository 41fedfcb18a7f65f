/*
 * Base fragment for screens that show one media category as a list or grid, with long-click menus,
 * playback start and saved scroll position. onAttach takes the host activity as dialog and
 * playback starter and builds a main-looper handler, and onCreate registers this fragment on the
 * event bus. onViewCreated finds the fast-scroll letter view and asks the subclass for an adapter,
 * and onResume wires scrolling and posts a reload. reloadData runs the subclass loadData,
 * refreshes the adapter and queues a message that restores the position saved by saveListState
 * under TAG-based preference keys.
 */
package com.telvitor.core.player.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.adapter.BaseListAdapter;
import com.telvitor.core.player.ui.dialogs.CustomMenuActivity;
import com.telvitor.core.player.ui.listeners.IDialog;
import com.telvitor.core.player.ui.listeners.IStartPlaybackActivity;
import com.telvitor.core.player.ui.listeners.OnUpdateUI;
import com.telvitor.core.player.ui.widget.FastScrollLetterView;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.searchcover.CoverNotFoundException;
import com.telvitor.core.player.utils.searchcover.UpdateAlbumCoverArt;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.generic.utils.Utils;
import com.telvitor.plugin.tunein.impl.StationTrack;
import com.telvitor.utils.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

public abstract class BaseFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        OnUpdateUI {


    /**
     * Intent extra keys for the result sent back to the category activity when a GoOnFragment
     * event arrives.
     */
    public static final String TYPE_CATEGORY = "typeCategory";
    public static final String OBJECT_TYPE = "clickObjectType";
    public static final String OBJECT_ID = "clickObjectID";
    public static final String CATEGORY_ITEM = "categoryItem";

    /**
     * Used both as the log tag and as the prefix of the preference keys holding the saved list
     * position, so fragments sharing a TAG share one saved position.
     */
    protected String TAG;
    /**
     * Set in onAttach, which casts the same activity to IDialog and IStartPlaybackActivity, so the
     * host must implement both or attaching throws ClassCastException.
     */
    protected Activity mActivity = null;
    protected FastScrollLetterView mFastScrollLetterView;
    protected PluginPreferences mPluginPreferences;
    protected ListView mListView = null;
    protected IDialog mDialog = null;
    protected IStartPlaybackActivity mStartPlaybackActivity = null;
    /**
     * Row view of the last long click, redrawn after a cover update succeeds so the new art shows.
     */
    protected View mLongClickView1 = null;
    private ProgressBar mProgressBar = null;
    /**
     * Built in onAttach on the main looper, so queued messages and posted runnables run on the UI
     * thread.
     */
    private  WeakRefHandler mHandler = null;
    //Adapter

    protected BaseListAdapter mAdapter = null;

    //parent category
    public Category mFragmentCategoryType = null;

    /**
     * Parent item whose contents this fragment shows, if any; it drives the long-click rules, the
     * menu extras and the track index used for playback.
     */
    protected CategoryItem mCategoryInstance = null;
    //Press and hold object
    protected CategoryItem mLongClickItem = null;
    /**
     * Position of mLongClickItem in the adapter view.
     */
    protected int mLongClickItemPosition = 0;

    /**
     * Set by reloadData and by the delayed runnable from onResume; changeFragment reads it to
     * choose a full reload or a plain refresh.
     */
    protected boolean mIsFragmentLoaded = false;
    /**
     * Set whenever startMenuActivity launches the menu.
     */
    public boolean mIsPrevCustomMenuActivity = false;
    /**
     * True between SCAN_START and SCAN_STOP, and refreshed from the database in onResume; while
     * true the progress bar is kept visible.
     */
    private boolean isScannedMediaDB = false;


    /**
     * Picasso's cache is cleared first so images load again instead of coming from cache; the list
     * is refreshed only when the host is the base fragment activity and this category is the
     * current tab.
     */
    private UpdateAlbumCoverArt.OnStateListener mStateListener = new UpdateAlbumCoverArt.OnStateListener() {
        @Override
        public void onSuccess() {
            PicassoTools.clearCache(Picasso.with(getActivity()));

            if (mLongClickView1 != null)
                mLongClickView1.invalidate();

            mDialog.showToast(R.string.toast_cover_art_success);
            if (App.get().getAppUIModule().getBaseFragmentActivityClass().isInstance(mActivity)&&
                    App.get().getAppUIModule().isCurrentTab(mFragmentCategoryType) ){
                notifyDataSetChanged();
            }
        }

        @Override
        public void onError() {
        }
    };

    /**
     * Passes the adapter's scroll callbacks to the fast-scroll letter view; the layout may lack
     * that view, in which case findViewById left it null and the calls are skipped.
     */
    private BaseListAdapter.IChangePosition positionListener = new BaseListAdapter.IChangePosition() {
        @Override
        public void onPosition(int firstVisibleItem) {
            if(mFastScrollLetterView != null) {
                mFastScrollLetterView.onPosition(firstVisibleItem);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(mFastScrollLetterView != null) {
                mFastScrollLetterView.onScrollStateChanged(view, scrollState);
            }

        }
    };

    /**
     * Runs the fragment's deferred work, one message code per action; senders remove any pending
     * message with the same code first.
     */
    public class WeakRefHandler extends Handler {
        public static final int RESTORE_INDEX = 1;
        public static final int SCROLL_LIST_VIEW = 2;
        public static final int RELOAD_DATA_INTO_FRAGMENT = 3;
        public static final int NOTIFY_DATA_SET_CHANGED = 4;
        public static final int CHANGE_FRAGMENT = 5;


        public WeakRefHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reads the position stored by saveListState, with 0 as the default when nothing
                // was saved.
                case RESTORE_INDEX: {
                    AbsListView listView = getRootView();
                    if (listView == null) {
                        Logger.e(TAG, "getRootView() is null");
                        break;
                    }

                    final int index = mPluginPreferences.getInt(TAG + "_index", 0);
                    final int offset = mPluginPreferences.getInt(TAG + "_offset", 0);

                    if (Logger.DEBUG)
                        Logger.i(TAG, "get listView position " + index + "/" + offset);

                    // The grid uses only the index, and only when 0 < index < item count; for
                    // example a saved 12 with 30 items selects 12, while 40 or 0 does nothing.
                    // Posting waits until the view has laid out.
                    if (listView instanceof GridView) {
                        final GridView gridView = (GridView) listView;
                        if (index > 0 && index < mAdapter.getCount())
                            gridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    gridView.setSelection(index);
                                }
                            });
                    } else if (listView instanceof ExpandableListView) {
                        final ExpandableListView expandableListView = (ExpandableListView) listView;
                        expandableListView.post(new Runnable() {
                            @Override
                            public void run() {
                                expandableListView.setSelectionFromTop(index, offset);
                            }
                        });
                    } else if (listView instanceof ListView) {
                        final ListView listView1 = (ListView) listView;
                        listView1.post(new Runnable() {
                            @Override
                            public void run() {
                                listView1.setSelectionFromTop(index, offset);
                            }
                        });
                    }
                }
                break;
                // arg1 carries the target position; negative values are ignored, and this acts on
                // mListView rather than getRootView.
                case SCROLL_LIST_VIEW:
                    if (null != mListView && msg.arg1 > -1)
                        mListView.setSelection(msg.arg1);
                    break;
                case RELOAD_DATA_INTO_FRAGMENT:
                    reloadData();
                    break;
                case NOTIFY_DATA_SET_CHANGED:
                    notifyDataSetChanged();
                    break;
                case CHANGE_FRAGMENT:
                    changeFragment();
                    break;
            }
        }
    }


    /**
     * Options menu is enabled for every subclass here.
     */
    public BaseFragment(String TAG) {
        this.TAG = TAG;
        setHasOptionsMenu(true);
    }

    /**
     * First call loads data; later calls only refresh the adapter.
     */
    public void changeFragment() {
        if (!mIsFragmentLoaded)
            reloadData();
        else
            notifyDataSetChanged();
    }

    protected void initProgressBar(View v) {
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_view);
    }

    public abstract void initAdapter(Context context);

    public void cleanAdapterData() {
        if (null != mAdapter) {
            mAdapter.clean();
            mAdapter.notifyDataSetChanged();
        }
    }

    public void touchOnScrollBar(boolean isTouch) {
        if(null != mFastScrollLetterView) {
            mFastScrollLetterView.touchOnScrollBar(isTouch);
        }
    }

    /**
     * Returns false, so this fragment never consumes the touch event.
     */
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        return false;
    }

    public Category getFragmentType() {
        return mFragmentCategoryType;
    }

    public abstract void changeDataIntoAdapter(CategoryItem cat_item);

    /**
     * When the media database is not ready, the adapter is emptied before the refresh, so the list
     * shows nothing rather than old rows.
     */
    public void notifyDataSetChanged() {
        if (null != mAdapter) {
            if (!App.getPlayerManager().getMediaDB().isReady())
                mAdapter.clean();
            mAdapter.notifyDataSetChanged();
        }
    }

    public abstract AbsListView getRootView();

    public void setCategoryInstance(CategoryItem cat_item) {
        mCategoryInstance = cat_item;
    }

    public CategoryItem getCategoryInstance() {
        return mCategoryInstance;
    }

    public IDialog getDialog() {
        return mDialog;
    }

    /**
     * Requires a live view, so it is called from onPause and from onDestroyView before super tears
     * the view down.
     */
    public void saveListState() {
        final AbsListView lv = getRootView();
        if (lv == null) {
            Logger.e(TAG, "getRootView() is null");
            return;
        }

        int index = lv.getFirstVisiblePosition();

        // For lists the offset is the first child's top, negative when partly scrolled: first
        // visible 7 at top -20 is restored as setSelectionFromTop(7, -20). For grids the child
        // height is stored instead, and the grid restore ignores the offset.
        final int offset;

        final View v;

        if (lv instanceof GridView) {
            v = ((GridView) lv).getChildAt(0);
            offset = (v == null) ? 0 : v.getHeight();
        } else {
            v = lv.getChildAt(0);
            offset = (v == null) ? 0 : v.getTop();
        }

        mPluginPreferences.putInt(TAG + "_index", index);
        mPluginPreferences.putInt(TAG + "_offset", offset);

        if (Logger.DEBUG)
            Logger.i(TAG, "save listView position " + index + "/" + offset);
    }

    /**
     * Request 4351 is the code used by startMenuActivity; only a fragment visible to the user
     * passes the chosen menu item and mLongClickItem to the player manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // context menu request
            case 4351: {
                showPanelIfNeed();
                if (resultCode == Activity.RESULT_OK) {
                    CustomMenuActivity.MENU_ITEM result = (CustomMenuActivity.MENU_ITEM) data
                            .getSerializableExtra("context_menu_response");
                    Logger.d(TAG, "[response] = " + result);

                    if (getUserVisibleHint()) {
                        App.getPlayerManager().onContextMenuItemClick(this, result, mLongClickItem);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mDialog = (IDialog) mActivity;
        mStartPlaybackActivity = (IStartPlaybackActivity) mActivity;
        mPluginPreferences = App.getPlayerManager().getPreferences();

        mHandler = new WeakRefHandler(Looper.getMainLooper());
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.registerEventListener(this);
    }

    /**
     * Unregisters from the event bus and drops every queued message and runnable, including the
     * delayed reload from onResume, so none run after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregisterEventListener(this);

        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        saveListState();
        super.onDestroyView();
    }

    /**
     * SCAN_STOP empties the adapter and reloads, so rows from before the scan are replaced with
     * the new database contents.
     */
    public void onEventMainThread(EventBusManager.AppEvent appEvent) {
        switch (appEvent.getEventType()) {
            case SCAN_START:
                isScannedMediaDB = true;
                setProgressBarVisibility(View.VISIBLE);
                break;
            case SCAN_STOP:
                isScannedMediaDB = false;
                setProgressBarVisibility(View.INVISIBLE);
                if (mAdapter != null)
                    mAdapter.clean();
                reloadData();
                break;
            case CLEAN_DATA_INTO_FRAGMENT:
                cleanAdapterData();
                break;
        }
    }

    /**
     * Reloads only when the updated category type matches this fragment's own category type; other
     * updates are ignored.
     */
    public void onEventMainThread(EventBusManager.MediaDBEvent dbEvent) {
        switch (dbEvent.eventType) {
            case CATEGORY_UPDATED:
                if (mFragmentCategoryType != null && dbEvent.categoryType == mFragmentCategoryType.getType()) {
                    reloadData();
                }
                break;
        }
    }

    /**
     * Acts only inside the category activity: it returns the event's category type and the item's
     * type and ID with result code 65281, then closes that activity.
     */
    public void onEventMainThread(EventBusManager.GoOnFragment goOnFragment) {

        if (App.get().getAppUIModule().getCategoryActivityClass().isInstance(mActivity)) {
            Intent rData = new Intent();
            rData.putExtra(TYPE_CATEGORY, goOnFragment.categoryType);
            rData.putExtra(OBJECT_TYPE, goOnFragment.categoryItem.getType());
            rData.putExtra(OBJECT_ID, goOnFragment.categoryItem.getID());

            getActivity().setResult(65281, rData);
            getActivity().finish();
        }

    }

    /**
     * Only the fragment visible to the user starts the cover update, with mStateListener as
     * callback; CoverNotFoundException is logged and shown as a toast.
     */
    public void onEventMainThread(EventBusManager.UpdateCover updateCover) {
        if (getUserVisibleHint()) {
            try {
                new UpdateAlbumCoverArt(mActivity, updateCover.categoryItem, mStateListener);
            } catch (CoverNotFoundException e) {
                Logger.e(e.getMessage());
                mDialog.showToast(R.string.coverartupdate_no_urls);
            }
        }
    }

    private void cleanHandlerShowPanel() {
    }


    private void showPanelIfNeed() {
    }

    /**
     * Returns true in every case, so the long click is consumed. mFragmentCategoryType must be
     * set, since it is dereferenced first.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
        mLongClickView1 = v;
        boolean jump_dir_only = false;
        // In a songs fragment whose parent is the playlist with ID 0, nothing happens; otherwise
        // the menu is limited to folder jumps when the host is the category activity.
        if (mFragmentCategoryType.getType() == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            if (null != mCategoryInstance
                    && mCategoryInstance.getType() == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                    && mCategoryInstance.getID() == 0) {
                return true;
            }
            jump_dir_only = App.get().getAppUIModule().getCategoryActivityClass().isInstance(getActivity());
        }

        mLongClickItem = (CategoryItem) l.getItemAtPosition(position);
        mLongClickItemPosition = position;
        if (null != mLongClickItem) {
            // No menu opens for the playlist with ID 0 inside a playlists fragment, nor for folder
            // items inside a stations fragment.
            if (!(mFragmentCategoryType.getType() == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                    && mLongClickItem.getType() == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                    && mLongClickItem.getID() == 0)) {
                if (Logger.DEBUG)
                    Logger.i(mLongClickItem.toString());

                if (!(mFragmentCategoryType.getType() == CATEGORY_TYPE.CATEGORY_TYPE_STATIONS
                        && mLongClickItem.getType() == CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS)) {
                    startMenuActivity(jump_dir_only);
                    cleanHandlerShowPanel();
                }
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Logger.DEBUG)
            Logger.v(TAG, " Fragment on Paused");

        saveListState();
    }

    /**
     * Requires getRootView to be non-null once an adapter exists. A fragment visible to the user
     * reloads at once; a hidden one waits 1000 ms.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (null != mAdapter) {
            getRootView().setOnScrollListener(mAdapter);
            mAdapter.setPositionListener(positionListener);
        }


        isScannedMediaDB = App.getPlayerManager().getMediaDB().isScanned();
        setProgressBarVisibility(isScannedMediaDB ? View.VISIBLE : View.INVISIBLE);

        int delay = getUserVisibleHint() ? 0 : 1000;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsFragmentLoaded = true;
                reloadData();
            }
        }, delay);

    }

    /**
     * While a scan runs the argument is overridden and the bar stays visible; mProgressBar must
     * have been set by initProgressBar before this is called.
     */
    public void setProgressBarVisibility(int visibility) {
        if (isScannedMediaDB)
            mProgressBar.setVisibility(View.VISIBLE);
        else
            mProgressBar.setVisibility(visibility);
    }

    /**
     * The letter view is set up only when both it and the fragment's category exist; the adapter
     * is created once and kept across view recreation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFastScrollLetterView = (FastScrollLetterView) view.findViewById(R.id.fastScrollLetterView);
        if(mFastScrollLetterView != null && mFragmentCategoryType != null){
            mFastScrollLetterView.initFastScrollLetterView(mCategoryInstance,mFragmentCategoryType.getType());
        }

        if (mAdapter == null) {
            initAdapter(mActivity);
        }
    }


    /**
     * Sends the fragment type, the long-clicked item, its parent if any and the folder-jump flag;
     * the result returns under request code 4351 to onActivityResult.
     */
    protected void startMenuActivity(boolean category_activity) {
        mIsPrevCustomMenuActivity = true;
        Intent intent = new Intent(mActivity, CustomMenuActivity.class);
        intent.putExtra("fragment_type", mFragmentCategoryType.getType());
        intent.putExtra("catItem", mLongClickItem);
        if (mCategoryInstance != null) {
            intent.putExtra("parentCatItem", mCategoryInstance);
        }
        intent.putExtra("is_jump_only_folder", category_activity);
        mActivity.startActivityForResult(intent, 4351);
        cleanHandlerShowPanel();
    }

    /**
     * Resolves the item and start index handed to the playback activity: folders use -2, other
     * non-track types use 0, and tracks start at -1, which means unresolved and cancels playback.
     */
    public void startPlaybackActivity(CategoryItem item) {
        int index = 0;
        try {
            switch (item.getType()) {
                case CATEGORY_TYPE_FOLDERS:
                    index = -2;
                    break;
                case CATEGORY_TYPE_TRACK:
                    // stays -1 when the track position can't be resolved
                    index = -1;
                    // In a folder or stations fragment the track is located among its folder's
                    // tracks sorted by file name and the folder becomes the item; with tracks [5,
                    // 9, 14] track 9 gives index 1.
                    if (mFragmentCategoryType.getType() == CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS
                            || mFragmentCategoryType.getType() == CATEGORY_TYPE.CATEGORY_TYPE_STATIONS) {
                        //get index of track for folder only
                        int trackId = item.getID();
                        Folder folder = ((Track) item).getFolder();
                        int[] tracks = folder.getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FILENAME, CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
                        for (int i = 0; i < tracks.length; i++)
                            if (trackId == tracks[i]) {
                                index = i;
                                item = folder;
                                break;
                            }

                    } else if (mFragmentCategoryType.getType() == CATEGORY_TYPE.CATEGORY_TYPE_SEARCH) {
                        // A station track is located in its parent's track list; if getParent
                        // throws, the exception is swallowed, parent stays null and index stays
                        // -1.
                        if (item instanceof StationTrack) {
                            CategoryItem parent = null;
                            try {
                                parent = item.getParent();
                            } catch (MediaDBException e) {
                            }
                            if (parent != null) {
                                int trackId = item.getID();
                                int[] tracks = parent.getTracks();
                                for (int i = 0; i < tracks.length; i++)
                                    if (trackId == tracks[i]) {
                                        index = i;
                                        item = parent;
                                        break;
                                    }

                            }
                        }
                        else
                        {
                            // Find index of track in search result
                            int[] all_items = mFragmentCategoryType.getItems();
                            // Each search result is scanned, counting the track's position within
                            // that result's items; on a match the labeled break leaves both loops
                            // with the result as item, otherwise index goes back to -1 before the
                            // next result.
                            search_loop:
                            for ( int search_item_index : all_items )
                            {
                                SearchResult srObject = (SearchResult)mFragmentCategoryType.getItem(search_item_index);
                                if ( srObject != null )
                                {
                                    index = 0;
                                    int category_items[] = srObject.getCategoryItems();
                                    for ( int cat_item : category_items )
                                    {
                                        if ( cat_item == item.getID() )
                                        {
                                            item = srObject;
                                            break search_loop;
                                        }
                                        index++;
                                    }
                                    index = -1;
                                }
                            }
                        }
                    } else {
                        // In the category activity the index is taken within the parent item; in
                        // the main activity the first item of this category is used; with another
                        // host the index stays -1 and nothing starts.
                        Track track = (Track) item;
                        if (App.get().getAppUIModule().getCategoryActivityClass().isInstance(getActivity())) {
                            index = Utils.getTrackIndexByCategory(mCategoryInstance, track);
                            item = mCategoryInstance;
                        } else if (App.get().getAppUIModule().getMainActivityClass().isInstance(getActivity())) {
                            item = mFragmentCategoryType.getItem(0);
                            index = Utils.getTrackIndexByCategory(item, track);
                        }
                    }
                    break;
                default:
                    break;
            }

            if (index == -1) {
                return;
            }

            mStartPlaybackActivity.onStartPlaybackActivity(item, index, TAG);

        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void refreshUI() {
        Logger.d(TAG, "refreshUI");
    }

    /**
     * Order matters: data is loaded before the adapter refresh, and the position restore is queued
     * last so it runs after the new rows are in place.
     */
    public void reloadData() {
        mIsFragmentLoaded = true;
        loadData();
        notifyDataSetChanged();
        getRootView().clearFocus();
        sendMessageToHandler(WeakRefHandler.RESTORE_INDEX);
    }

    public abstract void loadData();

    /**
     * Sends the code with both arguments set to 0.
     */
    public void sendMessageToHandler(int FLAG) {
        sendMessageToHandler(FLAG, 0, 0);
    }

    /**
     * Removing first restarts the delay, so repeated calls postpone one single message rather than
     * stacking several.
     */
    public void sendEmptyMessageDelayed(int FLAG, long delay) {
        mHandler.removeMessages(FLAG);
        mHandler.sendEmptyMessageDelayed(FLAG,delay);
    }

    /**
     * Any pending message with the same code is dropped first, so only the newest arguments are
     * handled.
     */
    protected void sendMessageToHandler(int FLAG, int arg1, int arg2) {
        Message msg = mHandler.obtainMessage(FLAG);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mHandler.removeMessages(FLAG);
        mHandler.sendMessage(msg);
    }

    /**
     * Changing the tag also changes which saved list position is read and written.
     */
    public void setTAG(String tag){
        TAG = tag;
    }

}
