package com.telvitor.dashlinq.speechtotext;

import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Listens at once, with no spoken prompt, and returns the recognised text to the caller as the
 * activity result (VoiceAction.LISTEN).
 */
public class ListenVoiceControlActivity extends VoiceControlActivity {

    @Override
    String getResultText(String speechText) {
        return speechText;
    }

    @Override
    protected void onSpeechRecognitionResult(@Nullable String result) {
        finishPostDelayed(result, 1000);
    }

    @Override
    protected void startSpeechRecognition() {
        startRecordListening();
    }

    @Override
    protected void processResult(@Nullable Intent data) {
        // As the other result screens: no text returns RESULT_CANCELED with an empty intent.
        if (data != null) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, new Intent());
        }
    }
}
