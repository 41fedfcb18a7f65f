/*
 * Keeps separate plugin settings for USB and internal storage by prefixing every key with usb_ or
 * local_, chosen from MediaStorage on each call. Getters and setters wrap SharedPreferences, and
 * the put methods commit synchronously, except putIntAndApply. On top of that it stores the
 * current playlist id and, both per playlist and for the playing list, a track index and position.
 */
package com.telvitor.plugin.local.impl;

import android.content.SharedPreferences;
import android.util.Log;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.MediaStorage;
import com.telvitor.plugin.Plugin;

public class LocalPluginPreferences extends PluginPreferences {
    private static final String PREFIX_USB = "usb_";
    private static final String PREFIX_LOCAL = "local_";

    public static final String TAG = "LocalPluginPreferences";
    public static final String IS_SCANNED_KEY = "isScanned";

    public LocalPluginPreferences(Plugin plugin) {
        super(plugin);
    }

    /**
     * Evaluated on every access, so a storage switch between a write and a read sends the read to
     * the other prefix. For example, isScanned becomes usb_isScanned or local_isScanned.
     */
    private static String getPrefix() {
        return MediaStorage.get().isUsbStorage() ? PREFIX_USB : PREFIX_LOCAL;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(getPrefix() + key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return mPreferences.getLong(getPrefix() + key, defValue);
    }

    @Override
    public int getInt(String key, int defValue) {
        return mPreferences.getInt(getPrefix() + key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return mPreferences.getString(getPrefix() + key, defValue);
    }

    @Override
    public boolean putLong(String key, long defValue) {
        // The defValue argument is the value written. commit blocks and returns whether the write
        // reached storage.
        return getEditor().putLong(getPrefix() + key, defValue).commit();
    }

    @Override
    public boolean putInt(String key, int defValue) {
        return getEditor().putInt(getPrefix() + key, defValue).commit();
    }

    @Override
    public void putIntAndApply(String key, int defValue) {
        // apply writes asynchronously and reports no result.
        getEditor().putInt(getPrefix() + key, defValue).apply();
    }

    @Override
    public boolean putBoolean(String key, boolean defValue) {
        return getEditor().putBoolean(getPrefix() + key, defValue).commit();
    }

    @Override
    public boolean putString(String key, String defValue) {
        return getEditor().putString(getPrefix() + key, defValue).commit();
    }

    @Override
    public int getCurrentPlaylist() {
        int value = getInt("current_playlist", 0);
        Log.d(TAG, "getCurrentPlaylist(): " + getPrefix() + " PlayList=" + value);
        return value;
    }

    @Override
    public boolean saveCurrentPlaylist(int id) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Writes the prefixed current_playlist key directly, the same key getCurrentPlaylist reads
        // through getInt.
        editor.putInt(getPrefix() + "current_playlist", id);
        Log.d(TAG, "saveCurrentPlaylist(): " + getPrefix() + " playlistId=" + id);
        return editor.commit();
    }

    @Override
    public boolean saveTrackPositionByPl(int idPl, IMediaControl.MediaState mediaState) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // A null state stores index 0 and position 0.
        final int trackIndex = mediaState != null ? mediaState.trackIndex : 0;
        final long position = mediaState != null ? mediaState.position : 0;
        editor.putInt(getPrefix() + "track_index_pl_" + idPl, trackIndex);
        // Written as tack_pos_pl_, the spelling getTrackPositionByPl reads, so both must change
        // together.
        editor.putLong(getPrefix() + "tack_pos_pl_" + idPl, position);
        Log.d(TAG, "saveTrackPositionByPl( "
                + "PlayList=" + idPl + " ): "
                + getPrefix()
                + " TrackIndex=" + trackIndex
                + "; Position=" + position);
        return editor.commit();
    }

    @Override
    public int getTrackIndexByPlNow() {
        int value = getInt("track_index_pl_now_", 0);
        Log.d(TAG, "getTrackIndexByPlNow(): " + getPrefix() + " TrackIndex=" + value);
        return value;
    }

    @Override
    public long getTrackPositionByPlNow() {
        long value = getLong("tack_pos_pl_now_", 0);
        Log.d(TAG, "getTrackPositionByPlNow(): " + getPrefix() + " Position=" + value);
        return value;
    }

    @Override
    public void saveTrackPosition(IMediaControl.MediaState mediaState) {
        // save current track index and current track position
        SharedPreferences.Editor editor = mPreferences.edit();

        // The now_ keys hold the playing list's index and position. mediaState must be non-null
        // here, unlike in saveTrackPositionByPl.
        editor.putInt(getPrefix() + "track_index_pl_now_", mediaState.trackIndex);
        editor.putLong(getPrefix() + "tack_pos_pl_now_", mediaState.position);

        editor.apply();
        Log.d(TAG, "saveTrackPosition(): "
                + getPrefix()
                + " TrackIndex=" + mediaState.trackIndex
                + "; Position=" + mediaState.position);

        // save the track position for playlist
        CategoryItem categoryInstance = mediaState.categoryInstance;
        // Only playlist categories with a nonzero id also get a per-playlist copy; id 7 on USB
        // writes usb_track_index_pl_7. categoryInstance must be non-null.
        if ((categoryInstance.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                && (categoryInstance.getID() != 0)) {
            // store position of selected play list
            saveTrackPositionByPl(categoryInstance.getID(), mediaState);
        }
    }

    @Override
    public int getTrackIndexByPl(int idPl) {
        // -1 marks a playlist with no saved index, unlike the 0 default used for the playing list.
        int value = getInt("track_index_pl_" + idPl, -1);
        Log.d(TAG, "getTrackIndexByPl( PlayList=" + idPl + " ): " + getPrefix() + " TrackIndex=" + value);
        return value;
    }

    @Override
    public long getTrackPositionByPl(int idPl) {
        long value = getLong("tack_pos_pl_" + idPl, 0);
        Log.d(TAG, "getTrackPositionByPl( PlayList=" + idPl + " ): " + getPrefix() + " Position=" + value);
        return value;
    }
}
