/*
 * Wraps a RemoteController built for the running SDK level and keeps it configured as
 * notification-listener access changes. On KitKat and later, init binds a local-broadcast
 * permission receiver and a notification-service connect observer to this manager through weak
 * references, and their callbacks re-run configureController. That method hands the controller the
 * listener component, the current service and the permission flag, then calls its init. Below
 * KitKat neither helper exists and configuration is just controller.init; every command is passed
 * straight to the controller.
 */
package com.telvitor.plugin.remotectrl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.notificationservice.NotificationService;
import com.telvitor.notificationservice.NotificationServiceCtrl;
import com.telvitor.notificationservice.NotificationServiceUtils;

import java.lang.ref.WeakReference;

class RemoteControllerManager implements IRemoteController {
    private static final String TAG = RemoteControllerManager.class.getSimpleName();

    private final Context context;
    private final RemoteController controller;
    private final NotificationListenerPermissionReceiver permissionReceiver;
    private final NotificationServiceConnectListener connectListener;

    RemoteControllerManager(Context context, IRemoteControllerListener listener) {
        this.context = context;
        this.controller = new RemoteController(this.context, listener, Build.VERSION.SDK_INT);
        // Both helpers exist only from KitKat on; below it they stay null, so no event can trigger
        // reconfiguration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            permissionReceiver = new NotificationListenerPermissionReceiver();
            connectListener = new NotificationServiceConnectListener();
        } else {
            permissionReceiver = null;
            connectListener = null;
        }
    }

    // IRemoteController

    @Override
    public void close() {
        // Listeners are detached before the controller closes, so no later permission or
        // connection event calls init on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (permissionReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(permissionReceiver);
            }
            if (connectListener != null) {
                NotificationServiceCtrl.get().removeConnectObserver(connectListener);
            }
        }
        controller.close();
    }

    @Override
    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (permissionReceiver != null) {
                // Bound before registration so the first broadcast already reaches this manager.
                permissionReceiver.bindManager(this);

                IntentFilter filter = new IntentFilter("ACTION_NOTIFICATION_LISTENER_PERMISSION_CHANGED");
                LocalBroadcastManager.getInstance(context).registerReceiver(permissionReceiver, filter);
            }
            if (connectListener != null) {
                connectListener.bindManager(this);

                NotificationServiceCtrl.get().addConnectObserver(connectListener);

            }
        }
        // Runs on every init, so the controller is configured even if no permission or connection
        // event ever arrives.
        configureController();
    }

    @Override
    public int getVersion() throws NotInitializedException {
        return controller.getVersion();
    }

    @Override
    public boolean next() throws NotInitializedException {
        return controller.next();
    }

    @Override
    public boolean pause() throws NotInitializedException {
        return controller.pause();
    }

    @Override
    public boolean play() throws NotInitializedException {
        return controller.play();
    }

    @Override
    public boolean previous() throws NotInitializedException {
        return controller.previous();
    }

    @Override
    public boolean seekTo(long millis) throws NotInitializedException {
        return controller.seekTo(millis);
    }

    @Override
    public boolean stop() throws NotInitializedException {
        return controller.stop();
    }

    // Internal

    private void onPermissionChanged(boolean isPermissionGranted) {
        if (RemoteControllerLogger.enabled) {
            RemoteControllerLogger.logDebug(TAG, "onNotificationListenerPermissionChanged " + isPermissionGranted);
        }
        // Only a grant reconfigures; a revocation is logged and the controller keeps its current
        // settings.
        if (isPermissionGranted) {
            configureController();
        }
    }

    private void onConnectionChanged(boolean onConnect) {
        if (RemoteControllerLogger.enabled) {
            RemoteControllerLogger.logDebug(TAG, "onNotificationServiceConnected " + onConnect);
        }
        // Connect and disconnect both reconfigure, so the controller gets whatever service
        // NotificationServiceCtrl reports at that moment.
        configureController();
    }

    /**
     * Called from init, each grant and each connect or disconnect, so controller.init may run many
     * times, each with the latest component, service and permission state.
     */
    private void configureController() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            controller.setNotificationComponent(new ComponentName(context, NotificationService.class.getName()));
            controller.setNotificationService(NotificationServiceCtrl.get().getNotificationService());
            // Read through NotificationServiceUtils on every call rather than taken from the
            // broadcast extra.
            boolean isGranted = NotificationServiceUtils.isNotificationListenerPermissionGranted(context);
            controller.setNotificationListenerEnabled(isGranted);
        }
        controller.init();
    }

    private static final class NotificationServiceConnectListener implements NotificationServiceCtrl.OnConnectListener {

        private WeakReference<RemoteControllerManager> managerRef;

        @Override
        public void onConnect(NotificationService service) {
            RemoteControllerManager manager = managerRef != null ? managerRef.get() : null;
            if (manager != null) {
                manager.onConnectionChanged(true);
            }
        }

        @Override
        public void onDisconnect() {
            RemoteControllerManager manager = managerRef != null ? managerRef.get() : null;
            if (manager != null) {
                manager.onConnectionChanged(false);
            }
        }

        private void bindManager(RemoteControllerManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }
    }

    private static final class NotificationListenerPermissionReceiver extends BroadcastReceiver {

        /**
         * Held weakly so the registered receiver does not keep the manager alive.
         */
        private WeakReference<RemoteControllerManager> managerRef;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored; a missing status extra counts as not granted and triggers
            // no reconfiguration.
            if ("ACTION_NOTIFICATION_LISTENER_PERMISSION_CHANGED".equals(intent.getAction())) {
                RemoteControllerManager manager = managerRef != null ? managerRef.get() : null;
                if (manager != null) {
                    boolean isGranted = intent.getBooleanExtra("NOTIFICATION_LISTENER_PERMISSION_STATUS", false);
                    manager.onPermissionChanged(isGranted);
                }
            }
        }

        private void bindManager(RemoteControllerManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }
    }
}
