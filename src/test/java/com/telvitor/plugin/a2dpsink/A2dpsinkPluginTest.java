/*
 * Checks the A2DP sink on a head unit that reports the model "VLine2": which plugins it offers,
 * and a connected phone playing through the media panel. setUp drains the main looper before it
 * fetches the stream service, so work posted while the application was created has run. The test
 * connects a phone with two tracks and opens the panel from the widget. It then drives play, next
 * and pause by taps, reading playback state through the GUI origin of the media control. It ends
 * by disconnecting the phone and waiting for the plugin to stop being ready.
 */
package com.telvitor.plugin.a2dpsink;

import android.os.Looper;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginTests;
import com.telvitor.vline.HeadUnitTestApp;
import com.telvitor.vlineservice.bluetooth.VLineBluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.telvitor.vline.HeadUnitTestApp.openFromWidget;
import static com.telvitor.vline.HeadUnitTestApp.shown;
import static com.telvitor.vline.HeadUnitTestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The A2DP sink on a head unit (VLine2): a phone that links to the head unit's Bluetooth service (its stand-in,
 * stubs/.../VLineBluetoothService) plays in the media panel, opened from the A2DP widget of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = A2dpsinkPluginTest.VLine2.class)
public class A2dpsinkPluginTest {

    /**
     * Overrides only model(); the Config annotation names this class, so Robolectric builds it as
     * the application for every test here.
     */
    public static class VLine2 extends HeadUnitTestApp {
        @Override
        protected String model() {
            return "VLine2";
        }
    }

    /**
     * Package name that the plugin manager, the widget lookup and the readiness check all key on.
     */
    private static final String A2DPSINK = PluginID.A2DPSINK.mPackage;
    private IStreamService service;

    @Before
    public void setUp() throws Exception {
        // Runs everything queued on the main looper during application start before the service is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        service = StreamServiceConnection.getService();
    }

    /**
     * Reads playback state as the GUI origin sees it; both the play and the pause assertions go
     * through this.
     */
    private IMediaControl.MEDIA_PLAYBACK_STATE state() {
        return service.getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState;
    }

    @Test
    public void playsThePhoneInTheMediaPanel() throws Exception {
        final IPluginManager plugins = service.getPluginManager();
        List<String> names = new ArrayList<>();
        for (IPluginManager.IPluginInfo plugin : plugins.getPlugins()) {
            names.add(plugin.getName());
        }
        // The message prints the full name list on failure; this model must offer "A2DP Stream"
        // and must not offer the other two names.
        assertTrue(names.toString(), names.contains("A2DP Stream") && !names.contains("Bluetooth A2DP") && !names.contains("Where is My Car"));

        // Each array is one track as title, artist, album and a duration string; shown(panel)
        // joins the first three with "|", so the first track reads "Song A|Artist A|Album A".
        VLineBluetoothService.connectPhone(new String[]{"Song A", "Artist A", "Album A", "200000"},
                new String[]{"Song B", "Artist B", "Album B", "180000"});
        MediaPanel panel = openFromWidget(A2DPSINK);
        assertEquals("Song A|Artist A|Album A", shown(panel));

        // The same button toggles: the first tap plays, and the tap after next pauses.
        tap(panel, R.id.play_button_additional);
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY, state());
        tap(panel, R.id.next_button);
        assertEquals("Song B|Artist B|Album B", shown(panel));
        tap(panel, R.id.play_button_additional);
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE, state());

        VLineBluetoothService.disconnectPhone();
        // The disconnect takes effect asynchronously, so the test polls until isPluginReady turns
        // false instead of asserting at once.
        PluginTests.settleUntil(() -> !plugins.isPluginReady(A2DPSINK));
    }
}
