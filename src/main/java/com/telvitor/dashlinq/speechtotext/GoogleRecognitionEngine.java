/*
 * Wraps SpeechRecognizer behind IRecognitionEngine and forwards its callbacks to an
 * IRecognitionListener through ListenerBridge. initialize() must come before startListening(),
 * which does nothing without a recognizer; release() destroys the recognizer, and a later
 * initialize() creates a new one. The language list is static and shared by all instances. A
 * broadcast reply fills it later, so getLanguages and the ISO3 and display lists are empty until
 * that reply arrives.
 */
package com.telvitor.dashlinq.speechtotext;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The platform SpeechRecognizer. The languages it supports are asked once per process with the
 * ordered broadcast RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS and kept; without a listener
 * (the start-up warm-up) initialize() only asks for them.
 */
public class GoogleRecognitionEngine implements IRecognitionEngine {
    private static final String TAG = GoogleRecognitionEngine.class.getSimpleName();

    /**
     * Null until a language reply arrives. It is volatile so that a caller on another thread sees
     * the list once the receiver sets it. Each reply replaces it whole.
     */
    private static volatile List<String> sLanguages;

    private final Context mContext;
    private final IRecognitionListener mListener;
    /**
     * Null leaves the recognizer's default language, since no EXTRA_LANGUAGE is then sent.
     */
    private String mLanguage;
    private SpeechRecognizer mSpeechRecognizer;

    public GoogleRecognitionEngine(Context context, IRecognitionListener listener, String language) {
        mContext = context;
        mListener = listener;
        mLanguage = language;
    }

    @Override
    public void initialize() {
        // Asked again on every initialize while no reply has set the list, for example when the
        // recognizer answered without EXTRA_SUPPORTED_LANGUAGES.
        if (sLanguages == null) {
            requestLanguages(mContext.getApplicationContext());
        }
        // A null listener means warm-up only. ListenerBridge calls mListener directly, so no
        // recognizer is created without one. The null check on mSpeechRecognizer keeps a second
        // initialize from replacing a live recognizer.
        if (mListener != null && mSpeechRecognizer == null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
            mSpeechRecognizer.setRecognitionListener(new ListenerBridge());
        }
    }

    private static void requestLanguages(Context context) {
        // Addressed to the recognizer's own receiver where it names one.
        Intent intent = RecognizerIntent.getVoiceDetailsIntent(context);
        if (intent == null) {
            // Used when no recognizer names a details receiver: the bare action goes to any
            // receiver registered for it.
            intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        }
        // The final receiver runs after all the ordered receivers. RESULT_OK is the starting
        // result code, and the null scheduler runs onReceive on the main thread.
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) gives an empty Bundle instead of null when no receiver set
                // extras, so the lookup returns null rather than throwing.
                Bundle results = getResultExtras(true);
                ArrayList<String> languages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                if (languages != null) {
                    // Copied and wrapped, so callers of getLanguages cannot change the shared list
                    // or the broadcast's own list.
                    sLanguages = Collections.unmodifiableList(new ArrayList<>(languages));
                }
                Logger.d(TAG, "supported languages: " + languages);
            }
        }, null, Activity.RESULT_OK, null, null);
    }

    @Override
    public void release() {
        if (mSpeechRecognizer != null) {
            // Set to null after destroy, so startListening and stopListening do nothing and
            // initialize can create a fresh recognizer.
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

    @Override
    public void startListening() {
        if (mSpeechRecognizer == null) {
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model suits dictation. EXTRA_CALLING_PACKAGE names this app to the
        // recognition service.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
        if (mLanguage != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mLanguage);
        }
        mSpeechRecognizer.startListening(intent);
    }

    @Override
    public void stopListening() {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
        }
    }

    @Override
    public void setLanguage(String language) {
        // Takes effect on the next startListening; a session already listening keeps the language
        // it started with.
        mLanguage = language;
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }

    @Override
    public List<String> getLanguages() {
        List<String> languages = sLanguages;
        // Gives a fresh empty list before the reply and the shared unmodifiable list afterwards.
        return languages != null ? languages : new ArrayList<String>();
    }

    @Override
    public List<String> getISO3Languages() {
        List<String> result = new ArrayList<>();
        for (String language : getLanguages()) {
            // For example, "en-US" gives "eng". Entries keep the order of getLanguages, so indexes
            // match across the three lists.
            result.add(Locale.forLanguageTag(language).getISO3Language());
        }
        return result;
    }

    @Override
    public List<String> getDisplayLanguages() {
        List<String> result = new ArrayList<>();
        for (String language : getLanguages()) {
            // Uses the device's default locale, for example "English (United States)" for "en-US"
            // on an English device.
            result.add(Locale.forLanguageTag(language).getDisplayName());
        }
        return result;
    }

    /**
     * Unknown codes still give readable text, for example 42 becomes "ERROR_42".
     */
    private static String errorText(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "ERROR_AUDIO";
            case SpeechRecognizer.ERROR_CLIENT:
                return "ERROR_CLIENT";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "ERROR_INSUFFICIENT_PERMISSIONS";
            case SpeechRecognizer.ERROR_NETWORK:
                return "ERROR_NETWORK";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "ERROR_NETWORK_TIMEOUT";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "ERROR_NO_MATCH";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "ERROR_RECOGNIZER_BUSY";
            case SpeechRecognizer.ERROR_SERVER:
                return "ERROR_SERVER";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "ERROR_SPEECH_TIMEOUT";
            default:
                return "ERROR_" + error;
        }
    }

    /**
     * An inner class, so it can reach mListener. It is only created when mListener is non-null, so
     * its calls need no null check.
     */
    private class ListenerBridge implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            mListener.onReadyForSpeech(params);
        }

        @Override
        public void onBeginningOfSpeech() {
            mListener.onBeginningOfSpeech();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            mListener.onRmsChanged(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            mListener.onEndOfSpeech();
        }

        @Override
        public void onError(int error) {
            mListener.onError(errorText(error));
        }

        @Override
        public void onResults(Bundle results) {
            mListener.onResults(results);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
