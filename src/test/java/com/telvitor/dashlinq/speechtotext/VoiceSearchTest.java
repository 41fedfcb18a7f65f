package com.telvitor.dashlinq.speechtotext;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.tts.SpeechEngine;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.media.IMediaControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.telvitor.media.IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
import static com.telvitor.media.IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The voice search of the music being browsed: the song asked for is read back while the music waits, then found in
 * the local music and played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class VoiceSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Launcher launcher;
    /** The track and playback state of each change the service reports. */
    private final List<String> played = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void phone() throws Exception {
        VoiceHost.install();
    }

    @After
    public void unbind() {
        StreamServiceConnection.get().onServiceDisconnected(null);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the text to show on the home screen, then taps the row holding it. */
    private void tap(final String text) throws Exception {
        VoiceHost.waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(launcher.getWindow().getDecorView(), text) != null;
            }
        });
        View view = find(launcher.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private void waitForPlayed(final String event) throws Exception {
        VoiceHost.waitFor(event, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return played.contains(event);
            }
        });
    }

    /** The music folder with two songs; the home screen's Local Music, the storage permission granted, a song playing. */
    private void playingBeta() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        TestTracks.wav(new File(music, "Rock/01 a.wav"), "Alpha", "Band", "First", "Rock", 1, 20000);
        TestTracks.wav(new File(music, "Rock/02 b.wav"), "beta", "Band", "First", "Rock", 2, 20000);
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        VoiceHost.speechEngineReady();
        StreamServiceConnection.getService().addCallback(new IStreamService.IStreamServiceCallback() {
            @Override
            public void onEvent(IStreamService.SERVICE_EVENT event, Bundle bundle) {
            }

            @Override
            public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState state) {
                played.add((state.mTrack == null ? null : state.mTrack.getTitle()) + " " + state.mPlaybackState);
            }
        });
        tap("Local Music");
        VoiceHost.waitFor("the storage permission request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(launcher).getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // the songs, or their folder first where the plugin opens on the folders
        VoiceHost.waitFor("the music", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(launcher.getWindow().getDecorView(), "beta") != null || find(launcher.getWindow().getDecorView(), "Rock") != null;
            }
        });
        if (find(launcher.getWindow().getDecorView(), "beta") == null) {
            tap("Rock");
        }
        tap("beta");
        waitForPlayed("beta " + MEDIA_PLAYBACK_PLAY);
    }

    @Test
    public void aSpokenSongIsReadBackFoundAndPlayed() throws Exception {
        playingBeta();
        // the voice button while the music is browsed
        launcher.onWidgetVoiceActionClick();
        ShadowActivity.IntentForResult voice = shadowOf(launcher).getNextStartedActivityForResult();
        final SearchVoiceControlActivity screen = Robolectric.buildActivity(SearchVoiceControlActivity.class, voice.intent)
                .create().start().resume().get();
        VoiceHost.waitFor("the recognizer to listen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                        && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null;
            }
        });
        // the song waits while the screen speaks
        assertEquals(MEDIA_PLAYBACK_PAUSE, StreamServiceConnection.getService().getMediaControl()
                .getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState);

        VoiceHost.say("alpha");
        VoiceHost.waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(Arrays.asList("Say an artist or song name", "alpha. Tap to repeat"), SpeechEngine.synthesized());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("alpha", shadowOf(screen).getResultIntent().getStringExtra("key_result"));

        // the home screen searches the music for the words and plays the song found
        shadowOf(launcher).receiveResult(voice.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        tap("Alpha");
        waitForPlayed("Alpha " + MEDIA_PLAYBACK_PLAY);
    }
}
