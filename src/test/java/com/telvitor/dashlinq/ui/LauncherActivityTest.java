/*
 * Checks where the app's system entry points hand off. LauncherActivity, given a HOME intent,
 * starts either the splash screen or another registered home activity, depending on whether the
 * device is the head unit and whether the trial period is over. VoiceCommandInterceptActivity
 * forwards the voice command to the combined voice control. Each check builds the activity and
 * reads the first intent it started, so intents queued by earlier setup are drained first.
 */
package com.telvitor.dashlinq.ui;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.speechtotext.CombinedVoiceControlActivity;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.utils.PurchaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The system's HOME and voice-command intents, resolved to this app's handlers. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class LauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone made a head unit in a test is a phone again when its app ends: its stream service started on a phone. */
    @After
    public void phone() {
        Config.release();
    }

    private String home() {
        // Builds LauncherActivity with a HOME intent and returns the class of the first activity
        // it started. It expects that activity to have started something, since next is
        // dereferenced without a null check.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Robolectric.buildActivity(LauncherActivity.class, home).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void homeGoesToTheAppOnlyOnTheHeadUnitInPremiumOrTrial() {
        // A second home activity, filtered on MAIN with HOME and DEFAULT, gives LauncherActivity
        // another target for the home key.
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
        App.get().setAppRunning(true);

        // on a phone the home key stays with the phone's launcher
        assertEquals(other.getClassName(), home());
        // on the head unit the app is home while the trial runs, and not after it
        Config.setVLine(true);
        assertEquals(SplashActivity.class.getName(), home());
        // Backdates the first run by the trial length plus one second, so the trial has just
        // ended.
        App.get().getDefSharedPref().edit().putLong("firstRun", System.currentTimeMillis() - PurchaseManager.TRIAL_PERIOD_MS - 1000).commit();
        assertEquals(other.getClassName(), home());
    }

    @Test
    public void voiceCommandOpensTheVoiceControl() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        Robolectric.buildActivity(Launcher.class).setup();
        Intent voice = new Intent(Intent.ACTION_VOICE_COMMAND);
        // Resolution checks the manifest's filter for the voice-command action before the
        // intercept activity itself is run.
        ResolveInfo handler = app.getPackageManager().resolveActivity(voice, 0);
        assertEquals(VoiceCommandInterceptActivity.class.getName(), handler.activityInfo.name);
        // Drains what the launcher's start queued, so the next started intent is the intercept's.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        Robolectric.buildActivity(VoiceCommandInterceptActivity.class, voice).setup();
        assertEquals(CombinedVoiceControlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @org.robolectric.annotation.Config(application = HeadUnitApp.class)
    public void homeKeyOnTheHeadUnitReturnsToTheRunningApp() {
        ActivityController<Launcher> running = Robolectric.buildActivity(Launcher.class).setup();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Under HeadUnitApp the HOME intent resolves to this app's LauncherActivity.
        assertEquals(LauncherActivity.class.getName(), app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // With the launcher already running, the home key still leads to the splash screen.
        assertEquals(SplashActivity.class.getName(), home());
        running.pause().stop().destroy();
    }
}
