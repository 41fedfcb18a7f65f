/*
 * Checks that the A2DP sink on a "VLine2 O" head unit follows a media session owned by the system
 * Bluetooth package and sends it the panel's controls. The application subclass enables
 * NotificationService as a notification listener before the app starts. The test then creates a
 * PlayerSession, opens the panel from the widget and checks both the metadata shown and the exact
 * keys the session received.
 */
package com.telvitor.plugin.a2dpsink2;

import android.content.ComponentName;
import android.provider.Settings;
import android.view.KeyEvent;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.notificationservice.NotificationService;
import com.telvitor.plugin.PlayerSession;
import com.telvitor.plugin.PluginID;
import com.telvitor.vline.HeadUnitTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.telvitor.vline.HeadUnitTestApp.openFromWidget;
import static com.telvitor.vline.HeadUnitTestApp.shown;
import static com.telvitor.vline.HeadUnitTestApp.tap;
import static org.junit.Assert.assertEquals;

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
            // Must run before super.onCreate(), so the listener setting is already in place when
            // the app's own startup reads it; the value is NotificationService's flattened
            // component name.
            Settings.Secure.putString(getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(this, NotificationService.class).flattenToString());
            super.onCreate();
        }
    }

    private static final String A2DPSINK2 = PluginID.A2DPSINK2.mPackage;

    @Test
    public void followsAndControlsThePhonesBluetoothSession() throws Exception {
        // The session records each media key it gets in received, as "key" followed by the key
        // code.
        PlayerSession phone = new PlayerSession(App.get(), "com.android.bluetooth", "Song A", "Artist A", "Album A");
        MediaPanel panel = openFromWidget(A2DPSINK2);
        assertEquals("Song A|Artist A|Album A", shown(panel));

        // This first tap reaches the session as a pause key, so the panel treats the session as
        // already playing.
        tap(panel, R.id.play_button_additional);
        tap(panel, R.id.next_button);
        tap(panel, R.id.prev_button);
        // List equality checks both the order (pause, next, previous, matching the taps) and that
        // no other keys arrived.
        assertEquals(Arrays.asList("key" + KeyEvent.KEYCODE_MEDIA_PAUSE, "key" + KeyEvent.KEYCODE_MEDIA_NEXT,
                "key" + KeyEvent.KEYCODE_MEDIA_PREVIOUS), phone.received);
    }
}
