/*
 * Exercises the app's settings screens the way a user would. Each test builds a settings activity
 * and taps preference rows through tap(). It then checks the effect in shared preferences, wake
 * locks, overlay windows, started intents or sent broadcasts. The default application is the phone
 * one, which is why the phone test expects the head-unit entries to be missing; only the
 * right-hand-drive test runs as HeadUnitApp. Sub-screens are opened by taking the intent the
 * tapped row started and building that activity from it, so its extras reach the new screen.
 * Static singletons outlive a test, so they are reset where an earlier test's state would leak.
 */
package com.telvitor.dashlinq.ui.preference.activity;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.LifecycleHandler;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.IPlugin;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.ui.widget.NaviWidgetProvider;
import com.telvitor.vline.VLineManager;
import com.telvitor.vline.navbar.NavigationBarSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AppPreferencesActivityTest {

    /**
     * Robolectric gives each test a new application, but static fields in app classes keep what
     * earlier tests put there.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every settings screen hosts its preference fragment in R.id.content. The cast fails if the
     * screen holds any other kind of fragment there.
     */
    static PreferenceFragment content(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the row of the preference with this key, as the user does. */
    static void tap(Activity activity, String key) {
        PreferenceFragment fragment = content(activity);
        RecyclerView list = fragment.getListView();
        // The adapter maps the preference key to a row position. A row that is off screen has no
        // view holder, so the list is scrolled to it, then measured and laid out at 1000x2000.
        // This makes the holder exist now rather than on a later frame.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // performClick runs the row's own click listener, the same path a touch takes. Idling the
        // main looper then runs whatever the click posted, such as preference listeners and
        // activity starts, before the caller asserts.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneKeepsItsEntriesAndDropsHeadUnitOnes() {
        // No application is configured here, so this is the phone app. Head-unit-only entries such
        // as right-hand drive and set-as-home must be absent, while common entries stay.
        AppPreferencesActivity activity = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        PreferenceFragment fragment = content(activity);
        assertNotNull(fragment.findPreference("keep_screen_on"));
        assertNotNull(fragment.findPreference("bluetooth_connections"));
        assertNull(fragment.findPreference("right_hand_drive"));
        assertNull(fragment.findPreference("set_as_home"));
        // above API 27 USB streaming can't be switched, so its entry is hidden
        assertNull(fragment.findPreference("disable_usb_streaming"));
    }

    @Test
    public void keepScreenOnHoldsTheScreenWhileCharging() {
        // The sticky battery broadcast reports USB power before the screen opens, so the device
        // already counts as charging when the setting is tapped.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        AppPreferencesActivity activity = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        tap(activity, "keep_screen_on");
        // The first tap turns the setting on and acquires a wake lock. The lock is captured here
        // because the second tap must release this same lock rather than create another.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        tap(activity, "keep_screen_on");
        assertFalse(lock.isHeld());
    }

    @Test
    public void quickReturnTrayShowsWhenTheAppGoesToTheBackgroundAndOpensTheLauncher() {
        // The overlay permission is granted so the tray icon can be added as a window of its own.
        ShadowSettings.setCanDrawOverlays(true);
        // one process, one app: the activity counter an earlier test's app registered is not this app's
        ReflectionHelpers.setStaticField(LifecycleHandler.class, "instance", null);
        // get() builds a new counter bound to this app before any activity starts, so it counts
        // the home and settings activities below.
        LifecycleHandler.get(app);
        // Home is started and paused, then stopped once settings is up. When settings stops as
        // well, no activity of the app is visible, which the app treats as going to the
        // background.
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class).setup().pause();
        ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup();
        home.stop();
        tap(settings.get(), "show_quick_return");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_quick_return", false));
        settings.pause().stop();
        // The tray appears only after a delay, so the clock is advanced two seconds. The empty
        // loop drains earlier starts, so the intent read after the tap is the tray's own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View icon = null;
        // The tray icon is picked from the windows the WindowManager shadow holds by the end of
        // its class name; if several match, the last one wins.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (window.getClass().getName().endsWith("OverlayManager$TrayIconView")) {
                icon = window;
            }
        }
        assertNotNull(icon);
        // a tap on the tray icon brings the launcher back
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap. The tray reopens the app
        // through SplashActivity, so that is the activity expected.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void gestureScreenSwapsTheChosenGestureWithTheActionsOldOne() {
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        tap(settings, "gestures_settings");
        // The gestures screen is built from the intent the tapped row started, so any extras that
        // intent carries reach it.
        Intent open = shadowOf(app).getNextStartedActivity();
        GestureSettingsActivity gestures = Robolectric.buildActivity(GestureSettingsActivity.class, open).setup().get();
        // "next in list" sits on swipe up (gesture 3) and "shuffle" on the Z (gesture 5)
        tap(gestures, "gestures_swipe_up");
        // The chooser is started for a result. Its intent comes from the for-result queue, and its
        // result code and intent are handed back to the gestures screen by hand with
        // receiveResult.
        Intent choose = shadowOf(gestures).getNextStartedActivityForResult().intent;
        GestureChangeableSettingsActivity chooser = Robolectric.buildActivity(GestureChangeableSettingsActivity.class, choose).setup().get();
        tap(chooser, "gestures_swipe_z");
        // Choosing a gesture finishes the chooser at once, with no further confirmation.
        assertTrue(chooser.isFinishing());
        shadowOf(gestures).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The gesture mapping lives in the global plugin preferences. Before the tap, key 3 held
        // swipe up and key 5 held swipe z; afterwards key 5 holds swipe up and key 3 holds swipe
        // z, so the two actions traded gestures.
        PluginPreferences global = new PluginPreferences(null, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        assertEquals("gestures_swipe_up", global.getString("gesture_key5", ""));
        assertEquals("gestures_swipe_z", global.getString("gesture_key3", ""));
    }

    @Test
    public void messagesScreenKeepsOnlyInstalledAppsChosen() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = whatsApp.packageName;
        // Only this one package is installed through the package manager shadow; the other apps
        // the setting offers stay absent.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        tap(settings, "messages_settings");
        Intent open = shadowOf(app).getNextStartedActivity();
        MessagesPreferenceActivity messages = Robolectric.buildActivity(MessagesPreferenceActivity.class, open).setup().get();
        MultiSelectListPreference apps = (MultiSelectListPreference) content(messages).findPreference("supported_apps_key");
        // SMS (0) and WhatsApp (3) can be chosen; Telegram (2) is not installed
        apps.setValues(new HashSet<>(Arrays.asList("0", "2", "3")));
        assertEquals(new HashSet<>(Arrays.asList("0", "3")),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("supported_apps_key", null));
    }

    @Test
    @Config(application = HeadUnitApp.class)
    public void rightHandDrivePutsTheMenuAndTheHeadUnitsBarOnTheRight() {
        // A launchable activity is registered for the navigation package so the widget's start can
        // resolve to it.
        ComponentName waze = new ComponentName("com.waze", "com.waze.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(waze);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(waze, main);
        ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup();
        tap(settings.get(), "right_hand_drive");
        assertTrue("kept by the head unit", VLineManager.getInstance().getPreferencesManager().getRightHandDrive());

        // leaving the settings starts the home screen anew, its menu drawer now on the right
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Leaving the settings restarts the home screen. The queue was drained just before, so the
        // intent read next is that restart and not a start left over from setup.
        settings.get().onBackPressed();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), restart.getComponent().getClassName());
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class, restart).setup();
        // DrawerLayout picks the drawer's side from the gravity in its child's layout params, so
        // END means the menu now opens from the right.
        assertEquals(Gravity.END, ((DrawerLayout.LayoutParams) home.get().findViewById(R.id.leftDrawerContainer).getLayoutParams()).gravity);

        // the navigation widget opens the navigation app with the head unit's bar on the right
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(NaviWidgetProvider.class, R.layout.widget_navi_layout);
        // the notification listener reports the navigation app that is running
        app.sendBroadcast(new Intent("com.telvitor.dashlinq.NAVIGATION_ENABLED")
                .putExtra("enabled", true).putExtra("navigation.app.pkg", "com.waze"));
        // The looper is idled so the widget's receiver handles the report before the click.
        shadowOf(Looper.getMainLooper()).idle();
        widgets.getViewFor(widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every broadcast sent so far is scanned and the last navbar update is kept, because the
        // app may have sent earlier ones during setup.
        Intent bar = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (NavigationBarSettings.ACTION_NAVBAR_UPDATE.equals(sent.getAction())) {
                bar = sent;
            }
        }
        assertEquals("com.waze", bar.getStringExtra("EXTRA_PACKAGE_MASK"));
        // Only the lowest bit of the flags is checked, so other bits in the update may vary
        // without failing the test.
        assertEquals(1, bar.getIntExtra("EXTRA_FLAGS_MASK", 0) & 1);
        assertEquals("com.waze", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // This test holds its own resumed Launcher controller, so it is torn down explicitly at
        // the end.
        home.pause().stop().destroy();
    }
}
