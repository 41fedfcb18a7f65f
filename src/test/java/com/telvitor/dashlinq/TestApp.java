package com.telvitor.dashlinq;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Robolectric runs this in place of App (its "Test" + application name rule) in tests and in the start command.
 * It plays the part of the host that Robolectric leaves out: binding one of the app's own services creates that
 * service and hands its binder to the connection on the main looper, as Android does.
 */
public class TestApp extends App {

    @Override
    public boolean bindService(Intent service, final ServiceConnection conn, int flags) {
        ResolveInfo info = getPackageManager().resolveService(service, 0);
        if (info == null || !getPackageName().equals(info.serviceInfo.packageName)) {
            return super.bindService(service, conn, flags);
        }
        final ComponentName name = new ComponentName(getPackageName(), info.serviceInfo.name);
        final IBinder binder;
        try {
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            binder = Robolectric.buildService(type, service).create().get().onBind(service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                conn.onServiceConnected(name, binder);
            }
        });
        return true;
    }
}
