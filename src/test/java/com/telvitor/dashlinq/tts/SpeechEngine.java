package com.telvitor.dashlinq.tts;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.telvitor.db.localdb.TestTracks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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

/**
 * The phone's speech engine for the tests: Robolectric's writes the text itself into the file, where a real engine
 * writes audio. This one writes a short WAV per text (20 ms a character, TestTracks), tells the media retriever its
 * length, reports it done as an engine does, and keeps each text it was given with the language it was set to.
 */
@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech {

    private static final List<String> SYNTHESIZED = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, Locale> LANGUAGES = new ConcurrentHashMap<>();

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

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        SYNTHESIZED.add(text.toString());
        if (getCurrentLanguage() != null) {
            LANGUAGES.put(text.toString(), getCurrentLanguage());
        }
        int millis = 20 * text.length();
        TestTracks.wav(file, text.toString(), "", "", "", 1, millis);
        // what the host's media retriever reads from the file's header
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(millis));
        UtteranceProgressListener listener = getUtteranceProgressListener();
        if (listener != null) {
            listener.onStart(utteranceId);
            listener.onDone(utteranceId);
        }
        return TextToSpeech.SUCCESS;
    }
}
