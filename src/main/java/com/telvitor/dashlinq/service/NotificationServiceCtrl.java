/*
 * Binds to NotificationService with a lazily created singleton, then keeps the service reference
 * obtained from RCBinder. Binding is asynchronous: connectNotificationService returns the service
 * once bound, and otherwise starts a bind and returns null. The bound service is later delivered
 * through onServiceConnected to the OnConnectListener. safelyDisconnectTheService unbinds and
 * drops the singleton, so the next get() builds a fresh controller with no listener.
 */
package com.telvitor.dashlinq.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.telvitor.core.player.App;
import com.telvitor.utils.Logger;

public class NotificationServiceCtrl
        implements ServiceConnection {

    public static final String SERVICE_BIND_INTENT = "com.telvitor.dashlinq.BIND_NOTIFICATION_LISTENER_SERVICE";
    public static final String TAG = NotificationServiceCtrl.class.getSimpleName();
    /**
     * Cleared by safelyDisconnectTheService.
     */
    private static NotificationServiceCtrl sInstance = null;
    /**
     * Context from App.get(), used for every bind and unbind.
     */
    private Context mContext = null;

    private OnConnectListener mConnectListener;
    /**
     * Non-null only from onServiceConnected until disconnected() runs.
     */
    private NotificationService mNotificationService;

    public NotificationServiceCtrl() {
        mContext = App.get();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized NotificationServiceCtrl get() {
        if (sInstance == null) {
            sInstance = new NotificationServiceCtrl();
        }

        return sInstance;
    }

    private void disconnected() {
        if (mConnectListener != null) {
            mConnectListener.onDisconnect();
        }

        mNotificationService = null;
    }

    /**
     * Asynchronous call which binds the notification service.
     */
    private void safelyConnectTheService() {
        // The field stays null until onServiceConnected runs, so a call made before then issues
        // another bindService.
        if (null == mNotificationService) {
            final Intent intent = new Intent(SERVICE_BIND_INTENT);
            // Makes the intent explicit to this app's package; bindService rejects implicit
            // intents from Android 5.0 on.
            intent.setPackage(mContext.getPackageName());
            // BIND_AUTO_CREATE creates the service if needed; the result arrives later in
            // onServiceConnected.
            mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (Logger.DEBUG) {
                Logger.d(TAG, "The Service will be connected soon (asynchronus call)!");
            }
        }
    }

    public NotificationService connectNotificationService() {
        NotificationService result = null;
        if (isConnectedToService()) {
            result = mNotificationService;
        } else {
            get().safelyConnectTheServiceIfNotConnected();
        }
        return result;
    }

    public boolean isConnectedToService() {
        return mNotificationService != null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.d(TAG, "Notification service connected");
        mNotificationService = ((NotificationService.RCBinder) service).getService();

        if (mConnectListener != null) {
            mConnectListener.onConnect(mNotificationService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears the reference and tells the listener, but keeps the binding, so the system can
        // call onServiceConnected again later.
        Logger.d(TAG, "The connection to the service got disconnected unexpectedly!");
        disconnected();
    }

    /**
     * Safely closes and unbinds the current service connection.
     */
    public void safelyDisconnectTheService() {
        // A bind that is still pending is not unbound here, but the singleton is dropped in any
        // case.
        if (isConnectedToService()) {
            disconnected();
            mContext.unbindService(this);
            Logger.d(TAG, "The connection to the service was closed.!");
        }
        sInstance = null;
    }

    /**
     * Establish a new connection to the service if there is not established one.
     */
    public void safelyQueryMessage() {
        if (Logger.DEBUG) {
            Logger.d(TAG, "Trying to query the message from the Service.");
        }
        // If no service is connected, a bind is started; otherwise only a log line is written.
        if (null == mNotificationService) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "The service was not connected -> connecting.");
            }
            safelyConnectTheService();
        } else {
            if (Logger.DEBUG) {
                Logger.d(TAG, "The Service is already connected -> querying the message.");
            }
        }
    }

    /**
     * Establish a new connection if there is not established one.
     */
    public void safelyConnectTheServiceIfNotConnected() {
        // Below SDK 19 nothing happens, so connectNotificationService keeps returning null.
        if (Build.VERSION.SDK_INT >= 19) {
            if (null == mNotificationService) {
                Logger.d(TAG, "The service was not connected -> connecting.");
                safelyConnectTheService();
            } else {
                Logger.d(TAG, "The Service is already connected -> querying the message.");
            }
        }
    }

    /**
     * The listener only receives connections made after it is set; an existing connection is not
     * reported.
     */
    public void setConnectListener(OnConnectListener connectListener) {
        mConnectListener = connectListener;
    }

    public interface OnConnectListener {
        void onConnect(NotificationService notificationService);

        void onDisconnect();
    }

}
