package com.telvitor.plugin.a2dpsink;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginTests;
import com.telvitor.vline.HeadUnitTestApp;
import com.telvitor.vlineservice.bluetooth.VLineBluetoothService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.telvitor.plugin.PluginTests.settleUntil;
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

    public static class VLine2 extends HeadUnitTestApp {
        @Override
        protected String model() {
            return "VLine2";
        }
    }

    private static final String A2DPSINK = PluginID.A2DPSINK.mPackage;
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

    private static void tap(MediaPanel panel, int id) {
        panel.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The plugin's readiness, which reaches the plugin manager through its thread. */
    private Callable<Boolean> ready(final boolean ready) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return service.getPluginManager().isPluginReady(A2DPSINK) == ready;
            }
        };
    }

    private IMediaControl.MEDIA_PLAYBACK_STATE state() {
        return service.getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState;
    }

    @Test
    public void playsThePhoneInTheMediaPanel() throws Exception {
        IPluginManager plugins = service.getPluginManager();
        List<String> names = new ArrayList<>();
        for (IPluginManager.IPluginInfo plugin : plugins.getPlugins()) {
            names.add(plugin.getName());
        }
        assertTrue(names.toString(), names.contains("A2DP Stream") && !names.contains("Bluetooth A2DP") && !names.contains("Where is My Car"));

        VLineBluetoothService.connectPhone(new String[]{"Song A", "Artist A", "Album A", "200000"},
                new String[]{"Song B", "Artist B", "Album B", "180000"});
        // the driver taps the A2DP widget on the head unit's home screen
        Robolectric.buildActivity(SplashActivity.class, SplashActivity.buildShortcutIntent(A2DPSINK, App.get())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settleUntil(ready(true));
        assertEquals(A2DPSINK, service.getCurrentPluginPkg());
        Intent opened;
        while ((opened = shadowOf(App.get()).getNextStartedActivity()) != null && !opened.getComponent().getClassName().equals(MediaPanel.class.getName())) ;
        MediaPanel panel = Robolectric.buildActivity(MediaPanel.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song A|Artist A|Album A", shown(panel));

        tap(panel, R.id.play_button_additional);
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY, state());
        tap(panel, R.id.next_button);
        assertEquals("Song B|Artist B|Album B", shown(panel));
        tap(panel, R.id.play_button_additional);
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE, state());

        VLineBluetoothService.disconnectPhone();
        settleUntil(ready(false));
    }
}
