package com.telvitor.dashlinq;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.storage.Storage;
import com.telvitor.dashlinq.utils.WeatherHelper;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric runs this in place of App (its "Test" + application name rule) in tests and in the start command.
 * It plays the part of the host that Robolectric leaves out: binding one of the app's own services creates that
 * service and hands its binder to the connection on the main looper, as Android does. The head unit's vendor
 * services (package com.telvitor.vlineservice, bound by component) are bound the same way to their stand-ins in
 * stubs/, which carry the class names bound; one with no stand-in is not found, as on a device without it.
 * <p>
 * Robolectric runs every test of the JVM in one process, where a device gives each start of the app a new one: so
 * this app starts without the process-wide singletons an earlier test's app left, and when the test ends (Robolectric
 * terminates the app) the services the host created for it stop, as they do when their process ends, and its crash
 * reports (ACRA, which ends the process on an uncaught exception) give the JVM's handler back: a thread the ended app
 * left would have ended with its process, and must not end the JVM that runs the next tests.
 */
public class TestApp extends App {

    private static final String HEAD_UNIT_PACKAGE = "com.telvitor.vlineservice";

    /** The app's singletons without a release of their own: {class, static field}. */
    private static final String[][] SINGLETONS = {
            {"com.telvitor.dashlinq.LifecycleHandler", "instance"},
            {"com.telvitor.notificationservice.NotificationServiceCtrl", "sInstance"},
            {"com.telvitor.dashlinq.utils.EQDatabaseHelper", "sInstance"},
            {"com.telvitor.dashlinq.tts.TextToSpeechManager", "sTextToSpeechManager"},
            {"com.telvitor.media.MediaDB.CacheManager", "sInstance"},
            {"com.telvitor.vline.VLineManager", "sVLineManager"},
    };

    private final List<Service> mServices = new ArrayList<>();

    /** The JVM's handler of uncaught exceptions, before this app's crash reports take it over. */
    private Thread.UncaughtExceptionHandler mHostHandler;

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** What a new process doesn't have: the singletons of an earlier test's app and its link to its services. */
    private static void newProcess() {
        StreamServiceConnection.get().onServiceDisconnected(null);
        Storage.release();
        WeatherHelper.release();
        Config.release();
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        mHostHandler = Thread.getDefaultUncaughtExceptionHandler();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        newProcess();
        super.onCreate();
    }

    /** The process ends: the services the host created for this app stop their work, and image loading goes. */
    @Override
    public void onTerminate() {
        Thread.setDefaultUncaughtExceptionHandler(mHostHandler);
        StreamServiceConnection.get().onServiceDisconnected(null);
        // as the system ends them (onDestroy), leaving the main looper's queue to the app
        for (int i = mServices.size() - 1; i >= 0; i--) {
            mServices.get(i).onDestroy();
        }
        mServices.clear();
        Glide.tearDown();
        super.onTerminate();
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
            // created as the controller's create() does, but without its run of the main looper: that would run
            // what was posted there inside the caller (App.onCreate, then half done)
            Service created = Robolectric.buildService(type, service).get();
            created.onCreate();
            mServices.add(created);
            binder = created.onBind(service);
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
