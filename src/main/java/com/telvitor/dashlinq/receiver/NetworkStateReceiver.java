/*
 * Reports internet availability to one static listener whenever a connectivity broadcast arrives.
 * When the active network is connected, it asks NetworkUtils.hasActiveInternetConnection for a
 * reachability result and forwards it through a callback. When the broadcast flags no
 * connectivity, it reports false directly. setListener and the callback share the static lock, so
 * a listener can be swapped or cleared at any time.
 */
package com.telvitor.dashlinq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.telvitor.utils.Logger;
import com.telvitor.utils.NetworkUtils;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Receives true or false depending on whether the reachability check succeeded, and false when
     * the broadcast reports no connectivity.
     */
    public interface NetworkStateListener {
        void onChangeNetworkState(boolean state);
    }

    /**
     * Static, so every receiver instance notifies the same listener; when it is null, nobody is
     * told.
     */
    private static NetworkStateListener listener = null;
    private static final Object lock = new Object();

    static public void setListener(NetworkStateListener l) {
        synchronized (lock) {
            listener = l;
        }
    }

    public final static String TAG = NetworkStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Logger.DEBUG)
            Logger.d(TAG, "Network connectivity change");

        Bundle extras = intent.getExtras();

        // A broadcast without extras is ignored entirely, even if a network is up.
        if (extras != null) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            @SuppressWarnings("deprecation") // deprecation ConnectivityManager.getActiveNetworkInfo()
            NetworkInfo info = connManager.getActiveNetworkInfo();

            // Only the CONNECTED state starts the reachability check; any other state skips
            // straight to the no-connectivity check below.
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                if (Logger.DEBUG) {
                    @SuppressWarnings("deprecation") // deprecation NetworkInfo.getTypeName()
                    String network = info.getTypeName();
                    Logger.i(TAG, "Network " + network + " connected");
                }

                synchronized (lock) {
                    if (listener != null) {
                        // The answer comes back later through the callback, so the listener is
                        // checked again under the lock there; setListener may have replaced or
                        // cleared it in the meantime.
                        NetworkUtils.hasActiveInternetConnection(context, new NetworkUtils.OnNetwork() {
                            @Override
                            public void onAvailable(boolean isAvailable) {
                                synchronized (lock) {
                                    if (listener != null) {
                                        listener.onChangeNetworkState(isAvailable);
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // The extra defaults to false when it is absent, so only an explicit no-connectivity
            // flag reports false.
            if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                if (Logger.DEBUG) Logger.d(TAG, "There's no network connectivity");

                if (listener != null) {
                    listener.onChangeNetworkState(false);
                }
            }
        }
    }
}
