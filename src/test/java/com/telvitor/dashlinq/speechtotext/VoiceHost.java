package com.telvitor.dashlinq.speechtotext;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.tts.SpeechEngine;
import com.telvitor.dashlinq.tts.TextToSpeechManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in the voice tests: a microphone, a speech recognizer service that hands in what the user says,
 * the languages it knows, the contacts, the speech engine's start, and the run of the main looper while the player's threads work.
 * (Voice screens are created, started and resumed but not attached to a window: their microphone view spins for as
 * long as it is shown, and Robolectric draws the frames of a never-ending animation without end.)
 */
public final class VoiceHost {

    private VoiceHost() {
    }

    /** The phone's contacts, as its contacts provider answers the queries the app makes. */
    public static class Contacts extends ContentProvider {
        static final String[][] PEOPLE = {{"1", "John Smith", "+15550001"}, {"2", "Mary Jones", "+15550002"},
                {"3", "Mary Brown", "+15550003"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] person : PEOPLE) {
                if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                    cursor.addRow(new Object[]{person[0], person[1], null, "1"});
                } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && person[0].equals(args[0])) {
                    cursor.addRow(new Object[]{person[2]});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone with a microphone, a recognizer, contacts, and the permissions the user grants the voice screens. */
    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // BLUETOOTH is granted at install on a phone; the others by the user when asked
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // the recognizer tells the languages it knows when asked
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle details = getResultExtras(true);
                details.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList("en-US", "de-DE")));
                setResultExtras(details);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        // the app warms the recognizer up at its start on a phone with a microphone; the microphone came after it here
        BaseVoiceControlActivity.initializeDefaultEngine(app);
        shadowOf(Looper.getMainLooper()).idle();
        SpeechEngine.clear();
        // a new process has no speech engine yet: the home screen's start makes one
        TextToSpeechManager.getInstance().shutdown();
        // a service an earlier test left behind belongs to an earlier app: bind this app's, as a new process would
        if (StreamServiceConnection.get().isConnectedToService()
                && ((Service) StreamServiceConnection.getService()).getApplication() != app) {
            StreamServiceConnection.get().onServiceDisconnected(null);
            StreamServiceConnection.get().connectStreamPlayerService();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The speech engine the app started (on the home screen's start) reports it is ready. */
    public static void speechEngineReady() {
        SpeechEngine.ready();
    }

    /** What the user says, as the recognizer hands it in. */
    public static void say(String words) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(words)));
        shadowOf(recognizer).triggerOnResults(results);
    }

    /** Runs the main looper in step with the clock while the player's threads work, until done holds (10 s at most). */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (done.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
