package com.telvitor.dashlinq;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telvitor.notificationservice.NotificationServiceCtrl;

import org.robolectric.Robolectric;

/**
 * Robolectric runs this in place of App (its "Test" + application name rule) in tests and in the start command.
 * It plays the part of the host that Robolectric leaves out: binding one of the app's own services creates that
 * service and hands its binder to the connection on the main looper, as Android does. The head unit's vendor
 * services (package com.telvitor.vlineservice, bound by component) are bound the same way to their stand-ins in
 * stubs/, which carry the class names bound; one with no stand-in is not found, as on a device without it.
 */
public class TestApp extends App {

    private static final String HEAD_UNIT_PACKAGE = "com.telvitor.vlineservice";

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        // A new app is a new process: what an earlier test's app (its stream service's plugins) registered with the
        // process-wide notification listener link is not kept.
        NotificationServiceCtrl.get().clearObservers();
        super.onCreate();
    }

    @Override
    public boolean bindService(Intent service, final ServiceConnection conn, int flags) {
        ResolveInfo info = getPackageManager().resolveService(service, 0);
        ComponentName target = service.getComponent();
        final ComponentName name;
        if (info != null && getPackageName().equals(info.serviceInfo.packageName)) {
            name = new ComponentName(getPackageName(), info.serviceInfo.name);
        } else if (target != null && HEAD_UNIT_PACKAGE.equals(target.getPackageName())) {
            if (!hasClass(target.getClassName())) {
                return false;
            }
            name = target;
        } else {
            return super.bindService(service, conn, flags);
        }
        final IBinder binder;
        try {
            Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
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
