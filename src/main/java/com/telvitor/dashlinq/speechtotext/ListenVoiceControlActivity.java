/*
 * Overrides two hooks of SpeechToTextVoiceControlActivity: recording starts at once, and the
 * recognised text is returned unchanged.
 */
package com.telvitor.dashlinq.speechtotext;

/**
 * Listens at once, with no spoken question, and returns the recognised text to the caller as the
 * activity result, as the speech-to-text screen does (VoiceAction.LISTEN).
 */
public class ListenVoiceControlActivity extends SpeechToTextVoiceControlActivity {

    @Override
    String getResultText(String speechText) {
        return speechText;
    }

    @Override
    protected void startSpeechRecognition() {
        startRecordListening();
    }
}
