/*
 * Connects the gmusic source to the player through the AbsPlayerPlugin hooks: drawer entries,
 * context-menu items, icon, name and preferences screen. It also hands out the singleton media DB
 * and media control, plus a stream cache created on first use. The account-switch and sync drawer
 * actions, and initPlugin, all open AuthGMusicActivity, told apart by the intent action. onConnect
 * and onDisconnect forward to the media control singleton and toggle mConnected. onDetach, also
 * reached through close, invalidates the control, then syncs and closes the DB.
 */
package com.telvitor.plugin.gmusic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.media.db.CategoryInstanceUtils;
import com.telvitor.core.media.db.models.PlaylistImpl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.dialogs.CustomMenuActivity;
import com.telvitor.core.player.ui.fragment.BaseFragment;
import com.telvitor.core.player.utils.FileUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Playlist;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.plugin.generic.interfaces.AbsPlayerPlugin;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.plugin.gmusic.impl.MediaControlGMusicImpl;
import com.telvitor.plugin.gmusic.impl.MediaDBInterface;
import com.telvitor.plugin.gmusic.impl.StreamCacheImpl;
import com.telvitor.plugin.gmusic.ui.activity.AppPreferences;
import com.telvitor.plugin.gmusic.ui.activity.AuthGMusicActivity;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerPlugin extends AbsPlayerPlugin {
    /**
     * Static, so every instance shares it, and each new PlayerPlugin overwrites it.
     */
    private static Plugin mPlugin;
    /**
     * Created by the first getStreamCache call and reused afterwards; onDetach does not clear it.
     */
    private static StreamCacheImpl sStreamCache;
    public static final String TAG = PlayerPlugin.class.getSimpleName();

    public PlayerPlugin(Plugin plugin) {
        mPlugin = plugin;
    }

    public void close() {
        onDetach();
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        List<NavigationDrawerView.DRAWER_ITEM> items = new ArrayList<>();

        // Account and sync entries appear only in the main activity, and the account switch only
        // when more than one account exists: 2 accounts give both entries, 1 gives only sync. The
        // base items are always appended after them.
        if (App.get().getAppUIModule().getMainActivityClass().isInstance(activity)) {
            if (AuthGMusicActivity.getCountGoogleAccount() > 1) {
                items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_GOOGLE_ACCOUNTS);
            }

            items.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_GOOGLE_SYNC);
        }

        //Add default items
        items.addAll(getBaseDrawerItems());

        return items;
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(App.get().getResources(), mPlugin.getIcon());
    }

    @Override
    public List<CustomMenuActivity.MENU_ITEM> getItemsForType(IMediaDB.CATEGORY_TYPE type, final CategoryItem categoryItem, final CategoryItem parentCategoryItem, boolean showIfPlayingFromCategory) {
        // Every type starts with PLAY and ADD_TO_PLAYLIST; the list is copied into an ArrayList
        // because Arrays.asList is fixed-size and can't take the adds below.
        List<CustomMenuActivity.MENU_ITEM> menuItems = new ArrayList<>(Arrays.asList(
                CustomMenuActivity.MENU_ITEM.PLAY,
                CustomMenuActivity.MENU_ITEM.ADD_TO_PLAYLIST));
        switch (type) {
            case CATEGORY_TYPE_PLAYLISTS:
                menuItems.add(CustomMenuActivity.MENU_ITEM.PLAY_FROM_BEGINNING);
                menuItems.add(CustomMenuActivity.MENU_ITEM.PLAY_FROM_LAST_POSITION);
                // Delete and rename are offered only for playlists whose URL is null or empty;
                // this casts categoryItem to Playlist whenever the type is playlists.
                if (((Playlist) categoryItem).getURL() == null || ((Playlist) categoryItem).getURL().equals("")) {
                    menuItems.add(CustomMenuActivity.MENU_ITEM.DELETE);
                    menuItems.add(CustomMenuActivity.MENU_ITEM.RENAME);
                }
                break;
            case CATEGORY_TYPE_SONGS:
                // The jump entries are hidden when showIfPlayingFromCategory is true.
                if (!showIfPlayingFromCategory) {
                    menuItems.add(CustomMenuActivity.MENU_ITEM.JUMP_TO_ALBUM);
                    menuItems.add(CustomMenuActivity.MENU_ITEM.JUMP_TO_ARTIST);
                }
                // A song gets DELETE only when its parent is a user playlist; the &&
                // short-circuits, so the cast runs only when the parent has the playlists type.
                if (parentCategoryItem != null
                        && parentCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS
                        && ((PlaylistImpl) parentCategoryItem).isUserPlaylist()) {
                    menuItems.add(CustomMenuActivity.MENU_ITEM.DELETE);
                }
                break;
        }
        // This checks categoryItem's own type, not the type argument used by the switch.
        if (categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS
                || categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS
                || categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK
                ) {
            menuItems.add(CustomMenuActivity.MENU_ITEM.UPDATE_COVER_ART);
        }

        // UNPIN_LOCAL_TRACK is offered only for items CategoryInstanceUtils reports as loaded;
        // onContextMenuItemClick handles it.
        if (CategoryInstanceUtils.isLoaded(categoryItem)) {
            menuItems.add(CustomMenuActivity.MENU_ITEM.UNPIN_LOCAL_TRACK);
        }

        return menuItems;
    }

    @Override
    public IMediaControl getMediaControl() {
        MediaControlGMusicImpl mediaControl = MediaControlGMusicImpl.getInstance();
        // When no singleton exists, a not-initialized MediaDBException is logged and null is
        // returned, so callers must handle null.
        if (mediaControl == null) {
            try {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
                mediaControl = null;
            }
        }
        return mediaControl;
    }

    @Override
    public IMediaDB getMediaDB() {
        // The inherited mIsInitMediaDB flag is set on the first call.
        if (!mIsInitMediaDB) {
            mIsInitMediaDB = true;
            MediaDBInterface.getInstance();
        }
        return MediaDBInterface.getInstance();
    }

    @Override
    public String getName() {
        return mPlugin.getName();
    }

    @Override
    public com.telvitor.plugin.Plugin getPluginId() {
        return com.telvitor.plugin.Plugin.GMUSIC;
    }

    @Override
    public Class<?> getPreferencesActivity() {
        return AppPreferences.class;
    }

    @Override
    public IStreamCache getStreamCache() {
        if (sStreamCache == null) {
            sStreamCache = new StreamCacheImpl();
        }
        return sStreamCache;
    }

    @Override
    public void initPlugin(final Activity activity) {
        // With no action set, AuthGMusicActivity runs its default flow.
        Intent authActivity = new Intent(activity, AuthGMusicActivity.class);
        activity.startActivity(authActivity);
    }

    @Override
    public void onAttach() {

    }

    @Override
    public boolean onClickDrawerItem(Activity activity, NavigationDrawerView.DRAWER_ITEM item) {
        // The base class handles shared items first, and plugin items are checked only when it
        // declines.
        if (super.onClickDrawerItem(activity, item)) {
            return true;
        }
        // A null activity can't start intents, so the item is reported as unhandled.
        if (activity == null) {
            return false;
        }
        switch (item) {
            case OPTIONS_GOOGLE_ACCOUNTS:
                Intent authIntent = new Intent(activity, AuthGMusicActivity.class);
                authIntent.setAction("switch_account");
                activity.startActivity(authIntent);
                break;
            case OPTIONS_GOOGLE_SYNC:
                activity.startActivity(
                        new Intent(activity, AuthGMusicActivity.class)
                                .setAction("sync_google")
                );
                break;
            default:
                // Returning false tells the caller that this item was not handled here.
                return false;
        }
        return true;
    }

    @Override
    public void onConnect(IMediaControl.IMediaStateChangedCallback callback) {
        MediaControlGMusicImpl.getInstance().onConnect(callback);
        mConnected = true;
    }

    @Override
    public void onContextMenuItemClick(BaseFragment fragment, CustomMenuActivity.MENU_ITEM item, CategoryItem categoryItem) {
        switch (item) {
            case UNPIN_LOCAL_TRACK:
                // UNPIN_LOCAL_TRACK deletes the local files for the item's tracks; every other
                // item goes to the base class.
                FileUtils.deleteTracksFileByCategory(categoryItem);
                break;
            default:
                super.onContextMenuItemClick(fragment, item, categoryItem);
                break;
        }
    }

    @Override
    public void onDetach() {
        // Order: invalidate the control, sync the DB, then close it. A MediaDBException skips the
        // remaining steps and is swallowed, so detach never throws it.
        try {
            MediaControlGMusicImpl.invalidate();
            MediaDBInterface.getInstance().sync();
            MediaDBInterface.close();
        } catch (MediaDBException ignored) {
        }
    }

    @Override
    public void onDisconnect() {
        // The flag is cleared before the disconnect is forwarded.
        mConnected = false;
        MediaControlGMusicImpl.getInstance().onDisconnect();
    }
}
