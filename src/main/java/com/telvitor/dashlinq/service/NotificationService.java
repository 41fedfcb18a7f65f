/*
 * Watches posted and removed notifications from two map apps and broadcasts whether navigation is
 * active, along with the navigation app's package. It also answers on-demand state requests, which
 * arrive through a receiver registered for the service's lifetime. notificationModel holds the
 * last reported navigation package, so repeated posts from the same app send a single broadcast.
 * RemoteController client callbacks are forwarded to an external listener, which a bound client
 * reaches through RCBinder. The nested helper moves NotificationModel data through Intent extras
 * and default shared preferences.
 */
package com.telvitor.dashlinq.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RemoteController;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.telvitor.utils.Logger;

import java.io.Serializable;

/**
 * NotificationServiceCtrl only binds this service when SDK_INT is 19 or higher, which matches this
 * annotation.
 */
@TargetApi(19)
public class NotificationService
        extends NotificationListenerService
        implements RemoteController.OnClientUpdateListener {
    public static final String TAG = NotificationService.class.getSimpleName();

    public static final String NAVIGATION_EVENT = "com.telvitor.dashlinq.NAVIGATION_EVENT";
    public static final String NAVIGATION_TYPE_KEY = "type";

    /**
     * getNotificationType returns one of these; only NAVIGATION_TYPE leads to any broadcast in
     * this class.
     */
    public static final int NOT_SUPPORTED_TYPE = -1;
    public static final int NAVIGATION_TYPE = 1;
    public static final int MESSAGE_TYPE = 2;

    /**
     * Compared against StatusBarNotification.getPackageName(); the Google Maps package appears as
     * a string literal instead of a constant.
     */
    public static final String APP_WHATS_PKG = "com.whatsapp";
    public static final String APP_TELEGRAM_PKG = "org.telegram.messenger";
    public static final String APP_HERE_MAPS_PKG = "com.here.app.maps";


    /**
     * Receives every RemoteController callback this service gets; while it is null those callbacks
     * are dropped.
     */
    private RemoteController.OnClientUpdateListener mExternalClientUpdateListener;
    /**
     * Handed out by onBind only for the controller's bind action.
     */
    private IBinder mBinder = new RCBinder();
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private NavigationStatusRequestReceiver mNavigationStatusRequestReceiver;

    /**
     * Holds the last navigation state: empty title, message and icon plus the navigation package,
     * or the default empty model when navigation is off.
     */
    private NotificationModel notificationModel = new NotificationModel();


    // ###########################################################
    //                         MESSAGE TYPE
    // ###########################################################

    private int getNotificationType(String pkgName) {
        // Any package not listed below, for example a browser, stays NOT_SUPPORTED_TYPE.
        int type = NOT_SUPPORTED_TYPE;

        // A switch on a null String throws NullPointerException; both callers check
        // TextUtils.isEmpty first. Example: "com.whatsapp" gives MESSAGE_TYPE (2).
        switch (pkgName) {
            case "com.google.android.apps.maps":
                type = NAVIGATION_TYPE;
                break;
            case APP_HERE_MAPS_PKG:
                type = NAVIGATION_TYPE;
                break;
            case APP_WHATS_PKG:
                type = MESSAGE_TYPE;
                break;
            case APP_TELEGRAM_PKG:
                type = MESSAGE_TYPE;
                break;
        }

        return type;
    }

    /**
     * A null model means navigation off: "enabled" is false and "navigation.app.pkg" is "". With a
     * model, "enabled" is true and the package comes from the model.
     */
    private void sendNavigationActionBroadcast(NotificationModel notification) {
        Intent ev = new Intent("com.telvitor.dashlinq.NAVIGATION_ENABLED");
        ev.putExtra("enabled", notification != null);
        ev.putExtra("navigation.app.pkg", notification != null ? notification.getPackageApp() : "");
        sendBroadcast(ev);
    }


    // ###########################################################
    //                           EVENTS
    // ###########################################################

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Only the controller's own action gets RCBinder. Any other intent, including the system's
        // listener binding, gets the base class binder, which notification delivery depends on.
        if (action != null && action.equals(NotificationServiceCtrl.SERVICE_BIND_INTENT)) {
            return mBinder;
        } else {
            return super.onBind(intent);
        }
    }

    /**
     * This and the four callbacks after it pass their arguments unchanged to
     * mExternalClientUpdateListener.
     */
    @Override
    public void onClientChange(boolean b) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientChange(b);
        }
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientMetadataUpdate(metadataEditor);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int i) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientPlaybackStateUpdate(i);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int i, long l, long l1, float v) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientPlaybackStateUpdate(i, l, l1, v);
        }
    }

    @Override
    public void onClientTransportControlUpdate(int i) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientTransportControlUpdate(i);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be paired with unregisterReceiver in onDestroy; unregistering a receiver that was
        // never registered throws.
        mNavigationStatusRequestReceiver = new NavigationStatusRequestReceiver();
        IntentFilter requestNavigationIntentFilter = new IntentFilter();
        requestNavigationIntentFilter.addAction("com.telvitor.dashlinq.REQUEST_NAVIGATION_STATE");
        registerReceiver(mNavigationStatusRequestReceiver, requestNavigationIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mNavigationStatusRequestReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String appPackage = sbn.getPackageName();
        Bundle extras = null;
        // If reading extras fails, the error is logged, extras stays null and the notification is
        // ignored.
        try {
            extras = sbn.getNotification().extras;
        } catch (Exception e) {
            Logger.e(TAG, "onNotificationPosted", e);
        }

        if (!TextUtils.isEmpty(appPackage) && extras != null) {
            int type = getNotificationType(appPackage);
            // isDataEqual("", "", 0, pkg) is true only when the model already reports this
            // package. Further updates from the same maps app therefore send nothing. A post from
            // the other maps app, or any post after a removal reset the model, sends a new enabled
            // broadcast.
            if (type == NAVIGATION_TYPE
                    && !notificationModel.isDataEqual("", "", 0, appPackage)) {
                notificationModel = new NotificationModel("", "", 0, appPackage);
                sendNavigationActionBroadcast(notificationModel);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        String appPackage = sbn.getPackageName();
        // Debug logging of every removed notification, whatever its package.
        final boolean d = Logger.DEBUG;

        if (d) {
            Logger.d(TAG, "Notification Removed " + sbn.toString());
        }
        if (!TextUtils.isEmpty(appPackage)) {
            int type = getNotificationType(appPackage);
            if (type == NAVIGATION_TYPE) {
                // Any removed notification from a navigation app reports navigation off. Other
                // active notifications are not checked, and notificationModel is reset to the default.
                notificationModel = new NotificationModel();
                sendNavigationActionBroadcast(null);
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setClientUpdateListener(RemoteController.OnClientUpdateListener clientUpdateListener) {
        mExternalClientUpdateListener = clientUpdateListener;
    }

    /**
     * Answers a REQUEST_NAVIGATION_STATE broadcast. The first active Google Maps or HERE
     * notification produces an enabled broadcast. No match, or a caught exception, produces a
     * disabled one.
     */
    private class NavigationStatusRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Can throw SecurityException while the listener is not connected; that case is
                // caught below and ends in a disabled broadcast.
                StatusBarNotification[] activeNotifications = getActiveNotifications();

                // A null or empty list returns without sending any broadcast, so the requester
                // gets no reply in that case.
                if (activeNotifications == null || activeNotifications.length == 0) {
                    return;
                }

                for (StatusBarNotification notificationData : activeNotifications) {
                    String packageName = notificationData.getPackageName();
                    // The first match in array order wins. A null package name throws
                    // NullPointerException, which is caught below.
                    if (packageName.equals("com.google.android.apps.maps") ||
                            packageName.equals(APP_HERE_MAPS_PKG)) {
                        // Updating the shared model also makes a later post from this same app
                        // count as a duplicate in onNotificationPosted.
                        notificationModel = new NotificationModel("", "", 0, packageName);
                        sendNavigationActionBroadcast(notificationModel);
                        return;
                    }
                }
            } catch (OutOfMemoryError e) {
                // Reached after an OutOfMemoryError; it still falls through to the disabled
                // broadcast.
                System.gc();
                Logger.e(e.getMessage(), e);
            } catch (SecurityException | NullPointerException e) {
                Logger.e(e.getMessage(), e);
            }

            // Reached when no maps notification was found or after any caught exception.
            sendNavigationActionBroadcast(null);
        }
    }

    /**
     * addToIntent and getNotificationModel round-trip a model through Intent extras.
     * saveToSharedPreferences, getCachedNotification and clearNotificationData do the same through
     * default shared preferences, using the same keys.
     */
    public static class NotificationModelHelper {
        /**
         * Marks that saved data exists; getCachedNotification returns null without it.
         */
        private static final String ENABLED_KEY = "notif_model_enabled";
        private static final String TITLE_KEY = "notif_model_title";
        private static final String MESSAGE_KEY = "notif_model_message";
        private static final String ICON_KEY = "notif_model_icon";
        private static final String PKG_KEY = "notif_model_pkg";

        /**
         * This method adds notification data to Intent
         *
         * @param model  important Notification model
         * @param intent your Intent
         */
        public static void addToIntent(NotificationModel model, Intent intent) {
            intent.putExtra(PKG_KEY, model.getPackageApp());
            intent.putExtra(TITLE_KEY, model.getTitle());
            intent.putExtra(MESSAGE_KEY, model.getMessage());
            intent.putExtra(ICON_KEY, model.getIconResId());
            // getNotificationModel reads only the other four extras, not this flag.
            intent.putExtra(ENABLED_KEY, true);
        }

        /**
         * This method clears saved notification data
         *
         * @param context your app Context
         * @return result of cleaning data
         */
        public static boolean clearNotificationData(Context context) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(ENABLED_KEY);
            editor.remove(TITLE_KEY);
            editor.remove(MESSAGE_KEY);
            editor.remove(ICON_KEY);
            editor.remove(PKG_KEY);
            // commit writes synchronously and reports success, unlike the apply in
            // saveToSharedPreferences.
            return editor.commit();
        }

        /**
         * This method returns model, created from saved Shared preferences data
         *
         * @param context your app Context
         * @return created model, or null if no data is saved
         */
        public static NotificationModel getCachedNotification(Context context) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // If the enabled flag is missing or false, no model is built, even if other keys
            // remain.
            if (pref.getBoolean(ENABLED_KEY, false)) {
                String title = pref.getString(TITLE_KEY, null);
                String text = pref.getString(MESSAGE_KEY, null);
                String pkg = pref.getString(PKG_KEY, null);
                int icon = pref.getInt(ICON_KEY, 0);
                // Missing strings arrive as null and the constructor turns them into "".
                return new NotificationModel(title, text, icon, pkg);
            }
            return null;
        }

        /**
         * This method returns model, created from Intent
         *
         * @param intent Intent with notification data
         * @return created model
         */
        public static NotificationModel getNotificationModel(Intent intent) {
            NotificationModel model;
            String title = intent.getStringExtra(TITLE_KEY);
            String text = intent.getStringExtra(MESSAGE_KEY);
            String pkg = intent.getStringExtra(PKG_KEY);
            // A missing icon extra gives 0, and missing strings become "" in the constructor.
            int icon = intent.getIntExtra(ICON_KEY, 0);
            model = new NotificationModel(title, text, icon, pkg);
            return model;
        }

        /**
         * This method saved to Shared preferences important data from notification model
         *
         * @param context your app Context
         * @param model   Notification model to save
         */
        public static void saveToSharedPreferences(Context context, NotificationModel model) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            // Written so getCachedNotification can tell saved data from none.
            editor.putBoolean(ENABLED_KEY, true);
            editor.putString(TITLE_KEY, model.getTitle());
            editor.putString(MESSAGE_KEY, model.getMessage());
            editor.putString(PKG_KEY, model.getPackageApp());
            editor.putInt(ICON_KEY, model.getIconResId());
            // apply is asynchronous and returns no result.
            editor.apply();
        }
    }

    /**
     * Value object whose constructors replace null strings with "", so every string getter returns
     * a non-null value.
     */
    public static class NotificationModel implements Serializable {

        private int mIconResId;
        private String mTitle;
        private String mMessage;
        private String mPackageApp;

        /**
         * This empty model stands for "navigation off" in the service.
         */
        public NotificationModel() {
            mIconResId = 0;
            mTitle = "";
            mMessage = "";
            mPackageApp = "";
        }

        public NotificationModel(String title, String text, int icon, String pkg) {
            mIconResId = icon;
            mTitle = (title != null) ? title : "";
            mMessage = (text != null) ? text : "";
            mPackageApp = (pkg != null) ? pkg : "";
        }

        /**
         * For HERE with a title, removes the distance from the title. Example: "2.5 km Main
         * Street" gives " Main Street" with its leading space kept. In every other case the
         * message is returned unchanged.
         */
        public String getAddress() {
            String value = mMessage;
            if (mPackageApp.equals(NotificationService.APP_HERE_MAPS_PKG) && !TextUtils.isEmpty(mTitle)) {
                String distance = getDistance();
                value = mTitle.replace(distance, "");
            }
            return value;
        }

        /**
         * For HERE, uses the first two space-separated words of the title: "2.5 km Main Street"
         * gives "2.5 km", and a one-word title gives "". For Google Maps, uses the text before the
         * first '-' in the message: "300 m - Main St" gives "300 m ". "300 m-" splits to one part,
         * because trailing empty strings are dropped, and gives "".
         */
        public String getDistance() {
            String distance = "";
            if (mPackageApp.equals(NotificationService.APP_HERE_MAPS_PKG) && !TextUtils.isEmpty(mTitle)) {
                String[] temp = mTitle.split(" ");
                distance = (temp.length > 1) ? temp[0] + " " + temp[1] : "";
            } else if (mPackageApp.equals("com.google.android.apps.maps") && !TextUtils.isEmpty(mMessage)) {
                String[] temp = mMessage.split("\\-");
                distance = (temp.length > 1) ? temp[0] : "";
            }

            return distance;
        }

        public int getIconResId() {
            return mIconResId;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getPackageApp() {
            return mPackageApp;
        }

        public String getTitle() {
            return mTitle;
        }

        /**
         * Nulls are normalized to "" as in the constructor, so a null argument matches an empty
         * field.
         */
        public boolean isDataEqual(String title, String text, int icon, String pkg) {
            title = (title != null) ? title : "";
            text = (text != null) ? text : "";
            pkg = (pkg != null) ? pkg : "";
            return mTitle.equals(title) && mMessage.equals(text) && mPackageApp.equals(pkg) && mIconResId == icon;
        }

        @Override
        public String toString() {
            return "NotificationModel{" +
                    "mTitle='" + mTitle + '\'' +
                    ", mMessage='" + mMessage + '\'' +
                    ", mIconResId=" + mIconResId +
                    ", mPackageApp='" + mPackageApp + '\'' +
                    '}';
        }
    }

    /**
     * Extends Binder class to create a binder for the service so that clients can interact with
     * the service.
     */
    public class RCBinder extends Binder {

        /**
         * The cast to RCBinder in NotificationServiceCtrl only holds when the binding is made
         * inside the same process.
         */
        public NotificationService getService() {
            // Just return the instance of the container service.
            return NotificationService.this;
        }
    }


}
