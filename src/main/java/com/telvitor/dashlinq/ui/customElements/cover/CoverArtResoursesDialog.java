/*
 * Lets the user reorder cover-art sources and stores that order in global plugin preferences.
 * getPriorities reads the order as a semicolon-separated id list under "coverart_resouces". Each
 * id becomes a ResourceItem row shown by ItemsAdapter, and the per-row up and down buttons reorder
 * the shared mResourcesItems list. The save button writes the list back through save. Id 2 is
 * labelled with the MusicBrainz string and any other id with the Last.fm string.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CoverArtResoursesDialog extends Dialog {

    /**
     * Serves as the default order and also fixes the required entry count: a stored list of a
     * different length is ignored in favour of a copy of this array.
     */
    private static final int[] DEFAULT_PRIORITIES = new int[]{
            0,
            2
    };

    public final static String TAG = "CoverArtResoursesDialog";
    private List<ResourceItem> mResourcesItems = new ArrayList<ResourceItem>();
    private Context mContext;
    private ItemsAdapter mAdapter;

    public CoverArtResoursesDialog(Context context) {

        super(context);
        mContext = context;
        setCancelable(true);
        setContentView(R.layout.coverart_resources_dialog);
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                cancel();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        setTitle(R.string.settings_coverart_resources);

        createItems();
        ListView listView = (ListView) findViewById(R.id.resources_list);
        mAdapter = new ItemsAdapter();
        listView.setAdapter(mAdapter);

    }

    private void createItems() {
        int[] data = getPriorities();
        // Any id other than 2 becomes a Last.fm item with id 0, so an unknown stored id such as 5
        // is saved back as 0.
        for (int resourceId : data) {
            ResourceItem resourceItem;
            switch (resourceId) {
                case 2:
                    resourceItem = new ResourceItem(resourceId, mContext.getString(R.string.settings_coverart_musicbrainz));
                    break;
                default:
                    resourceItem = new ResourceItem(0, mContext.getString(R.string.settings_coverart_lastfm));
                    break;
            }
            mResourcesItems.add(resourceItem);
        }
    }


    private void down(ResourceItem item) {
        // ResourceItem does not override equals, so indexOf finds this exact row object. The bound
        // check keeps the last row in place.
        int index = mResourcesItems.indexOf(item);
        if (index < mResourcesItems.size() - 1) {
            mResourcesItems.remove(index);
            mResourcesItems.add(index + 1, item);
            mAdapter.notifyDataSetChanged();
        }

    }

    protected static PluginPreferences getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE preferences_type) {
        try {
            // A null result or a StreamServiceException falls through to a new global
            // PluginPreferences built with a null first argument.
            PluginPreferences p = StreamServiceConnection.getService().getPluginPreferences(preferences_type);
            if (p != null) {
                return p;
            }
        } catch (IStreamService.StreamServiceException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        Logger.e("Create default PluginPreferences");
        return new PluginPreferences(null, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    }

    public static int[] getPriorities() {
        PluginPreferences prefs = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        // The key spelling "coverart_resouces" must match the one save() writes.
        String resourses = prefs.getString("coverart_resouces", null);
        int[] data;
        if (resourses != null) {
            String[] s = resourses.split(";");
            // For example, "2;0" parses to {2, 0}, while "2" or "0;2;2" has the wrong length and
            // yields the defaults {0, 2}. Entries are parsed with Integer.valueOf, so a
            // non-numeric part throws NumberFormatException.
            if (s.length == DEFAULT_PRIORITIES.length) {
                data = new int[s.length];
                for (int i = 0; i < s.length; i++) {
                    data[i] = Integer.valueOf(s[i]);
                }
                return data;
            }
        }
        // The clone keeps callers from changing DEFAULT_PRIORITIES through the returned array.
        data = DEFAULT_PRIORITIES.clone();
        return data;
    }

    private void save() {

        // Serialises the current row order as ids joined by ';', the format getPriorities reads
        // back. For example, MusicBrainz first gives "2;0".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mResourcesItems.size(); i++) {
            if (i > 0) {
                builder.append(";");
            }
            builder.append(mResourcesItems.get(i).mId);
        }
        getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyString("coverart_resouces", builder.toString());
    }

    private void up(ResourceItem item) {
        int index = mResourcesItems.indexOf(item);
        // Index 0 is already the top and stays put. notifyDataSetChanged rebinds every row, so
        // updateData recomputes the arrow visibility.
        if (index > 0) {
            mResourcesItems.remove(index);
            mResourcesItems.add(index - 1, item);
            mAdapter.notifyDataSetChanged();
        }
    }

    private static final class ResourceItem {

        private ResourceItem(int resourceId, String nameOrDescription) {
            mId = resourceId;
            mName = nameOrDescription;
        }

        private int mId;
        String mName;
    }

    private class ItemsAdapter extends BaseAdapter {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through convertView, so updateData must reset both the bound item
            // and the arrow visibility on every bind.
            if (convertView == null) {
                convertView = new ResouceItemView(mContext);
            }
            ResouceItemView view = (ResouceItemView) convertView;
            view.updateData(getItem(position));
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows themselves are not selectable; only the up and down buttons inside each row
            // react.
            return false;
        }
    }

    private class ResouceItemView extends FrameLayout {

        private TextView mText;
        private View mDownView;
        private View mUoView;
        private ResourceItem mDataItem;

        public ResouceItemView(Context context) {
            super(context);
            initView(context);
        }
        private void initView(Context context) {
            inflate(context, R.layout.coverart_resources_item, this);
            mText = (TextView) this.findViewById(R.id.title);
            mUoView = findViewById(R.id.up);
            mUoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mDataItem stays null until updateData binds a row, so clicks before then do
                    // nothing.
                    if (mDataItem != null) {
                        up(mDataItem);
                    }
                }
            });
            mDownView = findViewById(R.id.down);
            mDownView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDataItem != null) {
                        down(mDataItem);
                    }
                }
            });
        }

        public void updateData(ResourceItem data) {
            mDataItem = data;
            mText.setText(data.mName);
            // The up arrow is hidden on the first row and the down arrow on the last. With two
            // items, the top row shows only down and the bottom row only up.
            if (mResourcesItems.indexOf(data) > 0) {
                mUoView.setVisibility(VISIBLE);
            } else {
                mUoView.setVisibility(GONE);
            }
            if (mResourcesItems.indexOf(data) < mResourcesItems.size() - 1) {
                mDownView.setVisibility(VISIBLE);
            } else {
                mDownView.setVisibility(GONE);
            }

        }
    }
}
