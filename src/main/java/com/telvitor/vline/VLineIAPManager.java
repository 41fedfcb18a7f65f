/*
 * Holds a bound IIAPService proxy and forwards enable and disable calls, a connection query, a
 * two-int state query and listener registration to it. The constructor starts an asynchronous
 * bind. onServiceConnected stores the proxy and broadcasts ON_SERVICE_CONNECTION_STATUS_CHANGED
 * with CONNECTION_STATUS true, and onServiceDisconnected clears it. Each forwarding method checks
 * mService first and falls back to false, -1 or doing nothing when the proxy is null or the remote
 * call throws. Callbacks are not queued, so wait for the broadcast or isConnected() before calling
 * addCallback.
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
import com.telvitor.vlineservice.apple.IIAPService;
import com.telvitor.vlineservice.apple.IIAPServiceListener;

@SuppressWarnings("JavaDoc")
public final class VLineIAPManager {
    private static final String SERVICE_CLASS = "com.telvitor.vlineservice.apple.VLineIAPService";
    private static final String TAG = "VLineIAPManager";
    /**
     * Action string distinct from those of the Bluetooth and media managers, so a receiver must
     * register for this one to learn of the iAP bind.
     */
    public static final String ON_SERVICE_CONNECTION_STATUS_CHANGED = "com.telvitor.vlineservice.apple.action.ON_SERVICE_CONNECTION_STATUS_CHANGED";

    public static final String CONNECTION_STATUS = "CONNECTION_STATUS";

    private IIAPService mService = null;
    private Context mContext = null;
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.d(TAG, "Service connected");
            mService = IIAPService.Stub.asInterface(binder);
            Intent intent = new Intent(VLineIAPManager.ON_SERVICE_CONNECTION_STATUS_CHANGED);
            intent.putExtra(VLineIAPManager.CONNECTION_STATUS, true);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy makes isConnected() false and sends later calls down the fallback
            // path until onServiceConnected runs again.
            mService = null;
            Logger.d(TAG, "Service has unexpectedly disconnected");

        }
    };

    /**
     * Package-private and asynchronous, like the other managers: mService stays null until the
     * bind completes.
     */
    VLineIAPManager(Context context) {
        mContext = context;
        // Attempt to connect to the service
        Intent i = new Intent(IIAPService.class.getName());
        i.setComponent(new ComponentName(VLineManager.VLINE_SERVICE_PACKAGE, SERVICE_CLASS));
        mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * With no proxy the callback is neither registered nor remembered, so a callback added before
     * the bind completes is never registered by this class.
     */
    public void addCallback(IIAPServiceListener callback) {
        if (mService != null) {
            try {
                mService.registerListener(callback);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Clears the proxy directly because unbinding does not call onServiceDisconnected; a second
     * call would dereference the nulled mContext.
     */
    void close() {
        mContext.unbindService(mConnection);
        mContext = null;
        mService = null;
    }

    /**
     * Returns the service's disable() result; false also covers no proxy and a RemoteException.
     */
    public boolean disable() {
        if (mService != null) {
            try {
                return mService.disable();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    public boolean enable() {
        if (mService != null) {
            try {
                return mService.enable();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    public boolean isConnected() {
        return mService != null;
    }

    /**
     * Asks the service whether iAP is connected; isConnected() only reports whether a proxy is
     * held.
     */
    public boolean isIAPConnected() {
        if (mService != null) {
            try {
                return mService.isConnected();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Passes state and action to the service's getState and returns its answer; -1 signals no
     * proxy or a RemoteException.
     */
    public int onEvent(int state,int action) {
        if (this.mService != null) {
            try {
                return this.mService.getState(state, action);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return -1;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return -1;
    }

    /**
     * Skipped with only a warning when unbound, so a callback registered before a disconnect is
     * not unregistered by this call.
     */
    public void removeCallback(IIAPServiceListener callback) {
        if (mService != null) {
            try {
                mService.unregisterListener(callback);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }
}
