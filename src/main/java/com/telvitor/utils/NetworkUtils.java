/*
 * Checks connectivity in two stages. isNetworkAvailable asks ConnectivityManager whether the
 * active network, or failing that any known network, is connected or connecting and available.
 * When that passes, hasActiveInternetConnection makes an HTTP request to a fixed public address on
 * a new thread and reports through OnNetwork whether it answered with status 200.
 */
package com.telvitor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    public static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Called on the new thread after a request, or on the caller's thread when no network is
     * found.
     */
    public interface OnNetwork{
        void onAvailable(boolean available);
    }

    public static void hasActiveInternetConnection(Context context, final OnNetwork listener) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                        urlc.setRequestProperty("User-Agent", "Test");
                        urlc.setRequestProperty("Connection", "close");
                        // Only the connect timeout is set, to 1.5 seconds.
                        urlc.setConnectTimeout(1500);
                        urlc.connect();
                        // Only status 200 reports true; any other code reports false.
                        if (listener != null)
                            listener.onAvailable((urlc.getResponseCode() == 200));
                    } catch (IOException e) {
                        Logger.e(TAG, "Error checking internet connection", e);
                        if (listener != null)
                            listener.onAvailable(false);
                    }
                }
            }).start();
        } else {
            if (Logger.DEBUG) {
                Logger.d(TAG, "No network available!");
            }

            if (listener != null)
                listener.onAvailable(false);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean status = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "connectivity is null");
            }
            return false;
        }

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        if (netInfo == null) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "netInfo is null");
            }
            return false;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the result is false even if other entries are connected.
        if (activeNetwork == null) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "activeNetworkInfo is null");
            }
            return false;
        }

        if (activeNetwork.isConnectedOrConnecting() && activeNetwork.isAvailable())
            return true;

        // Reached only when an active network exists but is not both connected and available; any
        // other connected, available entry then gives true.
        for (NetworkInfo ni : netInfo) {
            if ((ni.isConnectedOrConnecting()) && ni.isAvailable()) {
                status = true;
                break;
            }
        }

        return status;
    }
}
