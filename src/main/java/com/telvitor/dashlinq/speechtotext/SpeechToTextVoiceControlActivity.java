/*
 * Speech-to-text screen that speaks a prompt asking for a reply, shows the recognized text after a
 * response label, and returns the outcome to the caller as the activity result.
 */
package com.telvitor.dashlinq.speechtotext;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvitor.dashlinq.R;

public class SpeechToTextVoiceControlActivity extends VoiceControlActivity {

    @NonNull
    @Override
    String getResultText(String speechText) {
        return getString(R.string.user_response) + speechText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestAudioFocus();
    }

    @Override
    protected void onSpeechRecognitionResult(@Nullable String result) {
        // Waits 1000 ms before finishing so the shown result stays visible briefly.
        finishPostDelayed(result, 1000);
    }

    @Override
    protected void startSpeechRecognition() {
        speak(getString(R.string.ask_user_response), true, getDefaultSpeechEndListener());
    }

    @Override
    protected void processResult(@Nullable Intent data) {
        // A null result still finishes with RESULT_CANCELED and an empty Intent rather than no
        // data at all.
        if (data != null) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, new Intent());
        }
    }
}
