/*
 * Supplies the rows of the search hint list. Each SearchResult becomes a row with an icon for its
 * category type and the title of its first category item, rendered from HTML in which the text
 * outside the first case-insensitive match of the query is grey. If the title lacks the query,
 * extended titles are appended until it contains it. setItems swaps in the list and query and
 * refreshes the view.
 */
package com.telvitor.core.player.ui.widget.search;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.core.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchHintAdapter extends BaseAdapter {

    private List<SearchResult> items = new ArrayList<>();
    private LayoutInflater mInflater = null;

    /**
     * Query used for highlighting; trailing spaces are stripped from this field in place the first
     * time a row is built.
     */
    private String searchString;

    private Context mContext;

    public SearchHintAdapter(Context context) {
        super();

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SearchResult getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return items.get(index).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            // Rows are recycled, with the ViewHolder stored as the tag so the child views are
            // looked up only once per inflated row.
            convertView = mInflater.inflate(R.layout.search_hint_item, parent, false);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // On MediaDBException the row is left unfilled, so a recycled row keeps its previous icon
        // and text.
        try {
            SearchResult result = getItem(position);
            CategoryItem item = result.getCategoryItem(result.getCategoryItems()[0]);
            viewHolder.image.setImageResource(getIconByType(result.getType()));
            viewHolder.name.setText(Html.fromHtml(findMatchesString(item)));
        } catch (MediaDBException e) {
            // do nothing
        }

        return convertView;
    }

    // Builds an HTML title where the non-matching parts are greyed out and the matched part keeps the default color.
    private String findMatchesString(CategoryItem item) {
        String title = item.getTitle();
        if (searchString.length() > 0) {
            // Only the end is trimmed; leading spaces stay part of the query.
            while (searchString.length() > 0 && searchString.charAt(searchString.length() - 1) == ' ') {
                searchString = searchString.substring(0, searchString.length() - 1);
            }

        }
        try {
            if (!title.toLowerCase().contains(searchString.toLowerCase())) {
                // Each pass checks the growing title before appending, so appending stops once an
                // added extended title has brought in the query.
                for (String extendItem : item.getExtendedTitle()) {
                    {
                        if (title.toLowerCase().contains(searchString.toLowerCase())) {
                            break;
                        }
                        title += " - " + extendItem;
                    }
                }
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        // Splits at the first case-insensitive match only. Example: title "Hello World" and query
        // "wor" give "Hello " and "ld"; pos is 6, so the shown match keeps the title's own case,
        // "Wor".
        String[] subStrings = title.split("(?i)" + Pattern.quote(searchString), 2);
        int pos = title.toLowerCase().indexOf(searchString.toLowerCase());
        String rightString = searchString;
        if (pos != -1) {
            rightString = title.substring(pos, pos + searchString.length());
        }

        if (subStrings.length > 1) {
            title = "<font color='#7e7e7e'>" + subStrings[0] + "</font>"
                    + rightString + "<font color='#7e7e7e'>" + subStrings[1] + "</font>";
        } else if (subStrings.length > 0) {
            // With no match, the split yields the whole title, which is greyed with the query text
            // appended after it in the default color.
            title = "<font color='#7e7e7e'>" + subStrings[0] + "</font>"
                    + rightString;
        }

        return title;
    }

    private int getIconByType(IMediaDB.CATEGORY_TYPE type) {
        int resource;
        switch (type) {
            case CATEGORY_TYPE_PLAYLISTS:
                resource = R.drawable.ic_playlists;
                break;
            case CATEGORY_TYPE_ALBUMS:
                resource = R.drawable.ic_albums;
                break;
            case CATEGORY_TYPE_ARTISTS:
                resource = R.drawable.ic_artists;
                break;
            case CATEGORY_TYPE_SONGS:
                resource = R.drawable.ic_songs;
                break;
            case CATEGORY_TYPE_FOLDERS:
                resource = R.drawable.ic_folders;
                break;
            // Unknown types fall back to the songs icon.
            default:
                resource = R.drawable.ic_songs;
        }
        return resource;
    }

    public void setItems(List<SearchResult> items, String string) {
        // The caller's list is kept by reference, not copied.
        this.items = items;
        this.searchString = string;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView name;
        public ImageView image;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            image = (ImageView) view.findViewById(R.id.image);
        }

    }

}
