package com.telvitor.dashlinq;

/**
 * The app on a car head unit (tests and runs name it in @Config(application = ...)): the head unit's model and
 * vendor services (HeadUnit) are in place before the app starts, and are taken down with it at the test's end, so
 * the next test sees the model Robolectric gives.
 */
public class HeadUnitApp extends TestApp {

    @Override
    public void onCreate() {
        HeadUnit.start(this);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        HeadUnit.stop();
        super.onTerminate();
    }
}
