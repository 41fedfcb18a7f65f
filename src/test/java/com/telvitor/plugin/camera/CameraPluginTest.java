/*
 * Checks the AV-in view. With signals set on inputs 0 and 1, picking the plugin from the home
 * screen starts CameraBackground, which the test builds from the recorded intent. The test checks
 * that the head unit's video layer sits on the overlay view's size, the audio routing and the GUI
 * media state for the first input. It then switches to AV1 and finally confirms that pausing the
 * view removes the layer.
 */
package com.telvitor.plugin.camera;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.camera.ui.activity.CameraBackground;
import com.telvitor.vlineservice.vbase.VLineVBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AV-in view: picked from the home screen, it has the head unit draw an input's video and play its audio. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class CameraPluginTest {

    private ActivityController<Launcher> home;

    /** The home screen goes with the test, so its grid's background work posts nothing to the next test's app. */
    @After
    public void closeHome() {
        home.pause().stop().destroy();
    }

    @Test
    public void showsTheInputsVideoAndPlaysItsAudio() throws Exception {
        home = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = home.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Marks inputs 0 and 1 as carrying a signal; the view starts on input 0 and later switches
        // to input 1.
        VLineVBaseService.signal(0, true);
        VLineVBaseService.signal(1, true);
        String camera = PluginID.CAMERA.mPackage;
        launcher.onAppSelect(PluginsUtils.getPluginStartIntent(camera), camera);
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraBackground.class.getName(), started.getComponent().getClassName());
        // The controller is kept so the view can be paused at the end.
        ActivityController<CameraBackground> controller = Robolectric.buildActivity(CameraBackground.class, started).setup();
        CameraBackground screen = controller.get();
        // One second of main-looper time lets delayed work run, such as layout and placing the
        // layer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // HDMI, the first input, drawn where the screen leaves room for it, with its sound
        View overlay = screen.findViewById(R.id.cameraOverlay);
        // Index 0 of the layer is the input, and indexes 3 and 4 are width and height, which must
        // equal the overlay's measured size; the other entries are not checked.
        int[] layer = VLineVBaseService.cameraLayer();
        assertEquals(0, layer[0]);
        assertEquals(overlay.getWidth(), layer[3]);
        assertEquals(overlay.getHeight(), layer[4]);
        // Input 0 routes its own audio, so the audio input is 0.
        assertEquals(0, VLineVBaseService.audioInput());
        IMediaControl control = StreamServiceConnection.getService().getMediaControl();
        IMediaControl.MediaState state = control.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY, state.mPlaybackState);
        assertEquals("HDMI", state.mTrack.getTitle());

        // AV1 has no sound of its own
        screen.findViewById(R.id.buttonAV1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the switch the layer shows input 1, and the audio input becomes -1.
        assertEquals(1, VLineVBaseService.cameraLayer()[0]);
        assertEquals(-1, VLineVBaseService.audioInput());

        // Pausing alone, without destroying the view, is enough to take the layer down, so index 0
        // goes negative.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the layer goes when the view does", VLineVBaseService.cameraLayer()[0] < 0);
    }
}
