package com.telvitor.plugin.airplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.R;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.airplay.ui.activity.AirPlayBackground;
import com.telvitor.vlineservice.apple.VLineAirPlayService;
import com.telvitor.vlineservice.vbase.VLineVBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AirPlay receiver (a plugin the plugin manager does not load: it is built and loaded here as the manager loads a
 * plugin, by its Plugin class in the stream service): it turns the head unit's receiver on, shows an iPhone's screen
 * in its view and plays the iPhone's music through the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class AirPlayPluginTest {

    @Test
    public void showsAndPlaysWhatTheIPhoneSends() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Plugin plugin = new Plugin((Context) StreamServiceConnection.getService());
        plugin.setEventCallback(new IPlugin.IPluginEventCallback() {
            @Override
            public void onEvent(IPlugin.PLUGIN_EVENT event, Bundle info) {
            }

            @Override
            public void onEventDispatched(IPlugin.PLUGIN_EVENT event, Bundle info) {
            }
        });
        plugin.activate2(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VLineVBaseService.isAirPlayOn());

        VLineAirPlayService.connectSender(true, new String[]{"Halo", "Live", "Beyonce"});
        shadowOf(Looper.getMainLooper()).idle();
        IMediaControl control = plugin.getMediaControl();
        IMediaControl.MediaState state = control.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        assertEquals("Halo", state.mTrack.getTitle());
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY, state.mPlaybackState);

        // its own screen, opened by its package's action as the home screen opens a plugin's own screen
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(plugin.getPackage()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AirPlayBackground.class.getName(), started.getComponent().getClassName());
        AirPlayBackground screen = Robolectric.buildActivity(AirPlayBackground.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView overlay = screen.findViewById(R.id.airplayOverlay);
        Rect area = new Rect();
        overlay.getGlobalVisibleRect(area);
        assertArrayEquals(new int[]{area.left, area.top, area.width(), area.height()}, VLineAirPlayService.screen());
        assertEquals(screen.getString(R.string.settings_airplay_active), overlay.getText().toString());

        control.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, VLineAirPlayService.state());

        plugin.deactivate2(IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_NORMAL);
        assertFalse(VLineVBaseService.isAirPlayOn());
        plugin.deinit();
    }
}
