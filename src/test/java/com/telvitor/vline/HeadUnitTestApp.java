package com.telvitor.vline;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.TestApp;

import org.robolectric.shadows.ShadowBuild;

/**
 * The app on a car head unit: the device reports its model (a "vline" one, read by config.Config from Build.MODEL)
 * before the app starts, so the head-unit plugin set loads and the vendor services are bound (their stand-ins in
 * stubs/, through TestApp).
 */
public abstract class HeadUnitTestApp extends TestApp {

    protected abstract String model();

    @Override
    public void onCreate() {
        ShadowBuild.setModel(model());
        Config.release();
        super.onCreate();
    }

    /** What a run leaves in the process: the stream service, the vendor service links, the model and its cached check. */
    public static void reset() {
        StreamServiceConnection.get().onServiceDisconnected(null);
        VLineManager.close();
        ShadowBuild.reset();
        Config.release();
    }
}
