/*
 * Shows a list of stored playlists so that one media object, given by category type and ID in the
 * launch intent, can be added to one of them. startPopUpActivity packs the type and ID into the
 * intent, and onCreate reads them back; only when both are valid does it build the adapter, which
 * loads playlists from the media DB. Tapping a row passes the object to Utils: playlist ID 0 goes
 * straight to media control on this thread, and any other ID is handed to a background task. The
 * button opens CreatePlaylist instead, and both paths finish the activity.
 */
package com.telvitor.plugin.generic.ui.dialogs;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.generic.utils.Utils;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PopUpActivity extends ListActivity {
    /**
     * Tag for every log call in this activity and its nested adapter.
     */
    public static final String TAG = PopUpActivity.class.getSimpleName();

    /**
     * The extra under this key holds the CATEGORY_TYPE enum and is read back with
     * getSerializableExtra, so it must be put as a Serializable.
     */
    public static final String OBJECT_TYPE = "object_type";
    public static final String OBJECT_ID = "object_id";

    /**
     * -1 marks "no object"; onCreate treats it as an invalid extra and leaves the list empty.
     */
    private int longClickObjectID = -1;
    private IMediaDB.CATEGORY_TYPE longClickObjectType;

    /**
     * Passes the object's type and ID to CreatePlaylist under the keys "ObjectType" and
     * "ObjectID", not under OBJECT_TYPE and OBJECT_ID.
     */
    private void onNewPlaylist() {
        Intent intent = new Intent();
        intent.putExtra("ObjectType", longClickObjectType);
        intent.putExtra("ObjectID", longClickObjectID);
        intent.setClass(this, CreatePlaylist.class);
        startActivity(intent);
    }

    /**
     * Stores the item's type and ID under the same keys and types that onCreate reads back.
     */
    public static void startPopUpActivity(Activity activity, CategoryItem category_item) {
        Intent intent = new Intent(activity, PopUpActivity.class);
        intent.putExtra(OBJECT_TYPE, category_item.getType());
        intent.putExtra(OBJECT_ID, category_item.getID());
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_playlist_sub_menu_main);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getText(R.string.add_to_playlist));

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewPlaylist();
                // Finishing right after the launch keeps this popup from staying under
                // CreatePlaylist.
                finish();
            }
        });

        Intent intent = getIntent();
        // The result is null when the extra is missing, which the check below rejects.
        longClickObjectType = (IMediaDB.CATEGORY_TYPE) intent.getSerializableExtra(OBJECT_TYPE);
        longClickObjectID = intent.getIntExtra(OBJECT_ID, -1);

        // With a missing or unknown type, or ID -1, no adapter is set, so the list stays empty and
        // no row click can reach Utils with bad arguments; the title and button still show.
        if (longClickObjectType == null || longClickObjectType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN || longClickObjectID == -1) {
            //Do not init
            return;
        }
        ModelBaseAdapter adapter = new ModelBaseAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ModelBaseAdapter.Item item = (ModelBaseAdapter.Item) getListAdapter().getItem(position);
        int playlistID = item.getPlaylistID();
        // -1 rows do nothing, and the activity stays open.
        if (playlistID == -1) {
            return;
        }

        try {
            // ID 0 is the row the adapter labels with add_to_playlist_now. Other IDs run in an
            // AsyncTask, so errors there are not caught here.
            if (playlistID == 0) {
                Utils.addTracksToPlaylistNow(longClickObjectType, longClickObjectID);
            } else {
                Utils.addTracksToPlaylist(longClickObjectType, longClickObjectID, playlistID);
            }
        } catch (MediaDBException e) {
            // A failure is only logged, and the activity still finishes.
            Logger.e(TAG, e.getMessage(), e);
        }
        finish();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen mode is applied again each time the window regains focus.
        if (hasFocus) {
            App.get().configureActivityFullScreenMode(this);
        }
    }

    /**
     * Loads the playlist rows once, at construction, and does not refresh them afterwards.
     */
    private static class ModelBaseAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<Item> mModelList;

        public ModelBaseAdapter(Context context) {
            mContext = context;
            mModelList = new ArrayList<Item>();

            final IMediaDB mediaDB = App.getPlayerManager().getMediaDB();
            Category categories;
            int[] categoryItems;
            try {
                // If the category or its item IDs can't be read, the method returns early and the
                // list stays empty.
                categories = mediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                categoryItems = categories.getItems();
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
                return;
            }
            // A failure on one item skips only that playlist. For example, IDs {0, 5, 7} with 5
            // failing give two rows.
            for (int categoryItem : categoryItems) {
                try {
                    CategoryItem playlist = categories.getItem(categoryItem);
                    mModelList.add(new Item(context, playlist));
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }

        @Override
        public int getCount() {
            return mModelList.size();
        }

        @Override
        public Item getItem(int position) {
            return mModelList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id equals the playlist ID, so the id argument of onListItemClick matches
            // Item.getPlaylistID.
            return mModelList.get(position).getPlaylistID();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView title;
            // A new row is inflated only when no recycled view is given, and its title view is
            // cached in a ViewHolder tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.pop_up_activity_item, parent, false);

                title = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(new ViewHolder(title));
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                title = holder.playlistTitle;
            }

            title.setText(getItem(position).getPlaylistTitle());

            return convertView;
        }

        private static class ViewHolder {
            public final TextView playlistTitle;

            public ViewHolder(TextView playlistTitle) {
                this.playlistTitle = playlistTitle;
            }
        }

        /**
         * Snapshot of one playlist row, taken when the adapter is built.
         */
        private static class Item {
            private final String playlistTitle;
            private final int playlistID;

            public Item(Context context, CategoryItem categoryItem) {
                playlistID = categoryItem.getID();
                // The item with ID 0 shows the add_to_playlist_now string instead of its stored
                // title.
                if (playlistID == 0) {
                    playlistTitle = context.getText(R.string.add_to_playlist_now).toString();
                } else {
                    playlistTitle = categoryItem.getTitle();
                }
            }

            public int getPlaylistID() {
                return playlistID;
            }

            public String getPlaylistTitle() {
                return playlistTitle;
            }
        }
    }
}
