/*
 * Tests the launcher on a tablet-sized landscape screen and a portrait phone: drawer and widget
 * buttons, the status bar's clock and battery, the player controls' layout, and the ad and rate
 * prompt depending on how long ago the app first ran. It also provides frames() and framesUntil(),
 * which the other screen tests use to run animations and wait for background loads. Both draw the
 * decor view into an offscreen bitmap while the main looper's clock advances. start() drains the
 * intents sent on creation, so nextScreen() reports only what a click opens.
 */
package com.telvitor.dashlinq.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Looper;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.AboutActivity;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.utils.PurchaseManager;
import com.telvitor.plugin.PluginTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void settle() {
        // Advances the fake clock two seconds, running every main-looper task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Runs the screen's animations: frames drawn while the clock moves on. */
    static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the activity must already be set
        // up and visible.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms each advance the clock by 960 ms, with a draw after every step so
        // the animations and layout passes actually run.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    /** Runs the screen's frames until it shows what the app's background work brings (the grid, a list loaded). */
    static void framesUntil(Activity activity, final Callable<Boolean> shown) throws Exception {
        // Runs a full second of frames first, so open animations have finished before polling
        // starts.
        frames(activity);
        final View screen = activity.getWindow().getDecorView();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Each check draws a frame before calling shown, so binding and layout caused by the
        // background result take place between checks.
        PluginTests.settleUntil(() -> {
            screen.draw(canvas);
            return shown.call();
        });
    }

    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    private Launcher start() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        settle();
        // Discards everything queued by the start, one intent per call, until the queue is empty.
        while (nextScreen() != null) {
            // what the start asked of the system (permissions)
        }
        return launcher;
    }

    private void drawerRow(Launcher launcher, int row) {
        // Opens the drawer from the menu icon, animates it open, clicks the row at the given
        // adapter position, then animates again.
        launcher.findViewById(R.id.menuIcon).performClick();
        frames(launcher);
        RecyclerView rows = (RecyclerView) ((ViewGroup) launcher.findViewById(R.id.leftDrawerContainer)).getChildAt(0);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        frames(launcher);
    }

    private AlertDialog rateDialog() {
        // Matches a showing dialog whose message text equals the rate prompt's string; returns
        // null when none is shown.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null
                    && message.getText().toString().equals(app.getString(R.string.rate_dialog_message))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void homeScreenButtonsOpenTheirScreens() {
        Launcher launcher = start();
        // the widget bar's second button is the weather
        launcher.findViewById(R.id.item1).performClick();
        assertEquals(WeatherActivity.class.getName(), nextScreen());
        // the status bar's menu button opens the left drawer: settings, rate, about, exit
        drawerRow(launcher, 0);
        assertEquals(AppPreferencesActivity.class.getName(), nextScreen());
        drawerRow(launcher, 1);
        // The rate row starts an intent with no component, so its data string is checked instead
        // of a class name.
        assertEquals("market://details?id=com.telvitor.dashlinq", shadowOf(app).getNextStartedActivity().getDataString());
        drawerRow(launcher, 2);
        assertEquals(AboutActivity.class.getName(), nextScreen());
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-port-xxhdpi")
    public void startsOnAPortraitPhoneWithThePlayerControlsBelowTheSeekBar() {
        Launcher launcher = start();
        View controls = launcher.findViewById(R.id.control_view);
        assertEquals(R.id.seek_bar_control_view, ((ConstraintLayout.LayoutParams) controls.getLayoutParams()).topToBottom);
        assertTrue(controls.getTop() >= launcher.findViewById(R.id.seek_bar_control_view).getBottom());
    }

    @Test
    public void statusBarShowsClockAndBattery() {
        Launcher launcher = start();
        String clock = ((TextView) launcher.findViewById(R.id.rightClockView)).getText().toString();
        // The clock text only has to contain one or two digits, a colon and two digits, so both
        // 12- and 24-hour formats pass.
        assertTrue(clock, clock.matches(".*\\d{1,2}:\\d{2}.*"));
        // A sticky broadcast, so it is delivered even to a receiver registered for it later. Level
        // 45 of scale 100 is 45 percent, which the status bar is expected to show with the
        // 30-percent icon.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        settle();
        ImageView battery = launcher.findViewById(R.id.battery_image);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(R.drawable.ic_battery_30_white_24dp, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void adShowsOnlyAfterTheTrialAndRatePromptAfterADay() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Launcher launcher = start();
        // The first start falls inside the trial period, so there is no ad and no rate prompt.
        assertEquals(View.GONE, launcher.findViewById(R.id.adView).getVisibility());
        assertEquals(null, rateDialog());

        ((App) app).getDefSharedPref().edit().putLong("firstRun", System.currentTimeMillis() - PurchaseManager.TRIAL_PERIOD_MS - 1000).commit();
        app.getSharedPreferences("rate_dialog_pref", 0).edit().putLong("first_launch", System.currentTimeMillis() - 2 * 86400000L).commit();
        // A second launcher is started because both values are checked when the screen starts.
        launcher = start();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.adView).getVisibility());
        AlertDialog rate = rateDialog();
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }
}
