/*
 * Checks Android Open Accessory audio from a phone on USB. With the home screen running,
 * connecting the phone makes the plugin ready. Selecting it from the grid makes it the current
 * plugin, and a tap on the home screen's play button is forwarded to the accessory service and
 * reflected in the player state. Unplugging is checked by waiting until the plugin is no longer
 * ready.
 */
package com.telvitor.plugin.aoap;

import android.os.Looper;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginTests;
import com.telvitor.vlineservice.aoap.VLineAOAPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Android Open Accessory audio on the head unit: a phone on its USB, picked from the home screen, plays through the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class AOAPPluginTest {

    private static final String AOAP = PluginID.AOAP.mPackage;

    @Test
    public void aPhoneOnUsbPlaysThroughThePlayer() throws Exception {
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        final IStreamService service = StreamServiceConnection.getService();
        final IPluginManager plugins = service.getPluginManager();

        // The link is reported asynchronously, so the test polls readiness instead of idling once.
        VLineAOAPService.connectPhone(true);
        PluginTests.settleUntil("the phone linked", () -> plugins.isPluginReady(AOAP));
        // Selected only once the plugin is ready, as a tap on the grid tile would.
        home.get().onAppSelect(PluginsUtils.getPluginStartIntent(AOAP), AOAP);
        PluginTests.settleUntil("Android Stream started", () -> AOAP.equals(service.getCurrentPluginPkg()));
        // The home screen's mini-player button; lastEvent exposes the last control event forwarded
        // to the phone side, so the assertion proves the tap travelled all the way.
        home.get().findViewById(R.id.play_button_additional).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY, VLineAOAPService.lastEvent());
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY,
                service.getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState);

        // Unplugging is also asynchronous, hence another poll; the home screen is torn down last.
        VLineAOAPService.connectPhone(false);
        PluginTests.settleUntil("the phone unplugged", () -> !plugins.isPluginReady(AOAP));
        home.pause().stop().destroy();
    }
}
