/*
 * Lets the user reorder the cover-art sources (Last.fm and MusicBrainz) and stores the order in
 * the "coverart_resouces" preference as ids joined with ";". getPriorities parses that string,
 * falling back to the default order, and createItems turns each id into a labelled row in that
 * order. Each row's up and down buttons move its item one place and refresh the list. Save writes
 * the current order and closes the dialog; Cancel closes without saving.
 */
package com.telvitor.core.player.ui.widget.cover;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.core.R;
import com.telvitor.core.player.App;

import java.util.ArrayList;
import java.util.List;

public class CoverArtResoursesDialog extends Dialog implements View.OnClickListener {

    /**
     * These ids are the numbers written to the preference string.
     */
    public static final int LASTFM = 0;
    public static final int MUSICBRAINZ = 2;

    /**
     * The default order; its length is also the number of entries a stored string must have.
     */
    public static final int[] DEFAULT_PRIORITIES = new int[]{
            LASTFM, MUSICBRAINZ
    };

    private Context mContext;

    /**
     * List order is priority order, with the first item first.
     */
    private List<ResourceItem> mResourcesItems = new ArrayList<ResourceItem>();

    private ListView mListView;
    private ItemsAdapter mAdapter;

    private LayoutInflater mInflater;

    public CoverArtResoursesDialog(Context context) {
        super(context);
        mContext = context;

        setCancelable(true);

        // Layout and items must exist before the list view and inflater are read and the adapter
        // creates rows.
        setContentView(R.layout.coverart_resources_dialog);

        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        setTitle(R.string.settings_coverart_resources);
        createItems();

        mListView = (ListView) findViewById(R.id.resources_list);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mAdapter = new ItemsAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * Any id other than MUSICBRAINZ becomes a Last.fm item, and duplicates are kept: "2;0" gives
     * MusicBrainz then Last.fm, while "0;0" gives two Last.fm rows.
     */
    private void createItems() {
        int[] priorities = getPriorities();
        for (int i : priorities) {
            ResourceItem item = null;
            switch (i) {
                case MUSICBRAINZ:
                    item = new ResourceItem(MUSICBRAINZ, mContext.getString(R.string.settings_coverart_musicbrainz));
                    break;
                case LASTFM:
                default:
                    item = new ResourceItem(LASTFM, mContext.getString(R.string.settings_coverart_lastfm));
                    break;
            }
            mResourcesItems.add(item);
        }
    }

    /**
     * Moves the item one place later; the last item stays put. Because ResourceItem keeps Object
     * equality, indexOf finds this exact instance.
     */
    private void down(ResourceItem item) {
        int index = mResourcesItems.indexOf(item);
        if (index < mResourcesItems.size() - 1) {
            mResourcesItems.remove(index);
            mResourcesItems.add(index + 1, item);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * "2;0" yields {2, 0}. A missing value, or one with a different count such as "0" or an empty
     * string, yields the defaults. A non-numeric part makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int[] getPriorities() {
        String coverartResoursesStr = App.getPlayerManager().getPreferences().getString("coverart_resouces", null);
        if (coverartResoursesStr != null) {
            final String[] coverartResouseStrings = coverartResoursesStr.split(";");
            if (coverartResouseStrings.length == DEFAULT_PRIORITIES.length) {
                int[] coverartResouseInts = new int[coverartResouseStrings.length];

                for (int i = 0; i < coverartResouseStrings.length; i++) {
                    coverartResouseInts[i] = Integer.valueOf(coverartResouseStrings[i]);
                }

                return coverartResouseInts;
            }
        }
        return DEFAULT_PRIORITIES;
    }

    /**
     * Writes the ids in list order, for example MusicBrainz then Last.fm becomes "2;0".
     */
    private void save() {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < mResourcesItems.size(); i++) {
            if (i > 0)
                result.append(";");

            ResourceItem item = mResourcesItems.get(i);
            result.append(item.id);
        }

        App.getPlayerManager().getPreferences().putString("coverart_resouces", result.toString());
    }

    /**
     * Moves the item one place earlier; the first item stays put.
     */
    private void up(ResourceItem item) {
        int index = mResourcesItems.indexOf(item);
        if (index > 0) {
            mResourcesItems.remove(index);
            mResourcesItems.add(index - 1, item);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            save();
            cancel();
        } else if (v.getId() == R.id.btn_cancel) {
            cancel();
        }
    }

    /**
     * Pairs a source id with its display label.
     */
    class ResourceItem {
        int id;
        String name;

        ResourceItem(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The buttons act on whichever item the row currently shows, which changes when the adapter
     * reuses the row.
     */
    class ResouceItemView extends FrameLayout {
        View container;
        TextView text;
        View up;
        View down;

        ResourceItem dataItem;

        public ResouceItemView(Context context, int position) {
            super(context);
            container = mInflater.inflate(R.layout.coverart_resources_item, this, false);
            text = (TextView) container.findViewById(R.id.title);


            up = container.findViewById(R.id.up);
            up.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dataItem != null)
                        up(dataItem);
                }
            });
            down = container.findViewById(R.id.down);
            down.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dataItem != null)
                        down(dataItem);
                }
            });

            addView(container);
        }

        public void updateData(ResourceItem resourceItem) {
            dataItem = resourceItem;
            text.setText(dataItem.name);

            // Hides up on the first row and down on the last, so neither button can move an item
            // past the ends.
            int index = mResourcesItems.indexOf(resourceItem);
            if (index > 0) {
                up.setVisibility(VISIBLE);
            } else {
                up.setVisibility(GONE);
            }
            index = mResourcesItems.indexOf(resourceItem);
            if (index < mResourcesItems.size() - 1) {
                down.setVisibility(VISIBLE);
            } else {
                down.setVisibility(GONE);
            }
        }
    }

    class ItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mResourcesItems.size();
        }

        @Override
        public ResourceItem getItem(int position) {
            return mResourcesItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not selectable; only their up and down buttons respond.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when possible and always refreshed with the item at their current
            // position.
            if (convertView == null) {
                convertView = new ResouceItemView(mContext, position);
            }

            ResouceItemView itemView = (ResouceItemView) convertView;
            itemView.updateData(getItem(position));
            return itemView;
        }
    }
}
