/*
 * Chooses one of three controller implementations by SDK level and notification-listener
 * availability, and forwards transport commands to it. On each init it builds a new controller
 * only when the needed version, or the notification source that version depends on, has changed.
 * The setters for the component, the service and the permission flag only store values, which take
 * effect at the next init. Every command throws NotInitializedException before init and after
 * close.
 */
package com.telvitor.plugin.remotectrl;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.telvitor.notificationservice.INotificationService;

class RemoteController implements IRemoteController {

    private static final String TAG = "RemoteController";
    private final Context context;

    /**
     * Current delegate. It is null before the first init and after close, which is what the
     * command methods check.
     */
    private IRemoteController controller;

    private final int sdkVersion;
    private final IRemoteControllerListener listener;

    private ComponentName notificationComponent;
    private INotificationService notificationService;
    private boolean notificationListenerEnabled = false;

    // Component and service that the current controller was created with.
    private ComponentName usedNotificationComponent;
    private INotificationService usedNotificationService;

    RemoteController(Context context, IRemoteControllerListener listener, int sdkVersion) {
        this.context = context;
        this.listener = listener;
        this.sdkVersion = sdkVersion;
    }

    void setNotificationListenerEnabled(boolean enabled) {
        notificationListenerEnabled = enabled;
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

        final IRemoteController oldController = controller;

        // Stays -1 when there is no controller or its version cannot be read. -1 never equals a
        // needed version, so a new controller is created.
        int currentVersion = -1;
        if (oldController != null) {
            try {
                currentVersion = oldController.getVersion();
            } catch (NotInitializedException e) {
            }
        }

        // SDK 21 or later with the permission and a component gives 21. SDK 19–20 with the
        // permission and a service gives 19. Anything else gives 8; for example, SDK 21 with the
        // permission but only a service set still gives 8, because that branch ignores the
        // service.
        int needed = 8;
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            final boolean useEnhanced = notificationListenerEnabled && notificationComponent != null;
            if (useEnhanced) {
                needed = 21;
            }
        } else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            final boolean useSemiEnhanced = notificationListenerEnabled && notificationService != null;
            if (useSemiEnhanced) {
                needed = 19;
            }
        }

        if (RemoteControllerLogger.enabled) {
            RemoteControllerLogger.logDebug(TAG, "init(): sdk: " + sdkVersion
                    + ", notificationServiceComponentName: " + notificationComponent
                    + ", notificationService: " + notificationService
                    + ", notificationListenerPermission: " + notificationListenerEnabled
                    + " => neededVersion: " + needed
                    + " , currentVersion: " + currentVersion
            );
        }

        // omit creation new instance if we already have needed
        if (currentVersion == needed
                && (needed != 21 || notificationComponent.equals(usedNotificationComponent))
                && (needed != 19 || notificationService == usedNotificationService)) {
            if (RemoteControllerLogger.enabled) {
                RemoteControllerLogger.logDebug(TAG, "Omit creating new remote controller since we already have needed one");
            }
            return;
        }

        // Reached when the version differs, or when 21 is needed with a different component
        // (compared with equals), or 19 with a different service object (compared by reference).
        // needed 21 implies notificationComponent is non-null, so that equals call cannot throw
        // NullPointerException.
        if (RemoteControllerLogger.enabled) {
            RemoteControllerLogger.logDebug(TAG, "Creating new remote controller: " + needed);
        }

        IRemoteController newController = null;
        switch (needed) {
            case 21:
                try {
                    // A RuntimeException from the constructor is logged, newController stays null,
                    // and the level-8 fallback below is used.
                    newController = new RemoteControllerApi21(this.context, listener, notificationComponent);
                } catch (RuntimeException e) {
                    RemoteControllerLogger.logError(TAG, "Unable to init remote controller 21: " + e);
                    e.printStackTrace();
                }
                break;
            case 19:
                try {
                    newController = new RemoteControllerApi19(this.context, listener, notificationService);
                } catch (RuntimeException e) {
                    RemoteControllerLogger.logError(TAG, "Unable to init remote controller 19: " + e);
                    e.printStackTrace();
                }
                break;
        }

        // Covers needed 8 and a failed 21 or 19 construction. After such a fallback the current
        // version is 8 while 21 or 19 is still needed, so the next init tries the richer
        // controller again.
        if (newController == null) {
            newController = new RemoteControllerApi8(this.context, listener);
        }

        // The new controller is initialized before it replaces the old one. The old one is closed
        // only afterwards, so controller never becomes null during a rebuild.
        newController.init();

        this.controller = newController;
        usedNotificationComponent = notificationComponent;
        usedNotificationService = notificationService;

        if (oldController != null) {
            oldController.close();
        }
    }

    @Override
    public boolean next() throws NotInitializedException {
        // Each command makes this same null check before forwarding, so calls before init or after
        // close throw instead of doing nothing.
        if (controller == null) throw new NotInitializedException();
        return controller.next();
    }

    @Override
    public boolean pause() throws NotInitializedException {
        if (controller == null) throw new NotInitializedException();
        return controller.pause();
    }

    @Override
    public boolean play() throws NotInitializedException {
        if (controller == null) throw new NotInitializedException();
        return controller.play();
    }

    @Override
    public boolean previous() throws NotInitializedException {
        if (controller == null) throw new NotInitializedException();
        return controller.previous();
    }

    @Override
    public boolean seekTo(long newPosition) throws NotInitializedException {
        if (controller == null) throw new NotInitializedException();
        return controller.seekTo(newPosition);
    }

    @Override
    public boolean stop() throws NotInitializedException {
        if (controller == null) throw new NotInitializedException();
        return controller.stop();
    }

    void setNotificationComponent(ComponentName cn) {
        notificationComponent = cn;
    }

    void setNotificationService(INotificationService service) {
        notificationService = service;
    }

    @Override
    public int getVersion() throws NotInitializedException {
        if (controller == null) throw new NotInitializedException();
        return controller.getVersion();
    }
}
