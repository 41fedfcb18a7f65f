/*
 * Gives player plugins shared UI behaviour: navigation drawer entries and their handling, the
 * context menu for playlists and songs with its actions, and shuffle and repeat buttons.
 * Subclasses supply the plugin id, media control, media database, stream cache and preferences
 * activity. Menu actions mostly start activities or post EventBusManager messages. Deletions edit
 * MediaDB directly, call sync, then notify the affected category. Shuffle and repeat take their
 * state from the media control's current player mode flags and send toggle events back through it.
 */
package com.telvitor.plugin.generic.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ImageButton;

import com.telvitor.config.Config;
import com.telvitor.connect.ProtocolHelper;
import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.R;
import com.telvitor.core.media.db.models.PlaylistImpl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.activity.RenamePlaylist;
import com.telvitor.core.player.ui.activity.SplashActivity;
import com.telvitor.core.player.ui.dialogs.CustomMenuActivity;
import com.telvitor.core.player.ui.fragment.BaseFragment;
import com.telvitor.core.player.utils.ActivityUtils;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.IPlayerPlugin;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.generic.ui.dialogs.PopUpActivity;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * When implementing IPlayerPlugin for the particular plugin you can simply extend this class and implements
 * all the rest of methods required by IPlayerPlugin with some specific logic required by your plugin.
 * At the base class in the method onContextMenuItemClick(BaseFragment view, CustomMenuActivity.MENU_ITEM menuItem, CategoryItem categoryItem) all
 * menu items with the generic logic implemented, you don't need to change it, for unrecognized menu items the method simply do nothing.
 */
public abstract class AbsPlayerPlugin implements IPlayerPlugin {
    public static final String MEDIA_RESCAN_KEY = "media_rescan";

    public static final String TAG = AbsPlayerPlugin.class.getSimpleName();
    /**
     * Application context taken from App at construction, not the calling activity.
     */
    protected Context mContext = null;
    /**
     * Returned by isConnected; the base class itself only ever sets it to false.
     */
    protected boolean mConnected = false;
    protected boolean mIsInitMediaDB = false;
    protected PluginPreferences mPluginPreferences = null;

    public AbsPlayerPlugin() {
        mContext = App.get().getApplicationContext();
        mConnected = false;
        // getPluginId is abstract and runs here before the subclass's own field initialisers and
        // constructor body, so an implementation must return the id without relying on subclass
        // fields.
        mPluginPreferences = new PluginPreferences(getPluginId());
    }

    @Override
    public abstract Plugin getPluginId();

    @Override
    public abstract IMediaControl getMediaControl();

    @Override
    public abstract IMediaDB getMediaDB();

    @Override
    public abstract IStreamCache getStreamCache();

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public abstract void onConnect(IMediaControl.IMediaStateChangedCallback mediaStateCallback);

    @Override
    public abstract void onDisconnect();

    public Context getContext() {
        return mContext;
    }

    @Override
    public PluginPreferences getPreferences() {
        return mPluginPreferences;
    }

    public abstract Class<?> getPreferencesActivity();

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        List<NavigationDrawerView.DRAWER_ITEM> listItem = new ArrayList<NavigationDrawerView.DRAWER_ITEM>();

        listItem.addAll(getBaseDrawerItems());
        return listItem;
    }

    /**
     * On VLine builds, app settings is left out for TUNEIN, SPOTIFY and A2DPSINK, and about is
     * never added; other builds get both. Exit to launcher is always last. For example, VLine with
     * SPOTIFY yields only EXIT, while a non-VLine build yields SETTINGS, ABOUT, EXIT.
     */
    public List<NavigationDrawerView.DRAWER_ITEM> getBaseDrawerItems() {
        List<NavigationDrawerView.DRAWER_ITEM> listItem = new ArrayList<NavigationDrawerView.DRAWER_ITEM>();
        if (Config.isVLine()) {
            if (getPluginId() != Plugin.TUNEIN && getPluginId() != Plugin.SPOTIFY && getPluginId() != Plugin.A2DPSINK) {
                listItem.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
            }
        } else
            listItem.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);

        if (!Config.isVLine()) {
            listItem.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_ABOUT);
        }
        listItem.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_EXIT_INTO_LAUNCHER);
        return listItem;
    }

    @Override
    public boolean onClickDrawerItem(Activity activity, NavigationDrawerView.DRAWER_ITEM menuItem) {
        // Returns true when the item was handled; a null activity or an item not listed below
        // returns false.
        boolean mark = false;
        if (activity == null)
            return mark;

        switch (menuItem) {
            case OPTIONS_APP_SETTINGS:
                Intent intent = new Intent(activity, getPreferencesActivity());
                activity.startActivity(intent);
                mark = true;
                break;
            case OPTIONS_ABOUT:
                // Only LOCAL, GMUSIC, TUNEIN and SPOTIFY have about text. For any other plugin
                // idAbout stays -1, and the dialog still opens, with an empty message.
                int idAbout = -1;
                switch (getPluginId()) {
                    case LOCAL:
                        idAbout = R.string.about_local;
                        break;
                    case GMUSIC:
                        idAbout = R.string.about_gmusic;
                        break;
                    case TUNEIN:
                        idAbout = R.string.about_web_radio;
                        break;
                    case SPOTIFY:
                        idAbout = R.string.about_spotify;
                        break;
                }
                String message = "";
                // Android resource ids are positive, so this test tells a matched string apart
                // from the -1 default.
                if (idAbout > 0)
                    message = activity.getString(idAbout) + "\n\n" + activity.getString(R.string.copyright);

                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.about))
                        .setMessage(message)
                        .show();
                mark = true;
                break;
            case OPTIONS_EXIT_INTO_LAUNCHER:
                SplashActivity.startLauncher(activity);
                activity.finish();
                mark = true;
                break;
        }
        return mark;
    }

    @Override
    public List<CustomMenuActivity.MENU_ITEM> getItemsForType(IMediaDB.CATEGORY_TYPE category, CategoryItem categoryItem, CategoryItem parentCategoryItem, boolean ignoreJumpToSubCategories) {

        // Every menu starts with PLAY and ADD_TO_PLAYLIST. Arrays.asList returns a fixed-size
        // list, so it is copied into an ArrayList before the adds below.
        List<CustomMenuActivity.MENU_ITEM> menuListItems = new ArrayList<>(Arrays.asList(CustomMenuActivity.MENU_ITEM.PLAY, CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST));
        switch (category) {
            case CATEGORY_TYPE_PLAYLISTS:
                menuListItems.add(CustomMenuActivity.MENU_ITEM.PLAY_FROM_BEGINNING);
                menuListItems.add(CustomMenuActivity.MENU_ITEM.PLAY_FROM_LAST_POSITION);
                // In this branch categoryItem is cast to Playlist. Only a playlist whose URL is
                // null or empty gets DELETE and RENAME; one with a URL gets neither.
                String url = ((Playlist) categoryItem).getURL();
                if (url == null || url.equals("")) {
                    menuListItems.add(CustomMenuActivity.MENU_ITEM.DELETE);
                    menuListItems.add(CustomMenuActivity.MENU_ITEM.RENAME);
                }
                break;
            case CATEGORY_TYPE_SONGS:
                // When ignoreJumpToSubCategories is set, the album and artist jumps are dropped
                // but the folder jump is kept.
                if (!ignoreJumpToSubCategories) {
                    menuListItems.add(CustomMenuActivity.MENU_ITEM.JUMP_TO_ALBUM);
                    menuListItems.add(CustomMenuActivity.MENU_ITEM.JUMP_TO_ARTIST);
                }
                menuListItems.add(CustomMenuActivity.MENU_ITEM.JUMP_TO_FOLDER);
                // DELETE is offered for a song only when its parent is a user playlist; the parent
                // is cast to PlaylistImpl to check isUserPlaylist. Example: a song under a user
                // playlist, with ignore false, yields PLAY, ADD_TO_PLAYLIST, JUMP_TO_ALBUM,
                // JUMP_TO_ARTIST, JUMP_TO_FOLDER and DELETE. UPDATE_COVER_ART follows if the
                // item's type qualifies.
                if (parentCategoryItem != null && parentCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS && ((PlaylistImpl) parentCategoryItem).isUserPlaylist()) {
                    menuListItems.add(CustomMenuActivity.MENU_ITEM.DELETE);
                }
                break;
        }

        // The cover-art entry depends on the item's own type, not on the category argument, so
        // albums, songs and tracks get it in whatever list they appear.
        if (categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS || categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS || categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK) {
            menuListItems.add(CustomMenuActivity.MENU_ITEM.UPDATE_COVER_ART);
        }

        return menuListItems;
    }

    @Override
    public void onContextMenuItemClick(BaseFragment view, CustomMenuActivity.MENU_ITEM menuItem, CategoryItem categoryItem) {
        switch (menuItem) {
            case PLAY:
                view.startPlaybackActivity(categoryItem);
                break;

            case ADD_TO_PLAYLIST:
                PopUpActivity.startPopUpActivity(view.getActivity(), categoryItem);

                break;

            case PLAY_FROM_BEGINNING:
                // Stores a null position for this playlist id before starting the activity; that
                // is the only difference from PLAY_FROM_LAST_POSITION.
                mPluginPreferences.saveTrackPositionByPl(categoryItem.getID(), null);
                ActivityUtils.startActivity(view.getActivity(), categoryItem, true);
                break;
            case PLAY_FROM_LAST_POSITION:
                ActivityUtils.startActivity(view.getActivity(), categoryItem, true);
                break;

            case JUMP_TO_ALBUM:
                // Jump actions do not navigate directly. They post a GoOnFragment message naming
                // the target category and the clicked item.
                EventBusManager.postMessageByBus(new EventBusManager.GoOnFragment(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, categoryItem));
                break;

            case JUMP_TO_ARTIST:
                EventBusManager.postMessageByBus(new EventBusManager.GoOnFragment(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, categoryItem));
                break;

            case JUMP_TO_FOLDER:
                EventBusManager.postMessageByBus(new EventBusManager.GoOnFragment(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, categoryItem));
                break;

            case RENAME:
                RenamePlaylist.startActivity(view.getActivity(), (Playlist) categoryItem);
                break;

            case UPDATE_COVER_ART:
                if (Logger.DEBUG) {
                    Logger.i(categoryItem.toString());
                }
                EventBusManager.postMessageByBus(new EventBusManager.UpdateCover(categoryItem));
                break;

            case DELETE:
                // A playlist item is removed from MediaDB. A track is removed from the playlist
                // the fragment is showing, taken from view.getCategoryInstance(). Any other
                // combination does nothing.
                if (categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                    deletePlaylist((Playlist) categoryItem);
                } else if (view.getCategoryInstance().getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                        && categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK) {
                    deleteTrackWithPlaylist((Track) categoryItem, (Playlist) view.getCategoryInstance());
                }
                break;
        }
    }

    /**
     * Removes the playlist, syncs MediaDB, then notifies the playlists category. If a step throws
     * MediaDBException, the later steps, including the notification, are skipped and the error is
     * logged.
     */
    private void deletePlaylist(Playlist playlist) {
        try {
            MediaDB.getInstance().removeCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlist.getID());
            MediaDB.getInstance().sync();
            EventBusManager.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    private void deleteTrackWithPlaylist(Track track, Playlist playlistCategory) {
        try {
            // Removes every occurrence of the track id, duplicates included: tracks [4, 7, 4, 9]
            // minus 4 become [7, 9]. The playlist object is updated, MediaDB is synced, and then
            // the SONGS category is notified.
            int[] ii = playlistCategory.getTracks();
            List<Integer> listNew = new ArrayList<>();
            for (int i : ii) {
                if (i != track.getID()) {
                    listNew.add(i);
                }
            }
            playlistCategory.setTracks(Utils.listIntToArray(listNew));
            MediaDB.getInstance().sync();
            EventBusManager.notifyCategoryUpdated(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onShuffleButtonUpdate(ImageButton button) {
        // The selected state mirrors the random bit of the mode flags as read at this refresh.
        button.setImageDrawable(ContextCompat.getDrawable(App.get(), R.drawable.ic_button_shuffle));
        button.setSelected(ProtocolHelper.isRandom(getModeFlags()));
    }

    @Override
    public void onShuffleButtonClick(ImageButton button) {
        // Sends the opposite of the current random state: 0 when it is on, 1 when it is off. The
        // button itself changes only when onShuffleButtonUpdate runs again.
        getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_RANDOM, ProtocolHelper.isRandom(getModeFlags()) ? 0 : 1);
    }

    @Override
    public void onRepeatButtonUpdate(ImageButton button) {
        button.setImageDrawable(ContextCompat.getDrawable(App.get(), R.drawable.ic_button_repeat));
        button.setSelected(ProtocolHelper.isRepeat(getModeFlags()));
    }

    @Override
    public void onRepeatButtonClick(ImageButton button) {
        // Same toggle as shuffle, using the repeat bit of the mode flags.
        getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_REPEAT, ProtocolHelper.isRepeat(getModeFlags()) ? 0 : 1);
    }

    /**
     * Read from the media control's current state on each call; nothing is cached in this class.
     */
    private int getModeFlags() {
        return getMediaControl().getMediaState().playerModeFlags;
    }

}
