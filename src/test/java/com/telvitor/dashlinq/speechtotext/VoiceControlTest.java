/*
 * Each test reaches a listening voice screen in one of two ways and then speaks to it through
 * VoiceHost.say. fromTheHomeScreen goes through the launcher's voice button and its microphone
 * request, while screen starts contact loading and opens the combined screen directly. Both wait
 * until a speech recognizer has been handed a recognizer intent before anything is spoken. Results
 * are read three ways: the next started activity (nextStarted), the texts given to the speech
 * engine (SpeechEngine.synthesized) and the result list on the screen. The started-activity queue
 * is shared by all of them, so the helpers drain what launching left in it, and nextStarted then
 * returns the command's intent.
 */
package com.telvitor.dashlinq.speechtotext;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.tts.SpeechEngine;
import com.telvitor.dashlinq.ui.Launcher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.PlacesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Spoken commands on the combined voice screen: call a contact or navigate to a place, as its command rules say. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class VoiceControlTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds the places file that the local places server reads.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void phone() throws Exception {
        VoiceHost.install();
    }

    /**
     * The home screen, its speech engine ready; its voice button asks for the microphone, and the user's "allow" opens
     * the voice screen the dialog chooses.
     */
    private CombinedVoiceControlActivity fromTheHomeScreen() throws Exception {
        // Denied at first, so the voice button has to ask for it, and both the request and its
        // result run.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Runs the work the launcher posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        VoiceHost.speechEngineReady();
        // Empties the queue of activities started so far, so the next one read is the voice
        // screen.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        launcher.onWidgetVoiceActionClick();
        ShadowActivity.PermissionsRequest microphone = shadowOf(launcher).getLastRequestedPermission();
        // The same code 240 goes back with the result, as the system would send it.
        assertEquals(240, microphone.requestCode);
        // Granted before the result arrives, so a check of the permission at that point passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launcher.onRequestPermissionsResult(240, microphone.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent voice = shadowOf(app).getNextStartedActivity();
        assertEquals(CombinedVoiceControlActivity.class.getName(), voice.getComponent().getClassName());
        return listening(voice);
    }

    private CombinedVoiceControlActivity listening(Intent voice) throws Exception {
        CombinedVoiceControlActivity screen = Robolectric.buildActivity(CombinedVoiceControlActivity.class, voice).create().start().resume().get();
        VoiceHost.waitFor("the recognizer to listen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A recognizer alone is not enough: the wait lasts until the recognizer has been
                // given the intent to listen with.
                return ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                        && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null;
            }
        });
        return screen;
    }

    /** The screen as the voice dialog opens it, once the contacts are loaded. */
    private CombinedVoiceControlActivity screen() throws Exception {
        // Started before the launcher and the screen, so the contacts can be loaded by the time a
        // call is spoken.
        ContactDataLoader.get().requestPrepareContacts(app);
        Robolectric.buildActivity(Launcher.class).setup();
        VoiceHost.speechEngineReady();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // A plain intent to the screen, with no extras.
        return listening(new Intent(app, CombinedVoiceControlActivity.class));
    }

    private Intent nextStarted() throws Exception {
        // A one-slot array carries the intent out of the Callable, whose captured locals must be
        // final.
        final Intent[] started = new Intent[1];
        VoiceHost.waitFor("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every poll takes one activity off the queue and the first one found is returned,
                // so anything left from earlier would come out in place of the command's intent.
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void aSpokenCallDialsTheNamedContact() throws Exception {
        fromTheHomeScreen();
        VoiceHost.say("call John");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number dialled is the contact's stored one, with its leading plus.
        assertEquals("tel:+15550001", call.getDataString());
        // The spoken confirmation is the first text the engine was given.
        assertEquals("Call to John. Tap to repeat", SpeechEngine.synthesized().get(0));
    }

    /** The phone knows where it is. */
    private void located() {
        // The permission, an enabled GPS provider and a last known fix give the app a position at
        // once, with no wait for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.86);
        here.setLongitude(2.34);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void aSpokenNavigationHomeOpensTheNavigationApp() throws Exception {
        located();
        fromTheHomeScreen();
        VoiceHost.say("navigate to home");
        Intent navigate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // "home" goes straight into the navigation query; no places search runs.
        assertEquals("google.navigation:q=home", navigate.getDataString());
        assertEquals("Navigate to: home. Tap to repeat", SpeechEngine.synthesized().get(0));
    }

    @Test
    public void aSpokenPlaceIsSearchedAndTheOneChosenNavigatedTo() throws Exception {
        located();
        // Tab-separated lines of name, address, latitude and longitude; only one name contains the
        // word spoken below, so the search lists one place.
        Files.write(new File(folder.getRoot(), "places.tsv").toPath(), ("Kastanien Cafe\tKastanienallee 12, 10435 Berlin\t52.5387\t13.4094\n"
                + "Linden Bar\tUnter den Linden 5, 10117 Berlin\t52.517\t13.388\n").getBytes(StandardCharsets.UTF_8));
        PlacesServer places = new PlacesServer(folder.getRoot());
        places.start(0);
        // commit writes the preference before the screen opens; through it the app's places search
        // reaches the local server, as the listed result below shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_google_maps", places.address()).commit();
        // The finally block stops the server even when an assertion fails.
        try {
            CombinedVoiceControlActivity screen = fromTheHomeScreen();
            VoiceHost.say("navigate to Kastanien");
            final RecyclerView results = screen.findViewById(R.id.resultListRecyclerView);
            VoiceHost.waitFor("the places found", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wait checks the adapter's type as well as its count, since the same list
                    // serves contacts in another test.
                    return results.getVisibility() == View.VISIBLE && results.getAdapter() instanceof NavigationPlacesAdapter
                            && results.getAdapter().getItemCount() == 1;
                }
            });
            // a bare "navigate" over the places found keeps them listed
            VoiceHost.say("navigate");
            assertEquals(1, results.getAdapter().getItemCount());
            // A RecyclerView creates its rows only when laid out, so it is measured and laid out
            // at 800 by 400 before a row can be clicked.
            results.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            results.layout(0, 0, 800, 400);
            results.getChildAt(0).performClick();
            Intent navigate = nextStarted();
            assertEquals(Intent.ACTION_VIEW, navigate.getAction());
            // The chosen place is navigated to by its address from the file, not by its name.
            assertEquals("google.navigation:q=Kastanienallee 12, 10435 Berlin", navigate.getDataString());
        } finally {
            places.stop();
        }
    }

    @Test
    public void spokenDigitsDialTheContactWithThatNumberOrTheNumberItself() throws Exception {
        screen();
        VoiceHost.say("call 555 0003");
        // The spoken digits match a stored contact's number, so that contact's full number is
        // dialled.
        assertEquals("tel:+15550003", nextStarted().getDataString());

        // A new screen listens for the second command.
        listening(new Intent(app, CombinedVoiceControlActivity.class));
        VoiceHost.say("call 99 88");
        // Digits that match no contact are dialled as given, joined without the space.
        assertEquals("tel:9988", nextStarted().getDataString());
    }

    @Test
    public void aNameSeveralContactsHoldIsChosenFromTheList() throws Exception {
        CombinedVoiceControlActivity screen = screen();
        VoiceHost.say("call to mary");
        final RecyclerView results = screen.findViewById(R.id.resultListRecyclerView);
        VoiceHost.waitFor("the contacts to choose from", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two contacts answer to the spoken name, so the list holds both.
                return results.getVisibility() == View.VISIBLE && results.getAdapter().getItemCount() == 2;
            }
        });
        // The prompt is one of the texts spoken, not necessarily the first.
        assertTrue(SpeechEngine.synthesized().contains("Select a contact"));
        results.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 800, 400);
        // The second row dials the second of the two matching contacts.
        results.getChildAt(1).performClick();
        assertEquals("tel:+15550003", nextStarted().getDataString());
    }

    @Test
    public void theReplyScreenListensWhenTheEngineCannotSpeakItsQuestion() throws Exception {
        Robolectric.buildActivity(Launcher.class).setup();
        VoiceHost.speechEngineReady();
        // the engine fails every text it is given
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        // The reply screen is started on its own, with no extras.
        Robolectric.buildActivity(SpeechToTextVoiceControlActivity.class, new Intent(app, SpeechToTextVoiceControlActivity.class))
                .create().start().resume();
        // Listening is reached even though every text the engine was given failed.
        VoiceHost.waitFor("the recognizer to listen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                        && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null;
            }
        });
    }

    @Test
    public void otherWordsAreNoCommandAndStopEndsTheScreen() throws Exception {
        final CombinedVoiceControlActivity screen = screen();
        // A phrase that no rule matches gets this spoken answer and starts nothing.
        VoiceHost.say("play some music");
        VoiceHost.waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SpeechEngine.synthesized().contains("No match. Tap to repeat");
            }
        });
        // "stop" finishes the screen; the queue check below shows that nothing else was started.
        VoiceHost.say("stop");
        VoiceHost.waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theReplyScreenListensInTheLanguageAskedForAndReturnsTheWords() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        VoiceHost.speechEngineReady();
        // as the message screen asks for a reply to a German message
        VoiceControlActivity.start(new VoiceControlActivity.Builder(launcher, VoiceControlActivity.VoiceAction.STT)
                .startForResult(1000).changeLanguage(true).restoreControl(false).preferredLanguage("deu"));
        // startForResult sends the screen out as an activity started for a result, recorded on the
        // launcher's shadow.
        Intent voice = shadowOf(launcher).getNextStartedActivityForResult().intent;
        final SpeechToTextVoiceControlActivity screen = Robolectric.buildActivity(SpeechToTextVoiceControlActivity.class, voice)
                .create().start().resume().get();
        VoiceHost.waitFor("the recognizer to listen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                        && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null;
            }
        });
        // The question is the first text given to the engine.
        assertEquals("What is your reply?", SpeechEngine.synthesized().get(0));
        // the recognizer's languages to choose from, the one asked for chosen
        LanguagesSpinner languages = screen.findViewById(R.id.language);
        assertEquals(View.VISIBLE, languages.getVisibility());
        // The three-letter code "deu" (ISO 639-2 for German) selects the spinner's second entry
        // and reaches the recognizer as the tag de-DE.
        assertEquals(1, languages.getSelectedItemPosition());
        assertEquals("de-DE", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        VoiceHost.say("Ich bin gleich da");
        VoiceHost.waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The spoken words, and the locale they were heard in, come back in the result intent
        // under key_result and key_locale.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Ich bin gleich da", shadowOf(screen).getResultIntent().getStringExtra("key_result"));
        assertEquals("de-DE", shadowOf(screen).getResultIntent().getStringExtra("key_locale"));
    }
}
