package com.telvitor.dashlinq;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.storage.Storage;
import com.telvitor.vline.HeadUnitTestApp;

/**
 * The app on a second-generation car head unit (model "vline2": the A2DP sink, CarPlay, iPod, Android Auto and AV-in
 * plugins), for runs (StartHeadUnit) and tests (@Config(application = HeadUnitApp.class)). What it leaves in the
 * process goes when the test ends, so the next test sees the model Robolectric gives.
 */
public class HeadUnitApp extends HeadUnitTestApp {

    @Override
    protected String model() {
        return "vline2";
    }

    @Override
    public void onCreate() {
        // a new app is a new process: the stream service and the home grid of an earlier test's app are not this app's
        StreamServiceConnection.get().onServiceDisconnected(null);
        Storage.release();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        HeadUnitTestApp.reset();
        super.onTerminate();
    }
}
