/*
 * Keeps one process-wide instance that holds seven service managers and a NavigationBarSettings,
 * with every manager built from the Context given to init(). init() creates the instance and
 * throws IllegalStateException if one already exists. getInstance() returns null before init() and
 * after close(). close() closes each manager in creation order and clears the static field, after
 * which init() may be called again.
 */
package com.telvitor.vline;

import android.content.Context;

import com.telvitor.vline.navbar.NavigationBarSettings;

/*
Single entry point to the VLine service managers (bluetooth, iAP, AOAP,
 AirPlay, media, preferences and VBase). Call init() once, then getInstance().
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class VLineManager {
    // The Bluetooth, iAP and media managers pair this package with their own SERVICE_CLASS to
    // build an explicit bind intent.
    public static final String VLINE_SERVICE_PACKAGE = "com.telvitor.vlineservice";
    // Accessed without synchronization, so init, getInstance and close should be called from the
    // same thread.
    private static VLineManager sVLineManager;
    private final NavigationBarSettings mNvs = new NavigationBarSettings();
    private final VLineBluetoothManager mVLineBluetoothManager;
    private final VLinePreferencesManager mVLinePreferencesManager;
    private final VLineVBaseManager mVLineVBaseManager;
    private final VLineAirPlayManager mVLineAirPlayManager;
    private final VLineAOAPManager mVLineAOAPManager;
    private final VLineIAPManager mVLineIAPManager;
    private final VLineMediaServiceManager mVLineMediaServiceManager;

    // All seven managers share this Context; the Bluetooth, iAP and media managers keep it and
    // bind through it until close(), so it must stay valid that long.
    private VLineManager(Context context) {
        mVLineBluetoothManager = new VLineBluetoothManager(context);
        mVLineVBaseManager = new VLineVBaseManager(context);
        mVLinePreferencesManager = new VLinePreferencesManager(context);
        mVLineAOAPManager = new VLineAOAPManager(context);
        mVLineIAPManager = new VLineIAPManager(context);
        mVLineAirPlayManager = new VLineAirPlayManager(context);
        mVLineMediaServiceManager = new VLineMediaServiceManager(context);
    }

    // Returns immediately when there is no instance, so repeated calls do nothing; the field is
    // cleared only after doClose returns.
    public static void close() {
        if (sVLineManager == null) {
            return;
        }
        sVLineManager.doClose();
        sVLineManager = null;
    }

    // Closes managers in the same order they were created; NavigationBarSettings is not closed.
    private void doClose() {
        mVLineBluetoothManager.close();
        mVLineVBaseManager.close();
        mVLinePreferencesManager.close();
        mVLineAOAPManager.close();
        mVLineIAPManager.close();
        mVLineAirPlayManager.close();
        mVLineMediaServiceManager.close();
    }

    public static VLineManager getInstance() {
        return sVLineManager;
    }

    // The check and assignment are not atomic; a second call after close() succeeds because
    // close() resets the field to null.
    public static void init(Context context) {
        if (sVLineManager != null) {
            throw new IllegalStateException("VLineService is already initialized.");
        }
        sVLineManager = new VLineManager(context);
    }

    public VLineAOAPManager getAOAPManager() {
        return mVLineAOAPManager;
    }

    public VLineAirPlayManager getAirPlayManager() {
        return mVLineAirPlayManager;
    }

    public VLineBluetoothManager getBluetoothManager() {
        return mVLineBluetoothManager;
    }

    public VLineIAPManager getIAPManager() {
        return mVLineIAPManager;
    }

    public NavigationBarSettings getNavigationBarSettings() {
        return mNvs;
    }

    public VLinePreferencesManager getPreferencesManager() {
        return mVLinePreferencesManager;
    }

    public VLineVBaseManager getVBaseManager() {
        return mVLineVBaseManager;
    }

    public VLineMediaServiceManager getVLineMediaServiceManager() {
        return mVLineMediaServiceManager;
    }
}
