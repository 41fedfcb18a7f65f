/*
 * Binds to the media service and hands out IMediaService objects obtained from it by numeric id.
 * The constructor starts an asynchronous bind. onServiceConnected stores the IVLineMediaService
 * proxy and broadcasts ON_SERVICE_CONNECTION_STATUS_CHANGED with CONNECTION_STATUS true, and
 * onServiceDisconnected clears it. getMediaService returns null while unbound or on
 * RemoteException, so check isConnected() or wait for the broadcast before asking.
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
import com.telvitor.vlineservice.media.IMediaService;
import com.telvitor.vlineservice.media.IVLineMediaService;

public final class VLineMediaServiceManager {

    /**
     * Class name within VLineManager.VLINE_SERVICE_PACKAGE that the constructor binds to
     * explicitly.
     */
    private static final String SERVICE_CLASS = "com.telvitor.vlineservice.media.VLineMediaService2";
    private static final String TAG = "VLineMediaServiceManager";
    public static final String ON_SERVICE_CONNECTION_STATUS_CHANGED = "com.telvitor.vlineservice.media.ON_SERVICE_CONNECTION_STATUS_CHANGED";
    public static final String CONNECTION_STATUS = "CONNECTION_STATUS";

    /**
     * Ids to pass to getMediaService; they are forwarded unchanged, e.g. SERVICE_ID_ITUNES sends
     * 2.
     */
    public static final int SERVICE_ID_AAUTO = 1;
    public static final int SERVICE_ID_ITUNES = 2;

    private IVLineMediaService mService = null;
    private Context mContext = null;
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.d(TAG, "Service connected");
            mService = IVLineMediaService.Stub.asInterface(binder);
            Intent intent = new Intent(VLineMediaServiceManager.ON_SERVICE_CONNECTION_STATUS_CHANGED);
            intent.putExtra(VLineMediaServiceManager.CONNECTION_STATUS, true);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy makes getMediaService return null until the service connects
            // again.
            mService = null;
            Logger.d(TAG, "Service has unexpectedly disconnected");

        }
    };

    VLineMediaServiceManager(Context context) {
        mContext = context;
        // Attempt to connect to the service
        Intent i = new Intent(IVLineMediaService.class.getName());
        i.setComponent(new ComponentName(VLineManager.VLINE_SERVICE_PACKAGE, SERVICE_CLASS));
        mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clears the proxy here because unbinding does not call onServiceDisconnected; mContext is
     * nulled, so call this at most once.
     */
    void close() {
        mContext.unbindService(mConnection);
        mContext = null;
        mService = null;
    }

    /**
     * Forwards id to the service and returns its result; null means no proxy or a RemoteException.
     */
    public IMediaService getMediaService(int id) {
        if (mService != null) {
            try {
                return mService.getMediaService(id);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
                return null;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return null;
    }

    public boolean isConnected() {
        return mService != null;
    }
}
