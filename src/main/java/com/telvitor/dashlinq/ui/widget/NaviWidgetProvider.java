/*
 * Drives a home-screen widget with a single navigation button. The enabled flag and the navigation
 * app's package arrive in a NAVIGATION_ENABLED broadcast, are stored in static fields, and then
 * every widget of this provider is redrawn. A tap sends a broadcast back to this provider. That
 * broadcast then launches the chosen app when navigation is enabled, and otherwise the default
 * navigation app from NavigationUtil. onEnabled and onStart connect the notification service when
 * this package holds notification-listener access, then ask for the navigation state with a
 * REQUEST_NAVIGATION_STATE broadcast.
 */
package com.telvitor.dashlinq.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.notificationservice.NotificationService;
import com.telvitor.notificationservice.NotificationServiceCtrl;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.utils.Logger;
import com.telvitor.vline.navbar.NavigationBar;

public class NaviWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "NaviWidget";
    private static final String ON_CLICK_INTENT = "com.telvitor.dashlinq.NaviWidget.CLICK";
    /**
     * Shared by all provider instances; on connection it asks for the navigation state so the
     * widget can be redrawn with current data.
     */
    private static NotificationServiceCtrl.OnConnectListener mNotifListener = new NotificationServiceCtrl.OnConnectListener() {
        @Override
        public void onConnect(NotificationService service) {
            App.get().sendBroadcast(new Intent("com.telvitor.dashlinq.REQUEST_NAVIGATION_STATE"));
        }

        @Override
        public void onDisconnect() {
        }
    };
    // Static: the system makes a new provider instance for each broadcast, so the click comes to
    // another instance than the NAVIGATION_ENABLED state did.
    private static String appPkg;
    /**
     * False until the first NAVIGATION_ENABLED broadcast, so until then the widget shows and
     * launches the default navigation app.
     */
    private static boolean isEnabled;

    private Intent initNaviButton(Context context) {
        // Returns null when the package has no launchable activity or no default app is found;
        // processOnClick then does nothing. NEW_TASK is required because the activity is started
        // from a receiver context rather than from an activity.
        Intent naviIntentParams = isEnabled ? context.getPackageManager().getLaunchIntentForPackage(appPkg) : NavigationUtil.getIntentForStartDefaultApp(context);
        if (naviIntentParams != null)
            naviIntentParams.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return naviIntentParams;
    }

    private static boolean isNotificationListenerPermission() {
        // The setting lists the enabled listener components, and a substring match on the package
        // name accepts any listener in this package.
        String listeners = Settings.Secure.getString(App.get().getContentResolver(), "enabled_notification_listeners");
        String myNotificationService = App.get().getPackageName();
        return (listeners != null && listeners.contains(myNotificationService));
    }

    public static void onStart() {
        // Without listener access nothing is connected and no state is requested, so the widget
        // keeps its last stored state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isNotificationListenerPermission()) {
            if (Logger.DEBUG)
                Logger.v(TAG, "Navi: connect service");
            NotificationServiceCtrl ctrl = NotificationServiceCtrl.get();
            ctrl.addConnectObserver(mNotifListener);
            // A non-null result sends the state request at once; otherwise the request waits for
            // the listener's onConnect.
            if (ctrl.connectNotificationService() != null)
                App.get().sendBroadcast(new Intent("com.telvitor.dashlinq.REQUEST_NAVIGATION_STATE"));
        }
    }

    private void onUpdate(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Broadcasts handled here carry no widget ids, so every id bound to this provider class is
        // looked up and redrawn.
        onUpdate(context, widgetManager, widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName())));
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_navi_layout);
        // The enabled state shows the app's own icon, and the disabled state shows the default
        // navigation app's icon.
        Drawable d = isEnabled ? ContextCompat.getDrawable(context, R.drawable.navi_icon1) : NavigationUtil.getDefaultNavigationIcon(context);
        views.setImageViewBitmap(R.id.navi_icon, NavigationUtil.drawableToBitmap(d));

        // The action and request code are the same for each widget, so all widget instances share
        // one click PendingIntent that comes back to onReceive.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ON_CLICK_INTENT), 0);
        views.setOnClickPendingIntent(R.id.navi_widget_layout, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        if (Logger.DEBUG)
            Logger.d(TAG, "Navi: update widgetId= " + appWidgetId + " NaviEnable= " + isEnabled + " NaviApp= " + appPkg);
    }

    @Override
    public void onDisabled(Context context) {
        if (Logger.DEBUG)
            Logger.v(TAG, "Navi: onDisabled");
        NotificationServiceCtrl ctrl = NotificationServiceCtrl.get();
        // Called when the last widget of this provider is removed, so the service connection made
        // in onStart is dropped.
        ctrl.safelyDisconnectTheService();
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (Logger.DEBUG)
            Logger.v(TAG, "Navi: onEnabled");
        onStart();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or an empty action goes to the base class with a null intent, so none of
        // the cases below runs.
        if (intent == null) {
            super.onReceive(context, null);
        } else {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                super.onReceive(context, null);
            else {
                if (Logger.DEBUG)
                    Logger.d(TAG, "Navi: action= " + action);
                switch (action) {
                    case "com.telvitor.dashlinq.NAVIGATION_ENABLED":
                        // A missing extra gives false and a null package. The values are kept only
                        // in static fields, so a new process starts disabled until the next
                        // broadcast.
                        isEnabled = intent.getBooleanExtra("enabled", false);
                        appPkg = intent.getStringExtra("navigation.app.pkg");
                        if (Logger.DEBUG)
                            Logger.d(TAG, "Navi: isEnabled= " + isEnabled + " appPkg= " + appPkg);
                        onUpdate(context);
                        break;
                    case "dashlinq.action.UPDATE_NAVIGATION_WIDGET":
                        onUpdate(context);
                        break;
                    case ON_CLICK_INTENT:
                        processOnClick(context, intent);
                        break;
                    default:
                        super.onReceive(context, intent);
                        break;
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds)
            updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    public void processOnClick(Context context, Intent intent) {
        // The action is checked again so a direct call with any other intent does nothing.
        if (ON_CLICK_INTENT.equals(intent.getAction())) {
            Intent naviIntent = initNaviButton(context);
            if (naviIntent != null) {
                // When Config.isVLine() holds, the navigation bar is set up with the target
                // package and intent before the launch.
                if (Config.isVLine())
                    NavigationBar.setup(context, 1, naviIntent.getPackage(), naviIntent);
                context.startActivity(naviIntent);
            }
        }
    }
}
