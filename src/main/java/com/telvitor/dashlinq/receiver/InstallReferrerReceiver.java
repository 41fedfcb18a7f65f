/*
 * Logs every extra of an incoming broadcast with its value and runtime class, then saves the
 * "referrer" extra in private shared preferences. Once that write commits and RegisterTask reports
 * that a check is needed, it starts a RegisterTask.
 */
package com.telvitor.dashlinq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.telvitor.webapi.RegisterTask;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String TAG = InstallReferrerReceiver.class.getSimpleName();

        if (intent == null) {
            Log.i(TAG, "intent is null");
            return;
        }
        Log.i(TAG, intent.toString());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object valObj = bundle.get(key);
                // Null values get their own message, because calling toString or getClass on them
                // would throw.
                String log = valObj == null
                        ? String.format("%s %s", key, "value is null")
                        : String.format("%s %s (%s)", key, valObj.toString(), valObj.getClass().getName());
                Log.i(TAG, log);
            }
            final String referrer = bundle.getString("referrer");
            // The preference file name and the key are the same string
            boolean committed = context.getSharedPreferences("reffererKey", Context.MODE_PRIVATE)
                    .edit()
                    .putString("reffererKey", referrer)
                    .commit();
            // Commit writes synchronously and returns false if the write fails, so the task starts
            // only after the referrer is stored.
            if(committed && RegisterTask.isNeedCheckDashlinqAPI()) {
                // Runs on the shared thread pool instead of AsyncTask's default serial executor.
                new RegisterTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Log.i(TAG, "bundle is null");
        }
    }

}
