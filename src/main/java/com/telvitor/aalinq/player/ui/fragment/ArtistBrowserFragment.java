/*
 * Shows artists as an expandable list whose groups are artists and whose children are albums. The
 * adapter is built in onAttach, the list view in onCreateView, and listeners are wired in
 * onViewCreated; loadData then fills the adapter and attaches it to the list on a later UI pass.
 * Data comes either from a SearchResult passed through newInstance or from the database's full
 * artist category, and a scan-stop event clears and reloads it. Album clicks open the album, while
 * refreshUI and changeDataIntoAdapter move the list to the active artist or to a given track's
 * artist.
 */
package com.telvitor.aalinq.player.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.telvitor.aalinq.player.adapter.ArtistBrowserExpandedListAdapter;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.fragment.BaseFragment;
import com.telvitor.core.player.utils.ActivityUtils;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.dashlinq.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.Plugin;
import com.telvitor.utils.Logger;

/**
 * onViewCreated registers this fragment for child clicks, group expands and scrolling, plus item
 * clicks and long clicks.
 */
public class ArtistBrowserFragment extends BaseFragment
        implements
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupExpandListener,
        AbsListView.OnScrollListener {
    /**
     * Assigned in onCreateView, so methods that touch it only work once the view exists.
     */
    private ExpandableListView mExpandedListView = null;
    /**
     * Assigned in onAttach; it stays null if the constructor throws MediaDBException, which is
     * only logged.
     */
    private ArtistBrowserExpandedListAdapter mExpandedListAdapter = null;

    public ArtistBrowserFragment() {
        super(ArtistBrowserFragment.class.getSimpleName());

        // A failed lookup is logged and leaves mFragmentCategoryType unset; onAttach later hands
        // that value to the adapter.
        try {
            mFragmentCategoryType = App.getPlayerManager().getMediaDB()
                    .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    public static ArtistBrowserFragment newInstance(CategoryItem categoryItem) {
        ArtistBrowserFragment fragment = new ArtistBrowserFragment();
        Bundle args = new Bundle();
        // onCreate reads the item back under the same key into mCategoryInstance.
        args.putSerializable("categoryItem", categoryItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void changeDataIntoAdapter(CategoryItem categoryItem) {

        try {
            final Plugin pluginId = App.getPlayerManager().getPluginId();

            // Only track items are handled, and only under the LOCAL or GMUSIC plugin; any other
            // item or plugin does nothing.
            if (categoryItem != null &&
                    categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK &&
                    (pluginId == Plugin.LOCAL || pluginId == Plugin.GMUSIC)) {
                final Track track = (Track) categoryItem;

                final int positionArtistByTrack = mExpandedListAdapter
                        .getPositionArtistByTrack(track);

                // A result of -1 means the track's artist is not among the listed groups.
                if (positionArtistByTrack != -1) {
                    // The expand and select run on the list's thread after a 500 ms delay, not at
                    // once.
                    mExpandedListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mExpandedListView.expandGroup(positionArtistByTrack);
                            mExpandedListView.setSelectedGroup(positionArtistByTrack);
                        }
                    }, 500);
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void cleanAdapterData() {
        super.cleanAdapterData();
        if (mExpandedListAdapter != null) {
            mExpandedListAdapter.clean();
            mExpandedListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public AbsListView getRootView() {
        return mExpandedListView;
    }

    /**
     * Left empty because the adapter is created in onAttach.
     */
    @Override
    public void initAdapter(Context context) {

    }

    @Override
    public void loadData() {
        try {

            int[] indexList;

            // A SearchResult restricts the list to its own artist indices. Any other item, or
            // none, shows every artist in the database.
            if (mCategoryInstance != null && mCategoryInstance instanceof SearchResult) {

                indexList = ((SearchResult) mCategoryInstance).getCategoryItems();

            } else
                indexList = App.getPlayerManager().getMediaDB()
                        .getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).getItems();

            // The adapter gets its data now, but setAdapter and fast scrolling happen in a posted
            // runnable after this method returns.
            mExpandedListAdapter.setData(indexList);
            mExpandedListView.post(new Runnable() {
                @Override
                public void run() {
                    mExpandedListView.setAdapter(mExpandedListAdapter);
                    mExpandedListView.setFastScrollEnabled(true);
                    mExpandedListView.setFastScrollAlwaysVisible(true);
                }
            });
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        // Reached whether or not loading succeeded, so the progress bar always disappears.
        setProgressBarVisibility(View.GONE);
    }

    @Override
    public void notifyDataSetChanged() {
        IMediaDB mediaDB = App.getPlayerManager().getMediaDB();
        // If the database is not ready, the rows are cleared before notifying, so the list shows
        // empty rather than stale data.
        if (!mediaDB.isReady())
            mExpandedListAdapter.clean();
        mExpandedListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mExpandedListAdapter = new ArtistBrowserExpandedListAdapter(activity,
                    R.layout.library_fragment_list_item,
                    com.telvitor.core.R.layout.library_fragment_list_item_child, mFragmentCategoryType);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // do nothing
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {

        if (App.getPlayerManager().getMediaDB().isReady()) {

            Album itemChild = mExpandedListAdapter.getChild(groupPosition, childPosition);
            // The child is fetched first, but only a non-negative id opens the album activity.
            if (id >= 0) {
                ActivityUtils.startActivity(getActivity(), itemChild, false);
            }
            if (Logger.DEBUG)
                Logger.v(TAG, "groupPosition = " + groupPosition + " childPosition = " + childPosition);
        }
        // Returning false tells the list the click was not consumed.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg;
        // getArguments() is assigned and null-checked in one condition; without the key,
        // mCategoryInstance keeps its inherited value.
        if ((arg = getArguments()) != null && arg.containsKey("categoryItem")) {
            mCategoryInstance = (CategoryItem) arg.getSerializable("categoryItem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(
                com.telvitor.core.R.layout.library_fragment_expand_list_view, container, false);

        mExpandedListView = (ExpandableListView) layout.findViewById(com.telvitor.core.R.id.expand_list);
        // A null indicator removes the default expand arrows from the groups.
        mExpandedListView.setGroupIndicator(null);

        initProgressBar(layout);

        return layout;
    }

    @Override
    public void onEventMainThread(EventBusManager.AppEvent event) {
        super.onEventMainThread(event);

        switch (event.getEventType()) {
            // Once a media scan stops, the old rows are dropped and the list is rebuilt from the
            // database.
            case SCAN_STOP:
                cleanAdapterData();
                loadData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // do nothing
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a database that stopped being ready while the fragment was away
        // leaves an empty list.
        notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Forwards the first visible position to the letter overlay, if one exists.
        if (mFastScrollLetterView != null) {
            mFastScrollLetterView.onPosition(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Forwards scroll-state changes to the same overlay so it can react to scrolling starting
        // or stopping.
        if (mFastScrollLetterView != null) {
            mFastScrollLetterView.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mExpandedListView.setOnItemClickListener(this);
        mExpandedListView.setOnChildClickListener(this);
        mExpandedListView.setOnItemLongClickListener(this);
        mExpandedListView.setOnGroupExpandListener(this);
        mExpandedListView.setOnScrollListener(this);
    }

    @Override
    public void refreshUI() {

        super.refreshUI();
        // The adapter is refreshed before it is asked for the active position, so that position
        // reflects the current state.
        mExpandedListAdapter.notifyDataSetChanged();

        int indexCurrentArtist = mExpandedListAdapter.getPositionActiveItem();

        if (indexCurrentArtist != -1) {
            // Selects two rows above the active artist, so it does not sit at the top edge. For
            // example, index 5 selects row 3, while index 0 or 1 selects row 0; -1 leaves the
            // scroll position alone.
            if (indexCurrentArtist > 1)
                mExpandedListView.setSelection(indexCurrentArtist - 2);
            else
                mExpandedListView.setSelection(0);
        }
    }

}
