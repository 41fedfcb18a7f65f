/*
 * Binds at construction to a fixed service component in another package and stores its AIDL proxy
 * once the connection arrives, then broadcasts a status intent. Each public call forwards to that
 * proxy and returns a local default (false, -1 or null) when the service is not bound or the
 * remote call throws RemoteException, logging either case. Binding is asynchronous, so callers
 * should wait for the broadcast or check isConnected first, and close unbinds and ends the
 * instance's use.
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
import com.telvitor.vlineservice.aoap.IAOAPService;
import com.telvitor.vlineservice.aoap.IMediaControl;

public final class VLineAOAPManager {
    private static final String TAG = "VLineAOAPManager";
    /**
     * Action and boolean extra of the broadcast; only onServiceConnected sends it, always with
     * true, and a disconnect sends nothing.
     */
    public static final String ON_SERVICE_CONNECTION_STATUS_CHANGED = "com.telvitor.vlineservice.aoap.action.ON_SERVICE_CONNECTION_STATUS_CHANGED";
    public static final String CONNECTION_STATUS = "CONNECTION_STATUS";
    private static final String SERVICE_CLASS = "com.telvitor.vlineservice.aoap.VLineAOAPService";

    private Context mContext = null;

    /**
     * Null until onServiceConnected, and again after an unexpected disconnect or close; every call
     * checks it.
     */
    private IAOAPService mService = null;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.d(TAG, "Service connected");
            // Assigned before the broadcast so a receiver calling isConnected already sees true.
            mService = IAOAPService.Stub.asInterface(binder);

            Intent i = new Intent(ON_SERVICE_CONNECTION_STATUS_CHANGED);
            i.putExtra(CONNECTION_STATUS, true);
            mContext.sendBroadcast(i);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With BIND_AUTO_CREATE the binding stays registered, so onServiceConnected can fire
            // again if the service restarts.
            mService = null;
            Logger.d(TAG, "Service has unexpectedly disconnected");
        }
    };

    VLineAOAPManager(final Context context) {
        mContext = context;

        // Explicit intent whose action is the AIDL interface name and whose component pins the
        // exact service; BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent(IAOAPService.class.getName());
        intent.setComponent(new ComponentName("com.telvitor.vlineservice", SERVICE_CLASS));
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    void close() {
        // After close, mContext is null, so the instance must not be used or closed again.
        mContext.unbindService(mConnection);
        mContext = null;
        mService = null;
    }

    /**
     * Enable AOAP service
     *
     * @return AOAP service state
     */
    public boolean enable() {
        // False comes back both when the service reports false and when the service is unbound or
        // the call fails, so callers cannot tell these cases apart.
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

    /**
     * Disable AOAP service
     *
     * @return AOAP service state
     */
    public boolean disable() {
        if (mService != null) {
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

    public boolean isConnected() {
        // Only reports whether the proxy is held; the remote active state comes from
        // isAOAPConnected.
        return mService != null ? true : false;
    }

    /**
     * Check if AOAP Service is running
     *
     * @return true if AOAP Service is running
     */
    public boolean isAOAPConnected() {
        if (mService != null) {
            try {
                return mService.isActive();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return false;
    }

    public IMediaControl getControl() {
        // Returns null when the service is unbound or the call fails; otherwise returns the remote
        // media-control interface.
        if (mService != null) {
            try {
                return mService.getMediaControl();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return null;
    }

    public int onEvent(final int aState, final int aSessionProperties) {
        if (mService != null) {
            try {
                // -1 is the local error value, so a -1 returned by calculate looks the same as a
                // failure.
                return mService.calculate(aState, aSessionProperties);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return -1;
    }
}
