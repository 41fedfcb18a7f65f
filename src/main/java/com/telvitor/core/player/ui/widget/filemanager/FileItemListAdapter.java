/*
 * Feeds FileItem rows to a ListView and narrows them by a case-insensitive substring of their
 * text. setListItems installs the full list in mOriginalItems and either shows it as is or
 * reapplies the last filter at once. The framework filter path runs performFiltering and then
 * publishResults, which swaps mItems and refreshes the view. getCount, getItem and getView all
 * read mItems, the subset currently shown.
 */
package com.telvitor.core.player.ui.widget.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.telvitor.core.R;

import java.util.ArrayList;
import java.util.List;

public class FileItemListAdapter extends BaseAdapter implements Filterable {
    /**
     * Static, so the last filter text is shared by every adapter instance and outlives each
     * adapter built for a new directory.
     */
    private static String lastFilter;
    private Context mContext;
    private List<FileItem> mItems = new ArrayList<FileItem>();
    private List<FileItem> mOriginalItems = new ArrayList<FileItem>();
    private IconifiedFilter mFilter = new IconifiedFilter();

    class IconifiedFilter extends Filter {
        protected FilterResults performFiltering(CharSequence prefix) {
            // Recorded first so setListItems can replay the same constraint later; null or empty
            // later yields the whole list.
            lastFilter = (prefix != null) ? prefix.toString() : null;
            FilterResults results = new FilterResults();
            if (mOriginalItems == null) {
                results.count = 0;
                results.values = null;
            } else {
                int count = mOriginalItems.size();

                // With no constraint the original list itself is returned, not a copy, so mItems
                // and mOriginalItems then share one list.
                if ((prefix == null) || (prefix.length() == 0)) {
                    results.count = count;
                    results.values = mOriginalItems;
                } else {
                    List<FileItem> newItems = new ArrayList<FileItem>(count);
                    int numItems = 0;
                    // Both sides are lower-cased and tested with contains, so "mus" matches
                    // "Music" and "My Music" alike.
                    String prefixStr = prefix.toString().toLowerCase();

                    for (int i = 0; i < count; i++) {
                        FileItem item = mOriginalItems.get(i);
                        if (item.getText().toLowerCase().contains(prefixStr)) {
                            numItems++;
                            newItems.add(item);
                        }
                    }

                    results.count = numItems;
                    results.values = newItems;
                }
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence prefix,
                                      FilterResults filterResults) {
            mItems = (List<FileItem>) filterResults.values;
            notifyDataSetChanged();
        }

        @SuppressWarnings("unchecked")
        List<FileItem> synchronousFilter(CharSequence constraint) {
            List<FileItem> results = null;
            FilterResults fr = performFiltering(constraint);
            results = (List<FileItem>) fr.values;
            return results;
        }
    }

    public FileItemListAdapter(Context context) {
        mContext = context;
    }

    public void addItem(FileItem it) {
        mItems.add(it);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    public int getCount() {
        return mItems.size();
    }


    public Filter getFilter() {
        return mFilter;
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Only newly created views get the placeholder icon, and only the title is bound per position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItemView btv;

        if (convertView == null) {
            btv = new FileItemView(mContext);

            Drawable icon = ContextCompat.getDrawable(mContext, R.drawable.folder_placeholder);
            btv.setIcon(icon);
        } else {
            btv = (FileItemView) convertView;
        }

        FileItem fileItem = mItems.get(position);
        btv.setText(fileItem.getText());

        return btv;
    }

    /**
     * With keepFilter the new list is filtered at once with lastFilter; without it every item is
     * shown. Neither branch calls notifyDataSetChanged.
     */
    public void setListItems(List<FileItem> files, boolean keepFilter) {
        mOriginalItems = files;
        if (keepFilter)
            this.mItems = this.mFilter.synchronousFilter(lastFilter);
        else {
            this.mItems = mOriginalItems;
        }
    }
}
