/*
 * Holds the one player plugin the app is currently using and forwards player, menu, drawer and
 * button calls to it. setPlugin resolves a package name through the app's plugin manager, takes
 * the plugin's IPlayerPlugin interface, detaches the old player, attaches the new one, keeps an
 * existing connection alive across the swap and saves the choice. initCurrentPlugin restores that
 * saved choice on start and falls back to the local plugin. All reads and writes of the two plugin
 * fields go through mLock, so a forwarded call never runs while the plugin is being swapped.
 */
package com.telvitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageButton;

import com.telvitor.connect.AALinQConnect;
import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.activity.SplashActivity;
import com.telvitor.core.player.ui.dialogs.CustomMenuActivity;
import com.telvitor.core.player.ui.fragment.BaseFragment;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.cache.BuildCache;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.plugin.IPlayerPlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.utils.Logger;

import java.util.List;

public class PlayerManager {

    /**
     * Package used by initCurrentPlugin when the saved package cannot be set.
     */
    private static final String DEFAULT_PLUGIN = Plugin.LOCAL.getPackage();
    private static final String TAG = PlayerManager.class.getSimpleName();

    /**
     * Guards both plugin fields. Java monitors are reentrant, so setPlugin can call
     * unsetCurrentPlugin while already holding it.
     */
    final private Object mLock = new Object();

    private Context mContext;

    /**
     * Set together with mCurrentPlayerPlugin in setPlugin. This one supplies the package name used
     * for the "already set" checks, while the other is the player interface obtained from it.
     */
    private IPlugin mCurrentPlugin;
    private IPlayerPlugin mCurrentPlayerPlugin;

    private PlayerManager(@NonNull Context context) {
        mContext = context;
    }

    @NonNull
    public static PlayerManager create(@NonNull Context context) {
        return new PlayerManager(context);
    }

    @Nullable
    private IPlugin getPlugin() {
        synchronized (mLock) {
            return mCurrentPlugin;
        }
    }

    /**
     * Detaches the current player but leaves both fields assigned. In setPlugin they are
     * overwritten right after this call.
     */
    private void unsetCurrentPlugin() {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                mCurrentPlayerPlugin.onDetach();
            }
        }
    }

    public void close() {
        unsetCurrentPlugin();
    }

    /**
     * Reads the connection state before refreshing the AALinQConnect singleton, then reconnects
     * the same player with that singleton as its state callback. With no player set, nothing
     * happens and the singleton is not refreshed.
     */
    public void fixCurrentPlugin() {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                boolean isConnected = mCurrentPlayerPlugin.isConnected();
                AALinQConnect.getInstance().updateSingleton();
                if (isConnected) {
                    mCurrentPlayerPlugin.onConnect(AALinQConnect.getInstance());
                }
            }
        }
    }

    /**
     * This getter and the ones after it forward to the current player under the lock and return
     * null when no player plugin has been set.
     */
    @Nullable
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        synchronized (mLock) {
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.getDrawerItem(activity) : null;
        }
    }

    @Nullable
    public Bitmap getIcon() {
        synchronized (mLock) {
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.getIcon() : null;
        }
    }

    @Nullable
    public List<CustomMenuActivity.MENU_ITEM> getItemsForType(@NonNull IMediaDB.CATEGORY_TYPE type, @Nullable CategoryItem item, @Nullable CategoryItem parentCategory, boolean isContextMenu) {
        synchronized (mLock) {
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.getItemsForType(type, item, parentCategory, isContextMenu) : null;
        }
    }

    @Nullable
    public IMediaControl getMediaControl() {
        synchronized (mLock) {
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.getMediaControl() : null;
        }
    }

    @Nullable
    public IMediaDB getMediaDB() {
        synchronized (mLock) {
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.getMediaDB() : null;
        }
    }

    @Nullable
    public String getName() {
        synchronized (mLock) {
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.getName() : null;
        }
    }

    @Nullable
    public Plugin getPluginId() {
        synchronized (mLock) {
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.getPluginId() : null;
        }
    }

    @Nullable
    public PluginPreferences getPreferences() {
        synchronized (mLock) {
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.getPreferences() : null;
        }
    }

    @Nullable
    public IStreamCache getStreamCache() {
        synchronized (mLock) {
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.getStreamCache() : null;
        }
    }

    /**
     * If a plugin is already set, this only logs. Otherwise it tries the saved package. If the
     * saved package is empty, unknown or lacks the player interface, setPlugin returns false and
     * the local plugin is tried instead. The result of that second attempt is not checked.
     */
    public void initCurrentPlugin() {
        synchronized (mLock) {
            String packageCurrentPlugin = PluginPreferences.getPkgCurrentPlugin();

            if (mCurrentPlugin != null) {
                Logger.e(TAG, String.format("Unable to set current plugin %s, current plugin already set to %s...", packageCurrentPlugin, mCurrentPlugin.getPackage()));
            } else if (!setPlugin(packageCurrentPlugin)) {
                Logger.e(TAG, String.format("Unable to set current plugin %s, setting default %s...", packageCurrentPlugin, DEFAULT_PLUGIN));
                setPlugin(DEFAULT_PLUGIN);
            }
        }
    }

    public void initPlugin(Activity activity) {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                mCurrentPlayerPlugin.initPlugin(activity);
            }
        }
    }

    public boolean isConnected() {
        synchronized (mLock) {
            // Returns false both when no plugin is set and when the plugin reports it is not
            // connected.
            return mCurrentPlayerPlugin != null && mCurrentPlayerPlugin.isConnected();
        }
    }

    public boolean onClickDrawerItem(@NonNull Activity activity, @NonNull NavigationDrawerView.DRAWER_ITEM item) {
        synchronized (mLock) {
            // Returns false when no plugin is set, which callers cannot tell apart from the plugin
            // declining the click.
            return (mCurrentPlayerPlugin != null) ? mCurrentPlayerPlugin.onClickDrawerItem(activity, item) : false;
        }
    }

    public void onConnect(@NonNull IMediaControl.IMediaStateChangedCallback callback) {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                mCurrentPlayerPlugin.onConnect(callback);
            }
        }
    }

    public void onContextMenuItemClick(BaseFragment fragment, @NonNull CustomMenuActivity.MENU_ITEM item, @Nullable CategoryItem categoryItem) {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                mCurrentPlayerPlugin.onContextMenuItemClick(fragment, item, categoryItem);
            }
        }
    }

    public void onDisconnect() {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                mCurrentPlayerPlugin.onDisconnect();
            }
        }
    }

    public void onRepeatButtonClick(ImageButton imageButton) {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                mCurrentPlayerPlugin.onRepeatButtonClick(imageButton);
            }
        }
    }

    public void onRepeatButtonUpdate(ImageButton imageButton) {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                mCurrentPlayerPlugin.onRepeatButtonUpdate(imageButton);
            }
        }
    }

    public void onShuffleButtonClick(ImageButton imageButton) {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                mCurrentPlayerPlugin.onShuffleButtonClick(imageButton);
            }
        }
    }

    public void onShuffleButtonUpdate(ImageButton imageButton) {
        synchronized (mLock) {
            if (mCurrentPlayerPlugin != null) {
                mCurrentPlayerPlugin.onShuffleButtonUpdate(imageButton);
            }
        }
    }

    /**
     * Reads the same extra key that startPlayer writes, so the activity started there can pass the
     * chosen package back in. An intent without the extra returns false without touching the
     * current plugin.
     */
    public boolean setPlugin(@NonNull Intent intent) {
        if (intent.hasExtra("EXTRA_PLUGIN_PACKAGE")) {
            return setPlugin(intent.getStringExtra("EXTRA_PLUGIN_PACKAGE"));
        }
        return false;
    }

    /**
     * Returns true only when a new player was attached. An empty name, the package already in use,
     * an unknown package, a missing interface or a failed cast all return false, and in every one
     * of those cases the current plugin stays unchanged.
     */
    public boolean setPlugin(@Nullable String playerPluginPackage) {
        synchronized (mLock) {
            if (TextUtils.isEmpty(playerPluginPackage)) {
                Logger.e(TAG, "Unable to set player plugin %s, playerPluginPackage is empty");
            } else if (mCurrentPlugin != null && TextUtils.equals(playerPluginPackage, mCurrentPlugin.getPackage())) {
                Logger.w(TAG, String.format("Player plugin %s is already set", playerPluginPackage));
            } else {
                App.get();
                IPlugin plugin = App.getPluginManager().getPlugin(playerPluginPackage);
                if (plugin != null) {
                    // The player API is looked up by interface name, so the returned object is
                    // cast below rather than typed.
                    Object anInterface = plugin.getInterface("com.telvitor.interface.IPlayerPlugin");
                    if (anInterface != null) {
                        IPlayerPlugin playerPlugin = null;
                        try {
                            playerPlugin = (IPlayerPlugin) anInterface;
                        } catch (ClassCastException e) {
                            Logger.e(TAG, String.format("Unable to set player plugin %s, error getting IPlayerPlugin interface", playerPluginPackage));
                            return false;
                        }

                        // Build-cache tasks are cancelled before the swap so they do not keep
                        // running against the outgoing plugin.
                        BuildCache.cancelTasks();

                        // The old player's connection state is captured before it is detached.
                        // Afterwards it can no longer be asked.
                        boolean isConnected = false;
                        if (mCurrentPlayerPlugin != null) {
                            isConnected = mCurrentPlayerPlugin.isConnected();
                        }
                        unsetCurrentPlugin();
                        // The new player is attached before it becomes current. Any forwarded call
                        // that arrives while this runs waits on mLock.
                        playerPlugin.onAttach();

                        mCurrentPlugin = plugin;
                        mCurrentPlayerPlugin = playerPlugin;

                        // The singleton is refreshed after the fields change and before the
                        // reconnect below, which passes the refreshed instance as the callback.
                        AALinQConnect.getInstance().updateSingleton();

                        if (isConnected) {
                            mCurrentPlayerPlugin.onConnect(AALinQConnect.getInstance());
                        }

                        // The package is persisted only on success, so initCurrentPlugin restores
                        // the last plugin that actually attached.
                        PluginPreferences.savePkgCurrentPlugin(playerPluginPackage);
                        EventBusManager.postMessageByBus(new EventBusManager.AppEvent(EventBusManager.EventType.PLAYER_PLUGIN_CHANGED));
                        Logger.m(TAG, "New player plugin is set: " + playerPluginPackage);
                        return true;
                    } else {
                        Logger.e(TAG, String.format("Unable to set player plugin %s, plugin does not provide IPlayerPlugin interface", playerPluginPackage));
                    }
                } else {
                    Logger.e(TAG, String.format("Unable to set player plugin %s, plugin not found", playerPluginPackage));
                }
            }
            return false;
        }
    }

    /**
     * Does not switch plugins itself. It restarts through SplashActivity with the package in
     * EXTRA_PLUGIN_PACKAGE and the source "switch_plugin". The launch context is App.get() rather
     * than an Activity, which is why FLAG_ACTIVITY_NEW_TASK is set.
     */
    public void startPlayer(@NonNull String pluginPackage) {
        Intent newIntent = new Intent(App.get(), SplashActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("source", "switch_plugin");
        newIntent.putExtra("EXTRA_PLUGIN_PACKAGE", pluginPackage);
        App.get().startActivity(newIntent);
    }
}
