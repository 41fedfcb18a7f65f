/*
 * Binds to a preferences service in another package and exposes typed getters and setters for
 * per-app audio settings and a few global flags. The constructor starts an asynchronous bind, and
 * the proxy field stays null until the connection callback fires; that callback also sends a
 * connection-status broadcast so listeners know calls will now reach the service. Every accessor
 * checks the proxy first: while unbound, or when the remote call throws RemoteException, getters
 * return a fixed fallback and setters only log. close() unbinds and clears both fields, and no
 * method binds again, so a closed instance stays disconnected.
 */
package com.telvitor.vline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telvitor.utils.Logger;
import com.telvitor.vlineservice.preferences.IVLinePreferences;

public final class VLinePreferencesManager {

    private final static String TAG = "VLinePreferencesManager";
    private static final String SERVICE_CLASS = "com.telvitor.vlineservice.preferences.VLinePreferencesService";
    private static final String CONNECTION_STATUS = "CONNECTION_STATUS";
    private static final String ON_SERVICE_CONNECTION_STATUS_CHANGED = "com.telvitor.vlineservice.preferences.action.ON_SERVICE_CONNECTION_STATUS_CHANGED";
    /**
     * Identifiers passed as app_id to the per-app accessors; the service receives the raw int
     * values 0, 1 and 2.
     */
    public static final int APP_ID_DEFAULT = 0;
    public static final int APP_ID_CARPLAY = 1;
    public static final int APP_ID_AAUTO = 2;

    /**
     * Remote proxy that every accessor branches on; it is null before the bind completes, after an
     * unexpected disconnect and after close().
     */
    private IVLinePreferences mService = null;
    /**
     * Kept so the connection callback can send its broadcast and close() can unbind; close() sets
     * it to null.
     */
    private Context mContext = null;

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.

            Logger.d(TAG, "Service connected");
            // asInterface wraps the binder in an IVLinePreferences proxy; assigning it here is
            // what turns isConnected() true.
            mService = IVLinePreferences.Stub.asInterface(service);

            // Only the connected state is broadcast, with CONNECTION_STATUS set to true; a
            // disconnect sends nothing, so listeners must poll isConnected() to notice a loss.
            Intent intent = new Intent(ON_SERVICE_CONNECTION_STATUS_CHANGED);
            intent.putExtra(CONNECTION_STATUS, true);
            mContext.sendBroadcast(intent);
        }

        // Android keeps the binding after this callback, so if the service restarts,
        // onServiceConnected runs again and restores mService without a new bind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;

            Logger.d(TAG, "Service has unexpectedly disconnected");
        }
    };

    /**
     * Package-private, so only code in com.telvitor.vline creates instances. Binding is
     * asynchronous, so mService is still null when this returns and accessors fall back until the
     * callback runs.
     */
    VLinePreferencesManager(Context context) {
        mContext = context;

        Intent intent = new Intent(IVLinePreferences.class.getName());
        // The explicit component is what routes the intent to the service class in the
        // com.telvitor.vlineservice package; the action string is the interface's fully qualified
        // name.
        intent.setComponent(new ComponentName("com.telvitor.vlineservice", SERVICE_CLASS));
        // BIND_AUTO_CREATE starts the service if it is not running and keeps it alive while this
        // binding exists.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Releases the binding made in the constructor; afterwards every accessor takes its fallback
     * path, because mService is null.
     */
    void close() {
        mContext.unbindService(mConnection);

        mContext = null;
        mService = null;
    }

    /**
     * Checks only the local proxy, so a true result does not promise that the next remote call
     * will succeed; each accessor handles RemoteException on its own.
     */
    public boolean isConnected() {
        return mService != null;
    }

    /**
     * Reads through getOffset. -1 is returned both when unbound and on failure, so callers cannot
     * tell either case from a stored -1.
     */
    public int getAECDelay(int app_id) {
        if (mService != null) {
            try {
                return mService.getOffset(app_id);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return -1;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return -1;
    }

    /**
     * Writes through setLevelFor; when unbound, the value is dropped rather than queued, so a set
     * made before onServiceConnected is lost.
     */
    public void setAECDelay(int app_id, int delay) {
        if (mService != null) {
            try {
                mService.setLevelFor(app_id, delay);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Reads through isPresent and falls back to true, so an unbound manager reports this setting
     * as enabled.
     */
    public boolean getAECEnabled(int app_id) {
        if (mService != null) {
            try {
                return mService.isPresent(app_id);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return true;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return true;
    }

    /**
     * Writes through setOptionFlag.
     */
    public void setAECEnabled(int app_id, boolean enabled) {
        if (mService != null) {
            try {
                mService.setOptionFlag(app_id, enabled);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Reads through getRate, with the same -1 fallback as the other int getters.
     */
    public int getAudioVolume(int app_id) {
        if (mService != null) {
            try {
                return mService.getRate(app_id);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return -1;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return -1;
    }

    /**
     * Writes through setValueFor.
     */
    public void setAudioVolume(int app_id, int volume) {
        if (mService != null) {
            try {
                mService.setValueFor(app_id, volume);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * A global setting with no app_id; it reads isMuted and falls back to true when unbound or on
     * failure.
     */
    public boolean getFactoryClimateDisplay() {
        if (mService != null) {
            try {
                return mService.isMuted();
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return true;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return true;
    }

    /**
     * Writes through setMuted.
     */
    public void setFactoryClimateDisplay(boolean active) {
        if (mService != null) {
            try {
                mService.setMuted(active);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Reads through getLevelFor; writes for this setting go through setLevel in setMicGain.
     */
    public int getMicGain(int app_id) {
        if (mService != null) {
            try {
                return mService.getLevelFor(app_id);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return -1;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return -1;
    }

    /**
     * Writes through setLevel.
     */
    public void setMicGain(int app_id, int gain) {
        if (mService != null) {
            try {
                mService.setLevel(app_id, gain);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Reads through isEnabledFor and falls back to true, like getAECEnabled.
     */
    public boolean getNSEnabled(int app_id) {
        if (mService != null) {
            try {
                return mService.isEnabledFor(app_id);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return true;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return true;
    }

    /**
     * Writes through setEnabledFor.
     */
    public void setNSEnabled(int app_id, boolean enabled) {
        if (mService != null) {
            try {
                mService.setEnabledFor(app_id, enabled);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Reads through getMode; writes for this setting go through setRate in setNSMode, and
     * getAudioVolume reads getRate.
     */
    public int getNSMode(int app_id) {
        if (mService != null) {
            try {
                return mService.getMode(app_id);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return -1;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return -1;
    }

    /**
     * Writes through setRate.
     */
    public void setNSMode(int app_id, int mode) {
        if (mService != null) {
            try {
                mService.setRate(app_id, mode);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Reads through isOptionSet; unlike most of the boolean getters, it falls back to false.
     */
    public boolean getRecordInput(int app_id) {
        if (mService != null) {
            try {
                return mService.isOptionSet(app_id);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return false;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return false;
    }

    /**
     * Writes through setOption.
     */
    public void setRecordInput(int app_id, boolean enabled) {
        if (mService != null) {
            try {
                mService.setOption(app_id, enabled);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * A global setting that reads isAutoGain and falls back to true; its setter writes through
     * setPowerOn.
     */
    public boolean getSystemDenoiseAudio() {
        if (mService != null) {
            try {
                return mService.isAutoGain();
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return true;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return true;
    }

    /**
     * Writes through setPowerOn, which is the flag that getUseSystemMediaScanner reads back with
     * isPowerOn.
     */
    public void setSystemDenoiseAudio(boolean enabled) {
        if (mService != null) {
            try {
                mService.setPowerOn(enabled);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * A global setting that reads isPowerOn and falls back to false; its setter writes through
     * setEnabled.
     */
    public boolean getUseSystemMediaScanner() {
        if (mService != null) {
            try {
                return mService.isPowerOn();
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return false;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return false;
    }

    /**
     * Writes through setEnabled.
     */
    public void setUseSystemMediaScanner(boolean enabled) {
        if (mService != null) {
            try {
                mService.setEnabled(enabled);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * A global setting that reads isLocked and falls back to false; its setter writes through
     * setAutoMode.
     */
    public boolean getRightHandDrive() {
        if (mService != null) {
            try {
                return mService.isLocked();
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return false;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return false;
    }

    /**
     * Writes through setAutoMode.
     */
    public void setRightHandDrive(boolean enabled) {
        if (mService != null) {
            try {
                mService.setAutoMode(enabled);
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Calls the service's own isConnected, which is separate from this class's isConnected() that
     * only checks the local proxy; it falls back to false, so the option stays hidden while
     * unbound.
     */
    public boolean isNeedToShowClimateControlOption() {
        if (mService != null) {
            try {
                return mService.isConnected();
            }
            catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return false;
            }
        }
        else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return false;
    }
}
