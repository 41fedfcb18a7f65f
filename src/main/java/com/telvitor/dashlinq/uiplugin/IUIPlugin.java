/*
 * Defines the contract between a UI plugin and the manager that owns it. The manager calls init
 * with an event callback before using the plugin, and calls deinit at teardown. Events travel both
 * ways as an enum value with an optional Bundle. UIMANAGER_EVENT values go from the manager into
 * the plugin, and UIPLUGIN_EVENT values come back through the callback.
 */
package com.telvitor.dashlinq.uiplugin;

import android.content.Context;
import android.os.Bundle;

import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;

public interface IUIPlugin extends IUIPluginInfo {

    enum UIMANAGER_EVENT {
        TEMPORARY_CONTROL_GRANTED,
        PERMISSION_CHANGED,
        UI_DATA_CHANGED
    }

    enum UIPLUGIN_EVENT {
        REQUEST_TEMPORARY_CONTROL, /* Request media control */
        REQUEST_RESTORE, /* Restore permanent control from temporary control */
        MEDIA_STATE_CHANGED, /* Send media state */
        REQUEST_PERMISSIONS /* Request permissions */
    }

    /**
     * Bundle keys used in REQUEST_PERMISSIONS data. EXTRA_PERMISSIONS also carries the changed
     * permissions in PERMISSION_CHANGED events.
     */
    String EXTRA_PERMISSIONS = "extra_permissions";
    String EXTRA_NOTIFICATION_PERMISSION = "extra_notification_permission";

    interface IUIPluginEventCallback {
        void onEvent(final UIPLUGIN_EVENT event, final Bundle eventData);
    }

    void init(final Context context, final IUIPluginEventCallback callback);

    void deinit(final Context context);

    IMediaDB getMediaDb();

    IMediaControl getMediaControl();

    void activate();

    void deactivate();

    void onEvent(final UIMANAGER_EVENT event, final Bundle eventData);

}
