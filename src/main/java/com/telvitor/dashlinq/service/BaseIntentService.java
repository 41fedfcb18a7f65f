package com.telvitor.dashlinq.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.utils.Logger;

/**
 * The IntentService worker stops the service with each start id once the work for that intent is
 * done; the background HandlerThread's handler gets no stop messages.
 */
public abstract class BaseIntentService extends IntentService {
    private String TAG;
    protected Looper mServiceLooper;
    protected ServiceHandler mServiceHandler;
    protected PluginPreferences mPluginPreferences;

    public BaseIntentService(String name) {
        super(name);
        this.TAG = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Logger.DEBUG) Logger.m(TAG, "Create");

        // Intents run on the IntentService worker, which also stops the service when they are
        // done.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceLooper.quit();
        if (Logger.DEBUG) Logger.m(TAG, "Destroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Subclasses calling super run their work at background priority on the worker thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.DEBUG)
            Logger.m(TAG, "onStartCommand flag= false startId= " + startId + " intent" + intent);

        return super.onStartCommand(intent, flags, startId);
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }
}
