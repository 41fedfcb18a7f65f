/*
 * Keeps one process-wide text-to-speech wrapper, which initialize creates and shutdown tears down.
 * Setup finishes asynchronously in the init listener. That listener sets the initialized flag and
 * records the default engine. It picks the device locale or falls back to English, timestamps
 * utterance starts and completions, registers an earcon, and writes the supported languages into
 * default shared preferences. getTextToSpeech hands out the wrapper only after that callback has
 * succeeded. checkDefaultEngine needs initialize to have supplied a context, and it rebuilds the
 * wrapper when the system default engine has changed.
 */
package com.telvitor.dashlinq;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.dashlinq.utils.TextToSpeechWrapper;
import com.telvitor.utils.Logger;
import com.telvitor.vline.navbar.VoiceControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TextToSpeechManager {

    private static final String TAG = TextToSpeechManager.class.getSimpleName();

    private static TextToSpeechManager sTextToSpeechManager = null;

    private Context mContext;

    private TextToSpeechWrapper mTTS;

    /**
     * Written by the init callback and by shutdown, and read through isInitialized; volatile makes
     * those writes visible across threads.
     */
    private volatile boolean mIsInitialized = false;

    /**
     * The engine name recorded at init, which checkDefaultEngine compares against.
     */
    private String mCurrentEngine;

    /**
     * Wall-clock milliseconds of the latest utterance start or finish, and 0 until the first one.
     */
    private long mLastUtteranceTime = 0;

    private TextToSpeech.OnInitListener mInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            Logger.d(TAG, "Init status = " + status);
            // mTTS can be null here if shutdown cleared it before the callback arrived, so nothing
            // is configured in that case.
            if (status != TextToSpeech.ERROR && mTTS != null) {
                mIsInitialized = true;
                mCurrentEngine = mTTS.getDefaultEngine();
                final Locale defaultLocale = Locale.getDefault();
                final int langAvailable = mTTS.isLanguageAvailable(defaultLocale);

                // Only these three availability results try the device locale; missing data or an
                // unsupported language goes straight to the English fallback below.
                if (langAvailable == TextToSpeech.LANG_AVAILABLE ||
                        langAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                        langAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                    try {
                        final int result = mTTS.setLanguage(defaultLocale);
                        Logger.d(TAG, "Default locale = " + defaultLocale + ", set language result = " + result);

                        // setLanguage can still report missing data or no support even after the
                        // availability check passed.
                        if (result == TextToSpeech.LANG_MISSING_DATA ||
                                result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            // Language data is missing or the language is not supported.
                            // set default language
                            VoiceControl.setLanguageIntoTTS(mTTS, Locale.ENGLISH);
                        }
                    } catch (IllegalArgumentException e) {
                        // Language is not available.
                        VoiceControl.setLanguageIntoTTS(mTTS, Locale.ENGLISH);
                    }
                } else {
                    // Language is not available.
                    VoiceControl.setLanguageIntoTTS(mTTS, Locale.ENGLISH);
                }

                // Both onStart and onDone stamp the time, so getLastUtteranceTime reflects the
                // most recent speech boundary; errors leave it unchanged.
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
                    public void onError(String utteranceId) {}
                });
                // add dummy sound. Length = 0.6 sec
                mTTS.addEarcon("dummy_sound", mContext.getPackageName(), R.raw.tts_dummy_sound_0_6s);

                getAvailableTtsLang();

            } else {
                Logger.e(TAG, "TextToSpeech.OnInitListener.onInit status == TextToSpeech.ERROR");
            }

        }
    };

    /**
     * Keeps only locales whose string has no underscore (language-only, such as "de" rather than
     * "de_AT"), and among those only exact LANG_AVAILABLE results. With English and German
     * matching, the keys receive "none;English;German" and "none;en;de". With no match, both stay
     * "none".
     */
    private void getAvailableTtsLang() {
        final Locale[] allLocales = Locale.getAvailableLocales();
        final List<Locale> availableLocales = new ArrayList<>();
        for (final Locale element : allLocales) {
            if (!element.toString().contains("_")) {
                availableLocales.add(element);
            }
        }
        String langNamesAll = "none";
        String langValuesAll = "none";
        for (final Locale element : availableLocales) {
            if (mTTS.isLanguageAvailable(element) == TextToSpeech.LANG_AVAILABLE) {
                langNamesAll += (";" + element.getDisplayLanguage());
                langValuesAll += (";" + element.toString());
            }
        }
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("sms_alternative_lang_available", langNamesAll);
        editor.putString("sms_alternative_lang_valuses", langValuesAll);
        editor.apply();
    }

    /**
     * Private constructor: instances come only from the lazily created, synchronized getInstance.
     */
    private TextToSpeechManager() {
    }

    public static synchronized TextToSpeechManager getInstance() {
        if (sTextToSpeechManager == null) {
            sTextToSpeechManager = new TextToSpeechManager();
        }
        return sTextToSpeechManager;
    }

    /**
     * Does nothing before init has succeeded. A null default engine is treated as unchanged.
     */
    public void checkDefaultEngine() {
        if (!isInitialized())  {
            Logger.d(TAG, "Check default engine. Not initialized.");
            return;
        }

        if (mTTS == null) {
            Logger.d(TAG, "Check default engine. TTS is null.");
            return;
        }

        final String engine = mTTS.getDefaultEngine();
        if (engine != null && !engine.equals(mCurrentEngine)) {
            Logger.d(TAG, "Check default engine. Engines are not equal, reinitialize. Current: " + mCurrentEngine + ". Default: " + engine);
            // initialize shuts down the current wrapper first, which clears the flag, so
            // getTextToSpeech returns null until the new wrapper's callback succeeds.
            initialize(mContext);
        } else {
            Logger.d(TAG, "Check default engine. TTS is the same. Current engine: " + mCurrentEngine);
        }
    }

    public long getLastUtteranceTime() {
        return mLastUtteranceTime;
    }

    @Nullable
    public TextToSpeechWrapper getTextToSpeech() {
        return isInitialized() ? mTTS : null;
    }

    /**
     * The context is kept for the earcon package name and the preferences; the wrapper itself is
     * built on the application context.
     */
    public void initialize(@NonNull Context context) {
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
     * With no wrapper this only clears the flag; stop runs before shutdown so any speech in
     * progress is halted.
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
