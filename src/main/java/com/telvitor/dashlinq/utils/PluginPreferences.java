/*
 * Each instance stands for one SharedPreferences file. Every getter and setter reopens it through
 * getPrefName, so the file name is recomputed on each call and a setInstanceID change redirects
 * all later reads and writes. Besides typed get and apply helpers, it stores autoplay, playback
 * state, the media position (category, item, path, track, position, flags) and the random stack
 * under fixed keys. Enums are stored as their getValue ints and lists as comma-joined strings.
 * Readers map ints back to enums by scanning values() and return null for unknown or missing
 * entries.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Preferences of one plugin, kept in their own SharedPreferences file. The file is named from the
 * plugin's short name (or "core" for a null plugin), the preferences type and, for the
 * instance-id type, the instance id (an account, user or storage), so each instance keeps its own
 * settings and media state.
 */
public class PluginPreferences {

    /**
     * saveMediaState and the single getters share these keys; changing one makes state that is
     * already saved unreadable.
     */
    private static final String KEY_MEDIA_STATE_ROOT_CATEGORY_TYPE = "media_state_root_category_type";
    private static final String KEY_MEDIA_STATE_CATEGORY_ITEM_TYPE = "media_state_category_item_type";
    private static final String KEY_MEDIA_STATE_CATEGORY_ITEM_ID = "media_state_category_item_id";
    private static final String KEY_MEDIA_STATE_PATH = "media_state_path";
    private static final String KEY_MEDIA_STATE_TRACK_INDEX = "media_state_track_index";
    private static final String KEY_MEDIA_STATE_TRACK_PLAYBACK_POSITION = "media_state_track_playback_position";
    private static final String KEY_MEDIA_STATE_NEED_AUTOPLAY = "media_state_need_autoplay";
    private static final String KEY_MEDIA_STATE_PLAYBACK_FLAGS = "media_state_playback_flags";
    private static final String KEY_MEDIA_STATE_RANDOM_STACK = "media_state_random_stack";
    private static final String KEY_PLAYBACK_STATE = "playback_state";
    private static final String KEY_NEED_AUTOPLAY_ON_START = "need_autoplay_on_start";

    /**
     * One level of the saved media path: the category type and the id of the item in it.
     */
    public static class CategoryItemData {
        public final IMediaDB.CATEGORY_TYPE mType;
        public final int mID;

        public CategoryItemData(IMediaDB.CATEGORY_TYPE type, int id) {
            mType = type;
            mID = id;
        }
    }

    private final String mBaseName;
    private final IPlugin.PLUGIN_PREFERENCES_TYPE mType;
    /**
     * Not final, because setInstanceID can change it after construction.
     */
    private String mInstanceID;

    /**
     * The plugin's global preferences.
     */
    public PluginPreferences(PluginID pluginID) {
        this(pluginID, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    }

    public PluginPreferences(PluginID pluginID, IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        this(pluginID, type, null);
    }

    public PluginPreferences(PluginID pluginID, IPlugin.PLUGIN_PREFERENCES_TYPE type, String instanceID) {
        // For example, a null pluginID makes the global file "plugin_core".
        mBaseName = (pluginID == null ? "core" : pluginID.getName());
        // A null type falls back to global, so the instance id is then ignored in the file name.
        mType = (type == null ? IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL : type);
        mInstanceID = instanceID;
    }

    /**
     * Used only by the instance-id type; a null id is an instance of its own ("no user").
     */
    public void setInstanceID(String instanceID) {
        mInstanceID = instanceID;
    }

    /**
     * The SharedPreferences file name, also given to preference screens that edit this file.
     */
    public String getPrefName() {
        // Trace: base "p", global type gives "plugin_p"; instance type with id "a/b" gives
        // "plugin_p_instance_a_b"; with a null id it gives "plugin_p_instance". Ids that differ
        // only in replaced characters, like "a/b" and "a b", map to the same file.
        StringBuilder name = new StringBuilder("plugin_").append(mBaseName);
        if (mType == IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID) {
            name.append("_instance");
            if (mInstanceID != null) {
                // An instance id may be a path (gmusic's "name/account"), which a file name can't hold.
                name.append('_').append(mInstanceID.replaceAll("[^A-Za-z0-9._@-]", "_"));
            }
        }
        return name.toString();
    }

    public SharedPreferences getSharedPreferences() {
        // The platform caches SharedPreferences per file name, so reopening on every call returns
        // the same object instead of rereading the file.
        return App.get().getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    public String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getSharedPreferences().getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return getSharedPreferences().getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public void applyString(String key, String value) {
        // apply updates memory at once and writes to disk in the background without reporting
        // errors; the commit variants below write synchronously and return whether the write
        // succeeded.
        getEditor().putString(key, value).apply();
    }

    public void applyInt(String key, int value) {
        getEditor().putInt(key, value).apply();
    }

    public void applyLong(String key, long value) {
        getEditor().putLong(key, value).apply();
    }

    public void applyBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).apply();
    }

    public boolean commitInt(String key, int value) {
        return getEditor().putInt(key, value).commit();
    }

    public boolean removeKey(String key) {
        return getEditor().remove(key).commit();
    }

    public void applyRemoveKey(String key) {
        getEditor().remove(key).apply();
    }

    public void applyNeedAutoPlayOnStart(boolean needAutoPlay) {
        applyBoolean(KEY_NEED_AUTOPLAY_ON_START, needAutoPlay);
    }

    public boolean isNeedAutoPlayOnStart() {
        return getBoolean(KEY_NEED_AUTOPLAY_ON_START, false);
    }

    public void savePlaybackState(IMediaControl.MEDIA_PLAYBACK_STATE state) {
        if (state == null) {
            // Removing the key on null makes getPlaybackState return null later instead of an
            // earlier state.
            applyRemoveKey(KEY_PLAYBACK_STATE);
        } else {
            applyInt(KEY_PLAYBACK_STATE, state.getValue());
        }
    }

    /**
     * The playback state savePlaybackState stored, or null when none is stored.
     */
    public IMediaControl.MEDIA_PLAYBACK_STATE getPlaybackState() {
        // A missing key reads as -1; when no state's value matches, the method returns null.
        final int value = getInt(KEY_PLAYBACK_STATE, -1);
        for (IMediaControl.MEDIA_PLAYBACK_STATE state : IMediaControl.MEDIA_PLAYBACK_STATE.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return null;
    }

    /**
     * Saves where playback is: root category, category item and the path to it, track index and
     * position, the autoplay wish and the player mode flags. A state without category or item
     * clears the saved place, so a later restore falls back to the default playlist.
     */
    public void saveMediaState(IMediaControl.MediaState state) {
        // All fields go into one editor applied once at the end, so the in-memory file changes in
        // a single step.
        SharedPreferences.Editor editor = getEditor();
        // The three keys are written or removed together, so the root type, item type and item id
        // always describe the same saved place.
        if (state.mCategory != null && state.mCategoryItem != null) {
            editor.putInt(KEY_MEDIA_STATE_ROOT_CATEGORY_TYPE, state.mCategory.getType().getValue());
            editor.putInt(KEY_MEDIA_STATE_CATEGORY_ITEM_TYPE, state.mCategoryItem.getType().getValue());
            editor.putInt(KEY_MEDIA_STATE_CATEGORY_ITEM_ID, state.mCategoryItem.getID());
        } else {
            editor.remove(KEY_MEDIA_STATE_ROOT_CATEGORY_TYPE);
            editor.remove(KEY_MEDIA_STATE_CATEGORY_ITEM_TYPE);
            editor.remove(KEY_MEDIA_STATE_CATEGORY_ITEM_ID);
        }
        if (state.mPathCategoryItem != null) {
            StringBuilder path = new StringBuilder();
            for (CategoryItem item : state.mPathCategoryItem) {
                if (path.length() > 0) {
                    path.append(',');
                }
                // Each level is encoded as "type:id" and levels are separated by commas. For
                // example, items with type values 2 and 5 and ids 10 and 7 give "2:10,5:7". An
                // empty path list is saved as an empty string, which is not the same as a removed
                // key.
                path.append(item.getType().getValue()).append(':').append(item.getID());
            }
            editor.putString(KEY_MEDIA_STATE_PATH, path.toString());
        } else {
            editor.remove(KEY_MEDIA_STATE_PATH);
        }
        // These four are written on every save, even when the saved place was cleared above.
        editor.putInt(KEY_MEDIA_STATE_TRACK_INDEX, state.mTrackIndex);
        editor.putLong(KEY_MEDIA_STATE_TRACK_PLAYBACK_POSITION, state.mTrackPlaybackPosition);
        editor.putBoolean(KEY_MEDIA_STATE_NEED_AUTOPLAY, state.mNeedAutoplay);
        editor.putInt(KEY_MEDIA_STATE_PLAYBACK_FLAGS, state.mPlayerModeFlags);
        editor.apply();
    }

    public IMediaDB.CATEGORY_TYPE getMediaStateRootCategoryType() {
        // With nothing saved, the default -1 matches no type and the result is null.
        return toCategoryType(getInt(KEY_MEDIA_STATE_ROOT_CATEGORY_TYPE, -1));
    }

    public IMediaDB.CATEGORY_TYPE getMediaStateCategoryItemType() {
        return toCategoryType(getInt(KEY_MEDIA_STATE_CATEGORY_ITEM_TYPE, -1));
    }

    public int getMediaStateCategoryItemID() {
        // 0 is returned when no item id is saved, which cannot be told apart from a saved id of 0.
        return getInt(KEY_MEDIA_STATE_CATEGORY_ITEM_ID, 0);
    }

    /**
     * The saved path from the root category down to the category item, or null when none was
     * saved.
     */
    public List<CategoryItemData> getMediaPath() {
        String saved = getString(KEY_MEDIA_STATE_PATH, null);
        if (saved == null) {
            return null;
        }
        List<CategoryItemData> path = new ArrayList<>();
        // "2:10,5:7" decodes to two levels, (type 2, id 10) and (type 5, id 7). A saved empty
        // string gives an empty list because TextUtils.split returns no parts for it, while a
        // missing key gives null.
        for (String level : TextUtils.split(saved, ",")) {
            String[] parts = level.split(":");
            // A type value that matches no CATEGORY_TYPE gives a level whose mType is null. A
            // level with no ':' or with a non-number throws instead of being skipped.
            path.add(new CategoryItemData(toCategoryType(Integer.parseInt(parts[0])), Integer.parseInt(parts[1])));
        }
        return path;
    }

    public int getMediaStateTrackIndex() {
        return getInt(KEY_MEDIA_STATE_TRACK_INDEX, 0);
    }

    public long getMediaStateTrackPlaybackPosition() {
        return getLong(KEY_MEDIA_STATE_TRACK_PLAYBACK_POSITION, 0);
    }

    public void setMediaStateTrackPlaybackPosition(long position) {
        applyLong(KEY_MEDIA_STATE_TRACK_PLAYBACK_POSITION, position);
    }

    public boolean isMediaStateNeedAutoPlay() {
        return getBoolean(KEY_MEDIA_STATE_NEED_AUTOPLAY, false);
    }

    public int getMediaStatePlaybackFlags() {
        return getInt(KEY_MEDIA_STATE_PLAYBACK_FLAGS, 0);
    }

    public void saveMediaStateRandomStack(Stack<Integer> stack) {
        if (stack == null) {
            applyRemoveKey(KEY_MEDIA_STATE_RANDOM_STACK);
        } else {
            // A Stack iterates from bottom to top, so pushes of 3, 8 and 1 are saved as "3,8,1".
            // An empty stack is saved as an empty string.
            applyString(KEY_MEDIA_STATE_RANDOM_STACK, TextUtils.join(",", stack));
        }
    }

    /**
     * The saved random stack, bottom first; empty when none was saved.
     */
    public Stack<Integer> getMediaStateRandomStack() {
        Stack<Integer> stack = new Stack<>();
        String saved = getString(KEY_MEDIA_STATE_RANDOM_STACK, null);
        // A missing key and an empty string both give an empty stack. Pushing in saved order
        // rebuilds the same stack, with the last saved index on top.
        if (!TextUtils.isEmpty(saved)) {
            for (String index : saved.split(",")) {
                stack.push(Integer.parseInt(index));
            }
        }
        return stack;
    }

    /**
     * A linear scan over the enum values; an unmatched value, including the -1 defaults, returns
     * null, which callers must handle.
     */
    private static IMediaDB.CATEGORY_TYPE toCategoryType(int value) {
        for (IMediaDB.CATEGORY_TYPE type : IMediaDB.CATEGORY_TYPE.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }
}
