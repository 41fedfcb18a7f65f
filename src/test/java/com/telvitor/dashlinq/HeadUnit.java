package com.telvitor.dashlinq;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telvitor.aalinq.service.StreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.vline.VLineManager;
import com.telvitor.vlineservice.aoap.IAOAPService;
import com.telvitor.vlineservice.aoap.VLineAOAPService;
import com.telvitor.vlineservice.apple.IAirPlayService;
import com.telvitor.vlineservice.apple.IIAPService;
import com.telvitor.vlineservice.apple.VLineAirPlayService;
import com.telvitor.vlineservice.apple.VLineIAPService;
import com.telvitor.vlineservice.media.IVLineMediaService;
import com.telvitor.vlineservice.media.VLineMediaService2;
import com.telvitor.vlineservice.preferences.IVLinePreferences;
import com.telvitor.vlineservice.preferences.VLinePreferencesService;
import com.telvitor.vlineservice.vbase.IVLineVBase;
import com.telvitor.vlineservice.vbase.VLineVBaseService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the car head unit for tests and runs: the device model the app reads (config.Config checks that Build.MODEL
 * starts with "vline") and the vendor's services in package com.telvitor.vlineservice, which the head unit runs and
 * the app binds by component. Each stand-in service (stubs/com/telvitor/vlineservice) is created and registered with
 * Robolectric for the intent its manager binds, so binding it hands over its binder as the system would. The app runs
 * in HeadUnitApp, which sets this up before the app starts and takes it down when the test ends.
 */
public final class HeadUnit {

    /** A head unit of the second generation: the A2DP sink, CarPlay, iPod, Android Auto and AV-in plugins. */
    public static final String MODEL = "vline2";
    private static final String PACKAGE = "com.telvitor.vlineservice";

    private static final List<ServiceController<? extends Service>> sServices = new ArrayList<>();

    private HeadUnit() {
    }

    static void start(Application app) {
        ShadowBuild.setModel(MODEL);
        Config.release();
        bind(app, IVLineVBase.class, ".vbase.VLineVBaseService", VLineVBaseService.class);
        bind(app, IVLinePreferences.class, ".preferences.VLinePreferencesService", VLinePreferencesService.class);
        bind(app, IVLineMediaService.class, ".media.VLineMediaService2", VLineMediaService2.class);
        bind(app, IAirPlayService.class, ".apple.VLineAirPlayService", VLineAirPlayService.class);
        bind(app, IIAPService.class, ".apple.VLineIAPService", VLineIAPService.class);
        bind(app, IAOAPService.class, ".aoap.VLineAOAPService", VLineAOAPService.class);
        // the stream service of an earlier test is that test's; this app binds its own
        StreamServiceConnection.get().onServiceDisconnected(null);
    }

    static void stop() {
        // the stream service and its head-unit plugins are this app's; the next test's app binds its own
        StreamServiceConnection.get().onServiceDisconnected(null);
        VLineManager.close();
        for (ServiceController<? extends Service> service : sServices) {
            service.destroy();
        }
        sServices.clear();
        Config.release();
    }

    private static void bind(Application app, Class<?> binderInterface, String serviceClass, Class<? extends Service> type) {
        ComponentName name = new ComponentName(PACKAGE, PACKAGE + serviceClass);
        Intent intent = new Intent(binderInterface.getName()).setComponent(name);
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
        sServices.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.get().onBind(intent));
    }

    /** Runs the main looper while the app's background work finishes, until the condition holds (at most 10 s). */
    public static void settleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the start commands the app sent to its stream service, as the system does to the running service. */
    public static void deliverStartCommands(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && StreamService.class.getName().equals(intent.getComponent().getClassName())) {
                ((StreamService) StreamServiceConnection.getService()).onStartCommand(intent, 0, 1);
            }
        }
    }
}
