/*
 * Client wrapper for a remote media service: it binds at construction to a fixed component in
 * another package, keeps the AIDL proxy, and broadcasts a status intent when connected. Every
 * public method forwards one call to the proxy, guarded by a null check and a RemoteException
 * catch, and returns false or -1 on failure. Listener registration, screen placement and
 * enable/disable all go through the same proxy, so nothing works until onServiceConnected has run,
 * and close unbinds and drops both the context and the proxy.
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
import com.telvitor.vlineservice.apple.IAirPlayService;
import com.telvitor.vlineservice.apple.IAirPlayServiceListener;

public class VLineAirPlayManager {
    private static final String TAG = "VLineAirPlayManager";
    /**
     * Broadcast action and boolean extra; only the connect callback sends it, always with true.
     */
    public static final String ON_SERVICE_CONNECTION_STATUS_CHANGED = "com.telvitor.vlineservice.apple.airplay.ON_SERVICE_CONNECTION_STATUS_CHANGED";
    public static final String CONNECTION_STATUS = "CONNECTION_STATUS";
    private static final String SERVICE_CLASS = "com.telvitor.vlineservice.apple.VLineAirPlayService";

    private Context mContext = null;
    /**
     * Null before connection, after an unexpected disconnect and after close; each forwarding
     * method checks it.
     */
    private IAirPlayService mService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Logger.d(TAG, "Service connected");
            // Set before broadcasting so receivers that query the manager see it as bound.
            mService = IAirPlayService.Stub.asInterface(binder);

            Intent i = new Intent(ON_SERVICE_CONNECTION_STATUS_CHANGED);
            i.putExtra(CONNECTION_STATUS, true);
            mContext.sendBroadcast(i);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // No broadcast is sent here, so listeners learn of the loss only by polling
            // isConnected.
            mService = null;
            Logger.d(TAG, "Service has unexpectedly disconnected");
        }
    };

    VLineAirPlayManager(Context context) {
        mContext = context;
        // The action is the AIDL interface name and the component pins the exact service class;
        // binding completes asynchronously.
        Intent intent = new Intent(IAirPlayService.class.getName());
        intent.setComponent(new ComponentName("com.telvitor.vlineservice", SERVICE_CLASS));
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    void close() {
        // After this call, mContext is null, so the manager must not be reused or closed twice.
        mContext.unbindService(mConnection);
        mContext = null;
        mService = null;
    }

    public boolean isConnected() {
        return null != mService;
    }

    public int onEvent(final int state, final int properties) {
        if (mService != null) {
            try {
                // -1 is the local failure value and cannot be told apart from a -1 returned by
                // getState.
                return mService.getState(state, properties);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return -1;
    }

    public boolean isAirPlayConnected() {
        if (mService != null) {
            try {
                // Reports the remote running state; false also means unbound or a failed call.
                return mService.isRunning();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return false;
    }

    /**
     * Enable AirPlay service
     *
     * @return AirPlay service state
     */
    public boolean enable() {
        if (mService != null) {
            try {
                return mService.enable();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return false;
    }

    public void addCallback(IAirPlayServiceListener listener) {
        // Listeners added before the connection are dropped with only a warning, and this class
        // does not re-register any of them after a reconnect.
        if (mService != null) {
            try {
                mService.registerListener(listener);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    public void removeCallback(IAirPlayServiceListener listener) {
        // Unregistering while unbound only logs, so the remote side keeps whatever it holds until
        // it drops the listener itself.
        if (mService != null) {
            try {
                mService.unregisterListener(listener);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    public int showAirPlayScreen(boolean aShow, int aX, int aY, int aWidth, int aHeight) {
        if (mService != null) {
            try {
                // Passes the show flag and the on-screen rectangle (x, y, width, height) straight
                // to configure; -1 is the local error value.
                return mService.configure(aShow, aX, aY, aWidth, aHeight);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return -1;
    }

    /**
     * Disable AirPlay service
     *
     * @return AirPlay service state
     */
    public boolean disable() {
        if (mService != null) {
            // False covers a service-reported false, an unbound service and a failed call alike.
            try {
                return mService.disable();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return false;
    }
}
