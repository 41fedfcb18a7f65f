/*
 * Tracks two live-audio outputs from the platform MediaRouter and switches between them: a USB
 * route, which is the route named like the default route and is kept only while the USB accessory
 * counts as connected, and a Bluetooth route, which is a route named after a bonded device with a
 * fixed address prefix and is kept only while A2DP is on. Router add, remove and select events,
 * accessory notifications and construction all rebuild both routes through updateRoutes. That
 * rebuild then re-applies the route choice stored in player preferences. Each selection also
 * forces the A2DP state and tells MediaStream which route is active.
 */
package com.telvitor.core.player.routes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvitor.connect.AALinQConnect;
import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.media.MediaStream;
import com.telvitor.utils.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RouteManager {

    /**
     * Route codes stored under PREF_SELECTED_ROUTE. The preference default 0 matches neither code,
     * so with no stored choice checkManuallySelectedRoute switches nothing.
     */
    public  static final int            ROUTE_BLUETOOTH         = 2;
    public  static final int            ROUTE_USB               = 1;
    private static final String         TAG = RouteManager.class.getSimpleName();
    /**
     * A bonded device's address must start with this text for a route named after that device to
     * become the Bluetooth route.
     */
    private static final String         GROM_BT_MAC_PATTERN     = "00:08:F4";
    private static final String         PREF_SELECTED_ROUTE     = "selected_route";
    private static final int            USB_ACCESSORY_DISCONNECTED = 0;
    private static final int            USB_ACCESSORY_CONNECTED = 1;
    /**
     * Starting state before any accessory callback arrives. While the state is unknown,
     * isUSBAccessoryConnected asks AudioMaster instead of trusting this field.
     */
    private static final int            USB_ACCESSORY_UNKNOWN   = -1;
    /**
     * The what-codes that RouteManagerHandler uses to replay accessory callbacks on the main
     * looper.
     */
    private static final int            MSG_ON_ACCESSORY_CONNECTED = 0;
    private static final int            MSG_ON_ACCESSORY_DISCONNECTED = 1;

    private MediaRouter                 mMediaRouter = null;
    private AudioMaster                 mAudioMaster = null;
    private Context                     mContext = null;
    private MediaRouterCallback         mMediaRouterCallback;
    /**
     * Both route fields are cleared and rebuilt by every updateRoutes call. A null value makes the
     * matching select and isSelected methods do nothing or return false.
     */
    private MediaRouter.RouteInfo       mUSBRoute = null;
    private MediaRouter.RouteInfo       mBluetoothRoute = null;
    private int                         mIsUSBAccessoryState = USB_ACCESSORY_UNKNOWN;
    /**
     * The value -1 means not yet read from preferences. getManuallySelectedRoutePref loads it
     * lazily and caches it after that.
     */
    private int                         mManuallySelectedRoute = -1;
    /**
     * Set when a USB disconnect falls back to Bluetooth while USB is the stored choice. It stops
     * checkManuallySelectedRoute from switching straight back to USB, and it is cleared only by
     * onAccessoryConnected.
     */
    private boolean                     mBluetoothTemporarilySelected = false;
    private Handler                     mUIHandler;

    /**
     * Holds the manager weakly, so a queued accessory message neither keeps the manager alive nor
     * runs after it has been collected.
     */
    private static class RouteManagerHandler extends Handler {

        private WeakReference<RouteManager> mRouteManager;

        public RouteManagerHandler(RouteManager routeManager, Looper looper) {
            super(looper);
            mRouteManager = new WeakReference<>(routeManager);
        }

        @Override
        public void handleMessage(Message msg) {
            final RouteManager routeManager = mRouteManager.get();
            if (routeManager == null)
                return;

            switch (msg.what) {
                case MSG_ON_ACCESSORY_CONNECTED:
                    routeManager.onAccessoryConnected();
                    break;
                case MSG_ON_ACCESSORY_DISCONNECTED:
                    routeManager.onAccessoryDisconnected();
                    break;
            }
        }
    }

    /**
     * Only the selected, added and removed events do any work, and each one just rebuilds the
     * routes. The weak reference keeps the router registration from holding the manager.
     */
    private static class MediaRouterCallback extends MediaRouter.Callback {

        private WeakReference<RouteManager> mRouteManager;

        public MediaRouterCallback(RouteManager routeManager) {
            mRouteManager = new WeakReference<>(routeManager);
        }

        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            Logger.d(TAG, "onRouteSelected ==> " + info.getName());
            final RouteManager routeManager = mRouteManager.get();
            if (routeManager != null) {
                routeManager.updateRoutes();
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {

        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            Logger.d(TAG, "onRouteAdded ==> " + info.getName());
            final RouteManager routeManager = mRouteManager.get();
            if (routeManager != null) {
                routeManager.updateRoutes();
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            Logger.d(TAG, "onRouteRemoved ==> " + info.getName());
            final RouteManager routeManager = mRouteManager.get();
            if (routeManager != null) {
                routeManager.updateRoutes();
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {

        }

        @Override
        public void onRouteGrouped(MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group, int index) {

        }

        @Override
        public void onRouteUngrouped(MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group) {

        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info) {

        }
    }

    private static RouteManager         sRouteManager;

    /**
     * Builds the shared instance from App.get() on first use. After release(), the next call
     * builds a fresh instance that registers again with the router.
     */
    public static RouteManager getInstance() {
        if (sRouteManager == null) {
            sRouteManager = new RouteManager(App.get());
        }
        return sRouteManager;
    }

    /**
     * Unregisters the router callback through doRelease and drops the instance. Calling this again
     * does nothing.
     */
    public static void release() {
        if (sRouteManager != null) {
            sRouteManager.doRelease();
        }
        sRouteManager = null;
    }

    /**
     * The handler, AudioMaster and router are set before updateRoutes runs, because the rebuild
     * reads mMediaRouter and mAudioMaster and may select a route. This makes the routes valid
     * before any router event arrives.
     */
    public RouteManager(Context context) {
        mContext = context;
        mUIHandler = new RouteManagerHandler(this, Looper.getMainLooper());
        mAudioMaster = AudioMaster.createInstance();
        mMediaRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mMediaRouterCallback = new MediaRouterCallback(this);
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mMediaRouterCallback);
        updateRoutes();
        logAvailableRoutes();
    }

    /**
     * The callback is removed first, so the router can no longer call updateRoutes after the
     * fields below are nulled.
     */
    private void doRelease() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
        mMediaRouterCallback = null;
        mMediaRouter = null;
        mContext = null;
        mAudioMaster = null;
        mUIHandler = null;
        mUSBRoute = null;
        mBluetoothRoute = null;
    }

    private boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void logAvailableRoutes() {
        Logger.d(TAG, "Available routes:");
        int routeCount = mMediaRouter.getRouteCount();
        for (int i = 0; i < routeCount; i++) {
            MediaRouter.RouteInfo route = mMediaRouter.getRouteAt(i);
            // Routes are matched by reference against the router's selected live-audio route,
            // which is fetched again on each pass.
            Logger.d(TAG, " - " + route.getName() + (route == getSelectedRoute() ? " [selected]" : ""));
        }
    }

    private MediaRouter.RouteInfo getSelectedRoute() {
        return mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
    }

    // Switches A2DP playback on or off through the hidden audio service held by MediaRouter
    public void ensureBluetoothA2dpState(boolean needed) {
        // Reaches MediaRouter's static sStatic holder, then its mAudioService, then that object's
        // isBluetoothA2dpOn and setBluetoothA2dpOn methods. The state is set only when it differs
        // from the wanted one. A missing field or method, or a failed invocation, is printed and
        // leaves the state unchanged.
        try {
            Field sStatic = mMediaRouter.getClass().getDeclaredField("sStatic");
            sStatic.setAccessible(true);
            Object staticFieldValue = sStatic.get(null);
            Field mAudioService = staticFieldValue.getClass().getDeclaredField("mAudioService");
            mAudioService.setAccessible(true);
            Object mAudioServiceValue = mAudioService.get(staticFieldValue);
            Method isBluetoothA2dpOn = mAudioServiceValue.getClass().getMethod("isBluetoothA2dpOn");
            boolean current = (boolean) isBluetoothA2dpOn.invoke(mAudioServiceValue);
            Logger.d(TAG, "Current a2dp state: " + current + ", desired state: " + needed);
            if (needed != current) {
                Logger.d(TAG, "Switching a2dp state from: " + current + " to: " + needed);
                Method setBluetoothA2dpOn = mAudioServiceValue.getClass().getMethod("setBluetoothA2dpOn", Boolean.TYPE);
                setBluetoothA2dpOn.invoke(mAudioServiceValue, needed);
            }
            // check new state again
            boolean stateIsChanged = (boolean) isBluetoothA2dpOn.invoke(mAudioServiceValue);
            Logger.d(TAG, "New a2dp state: " + stateIsChanged);
        } catch (NoSuchFieldException ess) {
            ess.printStackTrace();
        } catch (IllegalAccessException eia) {
            eia.printStackTrace();
        } catch (NoSuchMethodException enm) {
            enm.printStackTrace();
        } catch (InvocationTargetException eite) {
            eite.printStackTrace();
        }
    }

    /**
     * On API 18 and above this uses the public getDefaultRoute. Older versions call
     * getSystemAudioRoute by reflection, and this returns null if the lookup or the call fails.
     */
    private MediaRouter.RouteInfo getDefaultRoute() {
        MediaRouter.RouteInfo defaultRoute = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        defaultRoute = mMediaRouter.getDefaultRoute();
        } else {
            Method method = null;
            try {
                method = mMediaRouter.getClass().getMethod("getSystemAudioRoute");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (method != null) {
                try {
                    return (MediaRouter.RouteInfo) method.invoke(mMediaRouter);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return defaultRoute;
    }

    /**
     * Older versions use the reflected selectRouteInt(int, RouteInfo). If that lookup or call
     * fails, the selection is left as it was and only a stack trace is printed.
     */
    private void selectRoute(MediaRouter.RouteInfo routeInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mMediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, routeInfo);
        } else {
            Method method = null;
            try {
                method = mMediaRouter.getClass().getMethod("selectRouteInt", new Class[]{Integer.TYPE, MediaRouter.RouteInfo.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (method != null) {
                try {
                    method.invoke(mMediaRouter, MediaRouter.ROUTE_TYPE_LIVE_AUDIO, routeInfo);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isBluetoothRoute() {
        return mBluetoothRoute != null;
    }

    public boolean isUSBRoute() {
        return mUSBRoute != null;
    }

    public boolean isBluetoothRouteSelected() {
        return mBluetoothRoute != null && mBluetoothRoute == getSelectedRoute();
    }

    public boolean isUSBRouteSelected() {
        return mUSBRoute != null && mUSBRoute == getSelectedRoute();
    }

    /**
     * Falls back when the tracked Bluetooth route is not selected. Any route not named like the
     * default route counts while AudioMaster reports A2DP on. Example: routes "Phone" (default)
     * and "Headset", with "Headset" selected and A2DP on, gives true. With A2DP off, every route
     * fails the check and the result is false.
     */
    public boolean isAnyBluetoothRouteSelected() {
        boolean res = isBluetoothRouteSelected();
        if (!res) {
            MediaRouter.RouteInfo defaultRouteInfo = getDefaultRoute();
            if (defaultRouteInfo != null) {
                String defaultRoute = (String) defaultRouteInfo.getName();
                int routeCount = mMediaRouter.getRouteCount();
                for (int i = 0; i < routeCount; i++) {
                    MediaRouter.RouteInfo route = mMediaRouter.getRouteAt(i);
                    try {
                        if (!route.getName().equals(defaultRoute) && mAudioMaster.isBluetoothA2DPOn()) {
                            res = route == getSelectedRoute();
                            if (res)
                                break;
                        }
                    } catch (AudioMaster.AudioMasterException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns true when a bonded device starts with the address prefix and its name or alias
     * exactly equals the route name. Example: a device named "Car Kit" with a matching prefix and
     * a route named "Car Kit" gives true. Without a Bluetooth adapter the result is false.
     */
    private boolean checkIfGROMBluetoothDevice(String name) {
        boolean res = false;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            for (BluetoothDevice btDevice : btAdapter.getBondedDevices()) {
                String btDeviceAliasName = getBTDeviceAliasName(btDevice);
                Logger.d(TAG, "Check if route '" + name + "' is GROM BT: " + btDevice.getAddress() + " name: " + btDevice.getName() + ", alias: " + btDeviceAliasName);
                if (btDevice.getAddress().startsWith(GROM_BT_MAC_PATTERN) &&
                        (name.equals(btDevice.getName()) || (btDeviceAliasName != null && btDeviceAliasName.equals(name)))) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Returns null when the alias cannot be read, and callers then compare only the device name.
     */
    private String getBTDeviceAliasName(BluetoothDevice btDevice) {
        String res = null;
        try {
            // getAliasName is looked up by reflection
            Method m = btDevice.getClass().getMethod("getAliasName");
            if (m != null) {
                res = (String) m.invoke(btDevice);
            }
        } catch (NoSuchMethodException ec) {
            // we can ignore this exception
        } catch (InvocationTargetException eit) {
            // we can ignore this exception
        } catch (IllegalAccessException ei) {
            // we can ignore this exception
        }
        return res;
    }

    /**
     * Uses the public select methods, so the new route is also stored as the manual choice. If
     * neither tracked route is selected, nothing happens.
     */
    public void toggleRoute() {
        if (isUSBRouteSelected()) {
            selectBluetoothRoute();
        } else if (isBluetoothRouteSelected()) {
            selectUSBRoute();
        }
    }

    /**
     * If preferences are unavailable, the cache stays -1 and the read is tried again on the next
     * call.
     */
    private int getManuallySelectedRoutePref() {
        if (mManuallySelectedRoute == -1) {
            PluginPreferences pfs = App.getPlayerManager().getPreferences();
            if (pfs != null) {
                mManuallySelectedRoute = pfs.getInt(PREF_SELECTED_ROUTE, 0);
            }
        }
        return mManuallySelectedRoute;
    }

    /**
     * The cached value changes even when preferences are unavailable, so it holds until the
     * process restarts.
     */
    private void setManuallySelectedRoutePref(int route) {
        mManuallySelectedRoute = route;
        PluginPreferences pfs = App.getPlayerManager().getPreferences();
        if (pfs != null) {
            pfs.putInt(PREF_SELECTED_ROUTE, route);
        }
    }

    /**
     * Off the main thread, the call is re-posted and replayed by RouteManagerHandler. Unlike a
     * disconnect, a connect is never skipped, so every call rebuilds the routes.
     */
    public void onAccessoryConnected() {
        if (!isUIThread()) {
            // Always perform this method on UI thread
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_ON_ACCESSORY_CONNECTED));
            return;
        }
        // Reset temporary Bluetooth selection after the USB accessory reconnects
        mBluetoothTemporarilySelected = false;
        Logger.d(TAG, "USB accessory connected");
        mIsUSBAccessoryState = USB_ACCESSORY_CONNECTED;
        updateRoutes();
    }

    public void onAccessoryDisconnected() {
        // Repeated disconnects are ignored. The state is checked before the hop to the main thread
        // and again when the handler replays the call.
        if (mIsUSBAccessoryState != USB_ACCESSORY_DISCONNECTED) {
            if (!isUIThread()) {
                // Always perform this method on UI thread
                mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_ON_ACCESSORY_DISCONNECTED));
                return;
            }
            Logger.d(TAG, "USB accessory disconnected");
            mIsUSBAccessoryState = USB_ACCESSORY_DISCONNECTED;
            // The fallback uses the internal Bluetooth select, so the stored USB choice survives.
            // mUSBRoute keeps its old value here, because updateRoutes is skipped. If no Bluetooth
            // route is tracked, nothing is selected but the flag still stays set.
            if (getManuallySelectedRoutePref() == ROUTE_USB) {
                Logger.d(TAG, "USB route was selected manually, try to select Bluetooth route...");
                mBluetoothTemporarilySelected = true;
                selectBluetoothRouteInt();
                return;
            }
            updateRoutes();
        }
    }

    /**
     * Stores the USB choice and applies it, but only when a USB route is tracked. Otherwise
     * neither the preference nor the selection changes.
     */
    public void selectUSBRoute() {
        if (mUSBRoute != null) {
            Logger.d(TAG, "selectUSBRoute()");
            setManuallySelectedRoutePref(ROUTE_USB);
            selectUSBRouteInt();
        }
    }

    /**
     * The router selection comes first, then A2DP is forced off, then MediaStream switches. The
     * media state is read before the stream switch and, if it is present, re-sent as a GUI-origin
     * position change.
     */
    private void selectUSBRouteInt() {
        if (mUSBRoute != null) {
            Logger.d(TAG, "selectUSBRouteInt()");
            selectRoute(mUSBRoute);
            ensureBluetoothA2dpState(false);
            IMediaControl mediaControl = App.getPlayerManager().getMediaControl();
            IMediaControl.MediaState mediaState = mediaControl.getMediaState();
            MediaStream.getInstance().selectUSBRoute();
            if (mediaState != null) {
                AALinQConnect.getInstance().onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION, mediaState);
            }
        }
    }

    public void selectBluetoothRoute() {
        if (mBluetoothRoute != null) {
            Logger.d(TAG, "selectBluetoothRoute()");
            setManuallySelectedRoutePref(ROUTE_BLUETOOTH);
            selectBluetoothRouteInt();
        }
    }

    /**
     * The Bluetooth version turns A2DP on and does not re-send the media state.
     */
    private void selectBluetoothRouteInt() {
        if (mBluetoothRoute != null) {
            Logger.d(TAG, "selectBluetoothRouteInt()");
            selectRoute(mBluetoothRoute);
            ensureBluetoothA2dpState(true);
            MediaStream.getInstance().selectBluetoothRoute();
        }
    }

    /**
     * Example: the stored choice is 1 (USB), Bluetooth is selected and the flag is false, so
     * selectUSBRoute runs. After a disconnect fallback the flag is true, so Bluetooth stays until
     * the next accessory connect. Stored values 0 and -1 match no case.
     */
    private void checkManuallySelectedRoute() {
        int manuallySelectedRoute = getManuallySelectedRoutePref();
        Logger.d(TAG, "Manually selected route: " + (manuallySelectedRoute == ROUTE_USB ? "USB" : "Bluetooth"));
        switch (manuallySelectedRoute) {
            case ROUTE_USB:
                if (isBluetoothRouteSelected() && !mBluetoothTemporarilySelected) {
                    Logger.d(TAG, "Manually selected route: USB, current: Bluetooth. Try to select USB...");
                    selectUSBRoute();
                }
                break;
            case ROUTE_BLUETOOTH:
                if (isUSBRouteSelected()) {
                    Logger.d(TAG, "Manually selected route: Bluetooth, current: USB. Try to select Bluetooth...");
                    selectBluetoothRoute();
                }
                break;
        }
    }

    /**
     * An explicit connected or disconnected state wins. Only while the state is unknown is
     * AudioMaster asked, and false is returned if that check throws.
     */
    private boolean isUSBAccessoryConnected() {
        boolean res = USB_ACCESSORY_CONNECTED == mIsUSBAccessoryState;
        Logger.d(TAG, "mIsUSBAccessoryState: " + mIsUSBAccessoryState);
        if (USB_ACCESSORY_UNKNOWN == mIsUSBAccessoryState) {
            try {
                return mAudioMaster.isUSBAccessoryOn();
            } catch (AudioMaster.AudioMasterException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Both routes are cleared first, so a route that has disappeared stops being tracked. Example:
     * "Phone" is the default, "Car Kit" is a bonded device with the prefix, the accessory is
     * connected and A2DP is on, so USB becomes "Phone" and Bluetooth becomes "Car Kit".
     */
    public void updateRoutes() {
        Logger.d(TAG, "Updating routes...");
        mUSBRoute = null;
        mBluetoothRoute = null;
        MediaRouter.RouteInfo defaultRouteInfo = getDefaultRoute();
        String targetUSBRouteName = (String) defaultRouteInfo.getName();
        Logger.d(TAG, " targetUSBRouteName: " + targetUSBRouteName);
        MediaRouter.RouteInfo currentRouteInfo = getSelectedRoute();
        int routeCount = mMediaRouter.getRouteCount();
        for (int i = 0; i < routeCount; i++) {
            MediaRouter.RouteInfo route = mMediaRouter.getRouteAt(i);
            Logger.d(TAG, " - " + route.getName() + (route == currentRouteInfo ? " [selected]" : ""));
            // Routes are matched to the default route by name, not by reference.
            if (route.getName().equals(targetUSBRouteName)) {
                if (isUSBAccessoryConnected()) {
                    mUSBRoute = route;
                } else {
                    Logger.d(TAG, "USB Accessory is not present, ignoring route " + route.getName());
                }
            } else {
                // We use route name as device name
                if (mBluetoothRoute == null && checkIfGROMBluetoothDevice((String) route.getName())) {
                    try {
                        if (mAudioMaster.isBluetoothA2DPOn()) {
                            mBluetoothRoute = route;
                        } else {
                            Logger.d(TAG, "Bluetooth A2DP is not present, ignoring route " + route.getName());
                        }
                    } catch (AudioMaster.AudioMasterException e) {
                        Logger.d(TAG, "Unable to detect if Bluetooth A2DP is present using AudioMaster: " + e);
                        e.printStackTrace();
                    }
                }
            }
        }
        Logger.d(TAG, "new USB route: " + mUSBRoute);
        Logger.d(TAG, "new Bluetooth route: " + mBluetoothRoute);
        // ROUTES_UPDATED is posted before the stored choice is re-applied, so listeners see the
        // new routes before any switch that checkManuallySelectedRoute makes.
        EventBusManager.postMessageByBus(new EventBusManager.AppEvent(EventBusManager.EventType.ROUTES_UPDATED));
        checkManuallySelectedRoute();
    }

}
