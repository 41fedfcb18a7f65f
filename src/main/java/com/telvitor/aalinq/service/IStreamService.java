/*
 * Declares the stream service's contract in three groups. The first covers callback registration
 * and the events and media-state changes sent to IStreamServiceCallback. The second covers queries
 * for the current plugin, media control, media database, menus and preferences. The third is the
 * UI_EVENT entry points through the onUIEvent overloads. Accessors for parts that may not be set
 * up yet declare NotInitializedException.
 */
package com.telvitor.aalinq.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.telvitor.dashlinq.routes.RouteManager;
import com.telvitor.dashlinq.ui.dialogs.CustomMenuActivity;
import com.telvitor.dashlinq.ui.fragment.BaseFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginManager;

import java.util.List;

/**
 * What the UI, the plugins and the board link ask of the stream service.
 */
public interface IStreamService {

    /**
     * The base checked exception of the service; NotInitializedException extends it, so catching
     * this type also handles the not-set-up case.
     */
    class StreamServiceException extends Exception {
        public StreamServiceException() {
        }

        public StreamServiceException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown while the service (or the part asked for) is not set up yet.
     */
    class NotInitializedException extends StreamServiceException {
        public NotInitializedException() {
        }

        public NotInitializedException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Events the service sends to its callbacks.
     */
    enum SERVICE_EVENT {
        SERVICE_EVENT_PLUGIN_STATE_ACTIVATE,
        SERVICE_EVENT_PLUGIN_STATE_DEACTIVATE,
        SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED,
        SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED,
        SERVICE_EVENT_PLUGIN_STATE_ACCOUNT_CHANGED,
        SERVICE_EVENT_PLUGIN_CACHE_STATUS_CHANGED,
        SERVICE_EVENT_UPDATE_UI,
        SERVICE_EVENT_UPDATE_ITEM,
        SERVICE_EVENT_ERROR_MESSAGE,
        SERVICE_EVENT_EXTERNAL_MEDIA_MOUNT,
        SERVICE_EVENT_EXTERNAL_MEDIA_UN_MOUNT,
        SERVICE_EVENT_ROUTE_MANAGER_ROUTE_CHANGED,
        SERVICE_EVENT_INTERNET_STATUS_CHANGED,
        SERVICE_EVENT_SCREEN_ON,
        SERVICE_EVENT_SCREEN_OFF,
        SERVICE_EVENT_REQUEST_PERMISSIONS,
        SERVICE_EVENT_TEMPORARY_CONTROL_GRANTED
    }

    /**
     * Events the UI sends to the service through onUIEvent.
     */
    enum UI_EVENT {
        UI_EVENT_ONCLICK_ITEM,
        UI_EVENT_SYSTEM_PERMISSIONS_CHANGED,
        UI_EVENT_UPDATE_EQUALIZER,
        UI_EVENT_TTS_STARTED,
        UI_EVENT_TTS_FINISHED,
        UI_EVENT_TTS_CANCEL,
        UI_EVENT_TTS_SET_TRACK,
        UI_EVENT_REQUEST_TEMPORARY_CONTROL,
        UI_EVENT_REQUEST_RESTORE_CONTROL,
        UI_EVENT_REQUEST_PERMISSIONS,
        UI_EVENT_MEDIA_STATE_CHANGED,
        UI_EVENT_CONTENT_ACTIVITY_ATTACHED,
        UI_EVENT_CONTENT_ACTIVITY_DETACHED
    }

    /**
     * Additional player buttons; the player view shows them in this order.
     */
    enum UI_BUTTON {
        UI_BUTTON_REWIND,
        UI_BUTTON_REPLAY,
        UI_BUTTON_REPEAT,
        UI_BUTTON_RANDOM,
        UI_BUTTON_FAVORITE,
        UI_BUTTON_RECORD,
        UI_BUTTON_LIKE,
        UI_BUTTON_DISLIKE,
        UI_BUTTON_HDMI,
        UI_BUTTON_CAMERA,
        UI_BUTTON_AV1;

        /**
         * The value is the ordinal, so inserting or moving a constant shifts the value of every
         * constant after it.
         */
        public int getValue() {
            return ordinal();
        }
    }

    interface IStreamServiceCallback {
        void onEvent(SERVICE_EVENT event, Bundle bundle);

        /**
         * Media-state changes arrive here with their origin and the new MediaState, separately
         * from the Bundle-based onEvent.
         */
        void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState state);
    }

    void addCallback(IStreamServiceCallback callback);

    void removeCallback(IStreamServiceCallback callback);

    Bitmap getCurrentPluginIconBitmap();

    int getCurrentPluginIconRes();

    String getCurrentPluginName();

    String getCurrentPluginPkg();

    IMediaControl getMediaControl();

    /**
     * getMediaDB, getPluginManager and getRouteManager declare NotInitializedException, so each
     * call needs its own handling.
     */
    IMediaDB getMediaDB() throws NotInitializedException;

    /**
     * Declares the broader StreamServiceException, which also covers NotInitializedException.
     */
    List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) throws StreamServiceException;

    List<CustomMenuActivity.MENU_ITEM> getItemsForType(IMediaDB.CATEGORY_TYPE type, CategoryItem item, CategoryItem parentItem, boolean isJumpOnlyFolder);

    /**
     * Declares MediaDBException from the media database rather than a service exception.
     */
    boolean onContextMenuItemClick(BaseFragment fragment, CustomMenuActivity.MENU_ITEM menuItem, Category category, CategoryItem item) throws MediaDBException;

    Intent getIntentByCurrentPlugin(Context context, String plugin);

    /**
     * Two overloads: one selects the preferences by PLUGIN_PREFERENCES_TYPE, and the other takes
     * no type.
     */
    PluginPreferences getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type);

    PluginPreferences getPluginPreferences();

    boolean isHWConnection();

    boolean isHasPluginOnlyPlayerUi(String packageName);

    boolean isInternetAvailable();

    boolean isUsbStreamingDisabled();

    PluginManager getPluginManager() throws NotInitializedException;

    /**
     * Returns the concrete RouteManager type rather than IRouteManager.
     */
    RouteManager getRouteManager() throws NotInitializedException;

    /**
     * The only onUIEvent overload that declares a checked exception. The other two take Object
     * arguments, so the compiler cannot check the types passed to them.
     */
    void onUIEvent(UI_EVENT event, Context context, Bundle params) throws StreamServiceException;

    void onUIEvent(UI_EVENT uiEvent, Object plugin, Object mediaDb, Bundle extras);

    void onUIEvent(UI_EVENT uiEvent, Object o, Bundle extras);

}
