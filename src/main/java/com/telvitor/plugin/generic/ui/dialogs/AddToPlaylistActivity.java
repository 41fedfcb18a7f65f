/*
 * A dialog-styled screen that lists playlists from the media database and adds the tracks of a
 * given category item to the playlist the user taps. startPopUpActivity puts the item, an optional
 * playlist directory and an optional playlist ID array into the Intent. onCreate reads them back
 * and builds ModelBaseAdapter, which loads the playlist category through StreamServiceConnection
 * and keeps one ID and title pair per playlist. Tapping a row adds the tracks with
 * UtilsOld.addTracksToPlaylist; for playlist ID 0 it also starts playing that playlist. The button
 * opens CreatePlaylistActivity with the same item and directory and closes this screen.
 */
package com.telvitor.plugin.generic.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.BaseActivity;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddToPlaylistActivity extends BaseActivity {

    public static final String TAG = "AddToPlaylistPopUpActivity";

    /**
     * Intent extra keys that startPopUpActivity writes and onCreate reads.
     */
    static final String EXTRA_CATEGORY_ITEM = "category_item";
    static final String EXTRA_PLAYLIST_DIRECTORY = "playlist_directory";
    static final String EXTRA_PLAYLIST_IDS = "playlist_ids";

    /**
     * The item whose tracks are added; if the Intent lacks it, the list is never filled.
     */
    private CategoryItem mLongClickCategoryItem;
    private File mPlaylistDirectory;

    /**
     * The item and directory go under the keys "CategoryItem" and "PlaylistDirectory", not under
     * the EXTRA_ constants this activity uses.
     */
    private void onNewPlaylist() {
        Intent createIntent = new Intent();
        createIntent.putExtra("CategoryItem", mLongClickCategoryItem);
        createIntent.putExtra("PlaylistDirectory", mPlaylistDirectory);
        createIntent.setClass(AddToPlaylistActivity.this, CreatePlaylistActivity.class);
        startActivity(createIntent);
    }

    /**
     * Reads the current media state, takes item 0 of the playlist category and sends SET_TRACK for
     * it. It keeps the current track index, and the playback position is cast to int. If the
     * control or the database is null, nothing happens, and exceptions are only logged.
     */
    private static void playPlaylistOnTheGo() {
        try {
            IStreamService service = StreamServiceConnection.getService();
            IMediaControl mediaControl = service.getMediaControl();
            IMediaDB mediaDB = service.getMediaDB();
            if (mediaControl != null && mediaDB != null) {
                IMediaControl.MediaState ms = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                Category pl = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                CategoryItem categoryItem = pl.getItem(0);
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, MediaPathUtils.convertPathItems(categoryItem), ms.mTrackIndex, (int) ms.mTrackPlaybackPosition);
            }
        } catch (IStreamService.NotInitializedException e) {
            Logger.e(TAG, e.getMessage(), e);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing no ID array makes the adapter list every playlist.
     */
    public static void startPopUpActivity(@NonNull Activity contextActivity,
                                          @NonNull CategoryItem rootCategoryItem,
                                          @NonNull File playlistDirectory) {
        startPopUpActivity(contextActivity, rootCategoryItem, null, playlistDirectory);
    }

    public static void startPopUpActivity(@NonNull Activity contextActivity,
                                          @NonNull CategoryItem rootCategoryItem,
                                          @Nullable int[] playlistIDs,
                                          @Nullable File playlistDirectory) {
        Intent intent = new Intent(contextActivity, AddToPlaylistActivity.class);
        intent.putExtra(EXTRA_CATEGORY_ITEM, rootCategoryItem);
        intent.putExtra(EXTRA_PLAYLIST_DIRECTORY, playlistDirectory);
        // When the array is left out, getIntArrayExtra in onCreate returns null, which the adapter
        // reads as all playlists.
        if (playlistIDs != null) {
            intent.putExtra(EXTRA_PLAYLIST_IDS, playlistIDs);
        }
        contextActivity.startActivity(intent);
    }

    private static final class ModelBaseAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<Item> mModelList;

        /**
         * A null ID array is replaced by every playlist ID, fetched at real-time priority. If the
         * category cannot be fetched, the list stays empty. An ID whose item fails to load is
         * logged and left out, and the rest are still added.
         */
        private ModelBaseAdapter(Context context, int[] playlistIDs) {
            mContext = context;

            mModelList = new ArrayList<Item>();
            IMediaDB db = StreamServiceConnection.get().getMediaDB();
            Category items;
            try {
                items = db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                if (playlistIDs == null) {
                    playlistIDs = items.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                }
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
                return;
            }
            for (int playlistID : playlistIDs) {
                try {
                    CategoryItem item = items.getItem(playlistID);
                    mModelList.add(new Item(mContext, item));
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
            // The row ID is the playlist ID, not the row's position.
            return mModelList.get(position).getPlaylistID();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView playlistTitle;
            // A new row is inflated and its title view is cached in a ViewHolder tag; a recycled
            // row reuses that cached view, so findViewById runs only once per row view.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.pop_up_activity_item, parent, false);
                playlistTitle = (TextView) view.findViewById(com.telvitor.utils.R.id.title);
                view.setTag(new ViewHolder(playlistTitle));
            } else {
                view = convertView;
                ViewHolder holder = (ViewHolder) view.getTag();
                playlistTitle = holder.mPlaylistTitle;
            }

            playlistTitle.setText(getItem(position).getPlaylistTitle());

            return view;
        }

        private static class ViewHolder {
            private final TextView mPlaylistTitle;

            public ViewHolder(TextView playlistTitle) {
                mPlaylistTitle = playlistTitle;
            }
        }

        private static class Item {
            private final int mPlaylistID;
            private final String mPlaylistTitle;

            public Item(Context context, CategoryItem categoryItem) {
                mPlaylistID = categoryItem.getID();
                mPlaylistTitle = categoryItem.getTitle();
            }

            private int getPlaylistID() {
                return mPlaylistID;
            }

            private String getPlaylistTitle() {
                return mPlaylistTitle;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_to_playlist_layout);
        TextView titleView = (TextView) findViewById(com.telvitor.utils.R.id.title);
        titleView.setText(getText(R.string.add_to_playlist));
        final ListView listView = (ListView) findViewById(R.id.list_view);
        Button button = (Button) findViewById(com.google.android.gms.R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewPlaylist();
                finish();
            }
        });

        Intent intent = getIntent();
        mLongClickCategoryItem = (CategoryItem) intent.getSerializableExtra(EXTRA_CATEGORY_ITEM);
        mPlaylistDirectory = (File) intent.getSerializableExtra(EXTRA_PLAYLIST_DIRECTORY);
        int[] playlistIDs = intent.getIntArrayExtra(EXTRA_PLAYLIST_IDS);
        // Without a category item the activity stays open with an empty list and no item handler.
        if (mLongClickCategoryItem == null) return;
        // A null ID array here means the adapter lists every playlist.
        listView.setAdapter(new ModelBaseAdapter(this, playlistIDs));
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ModelBaseAdapter.Item item = (ModelBaseAdapter.Item) parent.getAdapter().getItem(position);
                        int playlistID = item.getPlaylistID();
                        // Add to specific playlist
                        if (playlistID != -1) {
                            try {
                                UtilsOld.addTracksToPlaylist(mLongClickCategoryItem.getType(), mLongClickCategoryItem.getID(), playlistID);
                                // Play on-the-go playlist right away
                                if (playlistID == 0) {
                                    playPlaylistOnTheGo();
                                }
                            } catch (MediaDBException e) {
                                Logger.e(TAG, e.getMessage(), e);
                            }
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Full-screen mode is applied again each time the window regains focus.
            App.configureActivityFullScreenMode(this);
        }
    }


}
