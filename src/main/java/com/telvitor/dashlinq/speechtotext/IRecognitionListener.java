/*
 * GoogleRecognitionEngine forwards every platform callback to this interface except raw buffers,
 * partial results and events.
 */
package com.telvitor.dashlinq.speechtotext;

import android.os.Bundle;

/**
 * Callbacks of a speech recognition engine, as android.speech.RecognitionListener reports them;
 * errors come as text.
 */
public interface IRecognitionListener {
    void onReadyForSpeech(Bundle params);

    void onBeginningOfSpeech();

    void onRmsChanged(float rmsdB);

    void onEndOfSpeech();

    void onError(String error);

    void onResults(Bundle results);
}
