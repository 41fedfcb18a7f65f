/*
 * Listens to posted and removed status-bar notifications, rebroadcasts each posted one locally,
 * and tracks whether a navigation notification is active, announcing that state with a global
 * broadcast that carries an enabled flag and the navigation package. getNotificationType sorts
 * notifications by package. A navigation post replaces the single NotificationModel and broadcasts
 * only when the package changes, and a removal resets the model. A REQUEST_NAVIGATION_STATE
 * broadcast triggers updateNotificationModel, which rescans the active notifications. Posts from
 * the maps package also set a static drive-mode flag, and a delayed runnable clears it. Binding
 * with the controller's action returns RCBinder, and the remote-controller callbacks are passed on
 * to one external listener.
 */
package com.telvitor.notificationservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RemoteController;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.utils.Logger;

import java.io.Serializable;
import java.lang.ref.SoftReference;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationService extends NotificationListenerService implements INotificationService {
    /**
     * Local broadcast action sent for every posted notification; the StatusBarNotification itself
     * travels as a Parcelable extra under KEY_NOTIFICATION.
     */
    public static final String ACTION_NOTIFICATION = "com.telvitor.notification";
    public static final String KEY_NOTIFICATION = "notification";

    public static final String NAVIGATION_EVENT = "com.telvitor.dashlinq.NAVIGATION_EVENT";

    // the supported notifications
    public static final String APP_HERE_MAPS_PKG = "com.here.app.maps";
    public static final String APP_WHATS_PKG = "com.whatsapp";
    public static final String APP_TELEGRAM_PKG = "org.telegram.messenger";

    /**
     * The types
     */
    public static final int NOT_SUPPORTED_TYPE = -1;
    /**
     * These are the return values of getNotificationType alongside NOT_SUPPORTED_TYPE; only
     * NAVIGATION_TYPE drives the model updates and broadcasts in this class.
     */
    public static final int NAVIGATION_TYPE = 1;
    public static final int MESSAGE_TYPE = 2;
    public static final String TAG = "NotificationService";
    /**
     * Milliseconds after the latest maps post before drive mode is cleared; each new maps post
     * restarts this countdown.
     */
    private static final int DISABLE_DRIVE_MODE_DELAY = 3000;
    private final Runnable mDisableDriveModeRunnable = new DisableDriveModeRunnable();
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * service, so the drive-mode runnable runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it exists only for the
     * service's lifetime.
     */
    private NavigationStatusRequestReceiver mNavigationStatusRequestReceiver;
    /**
     * Target of all forwarded remote-controller callbacks; while it is null those callbacks are
     * dropped.
     */
    private RemoteController.OnClientUpdateListener mExternalClientUpdateListener;
    private IBinder mBinder = new RCBinder();

    /**
     * The navigation state currently announced; the no-argument model with empty fields stands for
     * no navigation, and posts compare against it to avoid repeated broadcasts.
     */
    private NotificationModel mNotificationModel = new NotificationModel();

    /**
     * Classifies by package name. The maps package counts as navigation only when its extras carry
     * no large icon, and any exception while reading them yields NOT_SUPPORTED_TYPE.
     * APP_HERE_MAPS_PKG always counts as navigation. The two messaging packages give MESSAGE_TYPE.
     * Every other package, a null notification or a null package name gives NOT_SUPPORTED_TYPE.
     */
    private static int getNotificationType(StatusBarNotification sbn) {
        String state;
        if (null != sbn && null != (state = sbn.getPackageName())) {
            switch (state) {
                case "com.google.android.apps.maps":
                    // only the navigation notification comes without a large icon
                    try {
                        Notification notification = sbn.getNotification();
                        Bundle extras = notification.extras;
                        // A null extras bundle throws here and is caught below, so that case also
                        // ends as NOT_SUPPORTED_TYPE.
                        if (extras.get(Notification.EXTRA_LARGE_ICON) == null) {
                            return NAVIGATION_TYPE;
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                    return NOT_SUPPORTED_TYPE;
                case APP_HERE_MAPS_PKG:
                    return NAVIGATION_TYPE;
                case APP_TELEGRAM_PKG:
                case APP_WHATS_PKG:
                    return MESSAGE_TYPE;
                default:
                    return NOT_SUPPORTED_TYPE;
            }
        }
        return NOT_SUPPORTED_TYPE;
    }

    /**
     * Static so isDriveMode can be read without a service instance; maps posts set it and
     * DisableDriveModeRunnable clears it.
     */
    private static boolean mIsDriveMode = false;

    public static boolean isDriveMode() {
        return mIsDriveMode;
    }

    /**
     * A null model announces navigation off, with enabled false and an empty package. Otherwise it
     * sends enabled true with the model's package. The intent goes out system-wide through
     * sendBroadcast, not through LocalBroadcastManager.
     */
    private void sendNavigationActionBroadcast(NotificationModel notificationModel) {
        final Intent intent = new Intent("com.telvitor.dashlinq.NAVIGATION_ENABLED");
        intent.putExtra("enabled", notificationModel != null);
        intent.putExtra("navigation.app.pkg", notificationModel != null ? notificationModel.getPackageApp() : "");
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Logger.DEBUG) {
            Logger.m(TAG, "onBind");
        }
        final String action = intent.getAction();
        if (NotificationServiceCtrl.SERVICE_BIND_INTENT.equals(action)) {
            return mBinder;
        } else {
            return super.onBind(intent);
        }
    }

    /**
     * Each client callback below is passed on unchanged to the listener set through
     * setClientUpdateListener.
     */
    @Override
    public void onClientChange(boolean clearing) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientChange(clearing);
        }
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientMetadataUpdate(metadataEditor);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientPlaybackStateUpdate(state);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientPlaybackStateUpdate(state, stateChangeTimeMs, currentPosMs, speed);
        }
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientTransportControlUpdate(transportControlFlags);
        }
    }

    @Override
    public void onCreate() {
        if (Logger.DEBUG) {
            Logger.m(TAG, "onCreate");
        }
        super.onCreate();
        // The receiver holds the service only through a soft reference; each
        // REQUEST_NAVIGATION_STATE broadcast makes the service rescan and rebroadcast its
        // navigation state.
        mNavigationStatusRequestReceiver = new NavigationStatusRequestReceiver(this);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvitor.dashlinq.REQUEST_NAVIGATION_STATE");
        registerReceiver(mNavigationStatusRequestReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (Logger.DEBUG) {
            Logger.m(TAG, "onDestroy");
        }
        // This pairs with the registration in onCreate, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(mNavigationStatusRequestReceiver);
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void onNotificationPosted(StatusBarNotification sbn) {
        // dispatch common notifications here
        if (Logger.DEBUG) {
            Logger.d(TAG, "onNotificationPosted() notification= " + sbn.toString());
        }

        // Every post is sent out locally before any package filtering or early return below.
        final Intent intent = new Intent(ACTION_NOTIFICATION);
        intent.putExtra(KEY_NOTIFICATION, sbn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        String packageApp = sbn.getPackageName();

        // Removing the runnable before posting it restarts the timer. For example, maps posts at 0
        // ms and 2000 ms keep drive mode on until 5000 ms.
        if ("com.google.android.apps.maps".equals(packageApp)) {
            mIsDriveMode = true;
            mHandler.removeCallbacks(mDisableDriveModeRunnable);
            mHandler.postDelayed(mDisableDriveModeRunnable, DISABLE_DRIVE_MODE_DELAY);
        }

        // The extras are read only to stop early when they cannot be obtained or the package is
        // empty; their contents are not used here.
        Bundle bundle = null;
        try {
            bundle = sbn.getNotification().extras;
        } catch (Exception e) {
            Logger.e(TAG, "onNotificationPosted", e);
        }
        if (TextUtils.isEmpty(packageApp) || bundle == null) {
            return;
        }

        // The title, message and icon compared are always empty and 0, so only a change of package
        // triggers a broadcast. Two posts from one navigation app broadcast once, and a switch to
        // the other navigation app broadcasts again.
        if (getNotificationType(sbn) == NAVIGATION_TYPE) {
            if (!mNotificationModel.isDataEqual("", "", 0, packageApp)) {
                mNotificationModel = new NotificationModel("", "", 0, packageApp);
                sendNavigationActionBroadcast(mNotificationModel);
            }
        }

        super.onNotificationPosted(sbn);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Null input is logged and ignored, so getNotificationType is never reached with it.
        if (sbn == null) {
            Logger.e("StatusBarNotification is NULL");
            return;
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "Notification Removed " + sbn.toString());

        // Each removed navigation notification resets the model and announces navigation off; no
        // other active notification is checked here, and that check happens only in
        // updateNotificationModel.
        if (getNotificationType(sbn) == NAVIGATION_TYPE) {
            mNotificationModel = new NotificationModel();
            sendNavigationActionBroadcast(null);
        }
    }

    @Override
    public void setClientUpdateListener(RemoteController.OnClientUpdateListener l) {
        mExternalClientUpdateListener = l;
    }

    /**
     * Rescans the active notifications. The first navigation notification found becomes the model
     * and is broadcast every time, without the equality check that posts use. If none is found, or
     * the list cannot be read because of a SecurityException or NullPointerException, navigation
     * off is broadcast and the model is left as it was.
     */
    public void updateNotificationModel() {
        StatusBarNotification[] statusBarNotifications;

        try {
            statusBarNotifications = getActiveNotifications();
        } catch (SecurityException | NullPointerException e) {
            Logger.e(e.getClass().getSimpleName() + " msg: " + e.getMessage());
            statusBarNotifications = null;
        }

        boolean isNavigationEventFound = false;
        if (statusBarNotifications != null) {
            for (StatusBarNotification sbn : statusBarNotifications) {
                if (getNotificationType(sbn) == NAVIGATION_TYPE) {

                    isNavigationEventFound = true;

                    final String packageApp = sbn.getPackageName();

                    mNotificationModel = new NotificationModel("", "", 0, packageApp);
                    sendNavigationActionBroadcast(mNotificationModel);

                    break;
                }
            }
        }

        if (!isNavigationEventFound) {
            sendNavigationActionBroadcast(null);
        }
    }

    /**
     * The class is static because it only touches the static drive-mode flag, so it holds no
     * reference to the service.
     */
    private static class DisableDriveModeRunnable implements Runnable {
        @Override
        public void run() {
            mIsDriveMode = false;
        }
    }

    /**
     * RCBinder is a local binder. The controller casts the IBinder it receives to this type to
     * reach the service instance, and that cast works only inside the same process.
     */
    class RCBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    /**
     * Rebuilds a NotificationModel from the default shared preferences or from intent extras,
     * using the notif_model_* keys for both.
     */
    public static class NotificationModelHelper {
        private static final String ENABLED_KEY = "notif_model_enabled";
        private static final String TITLE_KEY = "notif_model_title";
        private static final String ICON_KEY = "notif_model_icon";
        private static final String MESSAGE_KEY = "notif_model_message";
        private static final String PKG_KEY = "notif_model_pkg";

        /**
         * Returns null unless the enabled flag is stored as true. A missing title, message or
         * package becomes an empty string through the constructor, and a missing icon becomes 0.
         */
        public static NotificationModel getCachedNotification(Context context) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean enabled = sp.getBoolean(ENABLED_KEY, false);
            if (enabled) {
                final String title = sp.getString(TITLE_KEY, null);
                final String message = sp.getString(MESSAGE_KEY, null);
                final String pkg = sp.getString(PKG_KEY, null);
                final int icon = sp.getInt(ICON_KEY, 0);
                return new NotificationModel(title, message, icon, pkg);
            }
            return null;
        }

        /**
         * Never returns null: missing extras give empty strings and icon 0.
         */
        public static NotificationModel getNotificationModel(Intent intent) {
            final String title = intent.getStringExtra(TITLE_KEY);
            final String message = intent.getStringExtra(MESSAGE_KEY);
            final int icon = intent.getIntExtra(ICON_KEY, 0);
            final String pkg = intent.getStringExtra(PKG_KEY);
            return new NotificationModel(title, message, icon, pkg);
        }
    }

    /**
     * Serializable value for one notification; every string field is non-null because both
     * constructors leave it empty or map null to an empty string.
     */
    public static class NotificationModel implements Serializable {
        private String mTitle = "";
        private String mMessage = "";
        private String mPackageApp = "";
        private int mIconResId = 0;

        private NotificationModel() {
        }

        NotificationModel(String title, String message, int iconResId, String packageApp) {
            this.mIconResId = iconResId;
            this.mTitle = (title == null) ? "" : title;
            this.mMessage = (message == null) ? "" : message;
            this.mPackageApp = (packageApp == null) ? "" : packageApp;
        }

        /**
         * For APP_HERE_MAPS_PKG this returns the first two space-separated words of the title, so
         * "300 m Main Street" gives "300 m". For the maps package it returns the text before the
         * first hyphen of the message, so "2 km - Exit 5" gives "2 km " with a trailing space. It
         * returns an empty string when there is no second part.
         */
        private String getDistance() {
            String distance = "";
            if (mPackageApp.equals(APP_HERE_MAPS_PKG) && !TextUtils.isEmpty(mTitle)) {
                final String[] split = mTitle.split(" ");
                if (split.length > 1) distance = split[0] + " " + split[1];
            } else if (mPackageApp.equals("com.google.android.apps.maps") && !TextUtils.isEmpty(mMessage)) {
                final String[] split = mMessage.split("\\-");
                if (split.length > 1) distance = split[0];
            }
            return distance;
        }

        /**
         * Null arguments are treated as empty strings, which matches the constructor, so a model
         * built from nulls equals a comparison made with nulls.
         */
        private boolean isDataEqual(String title, String message, int iconResId, String packageApp) {
            title = (title == null) ? "" : title;
            message = (message == null) ? "" : message;
            packageApp = (packageApp == null) ? "" : packageApp;
            return (mTitle.equals(title) &&
                    mMessage.equals(message) &&
                    mPackageApp.equals(packageApp) &&
                    mIconResId == iconResId);
        }

        /**
         * For APP_HERE_MAPS_PKG this strips the distance from the title, so "300 m Main Street"
         * becomes " Main Street" with its leading space kept. An empty distance leaves the title
         * unchanged. Every other package gets the message as is.
         */
        public String getAddress() {
            String address = mMessage;
            if (mPackageApp.equals(APP_HERE_MAPS_PKG) && !TextUtils.isEmpty(mTitle)) {
                String distance = getDistance();
                address = mTitle.replace(distance, "");
            }
            return address;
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
     * The class is static and holds the service through a SoftReference rather than a strong
     * reference. A request that arrives after the reference has been cleared is ignored.
     */
    private static final class NavigationStatusRequestReceiver extends BroadcastReceiver {
        private SoftReference<NotificationService> mSoftNotificationService;

        private NavigationStatusRequestReceiver(NotificationService notificationService) {
            mSoftNotificationService = new SoftReference<>(notificationService);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final NotificationService notificationService = mSoftNotificationService.get();
            if (notificationService != null) notificationService.updateNotificationModel();
        }
    }
}
