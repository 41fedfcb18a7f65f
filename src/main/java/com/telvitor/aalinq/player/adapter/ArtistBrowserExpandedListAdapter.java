/*
 * Backs an expandable list in which each group is an artist, looked up by ID from the int array in
 * data, and each child is one of that artist's albums. Group and child rows are built from the
 * media database categories and highlighted when they match the artist or album of the track in
 * the player's media state. initMediaDBAndCategory must run before any lookup, which the
 * constructor and every notifyDataSetChanged take care of. Touch listeners on the rows record the
 * touched positions in two static fields shared by every instance. Database errors are logged and
 * turned into empty rows, nulls, -1 or zero counts.
 */
package com.telvitor.aalinq.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.connect.interfaces.IMediaControl.MediaState;
import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.VariableHelper;
import com.telvitor.core.player.ui.model.ViewHolder;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

public class ArtistBrowserExpandedListAdapter extends BaseExpandableListAdapter {

    public static final String TAG = ArtistBrowserExpandedListAdapter.class.getSimpleName();
    /**
     * Group position of the row most recently touched in any instance, set by the row touch
     * listeners; -1 until a row is touched.
     */
    public static int groupPosition = -1;
    /**
     * Child position of the row most recently touched; a touch on a group row resets it to -1, so
     * -1 here marks a group row.
     */
    public static int childPosition = -1;
    /**
     * Category this adapter shows; used to check whether its tab is current and to pick the holder
     * type for group rows.
     */
    private final Category mAdapterCategory;
    /**
     * Artist IDs in group order; getGroupCount is its length and group position i maps to data[i].
     */
    private int[] data = {};
    /** The array the list was last told of; a different one is always announced. */
    private int[] listedData = data;
    private Context mContext;
    private int mLayoutGroupId;
    private int mLayoutItemId;
    private LayoutInflater mInflater = null;
    private Category albumCategory = null;
    private Category artistCategory = null;
    private IMediaControl mMediaControl;

    public ArtistBrowserExpandedListAdapter(Context context, int layoutGroupId,
                                            int layoutItemId, Category category) throws MediaDBException {
        this.mContext = context;
        this.mLayoutGroupId = layoutGroupId;
        this.mLayoutItemId = layoutItemId;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mAdapterCategory = category;

        initMediaDBAndCategory();
    }

    /**
     * Counts how many of the artist's leaf tracks also appear in the album, by comparing every
     * pair of IDs; for artist tracks {4, 7, 9} and album tracks {7, 9, 12} the result is 2.
     */
    private static int countTracksAlbumByArtist(Artist artist, Album album)
            throws MediaDBException {
        int result = 0;
        int[] arrayArtistFids = artist.getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
        int[] array2Fids = album.getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);

        for (int artistFid : arrayArtistFids) {
            for (int albumFid : array2Fids) {
                if (albumFid == artistFid) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Resolves a child position to an album: the artist's album IDs are fetched and the one at
     * albumPosition is loaded from the album category.
     */
    private Album getAlbumByArtist(int artistPosition, int albumPosition)
            throws MediaDBException {
        Album album = null;
        Artist artist = getArtist(artistPosition);
        int[] fidAlbums = artist.getCategoryItems(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);

        // A position past the end is reported as a MediaDBException, so the callers' catch blocks
        // log it instead of letting an index error escape.
        if (albumPosition >= fidAlbums.length) {
            String message = String
                    .format("Exception in %s java.lang.IndexOutOfBoundsException: Index: %d, Size: %d",
                            this.getClass().getSimpleName(), albumPosition, fidAlbums.length);
            throw new MediaDBException(message);
        }

        album = (Album) albumCategory.getItem(fidAlbums[albumPosition]);
        return album;
    }

    /**
     * Builds the album row: the description is formed from the album title, the number of its
     * tracks by this artist, and the album's total leaf track count.
     */
    public static ViewHolder.RowData getAlbumDataForArtist(Album album, Artist artist)
            throws MediaDBException {
        String title = album.getTitle();

        int albumTracks = album.getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF).length;
        int trackByArtist = countTracksAlbumByArtist(artist, album); // Find count
        // intersection

        String description = Utils.getAlbumDescription(App.get(), album.getTitle(), trackByArtist,
                albumTracks);

        ViewHolder.RowData rowData = new ViewHolder.RowData(title, description, null);
        return rowData;
    }

    /**
     * Adds up the leaf track counts of every album of the artist, including tracks by other
     * artists on those albums; albums with 10 and 3 tracks give 13.
     */
    private static int getAlbumsTrackCount(Artist artist) throws MediaDBException {
        int trackCount = 0;
        int[] artistAlbums = artist.getCategoryItems(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        for (int fid : artistAlbums) {
            Album album = (Album) artist.getCategoryItem(fid, CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
            int[] albumTracksFids = album.getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                    CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
            trackCount += albumTracksFids.length;
        }
        return trackCount;
    }

    /**
     * Position must lie within data; an index outside it throws an array index error, which the
     * MediaDBException handlers in the callers do not catch.
     */
    private Artist getArtist(int artistPosition) throws MediaDBException {
        int artistFid = data[artistPosition];
        Artist artist = (Artist) artistCategory.getItem(artistFid);
        return artist;
    }

    /**
     * Builds the artist row from three numbers: the album count, the artist's own leaf track
     * count, and the summed track count of all the artist's albums.
     */
    public static ViewHolder.RowData getArtistData(Artist artist) throws MediaDBException {

        String title = artist.getTitle();
        int albumCount = artist.getCategoryItems(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).length;
        int trackByArtist = artist.getTracks(CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF).length;

        // Total track count over all of the artist's albums
        int albumsTrackCount = getAlbumsTrackCount(artist);
        // Format description string
        String description = Utils.getArtistDescription(App.get(), albumCount, trackByArtist,
                albumsTrackCount);

        ViewHolder.RowData rowData = new ViewHolder.RowData(title, description, null);
        return rowData;
    }

    /**
     * An album is active only when its artist's group is active and its ID equals the album ID of
     * the playing track; a database error leaves it inactive.
     */
    private boolean isChildActive(Artist artist, Album album, MediaState mediaState) {
        boolean active = false;
        try {
            if (isGroupActive(artist, mediaState)) {
                Album albumActiveTrack = mediaState.track.getAlbum();
                active = (album.getID() == albumActiveTrack.getID());
            }
        } catch (MediaDBException e) {
        }
        return active;
    }

    /**
     * False when there is no media state or no track in it; otherwise compares the artist IDs of
     * this row and of the playing track.
     */
    private boolean isGroupActive(Artist artist, MediaState mediaState) {
        boolean active = false;
        try {
            if (mediaState != null && mediaState.track != null) {
                Artist artistActiveTrack = mediaState.track.getArtist();
                active = (artist.getID() == artistActiveTrack.getID());
            }
        } catch (MediaDBException e) {
        }
        return active;
    }

    /**
     * Empties the groups without telling the list; because data no longer matches listedData, the
     * next notifyDataSetChanged announces the change.
     */
    public void clean() {
        this.data = new int[0];
    }

    @Override
    public Album getChild(int artistPosition, int albumPosition) {
        Album album = null;
        try {
            album = getAlbumByArtist(artistPosition, albumPosition);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return album;
    }

    /**
     * Returns the album's database ID, or -1 after a logged error; these IDs back the stable IDs
     * declared by hasStableIds.
     */
    @Override
    public long getChildId(int artistPosition, int albumPosition) {
        Album album = null;
        long result = -1;
        try {
            album = getAlbumByArtist(artistPosition, albumPosition);
            result = album.getID();
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ViewHolder holder;
        Artist artist = null;
        Album album = null;

        // A recycled view is rebound only while this tab is current or the app is in the
        // foreground; otherwise it is returned as it was, without new data or a new touch
        // listener.
        if (convertView == null || App.get().getAppUIModule().isCurrentTab(mAdapterCategory)
                || VariableHelper.isForeground) {
            boolean isActive = false;

            ViewHolder.RowData rowData = new ViewHolder.RowData();
            // New views get their holder stored as the tag; recycled ones reuse it, so a recycled
            // view must come from the same item layout.
            if (convertView == null) {
                convertView = mInflater.inflate(mLayoutItemId, parent, false);
                holder = ViewHolder.getHolder(mContext, convertView,
                        CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // On a database error, rowData keeps its empty default and album may be null, yet the
            // holder is still initialised and reloaded with them.
            try {
                artist = getArtist(groupPosition);
                album = this.getAlbumByArtist(groupPosition, childPosition);
                isActive = isChildActive(artist, album, mMediaControl.getMediaState());
                rowData = ArtistBrowserExpandedListAdapter.getAlbumDataForArtist(album, artist);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            holder.initHolder(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, album);
            holder.showCover(album, isActive);
            holder.reload(rowData, isActive);

            // The listener returns false so the touch still reaches the list's own click and
            // expand handling after the positions are recorded.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ArtistBrowserExpandedListAdapter.groupPosition = groupPosition;
                    ArtistBrowserExpandedListAdapter.childPosition = childPosition;
                    return false;
                }
            });
        }
        return convertView;
    }

    /**
     * Number of album IDs attached to the artist, or 0 when the lookup fails.
     */
    @Override
    public int getChildrenCount(int artistPosition) {
        int count = 0;
        try {
            Artist artist = getArtist(artistPosition);
            int[] varray = artist.getCategoryItems(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
            count = varray.length;
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return count;
    }

    @Override
    public Artist getGroup(int artistPosition) {
        Artist artist = null;
        try {
            artist = getArtist(artistPosition);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return artist;
    }

    @Override
    public int getGroupCount() {
        return data.length;
    }

    /**
     * Returns the artist's database ID, or -1 when the lookup fails.
     */
    @Override
    public long getGroupId(int groupPosition) {
        Artist artist = null;
        long result = -1;
        try {
            artist = getArtist(groupPosition);
            result = artist.getID();
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        ViewHolder holder;
        Artist artist = null;
        // Same rule as for child rows: without a current tab or foreground state, a recycled group
        // view is returned unchanged.
        if (convertView == null || App.get().getAppUIModule().isCurrentTab(mAdapterCategory)
                || VariableHelper.isForeground) {
            boolean isActive = false;
            ViewHolder.RowData rowData = new ViewHolder.RowData();
            if (convertView == null) {
                convertView = mInflater.inflate(mLayoutGroupId, parent, false);
                holder = ViewHolder.getHolder(mContext, convertView, mAdapterCategory.getType());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                artist = getArtist(groupPosition);
                isActive = isGroupActive(artist, mMediaControl.getMediaState());
                rowData = ArtistBrowserExpandedListAdapter.getArtistData(artist);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }

            holder.initHolder(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, artist);
            holder.reload(rowData, isActive);
            // The arrow icon follows the expansion state: up while the group is expanded, down
            // while it is collapsed.
            holder.icon
                    .setImageResource(isExpanded ? R.drawable.expanded_item_arrow_up
                            : R.drawable.expanded_item_arrow_down);

            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ArtistBrowserExpandedListAdapter.groupPosition = groupPosition;
                    ArtistBrowserExpandedListAdapter.childPosition = -1;
                    return false;
                }
            });
        }
        return convertView;
    }

    /**
     * Scans groups in order and returns the first whose artist matches the playing track's artist,
     * or -1 when none does; the media state is fetched again for each group.
     */
    public int getPositionActiveItem() {
        Artist artist = null;
        for (int i = 0; i < getGroupCount(); i++) {
            try {
                artist = getArtist(i);
                if (isGroupActive(artist, mMediaControl.getMediaState())) {
                    return i;
                }
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return -1;
    }

    /**
     * Linear search for the first group holding the track's artist ID; -1 when that artist is not
     * listed. Errors from reading the track's artist propagate.
     */
    public int getPositionArtistByTrack(Track track) throws MediaDBException {
        int position = -1;
        int artistFid = track.getArtist().getID();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == artistFid) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Group and child IDs are database IDs rather than positions, which is what allows true here.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Fetches the media control and both categories again from the player manager; the lookup
     * helpers read albumCategory, artistCategory and mMediaControl.
     */
    public void initMediaDBAndCategory() throws MediaDBException {
        IMediaDB mIMediaDB = App.getPlayerManager().getMediaDB();
        mMediaControl = App.getPlayerManager().getMediaControl();
        albumCategory = mIMediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        artistCategory = mIMediaDB.getCategory(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The list is told about refreshes only while this adapter's tab is current and the categories
     * reload, but always when the data array was replaced, since that changes the group count.
     */
    @Override
    public void notifyDataSetChanged() {
        // If the category reload throws, the tab check is skipped but the array comparison below
        // still runs.
        try {
            initMediaDBAndCategory();
            if (App.get().getAppUIModule().isCurrentTab(mAdapterCategory)) {
                // Recording the array here keeps the check below from sending a second
                // notification for the same change.
                listedData = data;
                super.notifyDataSetChanged();
            }
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        // Example: setData is called while another tab is current; the first block does nothing,
        // the arrays differ, so the list is still told of the new group count.
        if (data != listedData) {
            listedData = data;
            super.notifyDataSetChanged();
        }
    }

    /**
     * Replacing the array, rather than changing it in place, is what makes notifyDataSetChanged
     * announce the change regardless of the current tab.
     */
    public void setData(int[] data) {
        this.data = null;
        this.data = data;
        this.notifyDataSetChanged();
    }
}
