/*
 * Checks that another app's media session is taken over by the remote control plugin and shown in
 * the home screen's player. The test application enables the app's notification listener before it
 * starts, each test installs a fake player package and opens a PlayerSession for it, and waits
 * until the service's current plugin becomes remote control. Assertions then read the player's
 * title, artist and album views and the playback state, and taps on the player's buttons are
 * checked against the commands the session received. A session from the Bluetooth package must not
 * be taken over.
 */
package com.telvitor.plugin.remotectrl;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.TestApp;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.media.IMediaControl;
import com.telvitor.notificationservice.NotificationService;
import com.telvitor.plugin.PlayerSession;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginTests;
import com.telvitor.utils.BitmapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote control of another player app: its media session, as the system lists it to the enabled notification
 * listener, is mirrored in the home screen's player, and the player's buttons reach it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = RemoteCtrlPluginTest.ListenerEnabled.class)
public class RemoteCtrlPluginTest {

    /** The app, its notification listener enabled by the user before it starts. */
    public static class ListenerEnabled extends TestApp {
        /**
         * The secure setting is written before super.onCreate(), so the listener is already
         * enabled when the app starts.
         */
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(this, NotificationService.class).flattenToString());
            super.onCreate();
        }
    }

    private App app;
    private Launcher launcher;

    @Before
    public void setUp() throws Exception {
        app = App.get();
        // The launcher is created and its posted work run before each test, so its player views
        // exist for shownTrack and tap.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track the home screen's player shows, as title|artist|album. */
    private String shownTrack() {
        // The three additional_* views of the launcher's player, joined with "|" for one-line
        // comparisons.
        return ((TextView) launcher.findViewById(R.id.additional_title)).getText() + "|"
                + ((TextView) launcher.findViewById(R.id.additional_artist)).getText() + "|"
                + ((TextView) launcher.findViewById(R.id.additional_album)).getText();
    }

    private void tap(int id) throws InterruptedException {
        Thread.sleep(600); // presses closer than half a second to a track change are dropped
        // Idling after the click runs whatever the click posted to the main looper before the next
        // assertion.
        launcher.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mirrorsAndControlsAnotherPlayer() throws Exception {
        // The package must be installed so its label and icon can be resolved as the player's name
        // and icon.
        PackageInfo player = new PackageInfo();
        player.packageName = "com.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.applicationInfo.nonLocalizedLabel = "Player X";
        shadowOf(app.getPackageManager()).installPackage(player);

        PlayerSession session = new PlayerSession(app, "com.example.player", "Song A", "Artist A", "Album A");
        final IStreamService service = StreamServiceConnection.getService();
        // Waits until the service's current plugin is remote control, which happens only after the
        // session is noticed.
        PluginTests.settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PluginID.REMOTECTRL.mPackage.equals(service.getCurrentPluginPkg());
            }
        });
        assertEquals("Player X", service.getCurrentPluginName());
        // the player gets the other app's icon
        assertTrue(service.getCurrentPluginIconBitmap().sameAs(BitmapUtils.drawableToBitmap(app.getPackageManager().getApplicationIcon(player.applicationInfo))));
        // Remote control must not show up among the plugins listed by the manager.
        for (IPluginManager.IPluginInfo plugin : service.getPluginManager().getPlugins()) {
            assertNotEquals(PluginID.REMOTECTRL.mPackage, plugin.getPackage());
        }
        assertEquals("Song A|Artist A|Album A", shownTrack());
        IMediaControl control = service.getMediaControl();
        // The session is reported as playing, so the first tap on play/pause below sends "pause".
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY, control.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState);

        tap(R.id.play_button_additional);
        tap(R.id.next_button);
        // A track change on the other player must show up in the home screen's player.
        session.setSong("Song B", "Artist B", "Album B");
        assertEquals("Song B|Artist B|Album B", shownTrack());
        tap(R.id.prev_button);
        // Once the session is paused, the state turns to PAUSE and the next play/pause tap sends
        // "play".
        session.setState(PlaybackState.STATE_PAUSED);
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE, control.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState);
        tap(R.id.play_button_additional);
        // Each of the four taps reached the session once, in order.
        assertEquals(Arrays.asList("pause", "next", "previous", "play"), session.received);
    }

    @Test
    public void takesAPlayerWithAStyledName() throws Exception {
        PackageInfo player = new PackageInfo();
        player.packageName = "com.example.styled";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        // Characters 0 to 6, "Player", are bold; the plugin name must still compare equal to the
        // plain text "Player Y".
        SpannableString label = new SpannableString("Player Y");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
        player.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(player);

        new PlayerSession(app, "com.example.styled", "Song A", "Artist A", "Album A");
        final IStreamService service = StreamServiceConnection.getService();
        PluginTests.settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PluginID.REMOTECTRL.mPackage.equals(service.getCurrentPluginPkg());
            }
        });
        assertEquals("Player Y", service.getCurrentPluginName());
    }

    @Test
    public void leavesTheBluetoothSessionToTheA2dpPlugin() throws Exception {
        // A session from the Bluetooth package; the sleep and idle give the service time to notice
        // it before the check.
        new PlayerSession(app, "com.android.bluetooth", "Song A", "Artist A", "Album A");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The current plugin must not have switched to remote control.
        assertFalse(PluginID.REMOTECTRL.mPackage.equals(StreamServiceConnection.getService().getCurrentPluginPkg()));
    }
}
