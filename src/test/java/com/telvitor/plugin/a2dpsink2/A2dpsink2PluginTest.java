package com.telvitor.plugin.a2dpsink2;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.notificationservice.NotificationService;
import com.telvitor.plugin.PlayerSession;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginTests;
import com.telvitor.vline.HeadUnitTestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The A2DP sink on a VLine2 O head unit: the phone plays through the system's Bluetooth media session (package
 * com.android.bluetooth), which the plugin follows through the enabled notification listener, in the media panel
 * opened from the A2DP widget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = A2dpsink2PluginTest.VLine2O.class)
public class A2dpsink2PluginTest {

    public static class VLine2O extends HeadUnitTestApp {
        @Override
        protected String model() {
            return "VLine2 O";
        }

        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(this, NotificationService.class).flattenToString());
            super.onCreate();
        }
    }

    private static final String A2DPSINK2 = PluginID.A2DPSINK2.mPackage;
    private IStreamService service;

    @Before
    public void setUp() throws Exception {
        PluginTests.bindStreamService();
        service = StreamServiceConnection.getService();
    }

    @After
    public void tearDown() {
        HeadUnitTestApp.reset();
    }

    private static String shown(MediaPanel panel) {
        return ((TextView) panel.findViewById(R.id.additional_title)).getText() + "|"
                + ((TextView) panel.findViewById(R.id.additional_artist)).getText() + "|"
                + ((TextView) panel.findViewById(R.id.additional_album)).getText();
    }

    private static void tap(MediaPanel panel, int id) throws InterruptedException {
        Thread.sleep(600); // presses closer than half a second to a track change are dropped
        panel.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void followsAndControlsThePhonesBluetoothSession() throws Exception {
        PlayerSession phone = new PlayerSession(App.get(), "com.android.bluetooth", "Song A", "Artist A", "Album A");
        // the driver taps the A2DP widget on the head unit's home screen
        Robolectric.buildActivity(SplashActivity.class, SplashActivity.buildShortcutIntent(A2DPSINK2, App.get())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PluginTests.settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return A2DPSINK2.equals(service.getCurrentPluginPkg()) && service.getPluginManager().isPluginReady(A2DPSINK2);
            }
        });
        Intent opened;
        while ((opened = shadowOf(App.get()).getNextStartedActivity()) != null && !opened.getComponent().getClassName().equals(MediaPanel.class.getName())) ;
        MediaPanel panel = Robolectric.buildActivity(MediaPanel.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song A|Artist A|Album A", shown(panel));

        tap(panel, R.id.play_button_additional);
        tap(panel, R.id.next_button);
        tap(panel, R.id.prev_button);
        assertEquals(Arrays.asList("key" + KeyEvent.KEYCODE_MEDIA_PAUSE, "key" + KeyEvent.KEYCODE_MEDIA_NEXT,
                "key" + KeyEvent.KEYCODE_MEDIA_PREVIOUS), phone.received);
    }
}
