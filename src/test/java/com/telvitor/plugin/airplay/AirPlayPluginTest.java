/*
 * Walks AirPlay from the home screen's widget to playback. A widget created for the AirPlay
 * provider is clicked, which starts SplashActivity; building that activity starts the plugin, and
 * the test polls until the plugin is current and the receiver is on. The test finds the plugin's
 * AirPlayBackground activity among the started ones and builds it. It then connects a sender and
 * checks that the receiver's screen rectangle matches the overlay view. Finally it checks the
 * sender's metadata on the home screen and that a GUI pause reaches the receiver.
 */
package com.telvitor.plugin.airplay;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.TextView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginTests;
import com.telvitor.plugin.airplay.ui.activity.AirPlayBackground;
import com.telvitor.vline.widgets.AirPlayWidgetProvider;
import com.telvitor.vlineservice.apple.VLineAirPlayService;
import com.telvitor.vlineservice.vbase.VLineVBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AirPlay receiver on the head unit: the home screen's AirPlay widget starts it, it turns the head unit's receiver
 * on and shows the sender's screen in its view, and the sender's music plays through the app's player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class AirPlayPluginTest {

    private static final String AIRPLAY = PluginID.AIRPLAY.mPackage;

    @Test
    public void theWidgetOpensAirPlayAndPlaysWhatTheIPhoneSends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The home screen is built first so its mini-player views exist when the metadata
        // assertions read them.
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the provider's layout; clicking its container fires the widget's
        // click intent, which is recorded as the next started activity.
        int id = widgets.createWidget(AirPlayWidgetProvider.class, R.layout.vline_widget_layout);
        widgets.getViewFor(id).findViewById(R.id.vline_widget_container).performClick();
        Intent shortcut = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), shortcut.getComponent().getClassName());
        // Plugin start happens asynchronously from the splash, so settleUntil polls for the
        // current plugin package instead of asserting right away.
        Robolectric.buildActivity(SplashActivity.class, shortcut).setup();
        final IStreamService service = StreamServiceConnection.getService();
        PluginTests.settleUntil("AirPlay started", () -> AIRPLAY.equals(service.getCurrentPluginPkg()));
        assertTrue(VLineVBaseService.isAirPlayOn());

        // its own screen, where the receiver draws the sender's screen
        Intent opened;
        // Several activities can be recorded on the way; this drains them until the
        // AirPlayBackground intent comes up.
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (!opened.getComponent().getClassName().equals(AirPlayBackground.class.getName()));
        AirPlayBackground screen = Robolectric.buildActivity(AirPlayBackground.class, opened).setup().get();
        // The array is title, album, artist: the assertions below read "Halo" as title, "Live" as
        // album, and the third entry as artist.
        VLineAirPlayService.connectSender(true, new String[]{"Halo", "Live", "Beyonce"});
        // Idles two seconds of main-looper time so delayed posts, such as layout and handing the
        // receiver its screen area, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView overlay = screen.findViewById(R.id.airplayOverlay);
        Rect area = new Rect();
        overlay.getGlobalVisibleRect(area);
        // The receiver's screen is left, top, width and height, and must equal the overlay's
        // visible rectangle on screen.
        assertArrayEquals(new int[]{area.left, area.top, area.width(), area.height()}, VLineAirPlayService.screen());
        assertEquals(screen.getString(R.string.settings_airplay_active), overlay.getText().toString());

        IMediaControl player = service.getMediaControl();
        IMediaControl.MediaState state = player.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        assertEquals("Halo", ((TextView) home.get().findViewById(R.id.additional_title)).getText().toString());
        assertEquals("Beyonce", ((TextView) home.get().findViewById(R.id.additional_artist)).getText().toString());
        assertEquals("Live", ((TextView) home.get().findViewById(R.id.additional_album)).getText().toString());
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY, state.mPlaybackState);
        // A GUI pause must reach the receiver; after the idle, the receiver's state reads 2.
        player.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, VLineAirPlayService.state());
        home.pause().stop().destroy();
    }
}
