/*
 * Handles a broadcast by running the App close routine when an App exists, then keeps the
 * broadcast open on a background thread for a short delay before finishing it.
 */
package com.telvitor.dashlinq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvitor.utils.Logger;

public class ShutdownReceiver extends BroadcastReceiver {
    private static final String TAG = ShutdownReceiver.class.getSimpleName();
    /**
     * Milliseconds passed to Thread.sleep before the broadcast is finished.
     */
    private static final int SHUTDOWN_DELAY = 500;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Logger.DEBUG)
            Logger.d(TAG, "Shutdown start");
        App app = App.get();
        if (app != null) {
            app.onCloseApp();
        }
        // goAsync keeps the broadcast pending after onReceive returns until finish is called; the
        // sleep's interruption is caught, so the thread still reaches result.finish.
        final PendingResult result = goAsync();
        new Thread() {
            @Override
            public void run() {

                try {
                    Thread.sleep(SHUTDOWN_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Logger.d(TAG, "Shutdown end");
                result.finish();
            }
        }.start();
    }
}
