/*
 * Checks music from an iPod or iPhone on USB. The media service is loaded with two tracks under
 * the iPod source before the iAP link comes up. Picking the plugin from the home screen then opens
 * MediaPanel and makes the plugin ready. GUI play and pause events drive the player state, and the
 * title also reaches the car's cluster. Disconnecting clears readiness.
 */
package com.telvitor.plugin.apple_iap;

import android.content.Intent;
import android.os.Looper;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.vlineservice.apple.VLineIAPService;
import com.telvitor.vlineservice.media.VLineMediaService2;
import com.telvitor.vlineservice.vbase.VLineVBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An iPod or iPhone on the head unit's USB: its music, picked from the home screen, plays through the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class AppleIAPPluginTest {

    private ActivityController<Launcher> home;

    /** The home screen goes with the test, so its grid's background work posts nothing to the next test's app. */
    @After
    public void closeHome() {
        home.pause().stop().destroy();
    }

    @Test
    public void theIPodsMusicPlaysThroughThePlayer() throws Exception {
        home = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = home.get();
        shadowOf(Looper.getMainLooper()).idle();
        String iTunes = PluginID.APPLE_IAP.mPackage;
        IStreamService service = StreamServiceConnection.getService();
        // Each track is title, album, artist and a duration string: the assertions below take
        // "Yellow" as title and the third entry as artist.
        VLineMediaService2.connect(VLineMediaService2.IPOD, new String[]{"Yellow", "Parachutes", "Coldplay", "269000"},
                new String[]{"Trouble", "Parachutes", "Coldplay", "273000"});
        // The link comes up after the tracks are loaded, and idling lets the plugin react before
        // it is picked.
        VLineIAPService.connect(true);
        shadowOf(Looper.getMainLooper()).idle();

        launcher.onAppSelect(PluginsUtils.getPluginStartIntent(iTunes), iTunes);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking records an intent for the player rather than building it; the test only checks
        // which activity it names.
        Intent panel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("the player opens", MediaPanel.class.getName(), panel.getComponent().getClassName());
        assertTrue(service.getPluginManager().isPluginReady(iTunes));
        IMediaControl control = service.getMediaControl();
        control.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        shadowOf(Looper.getMainLooper()).idle();
        // After play, the iPod source's now-playing entry at index 1 must read "1".
        assertEquals("1", VLineMediaService2.nowPlaying(VLineMediaService2.IPOD)[1]);
        IMediaControl.MediaState state = control.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        assertEquals("Yellow", state.mTrack.getTitle());
        assertEquals("Coldplay", state.mTrack.getArtistName());
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY, state.mPlaybackState);
        // Index 0 of the cluster's titles carries the current track title.
        assertEquals("the car's cluster shows it", "Yellow", VLineVBaseService.clusterTitles()[0]);

        // pausing on the iPod itself shows in the player
        control.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
        // Drains the pause so the state read below sees it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE,
                control.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState);

        // Disconnecting clears readiness once the main looper has run.
        VLineIAPService.connect(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.getPluginManager().isPluginReady(iTunes));
    }
}
