/*
 * Adapts the A2DP sink source to the player plugin contract. Most lifecycle hooks are empty, and
 * shuffle and repeat buttons are hidden. The name and icon come from the Plugin passed to the
 * constructor, while the id is fixed as A2DPSINK. Media database and control come from singletons,
 * and the stream cache is one lazily created static instance shared by all instances. onDetach,
 * also reached through close, tears these down.
 */
package com.telvitor.plugin.a2dpsink;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.a2dpsink.impl.A2DPSinkMediaControl;
import com.telvitor.plugin.a2dpsink.impl.MediaDBInterface;
import com.telvitor.plugin.a2dpsink.impl.StreamCacheImpl;
import com.telvitor.plugin.generic.interfaces.AbsPlayerPlugin;
import com.telvitor.plugin.generic.interfaces.IStreamCache;
import com.telvitor.utils.Logger;

public class PlayerPlugin extends AbsPlayerPlugin {

    public static final String TAG = PlayerPlugin.class.getSimpleName();

    /**
     * Static, so all instances share it; it lives until onDetach shuts it down and clears it.
     */
    private static StreamCacheImpl sStreamCache;
    private Plugin mPlugin;

    public PlayerPlugin(Plugin plugin) {
        mPlugin = plugin;
    }

    /**
     * Runs the same teardown as onDetach.
     */
    public void close() {
        onDetach();
    }

    /**
     * initPlugin, onConnect, onDisconnect and onAttach do nothing; state is fetched from
     * singletons on demand instead.
     */
    @Override
    public void initPlugin(Activity activity) {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onConnect(IMediaControl.IMediaStateChangedCallback callback) {

    }

    @Override
    public void onShuffleButtonUpdate(ImageButton imageButton) {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        imageButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRepeatButtonUpdate(ImageButton imageButton) {
        imageButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public com.telvitor.plugin.Plugin getPluginId() {
        return com.telvitor.plugin.Plugin.A2DPSINK;
    }

    @Override
    public String getName() {
        return mPlugin.getName();
    }

    @Override
    public Bitmap getIcon() {
        // mPlugin.getIcon() is used as a resource id looked up in the application's resources.
        return BitmapFactory.decodeResource(App.get().getResources(), mPlugin.getIcon());
    }

    @Override
    public IMediaDB getMediaDB() {
        return MediaDBInterface.getInstance();
    }

    @Override
    public IMediaControl getMediaControl() {
        A2DPSinkMediaControl result = A2DPSinkMediaControl.getInstance();

        // When no instance exists, a NOT_INITIALIZED exception is created and caught only to log
        // it with a stack trace; the caller still receives null.
        if (result == null) {
            try {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
                result = null;
            }
        }

        return result;
    }

    @Override
    public IStreamCache getStreamCache() {
        // Created on first request and reused until onDetach shuts it down.
        if (sStreamCache == null) {
            sStreamCache = new StreamCacheImpl();
        }

        return sStreamCache;
    }

    @Override
    public void onAttach() {

    }

    @Override
    public void onDetach() {
        // Steps run in order: invalidate control, close the database, shut down the cache. If a
        // step throws MediaDBException, later steps are skipped and the exception is ignored,
        // leaving sStreamCache set.
        try {
            A2DPSinkMediaControl.invalidate();
            MediaDBInterface.close();
            if (sStreamCache != null) {
                sStreamCache.shutdown();
            }
            sStreamCache = null;
        } catch (MediaDBException e) {
        }
    }

    @Override
    public Class<?> getPreferencesActivity() {
        return null;
    }
}
