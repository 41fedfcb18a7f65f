package com.telvitor.dashlinq.tts;

import android.media.MediaMetadataRetriever;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.telvitor.db.localdb.TestTracks;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's speech engine in the tests. Robolectric's engine writes the text itself into the file where a real
 * engine writes audio: as each file is reported done, this puts a short WAV there (20 ms a character, TestTracks),
 * tells the media retriever its length, and keeps the text with the language the engine was set to.
 */
public final class SpeechEngine extends UtteranceProgressListener {

    /**
     * Synchronized because onDone may run off the test thread; synthesized copies it under the
     * lock, so callers get a snapshot later additions don't change.
     */
    private static final List<String> SYNTHESIZED = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keyed by text, so a text synthesized twice keeps the language of the last time; a
     * ConcurrentHashMap takes no null values, hence the check before put.
     */
    private static final Map<String, Locale> LANGUAGES = new ConcurrentHashMap<>();

    private final TextToSpeech mEngine;

    private SpeechEngine(TextToSpeech engine) {
        mEngine = engine;
    }

    /** The engine the app started reports it is ready, and from then on finishes each text it is given. */
    public static void ready() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Set before onInit so synthesis the app starts as soon as the engine is ready already
        // succeeds.
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextToSpeechManager.getInstance().getTextToSpeech().addOnUtteranceProgressListener(new SpeechEngine(engine));
    }

    /** Every text synthesized to a file since the test began, in order. */
    public static List<String> synthesized() {
        synchronized (SYNTHESIZED) {
            return new ArrayList<>(SYNTHESIZED);
        }
    }

    /** The language the engine was set to when it synthesized the text. */
    public static Locale languageOf(String text) {
        return LANGUAGES.get(text);
    }

    public static void clear() {
        SYNTHESIZED.clear();
        LANGUAGES.clear();
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        // Only the last requested file is known, so a done report for any other utterance is
        // ignored.
        File file = shadowOf(mEngine).getLastSynthesizeToFile();
        // the app names each utterance after its file
        if (file == null || !file.getName().equals(utteranceId)) {
            return;
        }
        String text = shadowOf(mEngine).getLastSynthesizeToFileText();
        SYNTHESIZED.add(text);
        if (shadowOf(mEngine).getCurrentLanguage() != null) {
            LANGUAGES.put(text, shadowOf(mEngine).getCurrentLanguage());
        }
        // "Say an artist or song name" has 26 characters, giving 520 ms.
        int millis = 20 * text.length();
        try {
            TestTracks.wav(file, text, "", "", "", 1, millis);
        } catch (IOException e) {
            // onDone can't throw IOException, so a failed write becomes an unchecked failure of
            // the test.
            throw new IllegalStateException(e);
        }
        // what the media retriever reads from the file's header
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(millis));
    }

    @Override
    public void onError(String utteranceId) {
    }
}
