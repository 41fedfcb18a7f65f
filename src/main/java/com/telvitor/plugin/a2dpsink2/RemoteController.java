/*
 * Chooses and owns one concrete remote controller and forwards every transport call to it. init
 * picks a target version from the SDK level, the notification-listener permission and whichever
 * notification handle was set, builds the matching implementation, and falls back to
 * RemoteControllerApi8 when none applies or construction fails. The setters must run before init
 * for their values to count, and a repeated init rebuilds only when the target version changed.
 */
package com.telvitor.plugin.a2dpsink2;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.telvitor.notificationservice.INotificationService;

class RemoteController implements IRemoteController {
    private static final String TAG = "RemoteController";
    private final Context context;
    private final IRemoteController.IRemoteControllerListener listener;
    private final int sdkVersion;
    private boolean notificationListenerPermission;
    private ComponentName notificationComponent;
    private INotificationService notificationService;
    /**
     * Null before init and after close; each forwarding method throws NotInitializedException
     * while it is null.
     */
    private IRemoteController controller;

    RemoteController(Context context, IRemoteController.IRemoteControllerListener listener, int sdkVersion) {
        this.context = context;
        this.listener = listener;
        this.sdkVersion = sdkVersion;
    }

    void setNotificationListenerPermission(boolean notificationListenerPermission) {
        this.notificationListenerPermission = notificationListenerPermission;
    }

    @Override
    public void close() {
        if (controller != null) {
            controller.close();
        }
        controller = null;
    }

    @Override
    public void init() {
        // -1 stands for no current controller and matches none of the target versions (8, 19 or
        // 21), so the first init always builds one.
        int currentVersion = -1;
        if (controller != null) {
            try {
                currentVersion = controller.getVersion();
            } catch (NotInitializedException ignored) {
            }
        }

        // Example: SDK 23 with permission and a component set gives LOLLIPOP (21); SDK 23 without
        // the component stays at FROYO (8); SDK 19 needs the notification service instead of the
        // component.
        int neededVersion = Build.VERSION_CODES.FROYO;
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            if (notificationListenerPermission && notificationComponent != null) {
                neededVersion = Build.VERSION_CODES.LOLLIPOP;
            }
        } else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            if (notificationListenerPermission && notificationService != null) {
                neededVersion = RemoteControllerApi19.VERSION;
            }
        }

        if (RemoteControllerLogger.debugEnabled)
            RemoteControllerLogger.logDebug(TAG, "init(): sdk: " + sdkVersion +
                    ", notificationServiceComponentName: " + notificationComponent +
                    ", notificationService: " + notificationService +
                    ", notificationListenerPermission: " + notificationListenerPermission +
                    " => neededVersion: " + neededVersion + " , currentVersion: " + currentVersion);

        if (currentVersion == neededVersion) {
            if (RemoteControllerLogger.debugEnabled)
                RemoteControllerLogger.logDebug(TAG, "Omit creating new remote controller since we already have needed one");
            return;
        } else if (RemoteControllerLogger.debugEnabled)
            RemoteControllerLogger.logDebug(TAG, "Creating new remote controller: " + neededVersion);

        IRemoteController newController = null;
        try {
            // FROYO has no case, so it leaves newController null and reaches the
            // RemoteControllerApi8 fallback.
            switch (neededVersion) {
                case Build.VERSION_CODES.LOLLIPOP:
                    newController = new RemoteControllerApi21(context, listener, notificationComponent);
                    break;
                case RemoteControllerApi19.VERSION:
                    newController = new RemoteControllerApi19(context, listener, notificationService);
                    break;
            }
        } catch (RuntimeException e) {
            RemoteControllerLogger.logError(TAG, "Unable to init remote controller " + neededVersion + ": " + e);
            e.printStackTrace();
        }
        if (newController == null) {
            newController = new RemoteControllerApi8(context, listener);
        }

        // The new controller is initialized and installed before the old one is closed, so the
        // field is not left pointing at a closed instance during the swap.
        newController.init();
        IRemoteController oldController = controller;
        controller = newController;

        if (oldController != null) {
            oldController.close();
        }
    }

    @Override
    public boolean next() throws NotInitializedException {
        if (controller == null)
            throw new NotInitializedException();
        return controller.next();
    }

    @Override
    public boolean pause() throws NotInitializedException {
        if (controller == null)
            throw new NotInitializedException();
        return controller.pause();
    }

    @Override
    public boolean play() throws NotInitializedException {
        if (controller == null)
            throw new NotInitializedException();
        return controller.play();
    }

    @Override
    public boolean previous() throws NotInitializedException {
        if (controller == null)
            throw new NotInitializedException();
        return controller.previous();
    }

    @Override
    public boolean seekTo(long pos) throws NotInitializedException {
        if (controller == null)
            throw new NotInitializedException();
        return controller.seekTo(pos);
    }

    @Override
    public boolean stop() throws NotInitializedException {
        if (controller == null)
            throw new NotInitializedException();
        return controller.stop();
    }

    void setNotificationComponent(ComponentName notificationComponent) {
        this.notificationComponent = notificationComponent;
    }

    void setNotificationService(INotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public int getVersion() throws NotInitializedException {
        if (controller == null)
            throw new NotInitializedException();
        return controller.getVersion();
    }
}
