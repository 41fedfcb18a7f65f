/*
 * Adapts a list of SearchResult groups to a list view, one row per group: a header with the group
 * title, item rows limited to the children of the row's items container, and a footer shown once a
 * group has five or more ids. getView reads each group's ids as category items or else as tracks,
 * builds row data, highlights the search string and marks the track the media control reports as
 * playing. Clicks, long clicks and footer clicks go to the OnItemsClickListener with the group and
 * child index.
 */
package com.telvitor.core.player.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.model.ViewHolder;
import com.telvitor.core.player.utils.DataInfoUtils;
import com.telvitor.core.player.utils.StringUtils;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

    public final static String TAG = SearchAdapter.class.getSimpleName();
    /**
     * Fetched once in the constructor and passed to isPlayingTrack for every track row.
     */
    protected IMediaControl mMediaControl;
    private Context mContext;
    private LayoutInflater mInflater = null;
    /**
     * Captured once at construction and passed to getSongData for each track row.
     */
    private boolean mIsLandscape;
    private OnItemsClickListener mListener;
    /**
     * Text to highlight; null or empty turns highlighting off, and the one-argument setData resets
     * it to null.
     */
    private String searchString = null;
    /**
     * Highlight colour, read only when searchString is non-empty.
     */
    private int illuminationСolor;
    /**
     * Holds whichever list setData receives, not a copy, so clear() also empties the caller's
     * list.
     */
    private List<SearchResult> items = new ArrayList<SearchResult>();

    public SearchAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIsLandscape = Utils.isLandscape(context);

        mMediaControl = App.getPlayerManager().getMediaControl();
    }

    /**
     * Rebuilds title, description and extra data through StringUtils with the same search text and
     * colour, so all three fields are highlighted alike.
     */
    private void addSpanStyle(ViewHolder.RowData data) {
        data.setTitle(StringUtils.buildSpanStringBySearchText(data.getTitle(), searchString, illuminationСolor));
        data.setDescription(StringUtils.buildSpanStringBySearchText(data.getDescription(), searchString, illuminationСolor));
        data.setExtraData(StringUtils.buildSpanStringBySearchText(data.getExtraData(), searchString, illuminationСolor));
    }

    /**
     * Empties the current list and notifies the view; if setData was given null, only the
     * notification happens.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SearchResult getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the group's own database ID rather than its position.
        return items.get(i).getID();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RootViewHolder rootHolder;
        View rowView = view;

        // Inflates a row only when there is none to recycle; the RootViewHolder stored in the tag
        // keeps its view lookups and click listeners for reuse.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.search_item, parent, false);
            rootHolder = new RootViewHolder(rowView);
            rowView.setTag(rootHolder);
        } else {
            rootHolder = (RootViewHolder) rowView.getTag();
        }

        // The click listeners read this id when they fire, so a recycled row reports the group it
        // currently shows.
        rootHolder.setId(position);

        SearchResult searchResult = getItem(position);

        int[] idsArray = null;

        //getting category items by id.
        boolean isTrack = false;
        // Category items are tried first; if that throws or yields null, the group is read as
        // tracks and isTrack is set so the loop fetches each id with getTrack.
        try {
            idsArray = searchResult.getCategoryItems();
        } catch (MediaDBException ignored) {
        }

        //getting tracks by id.
        if (idsArray == null) {
            try {
                idsArray = searchResult.getTracks();
                isTrack = true;
            } catch (MediaDBException ignored) {
            }
        }

        //set data into views
        if (idsArray != null) {
            // An empty group keeps its row but hides the header.
            if (idsArray.length == 0) {
                rootHolder.header.setVisibility(View.GONE);
            } else {
                rootHolder.header.setVisibility(View.VISIBLE);
            }

            rootHolder.header.setText(searchResult.getTitle().toUpperCase());

            // A MediaDBException from any lookup ends the loop, so children after that point keep
            // whatever the recycled row last showed.
            try {
                // Example: five or more ids show the footer; with three ids it stays hidden.
                if (idsArray.length >= 5) {
                    rootHolder.footer.setVisibility(View.VISIBLE);
                } else {
                    rootHolder.footer.setVisibility(View.GONE);
                }

                int pos = 0;
                // Walks the fixed children of the items layout, so at most getChildCount ids
                // appear. Example: three ids and five children fill children 0 to 2 and hide 3 and
                // 4.
                for (; pos < rootHolder.items.getChildCount(); pos++) {
                    View child = rootHolder.items.getChildAt(pos);
                    if (pos < idsArray.length) {
                        CategoryItem item;

                        if (!isTrack) {
                            item = searchResult.getCategoryItem(idsArray[pos]);
                        } else {
                            item = searchResult.getTrack(idsArray[pos]);
                        }

                        child.setVisibility(View.VISIBLE);
                        ViewHolder holder = ViewHolder.getHolder(mContext, child, searchResult.getType());

                        ViewHolder.RowData data;
                        boolean isPlaying = false;
                        // Track rows use the track holder type and song data built from the index
                        // and group size; only they can be marked as playing, since isPlaying
                        // stays false otherwise.
                        if (item instanceof Track) {
                            holder.initHolder(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, searchResult);
                            Track track = (Track) item;
                            data = DataInfoUtils.getSongData(track, pos, idsArray.length, mIsLandscape);

                            isPlaying = isPlayingTrack(mMediaControl, searchResult, track);
                        } else {
                            holder.initHolder(searchResult.getType(), searchResult);

                            // Up to two extended title fields become description and extra data
                            String[] dataFields = item.getExtendedTitle();
                            List<String> dataFieldsList = new ArrayList<String>();
                            dataFieldsList.add(null);
                            dataFieldsList.add(null);

                            int length;
                            if (dataFields.length > dataFieldsList.size())
                                length = dataFieldsList.size();
                            else
                                length = dataFields.length;

                            for (int i = 0; i < length; i++) {
                                dataFieldsList.set(i, dataFields[i]);
                            }

                            data = new ViewHolder.RowData(item.getTitle(), dataFieldsList.get(0), dataFieldsList.get(1));
                        }

                        // Highlighting is skipped for an empty search and when no row data was
                        // built.
                        if (!TextUtils.isEmpty(searchString) && data != null) {
                            addSpanStyle(data);
                        }

                        holder.showCover(item, isPlaying);
                        holder.reload(data, isPlaying);
                    } else {
                        child.setVisibility(View.GONE);
                    }
                }
            } catch (MediaDBException ignored) {

            }
        }

        return rowView;
    }

    /**
     * Replaces the list without notifying, so callers must call notifyDataSetChanged for the
     * change to show; highlighting is turned off.
     */
    public void setData(List<SearchResult> data) {
        this.items = data;
        searchString = null;
    }

    /**
     * Like the other overload, but enables highlighting of searchString in the given colour.
     */
    public void setData(List<SearchResult> data, String searchString, int illuminationСolor) {
        this.items = data;
        this.searchString = searchString;
        this.illuminationСolor = illuminationСolor;
    }

    /**
     * Must be set before any row is clicked, because the row listeners call it without a null
     * check.
     */
    public void setOnItemClickListener(OnItemsClickListener listener) {
        mListener = listener;
    }

    /**
     * Decides whether a track row matches what the media control is playing: the track IDs must be
     * equal, and for artist and album groups the track's artist or album must also be this group,
     * while for playlists the group must be the playing category instance. Example: an album group
     * with ID 12, a track whose album ID is 12 and whose ID equals the playing track's gives true.
     * Folder, remote album, now playing, station and song groups need only the track match; other
     * types, missing state or a database error give false.
     */
    public static boolean isPlayingTrack(IMediaControl nativeDB, CategoryItem instance, Track track) {
        if (null == track || null == nativeDB || null == instance) {
            return false;
        }

        // Прверим те ли параметры проигрывания плейлиста передаются нам.
        IMediaControl.MediaState state = nativeDB.getMediaState();
        // The state must carry both a track and a category instance; otherwise nothing counts as
        // playing.
        if (state != null && state.track != null && state.categoryInstance != null) {
            int trackID = state.track.getID();
            int curTrackID = track.getID();

            try {
                boolean isTrackPlaying = trackID == curTrackID;

                switch (instance.getType()) {
                    case CATEGORY_TYPE_ARTISTS:
                        // Выбранный источник плейлиста совпадает и трек проигрывается
                        // (совпадает вызванный со стороны и и проигрываемый).

                        Artist artist = track.getArtist();
                        return instance.getID() == artist.getID() && isTrackPlaying;

                    case CATEGORY_TYPE_ALBUMS:
                        Album album = track.getAlbum();
                        return instance.getID() == album.getID() && isTrackPlaying;

                    case CATEGORY_TYPE_FOLDERS:
                    case CATEGORY_TYPE_REMOTE_ALBUMS:
                    case CATEGORY_TYPE_NOW_PLAYING:
                    case CATEGORY_TYPE_STATIONS:
                    case CATEGORY_TYPE_SONGS:
                        return isTrackPlaying;

                    case CATEGORY_TYPE_PLAYLISTS:
                        return instance.getID() == state.categoryInstance.getID() && isTrackPlaying;

                    default:
                        return false;
                }
            } catch (MediaDBException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Caches the header, footer and items container of one inflated row and wires their listeners
     * once; id is the adapter position set on each getView.
     */
    private class RootViewHolder {
        public TextView header;
        public View footer;
        public LinearLayout items;

        private int id;

        public RootViewHolder(View itemRoot) {
            header = (TextView) itemRoot.findViewById(R.id.header);
            footer = itemRoot.findViewById(R.id.footer);
            items = (LinearLayout) itemRoot.findViewById(R.id.items);

            initListener();
        }

        private void initListener() {
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onMoreClick(getItem(id));
                }
            });

            // j fixes each child's index when the listener is made, so a click reports the child's
            // slot, which is also its index into the group's ids.
            for (int i = 0; i < items.getChildCount(); i++) {
                final int j = i;
                items.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(getItem(id), j);
                    }
                });

                items.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mListener.onItemLongClick(getItem(id), j);
                        // Returning true consumes the long click, so no ordinary click follows it.
                        return true;
                    }
                });
            }
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    public interface OnItemsClickListener {
        void onItemClick(SearchResult searchResult, int pos);

        void onMoreClick(SearchResult searchResult);

        void onItemLongClick(SearchResult searchResult, int pos);
    }
}
