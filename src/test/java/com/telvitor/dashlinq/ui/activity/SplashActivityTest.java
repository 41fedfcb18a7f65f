/*
 * Checks where the splash screen sends the user. dispatch() starts SplashActivity with the
 * package's launch intent and reports which activity it started next. Calling it twice in one test
 * shows that the first run goes to the info screen and a later run goes straight to the Launcher.
 * A second test checks that the info screen's close button also leads to the Launcher.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Application;
import android.content.Intent;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Builds the splash through setup() and returns the class name of the activity it started,
     * read from the application's shadow.
     */
    private String dispatch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunShowsInfoScreenThenLauncher() {
        // Both calls run in the same test, so what the first run records is still there for the
        // second; the order of these two asserts matters.
        assertEquals(WirelinqAdActivity.class.getName(), dispatch());
        assertEquals(Launcher.class.getName(), dispatch());
    }

    @Test
    public void infoScreenCloseButtonOpensTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The info screen is built directly, without going through the splash screen, so only its
        // close button is under test.
        WirelinqAdActivity info = Robolectric.buildActivity(WirelinqAdActivity.class).setup().get();
        info.findViewById(R.id.closeButton).performClick();
        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
