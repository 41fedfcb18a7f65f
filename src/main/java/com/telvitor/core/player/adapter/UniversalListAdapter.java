/*
 * Backs a list view that browses a media database category as a hierarchy. Rows are an optional
 * ".." back row, then the child category IDs of the current item (model), then its track IDs
 * (modelTracks). loadData picks the current item and fills both arrays, either synchronously
 * through setData or by starting a LoadAndShowItems background task; in folder mode setData drops
 * children that have no tracks. getItem and getView map a row position back onto those arrays and
 * resolve IDs to CategoryItem or Track objects through the current item or the adapter's category.
 * Requesting the last row asks the listener for more data.
 */
package com.telvitor.core.player.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.telvitor.core.player.App;
import com.telvitor.core.player.Interface.IAdapterListener;
import com.telvitor.core.player.bg.AbsBGTask;
import com.telvitor.core.player.bg.LoadAndShowItems;
import com.telvitor.core.player.ui.model.ViewHolder;
import com.telvitor.core.player.utils.DataInfoUtils;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.Plugin;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class UniversalListAdapter extends BaseListAdapter {

    /**
     * Number of extra rows the ".." back row adds at the top. It is present only while
     * isRootItem() is false, and each position-to-array mapping subtracts it first.
     */
    public static final int BACK_ROW = 1;

    /**
     * Top of the hierarchy the current item belongs to. isRootItem compares IDs against it to
     * decide whether the back row is shown.
     */
    private CategoryItem mRootItem = null;

    /**
     * Item whose children and tracks are listed. While it is null, rows are resolved through
     * mAdapterCategory instead.
     */
    private CategoryItem mCurrentItem = null;

    /**
     * Folder mode turns on the back row and the filtering of empty children in
     * getCategoryItemsIsNotEmpty.
     */
    private boolean showAsFolders = false;

    private IAdapterListener mListener;

    /**
     * Counts consecutive getView calls for position 0; a call for any other position resets it.
     */
    private int duplicatedItemReload = 0;

    /**
     * The view last bound to position 0, cleared on each data change. getView may return it as it
     * is instead of rebinding.
     */
    private View mFirstRowView;

    /**
     * Last background load started with a listener; loadData stops it before starting the next
     * one.
     */
    private LoadAndShowItems mLoadAndShowItems;

    /**
     * Orientation is read once at construction and passed to DataInfoUtils.getSongData for each
     * track row.
     */
    private boolean mIsLandscape;

    public UniversalListAdapter(Context c, int ResourceId, Category category) {
        super(c, ResourceId, UniversalListAdapter.class.getSimpleName(), category);
        mIsLandscape = Utils.isLandscape(c);
    }

    /**
     * The position here is already shifted past the back row. Category rows read model directly,
     * and any later position is treated as a track row.
     */
    private int getCategoryItemIDByPosition(final int position) {
        return (isCategoryItem(position)) ? model[position] : getTrackIDByPosition(position);
    }

    /**
     * Returns the child IDs of item to list as category rows. Stations are listed from the item's
     * folder children, and a null result becomes an empty array. In folder mode, outside stations,
     * only children whose recursive track list is non-empty are kept; a child whose lookup throws
     * is logged and dropped. For example, children 4, 7 and 9, where 7 has no tracks anywhere
     * below it, yield {4, 9}.
     */
    private int[] getCategoryItemsIsNotEmpty(final CategoryItem item, final IMediaDB.CATEGORY_TYPE category) throws MediaDBException {
        if (item == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        int[] categoryItems;
        if (category == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS) {
            categoryItems = item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
        } else {
            categoryItems = item.getCategoryItems(category);
        }
        if (categoryItems == null) {
            categoryItems = new int[0];
        } else if (category != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS && showAsFolders) {
            List<Integer> faultItems = new ArrayList<Integer>();
            for (int id : categoryItems) {
                try {
                    final CategoryItem ci = item.getCategoryItem(id, category);
                    boolean isEmpty = ci.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                                                          IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_RECURSIVE).length == 0;
                    if (!isEmpty) {
                        faultItems.add(id);
                    }
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
            categoryItems = com.telvitor.utils.Utils.listIntToArray(faultItems);
        }
        return categoryItems;
    }

    /**
     * Guesses what kind of children item has by probing types in a fixed order: your-music songs,
     * albums, artists, playlists, folders, genres. The first type whose getCategoryItems is
     * non-null wins, and a type that throws is skipped, so the order decides which type is used
     * when several match. With none found, the result is songs whether or not the item has tracks.
     */
    public static IMediaDB.CATEGORY_TYPE getInnerCategoryType(CategoryItem item) {
        try {
            item.getTracks();
        } catch (MediaDBException ignored) {
        }

        try {
            if (item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS) != null) {
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS;
            }
        } catch (MediaDBException ignored) {
        }
        try {
            if (item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) != null) {
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
            }
        } catch (MediaDBException ignored) {
        }
        try {
            if (item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) != null) {
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
            }
        } catch (MediaDBException ignored) {
        }
        try {
            if (item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) != null) {
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
            }
        } catch (MediaDBException ignored) {
        }
        try {
            if (item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS) != null) {
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
            }
        } catch (MediaDBException ignored) {
        }
        try {
            if (item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES) != null) {
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES;
            }
        } catch (MediaDBException ignored) {
        }
        try {
            int[] songs = item.getTracks();
            if (songs.length > 0) {
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
            }
        } catch (MediaDBException ignored) {
        }
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }

    /**
     * The position is relative to the first category row. Without a current item, the ID is looked
     * up in the adapter's category. Otherwise category rows become children of the current item,
     * typed by getInnerCategoryType, and later rows become its tracks.
     */
    private CategoryItem getItemOrTrack(final int position) throws MediaDBException {
        if (mCurrentItem == null) {
            return mAdapterCategory.getItem(getCategoryItemIDByPosition(position));
        } else if (isCategoryItem(position)) {
            return mCurrentItem.getCategoryItem(getCategoryItemIDByPosition(position), getInnerCategoryType(mCurrentItem));
        } else {
            return mCurrentItem.getTrack(getTrackIDByPosition(position));
        }
    }

    /**
     * Track rows follow all category rows, so the track index is position minus model.length; with
     * 3 category IDs, position 5 reads modelTracks[2].
     */
    private int getTrackIDByPosition(final int position) {
        return modelTracks[position - model.length];
    }

    private boolean isCategoryItem(final int position) {
        return position < model.length;
    }

    /**
     * Checks only the upper bound, so it is meant to be tested after isCategoryItem has ruled out
     * positions below model.length.
     */
    private boolean isTrackItem(final int position) {
        return position - model.length < modelTracks.length;
    }

    /**
     * mListener must be set through setListener before the last row is requested.
     */
    private void loadMore() {
        mListener.onLoadingMore();
    }

    /**
     * Appends category IDs after the existing ones by copying into a new array, so earlier
     * positions keep their rows, then refreshes the list.
     */
    public void addItems(int[] items) {
        int totalLength = model.length + items.length;

        int[] b = new int[totalLength];
        System.arraycopy(model, 0, b, 0, model.length);

        System.arraycopy(items, 0, b, model.length, items.length);
        model = b;

        notifyDataSetChanged();
    }

    /**
     * Same as addItems, but for track IDs; the new tracks land after the current last track row.
     */
    public void addTraks(int[] items) {
        int totalLength = modelTracks.length + items.length;

        int[] b = new int[totalLength];
        System.arraycopy(modelTracks, 0, b, 0, modelTracks.length);

        System.arraycopy(items, 0, b, modelTracks.length, items.length);
        modelTracks = b;

        notifyDataSetChanged();
    }

    /**
     * Returns the first index in model holding this ID, or -1. The index is into model and is not
     * shifted by the back row.
     */
    public int findPositionTrackForTrackID(int trackId) {
        for (int i = 0; i < model.length; i++) {
            if (model[i] == trackId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        // Counts the optional back row, then every category ID, then every track ID; 3 categories
        // and 4 tracks under a non-root item give 8.
        return model.length + (isRootItem() ? 0 : BACK_ROW) + modelTracks.length;
    }

    public CategoryItem getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Returns null for the back row. A lookup failure is logged and also yields null, which
     * getView treats as a row it can't bind.
     */
    @Override
    public CategoryItem getItem(int position) {
        if (!isRootItem() && position == 0) {
            return null;
        } else {
            position = isRootItem() ? position : position - BACK_ROW;
            // Requesting the last row calls loadMore. With 2 categories and 3 tracks under a
            // non-root item, count is 6, and adapter position 5 becomes 4, which equals 6 - 1 - 1.
            if (position == getCount() - (isRootItem() ? 0 : BACK_ROW) - 1) {
                loadMore();
            }
            try {
                return getItemOrTrack(position);
            } catch (MediaDBException e) {
                Logger.w(e.getMessage() + " adapterCategory= " + ((mAdapterCategory != null) ? mAdapterCategory : " null"));
                return null;
            }
        }
    }

    /**
     * Gives the category or track ID at the row, or -1 past the end. Positions of 0 and below are
     * not shifted by the back row, unlike the others.
     */
    @Override
    public long getItemId(int position) {
        position = (isRootItem() || position <= 0) ? position : position - BACK_ROW;
        int id = -1;
        if (isCategoryItem(position)) {
            id = getCategoryItemIDByPosition(position);
        } else if (isTrackItem(position)) {
            id = getTrackIDByPosition(position);
        }
        return id;
    }

    /**
     * Finds the category row that contains the track and returns its index in model, or -1. For
     * album and artist categories, the track's album or artist ID is compared with each ID
     * directly. Otherwise each child of the current item is fetched and its tracks are scanned,
     * skipping children that fail to load. A null model or track, or a track ID of -1, throws.
     */
    public int getPositionCategoryItemByTrack(final Track track) throws MediaDBException {
        if (model == null || track == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        int searchID = track.getID();
        if (searchID == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
        }
        IMediaDB.CATEGORY_TYPE type = mAdapterCategory.getType();
        int findIDByTypeAlbumArtist = -1;
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            findIDByTypeAlbumArtist = track.getAlbum().getID();
        } else if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
            findIDByTypeAlbumArtist = track.getArtist().getID();
        }
        for (int i = 0; i < model.length; i++) {
            int id = model[i];
            if (findIDByTypeAlbumArtist != -1) {
                if (id == findIDByTypeAlbumArtist) {
                    return i;
                }
            } else {
                try {
                    CategoryItem item = mCurrentItem.getCategoryItem(id, UniversalListAdapter.getInnerCategoryType(mCurrentItem));
                    int[] tracks = item.getTracks();
                    for (int trackId : tracks) {
                        if (trackId == searchID) {
                            return i;
                        }
                    }
                } catch (MediaDBException ignored) {
                }
            }
        }
        return -1;
    }

    /**
     * Converts an adapter position into an index into modelTracks. Not at root with 3 category
     * IDs, position 5 gives 5 - 3 - 1 = 1, the second track.
     */
    public int getTrackPositionByCurrentCategoryItem(int position) {
        position -= model.length;
        return !isRootItem() ? position - BACK_ROW : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view != null && view == mFirstRowView) {
            // The view that holds row 0 since the last data change is reused without rebinding
            // when the list is scrolled past row 10, or after more than three position-0 binds in
            // a row. This stops repeated redraws of the first row.
            if ((position == 0 && mFirstVisibleItem > 10) || (position == 0 && duplicatedItemReload > 3)) {
                return view;
            }
        }
        // Tracks consecutive position-0 binds for the reuse check above.
        duplicatedItemReload = position == 0 ? duplicatedItemReload + 1 : 0;
        if (Logger.DEBUG) Logger.startTimerLog();

        // A null view means a new row view and holder are created and the holder is stored as the
        // view's tag; otherwise the holder tagged earlier is reused.
        boolean isHolderCreate = view == null;
        ViewHolder holder;
        if (isHolderCreate) {
            view = mInflater.inflate(mRowViewResourceId, parent, false);
            holder = ViewHolder.getHolder(mContext, view, mAdapterCategory.getType());
            view.setTag(holder);
            countHolder++;
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A view bound to another row no longer holds row 0.
        mFirstRowView = position == 0 ? view : (view == mFirstRowView ? null : mFirstRowView);
        if (Logger.DEBUG)
            Logger.addedWhileIntermediateStep(String.format("[Holder] #%d %s ", position, isHolderCreate ? "create" : ""));

        ViewHolder.RowData data = null;
        CategoryItem item;
        boolean active = false;

        // Binding the last row also triggers loadMore through getItem.
        item = getItem(position);
        if (item == null) {
            // The back row gets a folder icon and a " .. " title with no subtitles.
            if (!isRootItem() && position == 0) {
                holder.initHolder(mAdapterCategory.getType(), null);
                data = new ViewHolder.RowData(
                        " .. ",
                        null,
                        null);
                holder.setDefaultHolderIcon(false, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
            } else {
                // A row whose item couldn't be loaded is returned without rebinding, so it keeps
                // whatever it showed before.
                return view;
            }
        } else {
            try {
                // Show Track
                if (item instanceof Track) {
                    holder.initHolder(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, item);
                    final int count = modelTracks.length;
                    // Shifts the position to an index among the tracks. Not at root with 2
                    // category IDs, position 4 becomes 2 and then current 1, the second track.
                    // With no track IDs, the position isn't shifted by model.length and the count
                    // falls back to model.length.
                    position -= (count > 0) ? model.length : 0;
                    int current = (!isRootItem()) ? position - BACK_ROW : position;
                    data = DataInfoUtils.getSongData((Track) item,
                                                     current,
                                                     (count > 0) ? count : model.length,
                                                     mIsLandscape);
                    active = isPlayingTrack(mMediaControl, ((Track) item).getFolder(), (Track) item);
                    // Show Category Item
                } else {
                    holder.initHolder(mAdapterCategory.getType(), item);
                    // The first two extended-title entries become the two subtitle lines. Missing
                    // ones stay null and extras are ignored, so a single entry gives (entry,
                    // null).
                    final String[] extendedTitle = item.getExtendedTitle();
                    List<String> subTitle_AlbumArtist = new ArrayList<String>();
                    subTitle_AlbumArtist.add(null);
                    subTitle_AlbumArtist.add(null);
                    int size = extendedTitle.length > subTitle_AlbumArtist.size() ? subTitle_AlbumArtist.size() : extendedTitle.length;
                    for (int i = 0; i < size; i++) {
                        subTitle_AlbumArtist.set(i, extendedTitle[i]);
                    }
                    data = new ViewHolder.RowData(item.getTitle(),
                                       subTitle_AlbumArtist.get(0),
                                       subTitle_AlbumArtist.get(1));
                    active = isPlayingCategoryItem(item);
                }
            } catch (MediaDBException e) {
                // On a database error the row is still given its cover and reloaded, with data
                // possibly still null.
                Logger.e(TAG, e.getMessage(), e);
            }
            if (Logger.DEBUG) Logger.addedWhileIntermediateStep(" | get " + item.getType() + "= ");
            holder.showCover(item, active);
            if (Logger.DEBUG)
                Logger.addedWhileIntermediateStep(" | set Cover= ");
        }
        // Every bound row ends here, including the back row.
        holder.reload(data, active);
        if (Logger.DEBUG) {
            Logger.addedWhileIntermediateStep(" | set Data = ");
            Logger.printWorkTime(true);
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Row 0 is bound afresh after a data change.
        mFirstRowView = null;
        super.notifyDataSetChanged();
    }

    @Override
    public void initMediaDBAndCategory() {
        super.initMediaDBAndCategory();
    }

    /**
     * Climbs the parent chain from item and keeps the topmost ancestor. It stops at a null parent,
     * a parent with the item's own ID or a parent with ID -1. A database error ends the climb,
     * leaving the last ancestor reached.
     */
    public synchronized void initRootItem(final CategoryItem item) {
        try {
            mRootItem = item;

            while ((mRootItem.getParent() != null) && (mRootItem.getParent().getID() != mRootItem.getID()) && (mRootItem.getParent().getID() != -1)) {
                mRootItem = mRootItem.getParent();
            }
        } catch (MediaDBException e) {
        }
    }

    public boolean isFolder() {
        return showAsFolders;
    }

    public boolean isRootItem() {
        // Outside folder mode every item counts as root, so no back row is shown.
        return (mRootItem == null && mCurrentItem == null) || (mRootItem != null && mCurrentItem != null && mRootItem.getID() == mCurrentItem.getID()) || !showAsFolders;
    }

    /**
     * Makes item current and refills the list. Without a listener, the arrays are filled
     * synchronously through setData. With one, the list is cleared and a LoadAndShowItems task
     * runs on the shared thread pool with item. The root is set only while mRootItem is still
     * null.
     */
    public void loadData(final CategoryItem item, final boolean isFolder, AbsBGTask.OnTaskListener<CategoryItem> onTaskListener) {
        // A synchronous load leaves a running task alone; only a new background load stops the
        // previous one.
        if (onTaskListener != null && mLoadAndShowItems != null) {
            mLoadAndShowItems.stopTask();
        }
        this.showAsFolders = isFolder;
        if (mRootItem == null) {
            initRootItem(item);
        }
        mCurrentItem = item;

        if (onTaskListener == null) {
            setData(mCurrentItem);
        } else {
            clean();
            notifyDataSetChanged();

            mLoadAndShowItems = new LoadAndShowItems(onTaskListener);
            mLoadAndShowItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CategoryItem[]{item});
        }
    }

    /**
     * Replaces model with the item's visible child IDs, then modelTracks with its leaf tracks
     * sorted by file name. If either query throws, that array keeps its previous contents. A null
     * item only logs an error.
     */
    public void setData(final CategoryItem categoryItem) {
        if (categoryItem == null) {
            Logger.e("categoryItem is null");
        } else {
            try {
                int[] categoryItems = getCategoryItemsIsNotEmpty(categoryItem, mAdapterCategory.getType());
                setData(categoryItems);
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
            boolean isAlbum = (mAdapterCategory.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
            Plugin mPlugin = App.getPlayerManager().getPluginId();
            // Albums of the local and Google Music plugins don't list their tracks here
            if (!isAlbum || (mPlugin != Plugin.LOCAL && mPlugin != Plugin.GMUSIC)) {
                try {
                    modelTracks = categoryItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FILENAME, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setData(int[] model) {
        if (model != null) {
            // A null array becomes empty so that getCount and the position mapping can read
            // model.length.
            this.model = model;
        } else {
            this.model = new int[0];
        }
        notifyDataSetChanged();
    }

    public void setListener(IAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Sets the root without loading anything, unlike setRootItem.
     */
    public synchronized void setOnlyRootItem(final CategoryItem item) {
        mRootItem = item;
    }

    /**
     * Sets the root and, when it is non-null, loads it synchronously in folder mode. Since
     * mRootItem is now non-null, loadData keeps it instead of climbing the parent chain.
     */
    public synchronized void setRootItem(final CategoryItem item) {
        mRootItem = item;
        if (item != null) {
            loadData(item, true, null);
        }
    }
}
