/*
 * Shows an array of artist ids as an expandable list: each group is an artist and each child is
 * one of that artist's albums, and every item is looked up in the media database when its view is
 * requested. setData stores the ids and refreshes the list, and getGroupView and getChildView
 * build titles and subtitles from the artist's and album's track counts. They also highlight rows
 * that match the current track when the media path matches the playback state. When an album
 * lookup reports missing cache data, the child shows a progress indicator and LoadArtistTask
 * fetches the artist's albums in the background, with mLoadingItems tracking groups whose load is
 * running. Lookup failures are logged, and empty data is reported through the listener.
 */
package com.telvitor.dashlinq.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.model.ViewHolder;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;

public class ArtistBrowserExpandedListAdapter extends BaseExpandableListAdapter {
    public static final String TAG = "ArtistBrowserExpandedListAdapter";

    /**
     * Artist ids indexed by group position. It starts empty so getGroupCount returns 0 before
     * setData, but setData can store null, which getArtist, getGroupCount and
     * setNoItemFoundTextIfNeed guard against.
     */
    private int[] mData = new int[0];


    private int mLayoutGroupId;
    private int mLayoutItemId;
    /**
     * Group positions with a LoadArtistTask in flight, added in the task constructor and removed
     * in onPostExecute. It prevents duplicate loads for a group and blocks child selection until
     * the load ends.
     */
    private List<Integer> mLoadingItems;
    private MediaPath mMediaPath;
    @Nullable
    private IAdapterListener mListener;
    @NonNull
    private LayoutInflater mInflater;
    /**
     * Cached playback state, filled lazily by getMediaState and replaced by notifyDataSetChanged
     * or setMediaState.
     */
    @Nullable
    private IMediaControl.MediaState mMediaState;
    @NonNull
    private final CATEGORY_TYPE mCategoryType;

    public ArtistBrowserExpandedListAdapter(@NonNull Context context, int layoutGroupId, int layoutItemId, @NonNull CATEGORY_TYPE categoryType) {
        mLayoutGroupId = layoutGroupId;
        mLayoutItemId = layoutItemId;
        mLoadingItems = Collections.synchronizedList(new ArrayList<Integer>());
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCategoryType = categoryType;
    }

    @NonNull
    private CategoryItem getAlbumByArtist(int groupPosition, int childPosition) throws MediaDBException {
        CategoryItem artist = getArtist(groupPosition);
        int[] albums = artist.getCategoryItems(CATEGORY_TYPE_ALBUMS, OPERATION_PRIORITY_REAL_TIME);
        if (childPosition >= albums.length) {
            throw new MediaDBException(String.format(Locale.US, "Exception in %s java.lang.IndexOutOfBoundsException: Index: %d, Size: %d",
                    TAG, childPosition, albums.length));
        }
        return artist.getCategoryItem(CATEGORY_TYPE_ALBUMS, albums[childPosition]);
    }

    private CategoryItem getArtist(int groupPosition) throws MediaDBException {
        // Turns null data or a bad position into a MediaDBException instead of an array index
        // error.
        if (mData == null || groupPosition < 0 || groupPosition >= mData.length) {
            throw new MediaDBException("ArrayIndexOutOfBoundsException");
        }
        IMediaDB mediaDB = StreamServiceConnection.get().getMediaDB();
        return mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_ARTISTS).getItem(mData[groupPosition]);
    }

    @NonNull
    private IMediaControl.MediaState getMediaState() {
        if (mMediaState == null) {
            mMediaState = StreamServiceConnection.get().getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        }
        return mMediaState;
    }

    private static boolean isChildActive(@Nullable MediaPath mediaPath, @NonNull IMediaControl.MediaState mediaState, @NonNull CategoryItem artist, @NonNull CategoryItem album) {
        // A child is active only when its artist group is active and this album's id equals the id
        // of the current track's first album. Any lookup failure counts as inactive.
        try {
            return isGroupActive(mediaPath, mediaState, artist)
                    && mediaState.mTrack != null
                    && album.getID() == mediaState.mTrack.getCategoryItem(CATEGORY_TYPE_ALBUMS, 0).getID();
        } catch (MediaDBException ignore) {
            return false;
        }
    }

    /**
     * @param mediaState MediaState
     *                   return true if artist active
     */
    private static boolean isGroupActive(@Nullable MediaPath mediaPath, @NonNull IMediaControl.MediaState mediaState, @NonNull CategoryItem artist) {
        try {
            // Requires a current track and a media path that MediaPathUtils.occurrenceMediaPath
            // matches against the state. The artist's id must also equal the current track's first
            // artist id; a lookup failure returns false.
            return mediaState.mTrack != null
                    && mediaPath != null
                    && MediaPathUtils.occurrenceMediaPath(mediaPath, mediaState)
                    && artist.getID() == mediaState.mTrack.getCategoryItem(CATEGORY_TYPE_ARTISTS, 0).getID();

        } catch (MediaDBException ignore) {
            return false;
        }
    }

    /**
     * Passes the error on with this adapter's category type; with no listener set, the error is
     * dropped.
     */
    private void onError(MediaDBException e) {
        if (mListener != null) {
            if (Logger.DEBUG) {
                Logger.v(mCategoryType.toString());
            }
            mListener.onError(e, mCategoryType);
        }
    }

    private void setNoItemFoundTextIfNeed() {
        if (mData != null) {
            // Reports NO_ITEM_FOUND only for a non-null empty array; null data reports nothing.
            if (mData.length == 0) {
                onError(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND));
            }
        }
    }

    /**
     * Calls the superclass refresh directly, so the cached media state is not re-read as it would
     * be in this class's notifyDataSetChanged.
     */
    public void cleanAndNotify() {
        mData = new int[0];
        setNoItemFoundTextIfNeed();
        super.notifyDataSetChanged();
    }

    @Override
    @Nullable
    public CategoryItem getChild(int groupPosition, int childPosition) {
        CategoryItem categoryItem = null;
        try {
            categoryItem = getAlbumByArtist(groupPosition, childPosition);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return categoryItem;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Stays -1 when the album lookup fails.
        long childId = -1;
        try {
            childId = getAlbumByArtist(groupPosition, childPosition).getID();
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return childId;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        boolean isChildActive = false;
        // Set only when the album lookup failed for lack of cached data; it drives the progress
        // indicator and the background load below.
        boolean noCacheData = false;
        CategoryItem album = null;
        // New rows are inflated and get a ViewHolder tag; recycled rows reuse their existing tag.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutItemId, parent, false);
            ViewHolder viewHolder = ViewHolder.getHolder(convertView.getContext(), convertView, CATEGORY_TYPE_ALBUMS);
            convertView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Empty row used if any lookup below fails.
        ViewHolder.RowData row = new ViewHolder.RowData();

        try {
            CategoryItem artist = getArtist(groupPosition);
            try {
                album = getAlbumByArtist(groupPosition, childPosition);
            } catch (MediaDBException e) {
                // Records the no-cache case, then rethrows so the outer catch logs it and shows
                // the placeholder icon.
                if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA) {
                    noCacheData = true;
                }
                throw e;
            }

            isChildActive = isChildActive(mMediaPath, getMediaState(), artist, album);
            String title = "";
            String subTitle = "";

            int tracks = album.getCategoryItemsCount(CATEGORY_TYPE_TRACKS);
            // -6: the track count is not in the cache yet
            if (tracks != -6) {
                // Counts track ids found in both the artist's and the album's leaf track lists,
                // meaning how many of the album's tracks belong to this artist. For example,
                // artist {1,2,5} and album {2,5,7} gives 2.
                int countArtistInCurrentAlbum = 0;
                int[] tracksArtist = artist.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
                int[] tracksAlbum = album.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
                for (int trackArtist : tracksArtist) {
                    for (int trackAlbum : tracksAlbum) {
                        if (trackAlbum == trackArtist) {
                            countArtistInCurrentAlbum++;
                        }
                    }
                }
                subTitle = UtilsOld.getAlbumDescription(App.get(), album.getTitle(), countArtistInCurrentAlbum, tracks);
            }
            title = album.getTitle();
            row = new ViewHolder.RowData(title, subTitle, null);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
            viewHolder.mIcon.setImageResource(ViewHolder.getPlaceholder(CATEGORY_TYPE_ALBUMS, false));
        }

        // Runs even when album is null after a failure, so the holder is reset for the recycled
        // row.
        viewHolder.initHolder(CATEGORY_TYPE_ALBUMS, album);
        if (album != null) {
            viewHolder.showCover(album, isChildActive);
        }
        viewHolder.reload(row, isChildActive);
        // While the load is pending, the row shows progress, and a LoadArtistTask is started only
        // if mLoadingItems does not already list this group.
        if (noCacheData) {
            convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.background).setVisibility(View.INVISIBLE);
            if (!mLoadingItems.contains(groupPosition)) {
                // The thread-pool executor lets loads for several groups run in parallel instead
                // of queuing on the serial default executor.
                new LoadArtistTask(groupPosition, parent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        } else {
            convertView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.background).setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Stays 0 on lookup failure, so the group shows no children.
        int childrenCount = 0;
        try {
            CategoryItem artist = getArtist(groupPosition);
            childrenCount = artist.getCategoryItemsCount(CATEGORY_TYPE_ALBUMS);
            // -6: the album count is not in the cache yet
            if (childrenCount == -6) {
                childrenCount = 1;
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return childrenCount;
    }

    @Override
    @Nullable
    public CategoryItem getGroup(int groupPosition) {
        CategoryItem categoryItem = null;
        try {
            categoryItem = getArtist(groupPosition);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return categoryItem;
    }

    @Override
    public int getGroupCount() {
        // Null data counts as no groups.
        return mData != null ? mData.length : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Stays -1 on lookup failure; hasStableIds relies on these database ids.
        long groupId = -1;
        try {
            groupId = getArtist(groupPosition).getID();
        } catch (MediaDBException e) {
            Logger.e(e.getMessage());
        }
        return groupId;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutGroupId, parent, false);
            ViewHolder viewHolder = ViewHolder.getHolder(convertView.getContext(), convertView, mCategoryType);
            convertView.setTag(viewHolder);
        }
        // The empty row stays in place if the artist lookup fails.
        ViewHolder.RowData row = new ViewHolder.RowData();
        boolean isActive = false;
        CategoryItem artist = null;
        try {
            artist = getArtist(groupPosition);
            isActive = isGroupActive(mMediaPath, getMediaState(), artist);
            String title = "";
            String subTitle = "";
            // The inner try means a subtitle failure still leaves the artist title shown.
            try {
                int albums = artist.getCategoryItemsCount(CATEGORY_TYPE_ALBUMS);
                int tracks = artist.getCategoryItemsCount(CATEGORY_TYPE_TRACKS);
                int trackCount = 0;
                // Sums the cached track counts of every album by this artist, for example albums
                // of 10 and 4 tracks give 14. An uncached album count (-6) aborts the sum and
                // leaves the subtitle empty.
                for (int id : artist.getCategoryItems(CATEGORY_TYPE_ALBUMS, OPERATION_PRIORITY_REAL_TIME)) {
                    int count = artist.getCategoryItem(CATEGORY_TYPE_ALBUMS, id).getCategoryItemsCount(CATEGORY_TYPE_TRACKS);
                    if (count == -6) {
                        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
                    }
                    trackCount += count;
                }
                subTitle = UtilsOld.getArtistDescription(App.get(), albums, tracks, trackCount);
            } catch (MediaDBException e) {
                Logger.e(e.getMessage());
            }

            title = artist.getTitle();
            row = new ViewHolder.RowData(title, subTitle, null);
        } catch (MediaDBException e) {
            Logger.e(e.getMessage());
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.initHolder(CATEGORY_TYPE_ARTISTS, artist);
        viewHolder.reload(row, isActive);
        // The icon doubles as the expand/collapse arrow, set after reload so it overrides what the
        // holder drew.
        viewHolder.mIcon.setImageResource(isExpanded ? R.drawable.expanded_item_arrow_up : R.drawable.expanded_item_arrow_down);
        return convertView;
    }

    /**
     * Returns the first group whose artist is active, or -1; groups whose lookup fails are logged
     * and skipped.
     */
    public int getPositionActiveItem() {
        for (int i = 0; i < getGroupCount(); i++) {
            try {
                CategoryItem artist = getArtist(i);
                if (isGroupActive(mMediaPath, getMediaState(), artist)) {
                    return i;
                }
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return -1;
    }

    /**
     * Matches the track's first artist id against the stored ids, returning -1 if it is absent. It
     * throws if the track's artist lookup fails.
     */
    public int getPositionArtistByTrack(TrackCategoryItem trackCategoryItem) throws MediaDBException {
        int artistId = trackCategoryItem.getCategoryItem(CATEGORY_TYPE_ARTISTS, 0).getID();
        for (int i = 0; i < getGroupCount(); i++) {
            if (mData[i] == artistId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        // Group and child ids come from database item ids.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children of a group whose album load is still running cannot be selected.
        return !mLoadingItems.contains(groupPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-reads the media state on every refresh so that active highlighting follows the
        // current playback.
        mMediaState = StreamServiceConnection.get().getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        super.notifyDataSetChanged();
    }

    /**
     * Stores the array as passed without copying it, reports an empty result, then refreshes.
     */
    public void setData(int[] data) {
        mData = null;
        mData = data;
        setNoItemFoundTextIfNeed();
        notifyDataSetChanged();
    }

    public void setListener(@Nullable IAdapterListener listener) {
        mListener = listener;
    }

    public void setMediaPath(MediaPath mediaPath) {
        this.mMediaPath = mediaPath;
    }

    public void setMediaState(@NonNull IMediaControl.MediaState mediaState) {
        this.mMediaState = mediaState;
    }

    /**
     * Fetches an artist's album ids at async priority off the UI thread. On the UI thread it then
     * clears the loading mark, collapses the group on failure and refreshes so getChildView reads
     * the albums again.
     */
    private final class LoadArtistTask extends AsyncTask<Void, Void, Void> {
        private final int mGroupPosition;
        /**
         * Held weakly so the task does not keep the list view alive.
         */
        private final WeakReference<ViewGroup> mParent;
        private MediaDBException mMediaDBException;

        private LoadArtistTask(int groupPosition, ViewGroup parent) {
            mGroupPosition = groupPosition;
            mParent = new WeakReference<>(parent);
            // Registered in the constructor, on the caller's thread, so a later getChildView sees
            // the group as loading before the task runs.
            mLoadingItems.add(mGroupPosition);
        }

        @Nullable
        @Override
        protected Void doInBackground(Void... params) {
            try {
                getArtist(mGroupPosition).getCategoryItems(CATEGORY_TYPE_ALBUMS, OPERATION_PRIORITY_ASYNC);
            } catch (MediaDBException e) {
                // Kept so onPostExecute can react on the UI thread.
                mMediaDBException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mLoadingItems.remove((Integer) mGroupPosition);
            if (mMediaDBException != null) {
                // Collapses only if the parent is still reachable and is an ExpandableListView.
                if (mParent.get() != null && mParent.get() instanceof ExpandableListView) {
                    ExpandableListView listView = (ExpandableListView) mParent.get();
                    listView.collapseGroup(mGroupPosition);
                }
            }
            notifyDataSetChanged();
        }
    }
}
