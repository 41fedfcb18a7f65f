/*
 * Lets several utterance progress listeners share one platform speech engine, which itself holds
 * only one. Both constructors install a single dispatcher listener on the engine, and every
 * callback it receives is forwarded to each listener in a copy-on-write list.
 * setOnUtteranceProgressListener is redirected to add to that list instead of replacing the
 * dispatcher.
 */
package com.telvitor.dashlinq.tts;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.telvitor.utils.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TextToSpeechWrapper extends TextToSpeech {

    private static final String TAG = TextToSpeechWrapper.class.getSimpleName();

    /**
     * Copy-on-write so callbacks can iterate while other threads add or remove listeners, with no
     * lock.
     */
    private List<UtteranceProgressListener> mUtteranceProgressListeners = new CopyOnWriteArrayList<>();

    /**
     * Stop callbacks are forwarded only on API 23 and later, and two-argument error callbacks only
     * on 21 and later; start, done and one-argument error are forwarded on every level.
     */
    private UtteranceProgressListener mUtteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            for (UtteranceProgressListener listener : mUtteranceProgressListeners) {
                listener.onStart(utteranceId);
            }
        }

        @Override
        public void onDone(String utteranceId) {
            for (UtteranceProgressListener listener : mUtteranceProgressListeners) {
                listener.onDone(utteranceId);
            }
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            for (UtteranceProgressListener listener : mUtteranceProgressListeners) {
                if (Build.VERSION.SDK_INT >= 23) {
                    listener.onStop(utteranceId, interrupted);
                }
            }
        }

        @Override
        public void onError(String utteranceId) {
            for (UtteranceProgressListener listener : mUtteranceProgressListeners) {
                listener.onError(utteranceId);
            }
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            for (UtteranceProgressListener listener : mUtteranceProgressListeners) {
                if (Build.VERSION.SDK_INT >= 21) {
                    listener.onError(utteranceId, errorCode);
                }
            }
        }
    };

    public TextToSpeechWrapper(Context context, OnInitListener listener) {
        super(context, listener);

        initialize();
    }

    public TextToSpeechWrapper(Context context, OnInitListener listener, String engine) {
        super(context, listener, engine);

        initialize();
    }

    /**
     * Called by both constructors after the superclass constructor returns, so the dispatcher
     * field is already assigned when it is handed to the engine.
     */
    private void initialize() {
        super.setOnUtteranceProgressListener(mUtteranceProgressListener);
    }

    /**
     * Adding the same listener twice has no effect, and the result is SUCCESS in every case.
     */
    public int addOnUtteranceProgressListener(UtteranceProgressListener listener) {
        if (!mUtteranceProgressListeners.contains(listener)) {
            mUtteranceProgressListeners.add(listener);
        }

        Logger.d(TAG, "Add listener. Count: " + mUtteranceProgressListeners.size());

        return TextToSpeech.SUCCESS;
    }

    /**
     * Returns ERROR when the listener was not registered.
     */
    public int removeOnUtteranceProgressListener(UtteranceProgressListener listener) {
        boolean removed = mUtteranceProgressListeners.remove(listener);

        Logger.d(TAG, "Remove listener. Count: " + mUtteranceProgressListeners.size());

        return removed ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
    }

    /**
     * A listener passed here is added to the list, so it never displaces the dispatcher or the
     * listeners already registered, such as the one TextToSpeechManager adds.
     */
    @Override
    public int setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        return addOnUtteranceProgressListener(listener);
    }
}
