/*
 * Keeps one process-wide speech engine, wrapped in TextToSpeechWrapper, and reports it usable only
 * after the engine's asynchronous init callback succeeds. initialize(context) must come first: it
 * shuts down any previous engine, which clears the ready flag, and creates a new one. The callback
 * then records the default engine and chooses the device language, falling back to English. It
 * also starts tracking the time of the last utterance start or end, registers an earcon and saves
 * the installed languages to shared preferences. checkDefaultEngine repeats initialize when the
 * system default engine has changed since that callback.
 */
package com.telvitor.dashlinq.tts;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.telvitor.dashlinq.R;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TextToSpeechManager {

    private static final String TAG = "TextToSpeechManager";

    /**
     * Created lazily by getInstance; every caller shares this one instance and its engine.
     */
    private static TextToSpeechManager sTextToSpeechManager;

    private Context mContext;
    /**
     * Set only by the init callback and cleared by shutdown; volatile so a value written in the
     * callback is seen by callers on other threads.
     */
    private volatile boolean mIsInitialized = false;
    private TextToSpeechWrapper mTTS;
    /**
     * Engine name seen at the last successful init, which checkDefaultEngine compares against the
     * current system default.
     */
    private String mCurrentEngine;

    /**
     * Wall-clock milliseconds of the latest utterance start or finish; it is 0 until the first
     * one, so a caller measuring the gap at first gets a very large value.
     */
    private long mLastUtteranceTime = 0;

    private TextToSpeech.OnInitListener mInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {

            Logger.d(TAG, "Init status = " + status);

            // A null engine here means shutdown ran before this callback arrived, so the manager
            // stays not ready.
            if (status == TextToSpeech.ERROR || mTTS == null) {
                Logger.e(TAG, "TextToSpeech.OnInitListener.onInit status == TextToSpeech.ERROR");
                return;
            }

            mIsInitialized = true;
            mCurrentEngine = mTTS.getDefaultEngine();

            // Only a locale the engine reports as available at language, country or variant level
            // is tried. Any other result, a missing-data or unsupported result from setLanguage,
            // or an IllegalArgumentException all fall back to English.
            Locale currentLocale = Locale.getDefault();
            final int result = mTTS.isLanguageAvailable(currentLocale);
            if (result == TextToSpeech.LANG_AVAILABLE
                    || result == TextToSpeech.LANG_COUNTRY_AVAILABLE
                    || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {

                try {
                    int languageResult = mTTS.setLanguage(currentLocale);
                    Logger.d(TAG, "Default locale = " + currentLocale + ", set language result = " + languageResult);
                    if (languageResult == TextToSpeech.LANG_MISSING_DATA
                            || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        TtsHelper.setLanguage(mTTS, Locale.ENGLISH);
                    }

                } catch (IllegalArgumentException e) {
                    TtsHelper.setLanguage(mTTS, Locale.ENGLISH);
                }
            } else {
                TtsHelper.setLanguage(mTTS, Locale.ENGLISH);
            }

            // Added through the wrapper's listener list, so listeners registered elsewhere still
            // get callbacks alongside this one.
            mTTS.addOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    mLastUtteranceTime = System.currentTimeMillis();
                }

                @Override
                public void onDone(String utteranceId) {
                    mLastUtteranceTime = System.currentTimeMillis();
                }

                @Override
                public void onError(String utteranceId) {

                }
            });

            mTTS.addEarcon("dummy_sound", mContext.getPackageName(), R.raw.tts_dummy_sound_0_6s);
            // Runs last, once the engine is ready to answer availability queries.
            getAvailableTtsLang();
        }
    };

    private TextToSpeechManager() {
    }

    /**
     * Collects language-only locales whose query result is exactly LANG_AVAILABLE; a locale is
     * language-only when its toString has no underscore, so "en" is kept and "en_US" is skipped.
     * Both strings start with "none" and grow by ";" plus each match, e.g. "none;English;German"
     * beside "none;en;de". A locale whose query throws is skipped.
     */
    private void getAvailableTtsLang() {
        final Locale[] availableLocales = Locale.getAvailableLocales();
        List<Locale> availableTtsLocaleList = new ArrayList<>();

        for (Locale locale : availableLocales) {
            if (locale.toString().contains("_")) continue;
            availableTtsLocaleList.add(locale);
        }

        String availableLanguageNames = "none";
        String availableLanguageIds = "none";

        for (Locale locale : availableTtsLocaleList) {
            try {
                if (mTTS.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                    availableLanguageNames += ";" + locale.getDisplayLanguage();
                    availableLanguageIds += ";" + locale.toString();
                }
            } catch (Exception ignore) {
            }
        }
        // The settings screen offers these as the alternative languages for reading messages.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("sms_alternative_lang_available", availableLanguageNames)
                .putString("sms_alternative_lang_valuses", availableLanguageIds)
                .apply();
    }

    public static synchronized TextToSpeechManager getInstance() {
        if (sTextToSpeechManager == null) {
            sTextToSpeechManager = new TextToSpeechManager();
        }

        return sTextToSpeechManager;
    }


    /**
     * Does nothing before the first successful init. A null default engine name is treated as
     * unchanged, so no reinitialization happens then.
     */
    public void checkDefaultEngine() {
        if (!isInitialized()) {
            Logger.d(TAG, "Check default engine. Not initialized.");
            return;
        }

        if (mTTS != null) {
            String defaultEngine = mTTS.getDefaultEngine();
            if (defaultEngine != null && !defaultEngine.equals(mCurrentEngine)) {
                Logger.d(TAG, "Check default engine. Engines are not equal, reinitialize. Current: " + mCurrentEngine + ". Default: " + defaultEngine);
                // Re-creating the engine clears the ready flag until the new init callback fires,
                // so getTextToSpeech returns null in between.
                initialize(mContext);
            } else {
                Logger.d(TAG, "Check default engine. TTS is the same. Current engine: " + mCurrentEngine);
            }
        } else {
            Logger.d(TAG, "Check default engine. TTS is null.");
        }
    }

    /**
     * The platform call depends on API level: before 21 it reads the engine's language, from 21 on
     * the current voice's locale.
     */
    public Locale getCurrentLocale() {
        return (Build.VERSION.SDK_INT < 21)
                ? mTTS.getLanguage()
                : mTTS.getVoice().getLocale();
    }

    public long getLastUtteranceTime() {
        return mLastUtteranceTime;
    }

    public TextToSpeechWrapper getTextToSpeech() {
        return isInitialized()
                ? mTTS
                : null;
    }

    /**
     * The given context is kept for preferences and the earcon, while the engine itself is built
     * on the application context. Calling again replaces any current engine.
     */
    public void initialize(Context context) {
        Logger.d(TAG, "initialize");
        mContext = context;

        if (mTTS != null) {
            shutdown();
        }

        mTTS = new TextToSpeechWrapper(mContext.getApplicationContext(), mInitListener);
    }

    public boolean isInitialized() {

        return mIsInitialized;
    }

    /**
     * With no engine it only clears the ready flag, so repeated calls have no further effect.
     */
    public void shutdown() {
        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
            mTTS = null;
            Logger.d(TAG, "stop and shutdown");
        }

        mIsInitialized = false;
    }
}
