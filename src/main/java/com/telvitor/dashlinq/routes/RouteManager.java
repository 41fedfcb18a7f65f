/*
 * Keeps live-audio output on one of two tracked MediaRouter routes. The first is the route named
 * like the system default route, used only while a USB accessory is connected. The second is the
 * first other route, taken only while AudioMaster reports Bluetooth A2DP on. Init, accessory
 * connect and disconnect events and MediaRouter callbacks all lead into updateRoutes, which
 * rescans the routes, reapplies the user's saved choice, falls back to whichever single route
 * exists and then reports the current route to every registered IRouteManagerCallback. Selecting a
 * route also forces the A2DP flag through the hidden audio service by reflection, on for Bluetooth
 * and off for USB; init must run first because it sets the preferences, AudioMaster, router and
 * handler the rest reads.
 */
package com.telvitor.dashlinq.routes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRouter;
import android.media.MediaRouter.RouteInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvitor.aalinq.service.IRouteManager;
import com.telvitor.dashlinq.routes.AudioMaster.AudioMasterException;
import com.telvitor.utils.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public final class RouteManager implements IRouteManager {

    private static final String TAG = "RouteManager";
    /**
     * Message codes that RouteManagerHandler maps back to onAccessoryConnected and
     * onAccessoryDisconnected on the main thread.
     */
    private static final int MSG_ON_ACCESSORY_CONNECTED = 0;
    private static final int MSG_ON_ACCESSORY_DISCONNECTED = 1;

    /**
     * Tri-state accessory flag; while it is UNKNOWN, before any connect or disconnect event,
     * isUSBAccessoryConnected asks AudioMaster instead.
     */
    private static final int USB_ACCESSORY_UNKNOWN = -1;
    private static final int USB_ACCESSORY_DISCONNECTED = 0;
    private static final int USB_ACCESSORY_CONNECTED = 1;

    /**
     * Values stored under PREF_SELECTED_ROUTE; 0, the preference default, means no manual choice
     * and makes checkManuallySelectedRoute do nothing.
     */
    private static final int ROUTE_USB = 1;
    private static final int ROUTE_BLUETOOTH = 2;

    private static final String PREF_SELECTED_ROUTE = "selected_route";

    private AudioMaster mAudioMaster;
    private MediaRouter mMediaRouter;
    /**
     * Wrapped as a synchronized set so single add, remove and clear calls are atomic; updateRoutes
     * iterates it to report every rescan.
     */
    private final Set<IRouteManagerCallback> mCallbacks = Collections.synchronizedSet(new HashSet<IRouteManagerCallback>());
    private MediaRouterCallback mMediaRouterCallback;
    private SharedPreferences mPreferences;
    private Handler mUIHandler;
    /**
     * Both routes are rebuilt from scratch by updateRoutes; null means that route is not currently
     * usable.
     */
    private MediaRouter.RouteInfo mUSBRoute = null;
    private MediaRouter.RouteInfo mBluetoothRoute = null;
    private int mIsUSBAccessoryState = USB_ACCESSORY_UNKNOWN;
    /**
     * -1 means the preference has not been read yet; getManuallySelectedRoutePref loads and caches
     * it on first use.
     */
    private int mManuallySelectedRoute = -1;
    /**
     * While true, a Bluetooth selection is left alone even if USB is the saved choice;
     * onAccessoryConnected clears it.
     */
    private boolean mBluetoothTemporarilySelected = false;

    /**
     * Reapplies the persisted choice after a rescan through the public select methods, which
     * rewrite the preference with the same value. Example: pref 1 (USB), Bluetooth currently
     * selected, flag false, so selectUSBRoute switches output and turns A2DP off.
     */
    private void checkManuallySelectedRoute() {
        final int manuallySelectedRoutePref = getManuallySelectedRoutePref();
        Logger.d(TAG, "Manually selected route: " + (manuallySelectedRoutePref == ROUTE_USB ? "USB" : "Bluetooth") + " " + manuallySelectedRoutePref);

        switch (manuallySelectedRoutePref) {
            case ROUTE_USB:
                if (isBluetoothRouteSelected() && !mBluetoothTemporarilySelected) {
                    selectUSBRoute();
                    Logger.d(TAG, "Manually selected route: USB, current: Bluetooth. Try to select USB...");
                }
                break;
            case ROUTE_BLUETOOTH:
                if (isUSBRouteSelected()) {
                    selectBluetoothRoute();
                    Logger.d(TAG, "Manually selected route: Bluetooth, current: USB. Try to select Bluetooth...");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fallback for when only one of the two routes exists: it selects that route if it is not
     * already selected, without touching the saved preference. When both routes exist, or neither
     * does, nothing changes here.
     */
    private void checkSelectedRoute() {
        final RouteInfo currentSelectedRoute = getSelectedRoute();

        if (mBluetoothRoute == null && mUSBRoute != null && mUSBRoute != currentSelectedRoute) {
            selectUSBRouteInt();
        } else if (mUSBRoute == null && mBluetoothRoute != null && mBluetoothRoute != currentSelectedRoute) {
            selectBluetoothRouteInt();
        }
    }

    /**
     * Reads MediaRouter's hidden static sStatic, takes its mAudioService object and calls
     * isBluetoothA2dpOn and setBluetoothA2dpOn on it by reflection. It writes only when the state
     * differs, then reads back for the log. A reflection failure is printed and the A2DP state is
     * left as it was.
     */
    private void ensureBluetoothA2dpState(boolean desiredState) {
        try {
            Field sStatic = mMediaRouter.getClass().getDeclaredField("sStatic");
            sStatic.setAccessible(true);

            final Object sStaticObj = sStatic.get(null);
            Field mAudioService = sStaticObj.getClass().getDeclaredField("mAudioService");
            mAudioService.setAccessible(true);

            final Object mAudioServiceObj = mAudioService.get(sStaticObj);
            Method isBluetoothA2dpOn = mAudioServiceObj.getClass().getMethod("isBluetoothA2dpOn");
            boolean state = (boolean) isBluetoothA2dpOn.invoke(mAudioServiceObj);
            Logger.d(TAG, "Current a2dp state: " + state + ", desired state: " + desiredState);

            if (desiredState != state) {
                Logger.d(TAG, "Switching a2dp state from: " + state + " to: " + desiredState);
                Method setBluetoothA2dpOn = mAudioServiceObj.getClass().getMethod("setBluetoothA2dpOn", boolean.class);
                setBluetoothA2dpOn.invoke(mAudioServiceObj, desiredState);
            }

            state = (boolean) isBluetoothA2dpOn.invoke(mAudioServiceObj);
            Logger.d(TAG, "New a2dp state: " + state);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the device's getAliasName by reflection; returns null when the method is absent or
     * inaccessible, or when it throws.
     */
    private static String getBTDeviceAliasName(BluetoothDevice device) {
        try {
            final Method method = device.getClass().getMethod("getAliasName");
            return method != null ? (String)method.invoke(device) : null;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // Ignore
        }

        return null;
    }

    private RouteInfo getDefaultRoute() {
        return mMediaRouter.getDefaultRoute();
    }

    /**
     * Once loaded, the value stays cached even when it is 0, so later reads skip
     * SharedPreferences; setManuallySelectedRoutePref keeps the cache and the store in step.
     */
    private int getManuallySelectedRoutePref() {
        if (mManuallySelectedRoute == -1) {
            mManuallySelectedRoute = mPreferences.getInt(PREF_SELECTED_ROUTE, 0);
        }
        return mManuallySelectedRoute;
    }

    private RouteInfo getSelectedRoute() {
        return mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
    }

    private boolean isBluetoothDeviceEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private boolean isBluetoothRoute() {
        return mBluetoothRoute != null;
    }

    /**
     * Identity comparison against the route MediaRouter reports as selected for live audio; a null
     * tracked route never counts as selected.
     */
    private boolean isBluetoothRouteSelected() {
        return mBluetoothRoute != null && mBluetoothRoute == getSelectedRoute();
    }

    private static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Before any accessory event the state is UNKNOWN, so AudioMaster is asked on every call and
     * the answer is not cached. If that query throws, the method falls through and returns false,
     * because UNKNOWN is not CONNECTED.
     */
    private boolean isUSBAccessoryConnected() {
        Logger.d(TAG, "mIsUSBAccessoryState: " + mIsUSBAccessoryState);
        if (mIsUSBAccessoryState == USB_ACCESSORY_UNKNOWN) {
            try {
                final boolean isUSBOn = mAudioMaster.isUSBAccessoryOn();
                Logger.d(TAG, "mAudioMaster.isUSBAccessoryOn: " + isUSBOn);
                return isUSBOn;
            } catch (AudioMasterException e) {
                e.printStackTrace();
            }
        }
        return mIsUSBAccessoryState == USB_ACCESSORY_CONNECTED;
    }

    private boolean isUSBRoute() {
        return mUSBRoute != null;
    }

    private boolean isUSBRouteSelected() {
        return mUSBRoute != null && mUSBRoute == getSelectedRoute();
    }

    private void logAvailableRoutes() {
        Logger.d(TAG, "Available system routes:");
        final int routeCount = mMediaRouter.getRouteCount();
        for (int i = 0; i < routeCount; i++) {
            RouteInfo route = mMediaRouter.getRouteAt(i);
            Logger.d(TAG, " - " + route.getName() + (route == getSelectedRoute() ? " [selected]" : ""));
        }
    }

    /**
     * User-level selection that persists Bluetooth as the manual choice and then switches; with no
     * tracked Bluetooth route it does nothing, and the preference is not saved either.
     */
    private void selectBluetoothRoute() {
        if (mBluetoothRoute != null) {
            Logger.d(TAG, "selectBluetoothRoute()");
            setManuallySelectedRoutePref(ROUTE_BLUETOOTH);
            selectBluetoothRouteInt();
        }
    }

    /**
     * Internal selection that leaves the saved preference alone; used by the single-route fallback
     * and on accessory disconnect.
     */
    private void selectBluetoothRouteInt() {
        if (mBluetoothRoute != null) {
            Logger.d(TAG, "selectBluetoothRouteInt()");
            selectRoute(mBluetoothRoute);
            ensureBluetoothA2dpState(true);
        }
    }

    /**
     * From API level 18 the public selectRoute is used; earlier levels call MediaRouter's
     * selectRouteInt by reflection. A missing method or a failed call is printed, and the
     * selection is then skipped.
     */
    private void selectRoute(RouteInfo route) {
        if (Build.VERSION.SDK_INT >= 18) {
            mMediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, route);
        } else {
            Method selectRouteInt = null;
            try {
                selectRouteInt = mMediaRouter.getClass().getMethod("selectRouteInt", int.class, RouteInfo.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (selectRouteInt != null) {
                try {
                    selectRouteInt.invoke(mMediaRouter, MediaRouter.ROUTE_TYPE_LIVE_AUDIO, route);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Switching to USB also forces A2DP off through the hidden audio service.
     */
    private void selectUSBRouteInt() {
        if (mUSBRoute != null) {
            Logger.d(TAG, "selectUSBRouteInt()");
            selectRoute(mUSBRoute);
            ensureBluetoothA2dpState(false);
        }
    }

    /**
     * apply writes asynchronously; the in-memory copy is set first so immediate reads already see
     * the new value.
     */
    private void setManuallySelectedRoutePref(int selectedRoute) {
        mManuallySelectedRoute = selectedRoute;
        mPreferences.edit().putInt(PREF_SELECTED_ROUTE, selectedRoute).apply();
    }

    /**
     * Full rescan, run on init, on every accessory event and on each MediaRouter add, remove or
     * select callback.
     */
    private void updateRoutes() {
        Logger.d(TAG, "Updating routes...");

        // Cleared first so a route that disappeared or lost its precondition is dropped rather
        // than kept from the last scan.
        mUSBRoute = null;
        mBluetoothRoute = null;

        final RouteInfo defaultRoute = getDefaultRoute();
        // The default route's name identifies the USB candidate; with no default route the name is
        // null and no route matches it.
        String targetUSBRouteName = defaultRoute != null ? (String) defaultRoute.getName() : null;
        Logger.d(TAG, " targetUSBRouteName: " + targetUSBRouteName);

        final RouteInfo selectedRoute = getSelectedRoute();

        final int routeCount = mMediaRouter.getRouteCount();
        for (int i = 0; i < routeCount; i++) {
            RouteInfo route = mMediaRouter.getRouteAt(i);
            Logger.d(TAG, " - " + route.getName() + (route == selectedRoute ? " [selected]" : ""));
            // Every route with the default's name is checked, so if several share the name the
            // last one wins; it is kept only while the accessory counts as connected.
            if (route.getName().equals(targetUSBRouteName)) {
                if (isUSBAccessoryConnected()) {
                    mUSBRoute = route;
                } else {
                    Logger.d(TAG, "USB Accessory is not present, ignoring route " + route.getName());
                }
            } else if (mBluetoothRoute == null && checkIfGROMBluetoothDevice((String) route.getName())) {
                // Only the first other route is taken, and only while AudioMaster reports A2DP on;
                // if that check throws, the route is skipped and the next one is tried.
                try {
                    if (mAudioMaster.isBluetoothA2DPOn()) {
                        mBluetoothRoute = route;
                    } else {
                        Logger.d(TAG, "Bluetooth A2DP is not present, ignoring route " + route.getName());
                    }
                } catch (AudioMasterException e) {
                    Logger.d(TAG, "Unable to detect if Bluetooth A2DP is present using AudioMaster: " + e);
                    e.printStackTrace();
                }
            }
        }

        Logger.d(TAG, "new USB route: " + mUSBRoute);
        Logger.d(TAG, "new Bluetooth route: " + mBluetoothRoute);

        // The saved choice is applied first, then the single-route fallback. Either may call
        // MediaRouter.selectRoute, which re-enters updateRoutes through onRouteSelected when the
        // selection changes.
        checkManuallySelectedRoute();
        checkSelectedRoute();

        // Each callback receives the route as derived after any reselection above.
        for (IRouteManagerCallback callback : mCallbacks) {
            callback.onRouteChanged(getCurrentRoute());
        }
    }

    // Any non-default route counts as a Bluetooth route as long as a Bluetooth adapter exists
    private static boolean checkIfGROMBluetoothDevice(String deviceName) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            return true;
        }
        return false;
    }

    /**
     * Register callback
     *
     * @param callback callback
     */
    public void addCallback(IRouteManagerCallback callback) {
        // Adding the same callback twice registers it once, since the set ignores duplicates.
        mCallbacks.add(callback);
    }

    /**
     * Reflects the last rescan rather than live state: a route is listed only if updateRoutes
     * found it usable.
     */
    @Override
    public EnumSet<ROUTE> getAvailableRoutes() {
        EnumSet<ROUTE> routes = EnumSet.noneOf(ROUTE.class);
        if (isUSBRoute()) {
            routes.add(ROUTE.ROUTE_USB);
        }
        if (isBluetoothRoute()) {
            routes.add(ROUTE.ROUTE_BLUETOOTH);
        }
        return routes;
    }

    /**
     * Checks USB first; returns ROUTE_NONE when the selected route is neither tracked route, which
     * includes after release has nulled both.
     */
    @Override
    public ROUTE getCurrentRoute() {
        if (isUSBRouteSelected()) {
            return ROUTE.ROUTE_USB;
        }
        if (isBluetoothRouteSelected()) {
            return ROUTE.ROUTE_BLUETOOTH;
        }
        return ROUTE.ROUTE_NONE;
    }

    /**
     * Init route manager
     *
     * @param context Context
     */
    public void init(Context context, SharedPreferences preferences) {
        // Fields are set in the order updateRoutes needs them: preferences for the saved choice,
        // AudioMaster for the A2DP and accessory checks, the router for the route list.
        mPreferences = preferences;

        mAudioMaster = new AudioMaster();
        mAudioMaster.init();

        mMediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mMediaRouterCallback = new MediaRouterCallback(this);
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mMediaRouterCallback);

        // Bound to the main looper so accessory disconnects reported on other threads are replayed
        // on the UI thread.
        mUIHandler = new RouteManagerHandler(this, Looper.getMainLooper());
        updateRoutes();

        if (Logger.DEBUG) {
            logAvailableRoutes();
        }
    }

    /**
     * Broader than getCurrentRoute. Besides the tracked Bluetooth route, it accepts any selected
     * route whose name differs from the default, or the default itself when it is the only route
     * and the Bluetooth adapter is enabled, provided AudioMaster reports A2DP on. Example: one
     * route, the default, with the adapter enabled, A2DP on and that route selected gives true.
     */
    @Override
    public boolean isAnyBluetoothRouteSelected() {
        boolean selected = isBluetoothRouteSelected();

        if (!selected) {
            final RouteInfo defaultRoute = getDefaultRoute();
            if (defaultRoute != null) {
                final String targetUSBRouteName = (String) defaultRoute.getName();
                final int routeCount = mMediaRouter.getRouteCount();
                if (routeCount > 0) {
                    final boolean headphonesConnected = isBluetoothDeviceEnabled();
                    for (int i = 0; i < routeCount; i++) {
                        RouteInfo route = mMediaRouter.getRouteAt(i);
                        try {
                            // A2DP is queried per route; a failing query only skips that route.
                            if ((!route.getName().equals(targetUSBRouteName) || (routeCount == 1 && headphonesConnected)) && mAudioMaster.isBluetoothA2DPOn()) {
                                selected = route == getSelectedRoute();
                                if (selected) {
                                    break;
                                }
                            }
                        } catch (AudioMasterException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }

        return selected;
    }

    /**
     * Accessory connected
     */
    public void onAccessoryConnected() {
        // Runs on the caller's thread, unlike disconnect, and clears the temporary-Bluetooth flag
        // so a saved USB choice is honoured again in the rescan.
        mBluetoothTemporarilySelected = false;
        Logger.d(TAG, "USB accessory connected");
        mIsUSBAccessoryState = USB_ACCESSORY_CONNECTED;
        updateRoutes();
    }

    /**
     * Accessory disconnected
     */
    public void onAccessoryDisconnected() {
        // Duplicate disconnect events are dropped; the check comes before the thread hop, so
        // repeats are not even queued.
        if (mIsUSBAccessoryState == USB_ACCESSORY_DISCONNECTED)
            return;

        // Off the main thread the call is reposted to the handler, which calls this method again
        // on the UI thread; before init the handler is null and the event is lost.
        if (!isUIThread()) {
            if (mUIHandler != null) {
                mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_ON_ACCESSORY_DISCONNECTED));
            }
            return;
        }

        Logger.d(TAG, "USB accessory disconnected");
        mIsUSBAccessoryState = USB_ACCESSORY_DISCONNECTED;
        // Bluetooth is selected using the route found by the previous scan, before updateRoutes
        // drops the USB route now that the accessory counts as disconnected.
        selectBluetoothRouteInt();
        updateRoutes();
    }

    /**
     * Release callbacks and routes
     */
    public void release() {
        // Stops all further notifications; the accessory state and the saved choice are kept.
        mCallbacks.clear();
        mMediaRouter.removeCallback(mMediaRouterCallback);
        mUSBRoute = null;
        mBluetoothRoute = null;
    }

    /**
     * Unregister callback
     *
     * @param callback callback
     */
    public void removeCallback(IRouteManagerCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Saves USB as the manual choice and switches; does nothing when no USB route is tracked.
     */
    @Override
    public void selectUSBRoute() {
        if (mUSBRoute != null) {
            Logger.d(TAG, "selectUSBRoute()");
            setManuallySelectedRoutePref(ROUTE_USB);
            selectUSBRouteInt();
        }
    }

    /**
     * Swaps between the two tracked routes and saves the new choice; when neither is selected, for
     * example while a third route is active, nothing happens.
     */
    @Override
    public void toggleRoute() {
        if (isUSBRouteSelected()) {
            selectBluetoothRoute();
        } else if (isBluetoothRouteSelected()) {
            selectUSBRoute();
        }
    }

    /**
     * Holds the manager weakly so the system router's callback list does not keep it alive; add,
     * remove and select events trigger a full rescan, and the other events are ignored.
     */
    private final static class MediaRouterCallback extends MediaRouter.Callback {

        private final WeakReference<RouteManager> mRouteManager;

        private MediaRouterCallback(final RouteManager routeManager) {
            mRouteManager = new WeakReference<>(routeManager);
        }

        @Override
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
            Logger.d(TAG, "onRouteAdded ==> " + route.getName());
            // Null once the manager has been garbage-collected; the event is then dropped.
            final RouteManager routeManager = mRouteManager.get();
            if (routeManager != null) {
                routeManager.updateRoutes();
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        @Override
        public void onRouteGrouped(MediaRouter router, RouteInfo route, MediaRouter.RouteGroup group, int index) {
        }

        @Override
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
            Logger.d(TAG, "onRouteRemoved ==> " + route.getName());
            final RouteManager routeManager = mRouteManager.get();
            if (routeManager != null) {
                routeManager.updateRoutes();
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, int type, RouteInfo route) {
            Logger.d(TAG, "onRouteSelected ==> " + route.getName());
            final RouteManager routeManager = mRouteManager.get();
            if (routeManager != null) {
                routeManager.updateRoutes();
            }
        }

        @Override
        public void onRouteUngrouped(MediaRouter router, RouteInfo route, MediaRouter.RouteGroup group) {
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, RouteInfo route) {
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * Main-looper handler that maps message codes back onto the manager's accessory methods;
     * unknown codes, or a manager that has been garbage-collected, are ignored.
     */
    private final static class RouteManagerHandler extends Handler {

        private WeakReference<RouteManager> mRouteManager;

        private RouteManagerHandler(RouteManager routeManager, Looper looper) {
            super(looper);
            mRouteManager = new WeakReference<>(routeManager);
        }

        @Override
        public void handleMessage(Message msg) {
            RouteManager routeManager = mRouteManager.get();
            if (routeManager != null) {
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
    }
}
