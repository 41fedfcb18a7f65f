/*
 * Shows artists as expandable groups with their albums as children, in an ExpandableListView
 * backed by ArtistBrowserExpandedListAdapter. onCreate reads the MediaPath argument and builds the
 * adapter, onCreateView inflates the list, and onViewCreated registers this fragment for the
 * list's click, expand and scroll events. loadData fills the adapter from a preset "items" array
 * or from the fragment category, then attaches the adapter through the list's message queue; on a
 * database error it empties the adapter and puts the message in the empty view. Tapping an album
 * opens CategoryActivity one level deeper, and changeDataIntoAdapter expands the artist that owns
 * a given track.
 */
package com.telvitor.dashlinq.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.CategoryActivity;
import com.telvitor.dashlinq.ui.adapter.ArtistBrowserExpandedListAdapter;
import com.telvitor.dashlinq.ui.adapter.IAdapterListener;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.utils.Logger;

public class ArtistBrowserFragment extends BaseFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupExpandListener, AbsListView.OnScrollListener {

    /**
     * Adapter errors become a message, built for the failing category type, in the empty view;
     * onLoadingMore needs no action in this screen.
     */
    private IAdapterListener mAdapterListener = new IAdapterListener() {
        @Override
        public void onError(MediaDBException e, IMediaDB.CATEGORY_TYPE categoryType) {
            setEmptyTextView(getMessageFromMediaDBException(e, categoryType));
        }

        @Override
        public void onLoadingMore() {
        }
    };

    /**
     * Null until onCreateView inflates the layout, so every method checks it before use.
     */
    @Nullable
    private ExpandableListView mExpandedListView;
    /**
     * Null until onCreate builds it, so every method checks it before use.
     */
    @Nullable
    private ArtistBrowserExpandedListAdapter mExpandedListAdapter;

    public ArtistBrowserFragment() {
        super(ArtistBrowserFragment.class.getSimpleName());
        // Set in the constructor, before onCreate, because the adapter is built with this category
        // type.
        mCategoryType = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
    }

    @NonNull
    public static ArtistBrowserFragment newInstance(@NonNull MediaPath mediaData) {
        ArtistBrowserFragment fragment = new ArtistBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable("mediaData", mediaData);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public static ArtistBrowserFragment newInstance(@NonNull MediaPath mediaData, @NonNull int[] items) {
        ArtistBrowserFragment fragment = new ArtistBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable("mediaData", mediaData);
        args.putIntArray("items", items);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Left empty because the adapter is built in onCreate instead.
     */
    @Override
    public void initAdapter(Context context) {
    }

    @Override
    public void setMediaState(@NonNull IMediaControl.MediaState mediaState) {
        if (mExpandedListAdapter != null) {
            mExpandedListAdapter.setMediaState(mediaState);
        }
    }

    @Override
    public void changeDataIntoAdapter(CategoryItem category) {
        try {
            if (category != null && category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS
                    && category instanceof TrackCategoryItem && mExpandedListView != null && mExpandedListAdapter != null) {
                final int position = mExpandedListAdapter.getPositionArtistByTrack((TrackCategoryItem) category);
                if (position != -1) {
                    mExpandedListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mExpandedListView.expandGroup(position);
                            mExpandedListView.setSelectedGroup(position);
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
        if (mExpandedListAdapter != null)
            mExpandedListAdapter.cleanAndNotify();
    }

    @Override
    public void onGroupExpand(int groupPosition) {
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (mExpandedListAdapter != null) {
            CategoryItem artist = mExpandedListAdapter.getGroup(groupPosition);
            CategoryItem album = mExpandedListAdapter.getChild(groupPosition, childPosition);

            if (artist != null && album != null) {
                CategoryActivity.start(getActivity(), mMediaPath.clone().add(artist).add(album));
            } else {
                mDialog.showToast("Artist or Album is null");
            }
            if (Logger.DEBUG) {
                Logger.v(TAG, "groupPosition = " + groupPosition + " childPosition = " + childPosition);
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs arguments set by newInstance; without them getArguments() is null and this line
        // throws.
        mMediaPath = (MediaPath) getArguments().getSerializable("mediaData");
        mCategoryInstance = MediaPathUtils.getLastItem(mMediaPath, getMediaDB());

        // The adapter gets a group row layout, a child row layout and the artist category type;
        // its path and listener are set here, before loadData gives it any data.
        mExpandedListAdapter = new ArtistBrowserExpandedListAdapter(getContext(), R.layout.library_fragment_list_item,
                R.layout.library_fragment_list_item_child, mCategoryType);

        mExpandedListAdapter.setMediaPath(mMediaPath);
        mExpandedListAdapter.setListener(mAdapterListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.library_fragment_expand_list_view, container, false);
        mExpandedListView = (ExpandableListView) root.findViewById(R.id.expand_list);
        // A null indicator removes the default expand arrow from the group rows.
        mExpandedListView.setGroupIndicator(null);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on every resume, so changes made while the fragment was paused are
        // shown.
        notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Passes the first visible position to the fast-scroll letter view so that it follows the
        // list.
        if (mFastScrollLetterView != null) {
            mFastScrollLetterView.onPosition(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mFastScrollLetterView != null) {
            mFastScrollLetterView.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mExpandedListView != null) {
            // The same fragment handles item clicks, child clicks, long clicks, group expansion
            // and scrolling; onItemClick and onGroupExpand do nothing here.
            mExpandedListView.setOnItemClickListener(this);
            mExpandedListView.setOnChildClickListener(this);
            mExpandedListView.setOnItemLongClickListener(this);
            mExpandedListView.setOnGroupExpandListener(this);
            mExpandedListView.setOnScrollListener(this);
        }
    }

    @Override
    public void refreshUI() {
        // Scrolls so the active row appears two rows below the top. For example, an active
        // position of 7 selects 5, positions 0 and 1 both select 0, and -1 means there is no
        // active item, so the list does not scroll.
        super.refreshUI();
        if (mExpandedListAdapter != null && mExpandedListView != null) {
            mExpandedListAdapter.notifyDataSetChanged();
            final int position = mExpandedListAdapter.getPositionActiveItem();
            if (position != -1) {
                if (position > 1) {
                    mExpandedListView.setSelection(position - 2);
                } else {
                    mExpandedListView.setSelection(0);
                }
            }
        }
    }

    @Override
    public AbsListView getRootView() {
        return mExpandedListView;
    }

    @Override
    public void reloadData() {
        // Clears the old rows, loads again synchronously, then sends message 0x01 to the base
        // handler.
        cleanAdapterData();
        loadData();
        sendMessageToHandler(0x01);
    }

    @Override
    public void loadData() {
        // Does nothing until both the adapter and the view exist, so it has no effect before
        // onCreateView.
        if (mExpandedListAdapter != null && mExpandedListView != null) {
            try {
                int[] items;
                // A preset array takes precedence; otherwise the items are queried at real-time
                // priority, which can throw MediaDBException.
                if(getArguments().containsKey("items")){
                    items = getArguments().getIntArray("items");
                }else{
                    items = getFragmentCategory().getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                }
                mExpandedListAdapter.setData(items);
                // setAdapter and the fast-scroll settings are posted to the list's queue, so they
                // run after this method returns.
                mExpandedListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mExpandedListView.setAdapter(mExpandedListAdapter);
                        mExpandedListView.setFastScrollEnabled(true);
                        mExpandedListView.setFastScrollAlwaysVisible(true);
                    }
                });
            } catch (MediaDBException e) {
                if (Logger.DEBUG)
                    Logger.e("not loadData, msg= " + e.getMessage());
                // On failure the adapter is emptied but still attached, so the list shows no rows
                // while the empty view shows the error.
                mExpandedListAdapter.cleanAndNotify();
                mExpandedListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mExpandedListView.setAdapter(mExpandedListAdapter);
                    }
                });
                setEmptyTextView(getMessageFromMediaDBException(e));
            }

            // Runs on both success and failure: hides the progress bar and sets up the letter
            // view.
            setProgressBarVisibility(View.GONE);
            initFastScrollLetterView();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (mExpandedListAdapter != null) {
            mExpandedListAdapter.notifyDataSetChanged();
        }
    }
}
