// Base of the stand-ins of the head unit's vendor services (the services in this package's subpackages), which exist
// only on the car head unit. Each keeps its one running instance for the device side (the static methods a run or
// test calls as a phone or the car would act), hands out its binder, sends the status broadcasts of the head unit's
// sessions, and reports to the app's listeners one way, after the call that caused the report, as a binder does.
package com.telvitor.vlineservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HeadUnitService extends Service {

    private static final Map<Class<?>, HeadUnitService> sRunning = new HashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected static <T extends HeadUnitService> T running(Class<T> type) {
        HeadUnitService service = sRunning.get(type);
        if (service == null) {
            throw new IllegalStateException("The head unit's " + type.getSimpleName() + " is not running");
        }
        return type.cast(service);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning.put(getClass(), this);
    }

    @Override
    public void onDestroy() {
        if (sRunning.get(getClass()) == this) {
            sRunning.remove(getClass());
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder();
    }

    protected abstract IBinder binder();

    /** A session's status: which session (the action), which part of it (key: 1 active, 2 display, ...) and its state. */
    protected void sendStatus(String action, int key, int value) {
        sendBroadcast(new Intent(action)
                .putExtra("com.telvitor.vline.STATUS_KEY", key)
                .putExtra("com.telvitor.vline.STATUS_VALUE", value));
    }

    protected interface Report<L> {
        void to(L listener) throws RemoteException;
    }

    /** Reports to each listener; one whose call fails is gone and is dropped. */
    protected <L> void report(final List<L> listeners, final Report<L> report) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (L listener : listeners) {
                    try {
                        report.to(listener);
                    } catch (RemoteException e) {
                        listeners.remove(listener);
                    }
                }
            }
        });
    }
}
