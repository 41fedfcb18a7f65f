/*
 * Checks Android Auto on the head unit, in two tests that each build and resume the home screen
 * first. Picking the plugin while it is off opens its settings activity; enableInSettings builds
 * that activity, turns the plugin on through the hidden switch, and returns the preference
 * fragment. One test checks that the mic gain and volume sliders write to the head unit's
 * preference store under the Android Auto slot. The other drives a phone session through the media
 * service and the vbase service, and checks readiness, the shown state and control events in both
 * directions.
 */
package com.telvitor.plugin.aauto;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.SeekBarPreference;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.aauto.ui.activity.PluginPreferencesActivity;
import com.telvitor.vlineservice.media.VLineMediaService2;
import com.telvitor.vlineservice.preferences.VLinePreferencesService;
import com.telvitor.vlineservice.vbase.VLineVBaseService;

import org.junit.After;
import org.junit.Before;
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

/** Android Auto on the head unit: its settings, and a phone's session picked from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class AAutoPluginTest {

    private static final String AAUTO = PluginID.AAUTO.mPackage;
    /**
     * Kept so closeHome can take the same activity through its teardown.
     */
    private ActivityController<Launcher> home;
    private Launcher launcher;

    @Before
    public void startHome() {
        // setup() drives the launcher through create, start and resume, so its grid exists before
        // anything is picked.
        home = Robolectric.buildActivity(Launcher.class).setup();
        launcher = home.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen goes with the test, so its grid's background work posts nothing to the next test's app. */
    @After
    public void closeHome() {
        home.pause().stop().destroy();
    }

    /**
     * Same entry point as a tap on the home grid; idling lets the selection's posted work, such as
     * starting an activity, take place.
     */
    private void pick() {
        launcher.onAppSelect(PluginsUtils.getPluginStartIntent(AAUTO), AAUTO);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks Android Auto while it is off: its settings open, where the hidden switch turns it on. */
    private PreferenceFragment enableInSettings() {
        pick();
        Application app = RuntimeEnvironment.getApplication();
        // The started activity is only recorded as an Intent; it is built by hand on the next
        // lines with that intent, so it sees the same extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginPreferencesActivity.class.getName(), started.getComponent().getClassName());
        PluginPreferencesActivity settings = Robolectric.buildActivity(PluginPreferencesActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen hosts its PreferenceFragment in R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        Preference activate = fragment.findPreference("activate_aauto");
        // Eleven clicks on the activate row; the assertions after it show the plugin is enabled
        // and the row's summary has changed.
        for (int tap = 0; tap < 11; tap++) {
            activate.performClick();
        }
        assertTrue(VLineVBaseService.isAndroidAutoEnabled());
        assertEquals(app.getString(R.string.settings_aa_act_auto), activate.getSummary().toString());
        return fragment;
    }

    @Test
    public void settingsTurnItOnAndKeepMicGainAndVolumeInTheHeadUnit() {
        PreferenceFragment fragment = enableInSettings();
        SeekBarPreference micGain = (SeekBarPreference) fragment.findPreference("aauto_mic_gain");
        // Default before any change; the last assertion expects the same 32 in the other slot.
        assertEquals(32, micGain.getValue());
        // the slider moved as the user drags it
        assertTrue(micGain.callChangeListener(50));
        // callChangeListener returns true only if the listener accepts the value, and the
        // preference store below shows that the listener wrote it.
        SeekBarPreference volume = (SeekBarPreference) fragment.findPreference("aauto_volume");
        assertTrue(volume.callChangeListener(65));
        // Both values land under slot 2; slot 1, which the message ties to CarPlay, still holds
        // its 32.
        assertEquals(50, VLinePreferencesService.value("mic_gain", 2));
        assertEquals(65, VLinePreferencesService.value("volume", 2));
        assertEquals("the CarPlay settings keep theirs", 32, VLinePreferencesService.value("mic_gain", 1));
    }

    @Test
    public void aPhonesSessionShowsItsScreenAndPlaysThroughThePlayer() throws Exception {
        enableInSettings();
        IStreamService service = StreamServiceConnection.getService();
        // Turning it on in settings is not enough; the plugin becomes ready only once a phone
        // session starts.
        assertFalse(service.getPluginManager().isPluginReady(AAUTO));

        // Two tracks as title, album, artist and a duration string, loaded under the Android Auto
        // source before the session starts.
        VLineMediaService2.connect(VLineMediaService2.ANDROID_AUTO,
                new String[]{"Drive", "Roads", "The Cars", "200000"}, new String[]{"Go", "Roads", "The Cars", "180000"});
        // Starts the session; the second argument stays false in both calls in this test.
        VLineVBaseService.androidAuto(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPluginManager().isPluginReady(AAUTO));

        // picked again with the phone in session: the head unit shows Android Auto
        pick();
        assertTrue(VLineVBaseService.isAndroidAutoShown());
        assertEquals(AAUTO, service.getCurrentPluginPkg());
        IMediaControl control = service.getMediaControl();
        assertEquals("Drive", control.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack.getTitle());

        // the player's controls reach the phone, and the phone's answers the player
        control.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
        // Next and then play; after the idle the phone side reports "Go", and the player mirrors
        // that title and a playing state.
        control.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Go", VLineMediaService2.nowPlaying(VLineMediaService2.ANDROID_AUTO)[0]);
        IMediaControl.MediaState state = control.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        assertEquals("Go", state.mTrack.getTitle());
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY, state.mPlaybackState);

        // Ending the session both clears readiness and takes the projection off the screen.
        VLineVBaseService.androidAuto(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.getPluginManager().isPluginReady(AAUTO));
        assertFalse(VLineVBaseService.isAndroidAutoShown());
    }
}
