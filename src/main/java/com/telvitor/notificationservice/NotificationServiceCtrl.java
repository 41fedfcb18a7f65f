/*
 * A process-wide singleton binds to NotificationService through its custom bind action and hands
 * the bound instance to registered OnConnectListener observers. connectNotificationService and the
 * safely* methods start an asynchronous bind. onServiceConnected then stores the service and
 * notifies each observer. An unexpected disconnect or safelyDisconnectTheService tells the
 * observers about the loss and clears the reference. mLock guards the observer list, while the
 * service reference is read and written outside it.
 */
package com.telvitor.notificationservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.telvitor.dashlinq.App;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class NotificationServiceCtrl implements ServiceConnection {
    public static final String TAG = NotificationServiceCtrl.class.getSimpleName();
    static final String SERVICE_BIND_INTENT = "com.telvitor.dashlinq.BIND_NOTIFICATION_LISTENER_SERVICE";
    private static NotificationServiceCtrl sInstance = null;
    private NotificationService mNotificationService;
    /**
     * Guards every access to mConnectObservers, including the loops that notify the observers.
     */
    private final Object mLock = new Object();
    private final List<OnConnectListener> mConnectObservers = new ArrayList<>();

    /**
     * Observers hear onDisconnect while the reference is still set, and it is cleared only
     * afterwards.
     */
    private void disconnected() {
        synchronized (mLock) {
            for (OnConnectListener listener : mConnectObservers) {
                listener.onDisconnect();
            }
        }
        mNotificationService = null;
    }

    public static synchronized NotificationServiceCtrl get() {
        if (sInstance == null) {
            sInstance = new NotificationServiceCtrl();
        }
        return sInstance;
    }

    private boolean isConnectedToService() {
        return mNotificationService != null;
    }

    /**
     * Binding is asynchronous, so the reference stays null until onServiceConnected runs. Until
     * then, each call issues a new bindService for the same intent.
     */
    private void safelyConnectTheService() {
        if (mNotificationService == null) {
            final Intent bindIntent = new Intent(SERVICE_BIND_INTENT);
            bindIntent.setPackage(App.get().getPackageName());
            App.get().bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
            if (Logger.DEBUG) Logger.d(TAG, "The Service will be connected soon (asynchronus call)!");
        }
    }

    /**
     * Removing the listener before adding it keeps each listener only once and moves a re-added
     * one to the end of the notification order; null is ignored.
     */
    public void addConnectObserver(OnConnectListener listener) {
        synchronized (mLock) {
            if (listener != null) {
                mConnectObservers.remove(listener);
                mConnectObservers.add(listener);
            }
        }
    }

    public void clearObservers() {
        synchronized (mLock) {
            mConnectObservers.clear();
        }
    }

    /**
     * If the service is not yet bound, this returns null and only starts binding. The instance
     * arrives later through onConnect or on a later call.
     */
    public NotificationService connectNotificationService() {
        if (isConnectedToService()) {
            return mNotificationService;
        }
        safelyConnectTheServiceIfNotConnected();
        return null;
    }

    public NotificationService getNotificationService() {
        return mNotificationService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.d(TAG, "Notification service connected");
        // The cast holds because the service returns RCBinder only for SERVICE_BIND_INTENT, which
        // is the action this controller binds with.
        mNotificationService = ((NotificationService.RCBinder) service).getService();
        synchronized (mLock) {
            for (OnConnectListener listener : mConnectObservers) {
                listener.onConnect(mNotificationService);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.d(TAG, "The connection to the service got disconnected unexpectedly!");
        disconnected();
    }

    public void removeConnectObserver(OnConnectListener listener) {
        synchronized (mLock) {
            if (listener != null) {
                mConnectObservers.remove(listener);
            }
        }
    }

    /**
     * Does nothing below KitKat, whereas safelyQueryMessage binds without any version check.
     */
    public void safelyConnectTheServiceIfNotConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mNotificationService == null) {
                Logger.d(TAG, "The service was not connected -> connecting.");
                safelyConnectTheService();
            } else {
                Logger.d(TAG, "The Service is already connected -> querying the message.");
            }
        }
    }

    /**
     * Resets the singleton even when not connected, so the next get() builds a fresh controller
     * with an empty observer list.
     */
    public void safelyDisconnectTheService() {
        if (isConnectedToService()) {
            disconnected();
            App.get().unbindService(this);
            Logger.d(TAG, "The connection to the service was closed.!");
        }
        sInstance = null;
    }

    /**
     * Only makes sure a bind is under way; nothing is read from the service here.
     */
    public void safelyQueryMessage() {
        if (Logger.DEBUG) Logger.d(TAG, "Trying to query the message from the Service.");
        if (mNotificationService == null) {
            if (Logger.DEBUG) Logger.d(TAG, "The service was not connected -> connecting.");
            safelyConnectTheService();
        } else {
            if (Logger.DEBUG)
                Logger.d(TAG, "The Service is already connected -> querying the message.");
        }
    }

    public interface OnConnectListener {
        void onConnect(NotificationService notificationService);

        void onDisconnect();
    }
}
