/*
 * Wraps a RemoteController created for the device's SDK level and forwards every transport call
 * and getVersion to it unchanged. From KitKat on, it also watches two events: a local broadcast
 * announcing a change in notification listener permission, and the NotificationService connecting
 * or disconnecting. Either event can lead to refreshRemoteController, which passes the current
 * notification component, service and permission flag to the RemoteController and runs its init
 * again. Both watchers reach the manager through weak references set in init, and close removes
 * them before closing the wrapped controller.
 */
package com.telvitor.plugin.a2dpsink2;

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

import static com.telvitor.plugin.a2dpsink2.RemoteControllerLogger.debugEnabled;
import static com.telvitor.plugin.a2dpsink2.RemoteControllerLogger.logDebug;

class RemoteControllerManager implements IRemoteController {

    private static final String logTag = "RemoteControllerManager";
    private final Context context;
    private final NotificationListenerPermissionReceiver permissionReceiver;
    private final NotificationServiceConnectListener connectListener;
    private final RemoteController remoteController;

    RemoteControllerManager(Context context, IRemoteControllerListener listener) {
        this.context = context;
        remoteController = new RemoteController(this.context, listener, Build.VERSION.SDK_INT);
        // Below KitKat both watchers are null, and init and close skip every step that would use
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            permissionReceiver = new NotificationListenerPermissionReceiver();
            connectListener = new NotificationServiceConnectListener();
        } else {
            permissionReceiver = null;
            connectListener = null;
        }
    }

    @Override
    public void close() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(permissionReceiver);
            NotificationServiceCtrl.get().removeConnectObserver(connectListener);
        }
        remoteController.close();
    }

    @Override
    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The back-references are set before registration, so an event that arrives at once
            // already finds the manager.
            if (permissionReceiver != null) {
                permissionReceiver.setManager(this);
            }
            if (connectListener != null) {
                connectListener.setManager(this);
            }
            IntentFilter filter = new IntentFilter("ACTION_NOTIFICATION_LISTENER_PERMISSION_CHANGED");
            LocalBroadcastManager.getInstance(context).registerReceiver(permissionReceiver, filter);
            NotificationServiceCtrl.get().addConnectObserver(connectListener);
        }
        refreshRemoteController();
    }

    @Override
    public boolean next() throws NotInitializedException {
        return remoteController.next();
    }

    @Override
    public boolean pause() throws NotInitializedException {
        return remoteController.pause();
    }

    @Override
    public boolean play() throws NotInitializedException {
        return remoteController.play();
    }

    @Override
    public boolean previous() throws NotInitializedException {
        return remoteController.previous();
    }

    @Override
    public boolean seekTo(long l) throws NotInitializedException {
        return remoteController.seekTo(l);
    }

    @Override
    public boolean stop() throws NotInitializedException {
        return remoteController.stop();
    }

    private void onListenerPermissionChanged(boolean permitted) {
        if (debugEnabled) {
            logDebug(logTag, "onNotificationListenerPermissionChanged " + permitted);
        }
        // A revoked permission causes no refresh; only a grant runs the setup again.
        if (permitted) {
            refreshRemoteController();
        }
    }

    /**
     * On each refresh, the component, service and permission flag are set before init is called,
     * so init sees the current values.
     */
    private void refreshRemoteController() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            remoteController.setNotificationComponent(new ComponentName(context, NotificationService.class.getName()));
            remoteController.setNotificationService(NotificationServiceCtrl.get().getNotificationService());
            boolean granted = NotificationServiceUtils.isNotificationListenerPermissionGranted(context);
            remoteController.setNotificationListenerPermission(granted);
        }
        remoteController.init();
    }

    @Override
    public int getVersion() throws NotInitializedException {
        return remoteController.getVersion();
    }

    /**
     * Connect and disconnect are handled alike: either one reads the state again and runs init
     * again.
     */
    private void onServiceConnectionChanged(boolean connected) {
        if (debugEnabled) {
            logDebug(logTag, "onNotificationServiceConnected " + connected);
        }
        refreshRemoteController();
    }

    private static final class NotificationListenerPermissionReceiver extends BroadcastReceiver {

        /**
         * Once the manager has been collected, the weak reference is empty and events are dropped.
         */
        private WeakReference<RemoteControllerManager> managerRef;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_NOTIFICATION_LISTENER_PERMISSION_CHANGED".equals(intent.getAction())) {
                RemoteControllerManager manager = null;
                if (managerRef != null) {
                    manager = managerRef.get();
                }
                if (manager != null) {
                    // Defaults to false when the extra is absent, so such a broadcast is treated
                    // as a revocation and causes no refresh.
                    boolean permitted = intent.getBooleanExtra("NOTIFICATION_LISTENER_PERMISSION_STATUS", false);
                    manager.onListenerPermissionChanged(permitted);
                }
            }
        }

        private void setManager(RemoteControllerManager manager) {
            managerRef = new WeakReference<>(manager);
        }
    }

    private static final class NotificationServiceConnectListener implements NotificationServiceCtrl.OnConnectListener {

        private WeakReference<RemoteControllerManager> managerRef;

        @Override
        public void onConnect(NotificationService notificationService) {
            RemoteControllerManager manager = null;
            if (managerRef != null) {
                manager = managerRef.get();
            }
            if (manager != null) {
                manager.onServiceConnectionChanged(true);
            }
        }

        @Override
        public void onDisconnect() {
            RemoteControllerManager manager = null;
            if (managerRef != null) {
                manager = managerRef.get();
            }
            if (manager != null) {
                manager.onServiceConnectionChanged(false);
            }
        }

        private void setManager(RemoteControllerManager manager) {
            managerRef = new WeakReference<>(manager);
        }
    }
}
