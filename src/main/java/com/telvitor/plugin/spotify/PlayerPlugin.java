/*
 * Connects the Spotify source to the player's plugin framework. It hands out the shared
 * StreamMediaControl, MediaDBInterface and a lazily created static SpotifyCache, and tears them
 * down together in onDetach. It picks which drawer and context-menu items appear for each category
 * type. It turns menu choices into AsyncTask work that reads or changes the user's library through
 * SpotifyDB and IMediaDB, syncing after each change. The repeat button is reused as a favorite
 * toggle whose selected state mirrors whether the playing track is in the library.
 */
package com.telvitor.plugin.spotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.dialogs.CustomMenuActivity;
import com.telvitor.core.player.ui.fragment.BaseFragment;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.plugin.generic.interfaces.AbsPlayerPlugin;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.plugin.gmusic.ui.activity.AppPreferences;
import com.telvitor.plugin.spotify.impl.MediaDBInterface;
import com.telvitor.plugin.spotify.impl.PlaylistImpl;
import com.telvitor.plugin.spotify.impl.SpotifyCache;
import com.telvitor.plugin.spotify.impl.StreamMediaControl;
import com.telvitor.plugin.spotify.impl.TrackImpl;
import com.telvitor.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerPlugin extends AbsPlayerPlugin {
    public static final String TAG = PlayerPlugin.class.getSimpleName();
    /**
     * Shared by all instances. getStreamCache creates it on demand, and onDetach sets it back to
     * null after shutdown, so the next request builds a new cache.
     */
    private static SpotifyCache sStreamCache;
    private com.telvitor.plugin.spotify.Plugin mPlugin;
    /**
     * Static time in milliseconds of the last login check. The initial 0 makes the first
     * initPlugin call always check.
     */
    public static long lastLoginTime = 0;

    public PlayerPlugin(com.telvitor.plugin.spotify.Plugin plugin) {
        mPlugin = plugin;
    }


    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(App.get().getResources(), mPlugin.getIcon());
    }


    @Override
    public String getName() {
        return mPlugin.getName();
    }


    @Override
    public com.telvitor.plugin.Plugin getPluginId() {
        return com.telvitor.plugin.Plugin.SPOTIFY;
    }


    /**
     * Returns the singleton even when it is null, after logging a not-initialized MediaDBException
     * so the cause shows in the log.
     */
    @Override
    public IMediaControl getMediaControl() {
        StreamMediaControl mc = StreamMediaControl.getInstance();
        if (mc == null) {
            MediaDBException e = new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
            Logger.e(TAG, e.getMessage(), e);
        }

        return mc;
    }


    /**
     * Forwards the callback before setting mConnected. It dereferences getInstance() directly,
     * unlike getMediaControl, which tolerates null.
     */
    @Override
    public void onConnect(IMediaControl.IMediaStateChangedCallback callback) {
        StreamMediaControl.getInstance().onConnect(callback);
        mConnected = true;
    }


    @Override
    public void onDisconnect() {
        // Clears the connected flag first, then detaches the control.
        mConnected = false;
        StreamMediaControl.getInstance().onDisconnect();
    }


    @Override
    public IMediaDB getMediaDB() {
        // The flag only records that the first call has happened; both paths return the same
        // singleton from getInstance.
        if (!mIsInitMediaDB) {
            mIsInitMediaDB = true;
            MediaDBInterface.getInstance();
        }

        return MediaDBInterface.getInstance();
    }


    public void close() {
        onDetach();
    }


    @Override
    public Class<?> getPreferencesActivity() {
        return AppPreferences.class;
    }


    @Override
    public void onAttach() {

    }


    @Override
    public void onDetach() {
        // Order matters: the control is invalidated before the database is synced and closed. A
        // MediaDBException at any step skips the remaining database steps and is ignored; cache
        // shutdown still runs afterwards.
        try {
            StreamMediaControl.invalidate();
            MediaDBInterface.getInstance().sync();
            MediaDBInterface.close();
        } catch (MediaDBException e) {

        }

        if (sStreamCache != null) {
            sStreamCache.shutdown();
            // Polls every 10 ms until the cache reports it has stopped, blocking the calling
            // thread. An interrupt is printed and the loop keeps waiting.
            while (!sStreamCache.isShutdown()) {
                SpotifyLogger.d(TAG, "Waiting for cache to shutdown...");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        // Clearing the static reference lets getStreamCache create a fresh cache after a later
        // attach.
        sStreamCache = null;
    }


    @Override
    public void initPlugin(Activity activity) {
        // Limits the login check to once per 30 minutes (30 * 60 * 1000 = 1,800,000 ms); for
        // example, a call 10 minutes after the last check skips it. The timestamp is static, so
        // the limit spans all plugin instances.
        if(System.currentTimeMillis() > (lastLoginTime + 30*60*1000)) {
            SpotifyAuth.checkLogin(activity);
            lastLoginTime = System.currentTimeMillis();
        }

        // The cache cleanup starts on every call, independent of the login check.
        ClearCacheBackgroundService.startClearCacheService(activity);
    }


    @Override
    public boolean onClickDrawerItem(Activity activity, NavigationDrawerView.DRAWER_ITEM item) {
        // The return value tells the caller whether to close the drawer. It is true by default and
        // false when no activity is given or the item is not one this plugin handles.
        boolean needToClose = true;

        // Items the base class handles keep needToClose true with no further work here.
        if (!super.onClickDrawerItem(activity, item)) {
            if (activity == null) {
                needToClose = false;
            } else {
                switch (item) {
                    case OPTIONS_GOOGLE_ACCOUNTS:
                        // A logged-in user gets a confirmation dialog showing the saved user ID;
                        // confirming logs out and then opens the login screen. Without a saved
                        // user, the login screen opens directly.
                        if (SpotifyAuth.isUserLoggedIn()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(String.format(App.get().getResources().getString(R.string.logout_text), SpotifyDB.getUserId()))
                                    .setTitle(R.string.logout_title);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.logout_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SpotifyAuth.logOutUser();
                                    SpotifyAuth.showLogInDialog(activity);
                                }
                            });
                            builder.setNegativeButton(R.string.error_login_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                        } else {
                            SpotifyAuth.showLogInDialog(activity);
                        }
                        break;
                    default:
                        needToClose = false;
                }
            }
        }
        return needToClose;

    }


    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        List<NavigationDrawerView.DRAWER_ITEM> list = new ArrayList<>();

        // The accounts entry appears only in the app's main activity; base items follow in every
        // case.
        if (App.get().getAppUIModule().getMainActivityClass().isInstance(activity)) {
            list.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_GOOGLE_ACCOUNTS);
        }

        list.addAll(getBaseDrawerItems());
        return list;
    }


    @Override
    public List<CustomMenuActivity.MENU_ITEM> getItemsForType(IMediaDB.CATEGORY_TYPE type, CategoryItem currentCategory, CategoryItem categoryItem, boolean isCategoryWasDefined) {
        // parent starts as categoryItem and is replaced by currentCategory's parent when that
        // lookup succeeds. A MediaDBException keeps the fallback.
        CategoryItem parent = categoryItem;
        // PLAY is always the first entry. The ArrayList wraps Arrays.asList so more entries can be
        // appended.
        List<CustomMenuActivity.MENU_ITEM> list = new ArrayList<>(Arrays.asList(CustomMenuActivity.MENU_ITEM.PLAY));
        try {
            parent = currentCategory.getParent();
        } catch (MediaDBException e) {
        }

        switch (type) {
            case CATEGORY_TYPE_ALBUMS:
                list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                // An Album instance is offered DELETE; any other category shown under this type
                // gets SAVE.
                if (currentCategory instanceof Album) {
                    list.add(CustomMenuActivity.MENU_ITEM.DELETE);
                } else {
                    list.add(CustomMenuActivity.MENU_ITEM.SAVE);
                }
                break;
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_CHARTS:
                // While browsing the playlist currently being played, only PLAY is offered.
                // Otherwise DELETE appears for the user's own playlists and SAVE_AS_PLAYLIST for
                // others. The cast requires currentCategory to be a PlaylistImpl here.
                if (SpotifyDB.getInstance().getNowPlayingPlaylistID() != currentCategory.getID()) {
                    list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                    if (SpotifyDB.getInstance().isUsersPlaylist(((PlaylistImpl) currentCategory).getSpotifyId())) {
                        list.add(CustomMenuActivity.MENU_ITEM.DELETE);
                    } else {
                        list.add(CustomMenuActivity.MENU_ITEM.SAVE_AS_PLAYLIST);
                    }
                }
                break;
            case CATEGORY_TYPE_NEW_RELEASES:
                list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                if (currentCategory instanceof Album) {
                    list.add(CustomMenuActivity.MENU_ITEM.DELETE);
                } else {
                    list.add(CustomMenuActivity.MENU_ITEM.SAVE);
                }
                break;
            case CATEGORY_TYPE_YOUR_MUSIC_SONGS:
                list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                list.add(CustomMenuActivity.MENU_ITEM.DELETE);

                break;
            case CATEGORY_TYPE_SONGS:
                list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                // DELETE or SAVE depends on whether the parent's ID is in the user library;
                // without a parent, SAVE is offered.
                if (parent != null && SpotifyDB.getInstance().isInUserLibrary(parent.getID())) {
                    list.add(CustomMenuActivity.MENU_ITEM.DELETE);
                } else {
                    list.add(CustomMenuActivity.MENU_ITEM.SAVE);
                }

                // A song whose parent is a playlist owned by the saved user also gets DELETE. The
                // owner ID is null-checked before comparing.
                if (parent != null) {
                    PlaylistImpl playlist = SpotifyDB.getInstance().getPlaylist(parent.getID());
                    if (playlist != null && playlist.getOwnerId() != null && playlist.getOwnerId().equals(SpotifyDB.getUserId())) {
                        list.add(CustomMenuActivity.MENU_ITEM.DELETE);
                    }
                }

                break;
            case CATEGORY_TYPE_TRACK:
                list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                list.add(CustomMenuActivity.MENU_ITEM.SAVE);
                break;
            case CATEGORY_TYPE_ARTISTS:
                list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                list.add(CustomMenuActivity.MENU_ITEM.DELETE);
                break;
            case CATEGORY_TYPE_SEARCH:
                // For search results, the inner switch keys on currentCategory's own type; any
                // other type keeps only PLAY.
                IMediaDB.CATEGORY_TYPE parentType = currentCategory.getType();
                switch (parentType) {
                    case CATEGORY_TYPE_REMOTE_ALBUMS:
                        list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                        list.add(CustomMenuActivity.MENU_ITEM.SAVE);
                        break;
                    case CATEGORY_TYPE_PLAYLISTS:
                        list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                        list.add(CustomMenuActivity.MENU_ITEM.SAVE_AS_PLAYLIST);
                        break;
                    case CATEGORY_TYPE_SONGS:
                        list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                        list.add(CustomMenuActivity.MENU_ITEM.SAVE);
                        break;
                    case CATEGORY_TYPE_TRACK:
                        list.add(CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST);
                        list.add(CustomMenuActivity.MENU_ITEM.SAVE);
                        break;
                    default:
                }
                break;
            default:
        }

        return list;
    }


    @Override
    public IStreamCache getStreamCache() {
        // Creates one static cache on the first request and returns that same object afterwards.
        if (sStreamCache == null) {
            sStreamCache = new SpotifyCache();
        }

        return sStreamCache;
    }


    @Override
    public void onRepeatButtonUpdate(final ImageButton button) {
        // Shows the favorite icon at once, then CheckUserLibraryTask sets the selected state when
        // the library lookup returns.
        button.setImageDrawable(ContextCompat.getDrawable(App.get(), R.drawable.ic_button_favorite));
        // The current media state's track is cast to Track, and the task casts it further to
        // TrackImpl.
        final Track currentTrack = (Track) getMediaControl().getMediaState().track;
        new CheckUserLibraryTask(button).execute(currentTrack);
    }


    @Override
    public void onRepeatButtonClick(ImageButton button) {
        addRemoveTrack(button);
    }


    private void addRemoveTrack(ImageButton button) {
        final Track currentTrack = (Track) getMediaControl().getMediaState().track;
        new AddRemoveTrackTask(button).execute(currentTrack);
    }


    /**
     * Toggles a track's library membership in the background and returns the new state: true means
     * it was just added, false means it was removed.
     */
    private class AddRemoveTrackTask extends AsyncTask<Track, Void, Boolean> {
        private WeakReference<ImageButton> buttonWeakReference;
        private Exception mException;


        public AddRemoveTrackTask(ImageButton button) {
            buttonWeakReference = new WeakReference<>(button);
        }


        @Override
        protected Boolean doInBackground(Track... mTracks) {
            boolean result = false;
            TrackImpl currentTrack = (TrackImpl) mTracks[0];
            if (currentTrack != null) {
                try {
                    // The URI prefix is stripped so only the bare track ID is checked against the
                    // library.
                    result = SpotifyDB.getInstance()
                            .checkUserLibrary(currentTrack.getSpotifyId().replace("spotify:track:", ""));
                } catch (MediaDBException e) {
                    mException = e;
                }
                // When the check throws, result stays false and the add branch runs. onPostExecute
                // then still shows the button unselected because mException is set.
                if (result) {
                    removeTracksFromLibrary(new int[]{currentTrack.getID()});
                    result = false;
                } else {
                    result = true;
                    addTracksToLibrary(new int[]{currentTrack.getID()});
                }
            }

            return result;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The button may have been collected while the task ran, so each branch checks for
            // null. Selected means the track is now in the library; any exception clears the
            // selection.
            ImageButton btn = buttonWeakReference.get();
            if (mException != null) {
                if (btn != null) btn.setSelected(false);
            } else {
                if (aBoolean && btn != null) {
                    btn.setSelected(true);
                } else {
                    if (btn != null) btn.setSelected(false);
                }
            }
        }


    }

    /**
     * Read-only counterpart of AddRemoveTrackTask: it reports membership without changing the
     * library.
     */
    private class CheckUserLibraryTask extends AsyncTask<Track, Void, Boolean> {
        private WeakReference<ImageButton> buttonWeakReference;
        private Exception mException;


        public CheckUserLibraryTask(ImageButton button) {
            buttonWeakReference = new WeakReference<>(button);
        }


        @Override
        protected Boolean doInBackground(Track... mTracks) {
            boolean result = false;
            TrackImpl currentTrack = (TrackImpl) mTracks[0];
            if (currentTrack != null) {
                try {
                    result = SpotifyDB.getInstance()
                            .checkUserLibrary(currentTrack.getSpotifyId().replace("spotify:track:", ""));
                } catch (MediaDBException e) {
                    mException = e;
                }
            }

            return result;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The button is selected only when the check succeeded and returned true.
            ImageButton btn = buttonWeakReference.get();
            if (mException != null) {
                if (btn != null) btn.setSelected(false);
            } else {
                if (aBoolean && btn != null) {
                    btn.setSelected(true);
                } else {
                    if (btn != null) btn.setSelected(false);
                }
            }
        }
    }


    @Override
    public void onContextMenuItemClick(BaseFragment fragment, CustomMenuActivity.MENU_ITEM item, CategoryItem categoryItem) {
        // SAVE and SAVE_AS_PLAYLIST share AddCategoryTask, which follows playlists and saves the
        // tracks of anything else.
        switch (item) {
            case SAVE:
            case SAVE_AS_PLAYLIST:
                new AddCategoryTask().execute(categoryItem);
                break;
            case PLAY:
                // Tracks play through the base handler; other items first load their tracks off
                // the UI thread.
                if (categoryItem instanceof Track) {
                    super.onContextMenuItemClick(fragment, item, categoryItem);
                } else {
                    new LoadAndPlayCategoryItem(fragment).execute(categoryItem);
                }
                break;
            case DELETE:
                // Playlists are removed and synced on the calling thread. Other items are removed
                // from the shown playlist when the fragment is browsing playlists, and otherwise
                // from the user library.
                if (categoryItem instanceof Playlist) {
                    IMediaDB db = getMediaDB();
                    try {
                        db.removePlaylist((Playlist) categoryItem);
                        db.sync();
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (fragment.getCategoryInstance().getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                        new RemoveFromPlaylistTask(fragment).execute(categoryItem);
                    } else {
                        new RemoveCategoryTask(fragment).execute(categoryItem);
                    }
                }
                break;
            default:
                super.onContextMenuItemClick(fragment, item, categoryItem);
        }
    }


    /**
     * Adds each ID, then syncs once. A MediaDBException stops the remaining adds and skips the
     * sync; an empty array still triggers a sync.
     */
    private void addTracksToLibrary(int[] trackIDs) {
        IMediaDB db = getMediaDB();
        try {
            for (int trackID : trackIDs) {
                db.addTrack(trackID);
            }
            db.sync();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }


    /**
     * Mirror of addTracksToLibrary for removal, with the same single sync and stop-on-failure
     * behaviour.
     */
    private void removeTracksFromLibrary(int[] trackIDs) {
        try {
            IMediaDB db = getMediaDB();
            for (int trackID : trackIDs) {
                db.removeTrack(trackID);
            }
            db.sync();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves a category in three ways. A PlaylistImpl is followed through SpotifyDB and yields an
     * empty ID array. A Track yields its own ID. Any other item yields all its track IDs, which
     * onPostExecute then adds.
     */
    private class AddCategoryTask extends AsyncTask<CategoryItem, Void, int[]> {
        private CategoryItem item;
        private Exception mException;


        @Override
        protected int[] doInBackground(CategoryItem... categoryItems) {
            int[] result = null;
            try {
                item = categoryItems[0];
                if (item instanceof PlaylistImpl) {
                    SpotifyDB.getInstance().folowPlaylist(((PlaylistImpl) item).getOwnerId(), ((PlaylistImpl) item).getSpotifyId(), item.getID());
                    // An empty array makes addTracksToLibrary add nothing but still sync.
                    result = new int[0];
                } else {
                    if (item instanceof Track) {
                        result = new int[]{item.getID()};
                    } else {
                        result = item.getTracks();
                    }
                }
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }

            return result;
        }


        @Override
        protected void onPostExecute(int[] tracks) {
            Context context = App.get();
            if (mException != null) {
                Toast.makeText(context, context.getString(R.string.add_remove_error_title), Toast.LENGTH_LONG).show();
            } else {
                // Runs on the UI thread, so the additions and the sync happen there.
                addTracksToLibrary(tracks);
            }
        }
    }


    /**
     * Collects the track IDs of a Track or of any other category in the background. It then
     * removes them from the library and reloads the fragment if the fragment is still referenced.
     */
    private class RemoveCategoryTask extends AsyncTask<CategoryItem, Void, int[]> {
        private WeakReference<BaseFragment> baseFragmentWeakReference;
        private CategoryItem item;
        private Exception mException;


        public RemoveCategoryTask(BaseFragment fragment) {
            baseFragmentWeakReference = new WeakReference<>(fragment);
        }


        @Override
        protected int[] doInBackground(CategoryItem... categoryItems) {
            int[] result = null;
            try {
                item = categoryItems[0];
                if (item instanceof Track) {
                    result = new int[]{item.getID()};
                } else {
                    result = item.getTracks();
                }
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }

            return result;
        }


        @Override
        protected void onPostExecute(int[] tracks) {
            Context context = App.get();
            if (mException != null) {
                Toast.makeText(context, context.getString(R.string.add_remove_error_title), Toast.LENGTH_LONG).show();
            } else {
                removeTracksFromLibrary(tracks);
                BaseFragment fragment = baseFragmentWeakReference.get();
                if (fragment != null) {
                    fragment.reloadData();
                }
            }
        }
    }


    /**
     * Works out what to play off the UI thread: an Artist is replaced by its first album when it
     * has one. On failure, nothing plays.
     */
    private class LoadAndPlayCategoryItem extends AsyncTask<CategoryItem, Void, CategoryItem> {
        private WeakReference<BaseFragment> baseFragmentWeakReference;
        private Exception mException;


        public LoadAndPlayCategoryItem(BaseFragment fragment) {
            baseFragmentWeakReference = new WeakReference<>(fragment);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected CategoryItem doInBackground(CategoryItem... categoryItems) {
            CategoryItem item = null;
            try {
                item = categoryItems[0];
                if (item instanceof Artist) {
                    int[] categoryIDs = item.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
                    if (categoryIDs.length >= 1) {
                        item = item.getCategoryItem(categoryIDs[0],
                                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
                    }
                }
                // The returned IDs are not used here; the call runs on the background thread
                // before playback starts.
                item.getTracks();
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }

            return item;
        }


        @Override
        protected void onPostExecute(CategoryItem categoryItem) {
            if (mException == null) {
                BaseFragment fragment = baseFragmentWeakReference.get();
                if (fragment != null) {
                    fragment.startPlaybackActivity(categoryItem);
                }
            }
        }
    }


    /**
     * Removes one track from its parent playlist. The progress bar is shown in the constructor, on
     * the calling thread, and hidden in onPostExecute whatever the outcome.
     */
    private class RemoveFromPlaylistTask extends AsyncTask<CategoryItem, Void, CategoryItem> {
        private WeakReference<BaseFragment> baseFragmentWeakReference;
        private CategoryItem item;
        private Exception mException;


        public RemoveFromPlaylistTask(BaseFragment fragment) {
            baseFragmentWeakReference = new WeakReference<>(fragment);
            fragment.setProgressBarVisibility(View.VISIBLE);
        }


        @Override
        protected CategoryItem doInBackground(CategoryItem... categoryItems) {
            CategoryItem playList = null;
            try {
                item = categoryItems[0];
                // The parent is the playlist to edit. It is also returned so onPostExecute can
                // reload that folder.
                playList = item.getParent();
                SpotifyDB.getInstance().removeTrackFromUserLibrary(item.getID(), playList);
            } catch (MediaDBException e) {
                e.printStackTrace();
                mException = e;
            }

            return playList;
        }


        @Override
        protected void onPostExecute(CategoryItem categoryItem) {
            Context context = App.get();
            BaseFragment fragment = baseFragmentWeakReference.get();
            if (fragment != null) fragment.setProgressBarVisibility(View.GONE);
            if (mException != null) {
                Toast.makeText(context, context.getString(R.string.add_remove_error_title), Toast.LENGTH_LONG).show();
            } else {
                if (fragment != null) {
                    // Replaces the fragment's category with a folder fetched again by the
                    // playlist's ID before reloading, so the list reflects the removal.
                    fragment.setCategoryInstance(SpotifyDB.getInstance().getFolder(categoryItem.getID()));
                    fragment.reloadData();
                }

            }
        }
    }

}
