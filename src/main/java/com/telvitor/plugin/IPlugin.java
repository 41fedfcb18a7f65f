package com.telvitor.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.utils.Size;

import java.util.List;
import java.util.Set;

/**
 * Contract between the core and a plugin. BasePlugin provides the callback, activation and audio
 * focus parts.
 */
public interface IPlugin {

    enum CACHE_STATE {
        CACHE_STATE_DELETE,
        CACHE_STATE_DELETE_FINISH,
        CACHE_STATE_CHANGE_DIRECTORY,
        CACHE_STATE_CHANGE_DIRECTORY_FINISH;
    }

    enum PLUGIN_DEACTIVATE_TYPE {
        PLUGIN_DEACTIVATE_TYPE_IMMEDIATE,
        PLUGIN_DEACTIVATE_TYPE_NORMAL
    }

    /**
     * BasePlugin acts only on MANAGER_EVENT_CAN_REQUEST_FOCUS and ignores the others.
     */
    public enum MANAGER_EVENT {
        MANAGER_EVENT_INTERNET_STATUS_CHANGED,
        MANAGER_EVENT_EXTERNAL_MEDIA,
        MANAGER_EVENT_SYSTEM_PERMISSIONS_CHANGED,
        MANAGER_EVENT_CONTENT_ACTIVITY_ATTACHED,
        MANAGER_EVENT_CONTENT_ACTIVITY_DETACHED,
        MANAGER_EVENT_SCAN_DEFAULT_MEDIADB_RESPONSE,
        MANAGER_EVENT_UI_ONCLICK_ITEM,
        MANAGER_EVENT_CAN_REQUEST_FOCUS,
    }

    /**
     * Capabilities a plugin declares in {@link IPlugin#getCapabilities()}.
     */
    public enum PLUGIN_CAPABILITY {

        /**
         * The plugin uses the default media DB, which it gets from the {@link IPluginArgs}
         * passed to {@link IPlugin#activate2(IPluginArgs, Bundle)}.
         */
        PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB,

        /**
         * This capability presents for that Plugin, which contains
         * {@link IPlugin#getMediaControl()} method, which returns implemented
         * {@link IMediaControl} interface
         */
        PLUGIN_CAPABILITY_CONTROLLABLE,

        /**
         * This capability presents for that Plugin, which may use
         * Intenet in some ways
         */
        PLUGIN_CAPABILITY_USES_INTERNET,

        PLUGIN_CAPABILITY_SYSTEM_PERMISSIONS_CHANGED,

        PLUGIN_CAPABILITY_USES_EXTERNAL_MEDIA,

        PLUGIN_CAPABILITY_USERS,

        PLUGIN_CAPABILITY_COVER_CACHE_DISABLED,

        PLUGIN_CAPABILITY_NOPLAYER_UI,

        PLUGIN_CAPABILITY_PERSONAL_UI,

        PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST,

        PLUGIN_CAPABILITY_ONLY_PLAYER_UI
    }

    public enum PLUGIN_PROPERTY {

        /***
         * Encoding of the strings the plugin stores in the DB.
         *<p>
         * <code>String getProperty(PLUGIN_PROPERTY_STR_DEFAULT_MEDIADB_ENCODING)</code>
         */
        PLUGIN_PROPERTY_STR_DEFAULT_MEDIADB_ENCODING,

        PLUGIN_PROPERTY_STR_LAUNCH_PACKAGE,

        PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK
    }

    /**
     * Use in {@link IPlugin#getPreferences(PLUGIN_PREFERENCES_TYPE)} method to request {@link PluginPreferences}.
     */
    enum PLUGIN_PREFERENCES_TYPE {

        /**
         * This type means global plugin settings.
         */
        PLUGIN_PREFERENCES_TYPE_GLOBAL,

        /**
         * This type means plugin settings that depend on the instance id.
         */
        PLUGIN_PREFERENCES_TYPE_INSTANCE_ID
    }

    /**
     * Sent to the core through IPluginEventCallback.onEvent. PluginManagerHandler carries the
     * value as a Serializable inside a Bundle.
     */
    enum PLUGIN_EVENT {
        PLUGIN_EVENT_ACTIVATE_REQUESTED,
        PLUGIN_EVENT_USER_CHANGED,
        PLUGIN_EVENT_STORAGE_CHANGED,
        PLUGIN_EVENT_READY_STATUS_CHANGED,
        PLUGIN_EVENT_SCAN_DEFAULT_MEDIADB_REQUESTED,
        PLUGIN_EVENT_SYNC_STATUS_CHANGED,
        PLUGIN_EVENT_CACHE_STATUS_CHANGED,
        PLUGIN_EVENT_UPDATE_UI,
        PLUGIN_EVENT_UPDATE_ITEM,
        PLUGIN_EVENT_ERROR_MESSAGE,
        PLUGIN_EVENT_REQUEST_AUDIO_FOCUS,
        PLUGIN_EVENT_CLOSE_AUDIO_FOCUS,

    }

    /**
     * The message constructor is package-private, so subclasses outside this package can only use
     * the no-argument constructor.
     */
    public class PluginException extends Exception {
        PluginException(String message) {
            super(message);
        }

        public PluginException() {
        }
    }

    public class NotInitializedException extends PluginException {
        public NotInitializedException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown by the optional accessors below when a plugin does not provide that part.
     */
    public class NotSupportedException extends PluginException {

        public NotSupportedException() {
            super();
        }

        public NotSupportedException(String detailMessage) {
            super(detailMessage);
        }
    }

    public interface IPluginUser {
        String getID();

        String getName();
    }

    public interface IPluginArgs {
        IMediaDB getMediaDB2();
    }

    public interface IPluginEventCallback {

        /**
         * Sending when plugin wants to ask a core for some actions
         *
         * @param event       event type
         * @param aStatusInfo {@link Bundle} with arguments or <code>null</code> if action does not need args
         */
        void onEvent(PLUGIN_EVENT event, final Bundle aStatusInfo);

        /**
         * Sends when event which sent by method {@link #onEvent(PLUGIN_EVENT, Bundle)} was dispatched
         * and processed by core.
         *
         * @param event       event type
         * @param aStatusInfo {@link Bundle} with arguments or <code>null</code> if action does not need args
         */
        void onEventDispatched(PLUGIN_EVENT event, final Bundle aStatusInfo);
    }


    /**
     * BasePlugin marks the plugin activated here, and deactivate2 clears that flag.
     */
    void activate2(IPluginArgs args, Bundle savedInstanceState);

    /**
     * This is core-plugin interface for bind event handler
     *
     * @param callback callback
     */
    void setEventCallback(IPlugin.IPluginEventCallback callback);

    void deactivate2(PLUGIN_DEACTIVATE_TYPE deactivateType);

    /**
     * BasePlugin drops the event callback here, so no events reach the core afterwards.
     */
    void deinit();

    List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity act);

    String getName();

    String getPackage();

    PluginID getID();

    String getDescription();

    int getIcon();

    /**
     * @return <code>{@link Set} PLUGIN_CAPABILITY</code>
     */
    Set<PLUGIN_CAPABILITY> getCapabilities();

    /**
     * Each of these four accessors may throw NotSupportedException instead of returning an object.
     */
    IPluginUser getUser() throws NotSupportedException;

    IMediaDB getMediaDB() throws NotSupportedException;

    IMediaControl getMediaControl() throws NotSupportedException;

    IStreamCache getStreamCache() throws NotSupportedException;

    void onManagerEvent(MANAGER_EVENT event, Context context, Bundle extras);

    Bitmap renderIcon(Size size);

    /**
     * May throw NotSupportedException for a property the plugin does not provide.
     */
    String getProperty(PLUGIN_PROPERTY property) throws NotSupportedException;

    PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE type);
}
