/*
 * Lets several UtteranceProgressListeners receive the same speech progress callbacks. The
 * constructors register one internal forwarding listener with the engine, and it passes each
 * callback to every registered listener in the order they were added.
 * setOnUtteranceProgressListener adds to that list instead of replacing the listener. The list is
 * a plain ArrayList with no synchronization.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;

import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TextToSpeechWrapper extends TextToSpeech {

    private static final String TAG = TextToSpeechWrapper.class.getSimpleName();

    /**
     * Registered listeners in add order; addOnUtteranceProgressListener skips duplicates.
     */
    private List<UtteranceProgressListener> mUtteranceProgressListeners = new ArrayList<>();

    public TextToSpeechWrapper(Context context, OnInitListener listener) {
        super(context, listener);

        initialize();
    }

    public TextToSpeechWrapper(Context context, OnInitListener listener, String engine) {
        super(context, listener, engine);

        initialize();
    }

    /**
     * This goes through super because this class's override would only add the forwarder to its
     * own list and never register it with the engine. The field initializer has already run at
     * this point, because it runs before the constructor body.
     */
    private void initialize() {
         super.setOnUtteranceProgressListener(mUtteranceProgressListener);
    }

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
        @Deprecated
        public void onError(String utteranceId) {
            for (UtteranceProgressListener listener : mUtteranceProgressListeners) {
                listener.onError(utteranceId);
            }
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            for (UtteranceProgressListener listener : mUtteranceProgressListeners) {
                // The error-code callback is forwarded only on API 21 and later; on older devices
                // it is dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    listener.onError(utteranceId, errorCode);
                }
            }
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            for (UtteranceProgressListener listener : mUtteranceProgressListeners) {
                // onStop is forwarded only on API 23 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    listener.onStop(utteranceId, interrupted);
                }
            }
        }
    };

    /**
     * Adds instead of replacing, so listeners set earlier keep receiving callbacks.
     */
    @Override
    @Deprecated
    public int setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        return addOnUtteranceProgressListener(listener);
    }

    /**
     * Always returns SUCCESS, including when the listener was already present.
     */
    public int addOnUtteranceProgressListener(@NonNull UtteranceProgressListener listener) {
        if (!mUtteranceProgressListeners.contains(listener)) {
            mUtteranceProgressListeners.add(listener);
        }

        Logger.d(TAG, "Add listener. Count: " + mUtteranceProgressListeners.size());
        return TextToSpeech.SUCCESS;
    }

    /**
     * Returns ERROR when the listener was not registered.
     */
    public int removeOnUtteranceProgressListener(@NonNull  UtteranceProgressListener listener) {
        boolean removed = mUtteranceProgressListeners.remove(listener);

        Logger.d(TAG, "Remove listener. Count: " + mUtteranceProgressListeners.size());
        return removed ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
    }
}
