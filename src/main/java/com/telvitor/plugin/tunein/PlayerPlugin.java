/*
 * Adapts a radio station source to the player's generic plugin contract. Icon and name follow
 * Plugin.getMode(): mode 1 is AM, mode 2 is FM, and any other mode falls back to the wrapped
 * Plugin. Playback control goes to the NetworkMediaControlImpl singleton, and catalogue queries go
 * to MediaDBInterface. One static StreamCacheImpl is shared by all instances: getStreamCache
 * creates it on first use, and onDetach shuts it down and clears it. The shuffle button is reused
 * as a favorite toggle and the repeat button as a record toggle, and the context menu offers
 * favorite and recording actions.
 */
package com.telvitor.plugin.tunein;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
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
import com.telvitor.db.models.Track;
import com.telvitor.plugin.generic.interfaces.AbsPlayerPlugin;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.plugin.tunein.activity.AppPreferences;
import com.telvitor.plugin.tunein.impl.MediaDBInterface;
import com.telvitor.plugin.tunein.impl.NetworkMediaControlImpl;
import com.telvitor.plugin.tunein.impl.RecordTrack;
import com.telvitor.plugin.tunein.impl.Records;
import com.telvitor.plugin.tunein.impl.StationTrack;
import com.telvitor.plugin.tunein.impl.StreamCacheImpl;
import com.telvitor.plugin.tunein.radio.url.TuneinURLStreamHandlerFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerPlugin extends AbsPlayerPlugin
{
    public static final String TAG = PlayerPlugin.class.getSimpleName();
    /**
     * Static, so the one-time factory install in the constructor is skipped by every later
     * instance in the same process.
     */
    private static boolean sIsURLStreamHandlerFactorySet = false;

    /**
     * Both AM and FM bitmaps are decoded once in the constructor, so getIcon returns the same
     * objects for modes 1 and 2.
     */
    private final Bitmap mIconAm;
    private final Bitmap mIconFm;
    private Menu mMenu = null;

    private Plugin mPlugin = null;

    /**
     * Shared across instances and lives until onDetach; a later getStreamCache call after onDetach
     * builds a new one.
     */
    private static StreamCacheImpl sStreamCache = null;

    public PlayerPlugin(Plugin plugin)
    {
        mPlugin = plugin;
        mIconAm = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.plugin_tunein_am);
        mIconFm = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.plugin_tunein_fm);

        // The URL stream handler factory may only be installed once per JVM
        if (!sIsURLStreamHandlerFactorySet) {
            URL.setURLStreamHandlerFactory(new TuneinURLStreamHandlerFactory());
            sIsURLStreamHandlerFactorySet = true;
        }
    }

    /**
     * Closing is the same teardown as detaching: database, media control and stream cache.
     */
    public void close()
    {
        onDetach();
    }

    @Override
    public Bitmap getIcon()
    {
        if (Plugin.getMode() == 1) {
            return mIconAm;
        } else if (Plugin.getMode() == 2) {
            return mIconFm;
        }

        // Unlike the AM and FM icons, this fallback bitmap is decoded again on every call.
        return BitmapFactory.decodeResource(App.get().getResources(), mPlugin.getIcon());
    }

    @Override
    public void initPlugin(Activity activity)
    {
    }

    @Override
    public void onAttach()
    {
    }

    @Override
    public void onDetach()
    {
        // A failure to close the database is only printed, so teardown still goes on to invalidate
        // media control and shut down the cache.
        try {
            MediaDBInterface.close();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        NetworkMediaControlImpl.invalidate();

        if (sStreamCache != null) {
            sStreamCache.shutdown();
        }
        // Clearing the reference after shutdown stops getStreamCache from handing out a cache that
        // has already been shut down.
        sStreamCache = null;
    }

    @Override
    public void onConnect(IMediaControl.IMediaStateChangedCallback callback)
    {
        NetworkMediaControlImpl.getInstance().onConnect(callback);
        // mConnected is set only after the singleton has taken the callback.
        mConnected = true;
    }

    @Override
    public void onDisconnect()
    {
        // The flag is cleared before the singleton is told to disconnect, which is the reverse of
        // onConnect.
        mConnected = false;
        NetworkMediaControlImpl.getInstance().onDisconnect();
    }

    @Override
    public IMediaControl getMediaControl()
    {
        IMediaControl iMediaControl = NetworkMediaControlImpl.getInstance();
        if (iMediaControl == null) {
            try {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
            } catch (MediaDBException ignored) {
            }
        }

        // Returns the singleton as is, so the result is null when no instance exists.
        return iMediaControl;
    }

    @Override
    public IMediaDB getMediaDB()
    {
        return MediaDBInterface.getInstance();
    }

    @Override
    public String getName()
    {
        if (Plugin.getMode() == 1) {
            return "AM Radio";
        } else if (Plugin.getMode() == 2) {
            return "FM Radio";
        }

        return mPlugin.getName();
    }

    @Override
    public Class<?> getPreferencesActivity()
    {
        return AppPreferences.class;
    }

    @Override
    public com.telvitor.plugin.Plugin getPluginId()
    {
        return com.telvitor.plugin.Plugin.TUNEIN;
    }

    @Override
    public List<CustomMenuActivity.MENU_ITEM> getItemsForType(IMediaDB.CATEGORY_TYPE type, CategoryItem item,
                                                              CategoryItem parent, boolean contextMenu)
    {
        // PLAY always comes first, and the list is copied into an ArrayList so entries can be
        // appended below.
        List<CustomMenuActivity.MENU_ITEM> res =
                new ArrayList<CustomMenuActivity.MENU_ITEM>(Arrays.asList(
                        CustomMenuActivity.MENU_ITEM.PLAY
                ));

        // Only track items gain extra entries, and all other categories get PLAY alone. A station
        // track gets DELETE_FROM_FAVORITES if the favorites lookup finds its id and
        // ADD_TO_FAVORITES otherwise. A recorded track gets DELETE. If the lookup throws, only
        // PLAY remains.
        switch (item.getType()) {
            case CATEGORY_TYPE_TRACK:
                if (item instanceof StationTrack) {
                    try {
                        if (TuneinMediaDB.getInstance().getFavorite(item.getID()) != null) {
                            res.add(CustomMenuActivity.MENU_ITEM.DELETE_FROM_FAVORITES);
                        } else {
                            res.add(CustomMenuActivity.MENU_ITEM.ADD_TO_FAVORITES);
                        }
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                } else if (item instanceof RecordTrack) {
                    res.add(CustomMenuActivity.MENU_ITEM.DELETE);
                }
                break;
            default:
                break;
        }

        return res;
    }

    @Override
    public void onContextMenuItemClick(BaseFragment fragment, CustomMenuActivity.MENU_ITEM item, CategoryItem categoryItem)
    {
        switch (item) {
            case ADD_TO_FAVORITES:
                // Favorite actions apply only to station tracks; for any other item type the click
                // is ignored.
                if (categoryItem instanceof StationTrack) {
                    TuneinMediaDB.getInstance().addFavorite(categoryItem.getID());
                }
                break;

            case DELETE_FROM_FAVORITES:
                if (categoryItem instanceof StationTrack) {
                    TuneinMediaDB.getInstance().deleteFavorite(categoryItem.getID());
                }
                break;

            case DELETE:
                if (categoryItem instanceof RecordTrack) {
                    IMediaControl.MediaState state = getMediaControl().getMediaState();
                    // A recording whose id matches the current media-state track is not deleted; a
                    // toast is shown instead. A null state or null track lets the delete go ahead.
                    if (state != null && state.track != null && state.track.getID() == categoryItem.getID()) {
                        Toast.makeText(App.get(), TuneinUtils.getString(R.string.tunein_error_unable_to_delete_playing_track), Toast.LENGTH_SHORT).show();
                    } else {
                        Records.delete(categoryItem.getID());
                    }
                }
                break;

            default:
                // Menu items this plugin does not handle, PLAY among them, go to the base class.
                super.onContextMenuItemClick(fragment, item, categoryItem);
                break;
        }
    }

    @Override
    public IStreamCache getStreamCache()
    {
        // Created lazily on first request, so the cache exists only once some caller has asked for
        // it.
        if (sStreamCache == null) {
            sStreamCache = new StreamCacheImpl();
        }
        return sStreamCache;
    }

    @Override
    public void onShuffleButtonUpdate(ImageButton btn)
    {
        // The shuffle button is shown with a favorite icon. It is hidden while a recording plays.
        // For a station, or for no track, it is visible and selected only when the favorites
        // lookup finds the current track id. A null track or a failed lookup leaves it unselected.
        btn.setImageDrawable(ContextCompat.getDrawable(App.get(), R.drawable.ic_button_favorite));
        IMediaControl.MediaState state = getMediaControl().getMediaState();
        Track track = state.track;

        if (track instanceof RecordTrack) {
            btn.setVisibility(View.INVISIBLE);
        } else {
            btn.setVisibility(View.VISIBLE);

            Track favTrack = null;
            if (track != null) {
                try {
                    favTrack = TuneinMediaDB.getInstance().getFavorite(track.getID());
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }
            if (favTrack != null) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }
    }

    @Override
    public void onShuffleButtonClick(ImageButton btn)
    {
        IMediaControl.MediaState state = getMediaControl().getMediaState();
        Track track = state.track;

        // With no current track there is nothing to add to or remove from favorites.
        if (track == null) {
            return;
        }

        Track favTrack = null;
        try {
            favTrack = TuneinMediaDB.getInstance().getFavorite(track.getID());
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        // A failed lookup also leaves favTrack null, so the click then adds the track as a
        // favorite and selects the button.
        if (favTrack == null) {
            TuneinMediaDB.getInstance().addFavorite(track.getID());
            btn.setSelected(true);
        } else {
            TuneinMediaDB.getInstance().deleteFavorite(track.getID());
            btn.setSelected(false);
        }
    }

    @Override
    public void onRepeatButtonUpdate(ImageButton btn)
    {
        // The repeat button is shown with a record icon and is hidden while a recording plays.
        // Otherwise it is selected when the stream cache reports an active recording, and an
        // IOException from that check counts as not recording.
        btn.setImageDrawable(ContextCompat.getDrawable(App.get(), R.drawable.ic_button_record));

        IMediaControl.MediaState state = getMediaControl().getMediaState();
        Track track = state.track;

        if (track instanceof RecordTrack) {
            btn.setVisibility(View.INVISIBLE);
        } else {
            btn.setVisibility(View.VISIBLE);
            IStreamCache cache = getStreamCache();

            boolean isRecording = false;
            try {
                isRecording = cache.isRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (isRecording) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }
    }

    @Override
    public void onRepeatButtonClick(ImageButton btn)
    {
        IStreamCache cache = getStreamCache();

        try {
            // The value returned by record() is used as the new recording state: true selects the
            // button and false clears it. On IOException the selection is left unchanged and the
            // error is logged.
            if (cache.record()) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            TuneinLogger.e(TAG, "Unable to finish recording: " + e.toString());
        }
    }
}
