/*
 * Defines the contract each player plugin implements: lifecycle hooks for attaching, detaching,
 * connecting and disconnecting, UI hooks for the shuffle and repeat buttons, drawer entries and
 * context menus, and accessors for its media database, media control, stream cache and
 * preferences. Hosts work with plugins only through these methods, so a plugin's media source and
 * UI behaviour stay behind this interface.
 */
package com.telvitor.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageButton;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.ui.dialogs.CustomMenuActivity;
import com.telvitor.core.player.ui.fragment.BaseFragment;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.plugin.generic.interfaces.IStreamCache;

import java.util.List;

public interface IPlayerPlugin {

    void onAttach();

    void onDetach();

    /**
     * The a2dpsink implementation in this document ignores the callback it is given.
     */
    void onConnect(IMediaControl.IMediaStateChangedCallback callback);

    void onDisconnect();

    boolean isConnected();

    void initPlugin(Activity activity);

    /**
     * Click and update hooks receive the button itself so a plugin can change its look or
     * visibility; the a2dpsink plugin hides both buttons.
     */
    void onShuffleButtonClick(ImageButton imageButton);

    void onShuffleButtonUpdate(ImageButton imageButton);

    void onRepeatButtonClick(ImageButton imageButton);

    void onRepeatButtonUpdate(ImageButton imageButton);

    Plugin getPluginId();

    String getName();

    Bitmap getIcon();

    IMediaDB getMediaDB();

    IMediaControl getMediaControl();

    IStreamCache getStreamCache();

    List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity);

    boolean onClickDrawerItem(Activity activity, NavigationDrawerView.DRAWER_ITEM drawerItem);

    /**
     * Returns the menu entries for an item of the given category type, given both its parent and
     * the current item.
     */
    List<CustomMenuActivity.MENU_ITEM> getItemsForType(IMediaDB.CATEGORY_TYPE type, CategoryItem parent, CategoryItem current, boolean fullTracksUri);

    void onContextMenuItemClick(BaseFragment fragment, CustomMenuActivity.MENU_ITEM item, CategoryItem itemInfo);

    /**
     * Return plugin preference
     */
    PluginPreferences getPreferences();
}
