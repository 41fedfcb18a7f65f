/*
 * Gives HeadUnitTestApp the model "vline2" through model(), so every test or run using this
 * application starts as that head unit.
 */
package com.telvitor.dashlinq;

import com.telvitor.vline.HeadUnitTestApp;

/**
 * The app on a second-generation car head unit (model "vline2": the A2DP sink, CarPlay, iPod, Android Auto and AV-in
 * plugins), for runs (StartHeadUnit) and tests (@Config(application = HeadUnitApp.class)). Robolectric gives the next
 * test its own model again.
 */
public class HeadUnitApp extends HeadUnitTestApp {

    @Override
    protected String model() {
        return "vline2";
    }
}
