/*
 * Handles the install referrer broadcast by logging every extra in the incoming intent, then
 * saving the "referrer" string in private shared preferences. Only after that write succeeds, and
 * only when RegisterTask reports that a check is needed, does it start a RegisterTask on the
 * shared thread pool.
 */
package com.telvitor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.telvitor.api.RegisterTask;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final String TAG = InstallReferrerReceiver.class.getSimpleName();

        if (intent == null) {
            Log.i(TAG, "intent is null");
            return;
        }

        Log.i(TAG, intent.toString());

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.i(TAG, "bundle is null");
            return;
        }

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                Log.i(TAG, String.format("%s %s", key, "value is null"));
            } else {
                Log.i(TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
            }
        }

        // getString returns null when the extra is absent or is not a string, and that null is
        // still passed to the editor below.
        final String referrer = bundle.getString("referrer");
        SharedPreferences sharedPrefs = context.getSharedPreferences("reffererKey", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        // commit writes synchronously and reports success, so the registration task starts only
        // once the referrer is persisted. The preference file and the key inside it share the same
        // name.
        if (editor.putString("reffererKey", referrer).commit() && RegisterTask.isNeedCheckDashlinqAPI()) {
            new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
