/*
 * Asks the installed speech recognizers for their language details and logs what they report. The
 * static sendBroadcast starts an ordered broadcast with a receiver instance as its final result
 * receiver. As a result, onReceive runs after each recognizer in the chain has had the chance to
 * add its extras, and the instance keeps the reported preference and supported list in its two
 * fields.
 */
package com.telvitor.dashlinq.uiplugin.messages.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.telvitor.dashlinq.uiplugin.messages.MessagesLogger;

import java.util.List;

public class SpeechRecognitionAvailableLanguagesReceiver extends BroadcastReceiver {

    private static final String TAG = SpeechRecognitionAvailableLanguagesReceiver.class.getSimpleName();

    private String mLanguagePreference;
    private List<String> mSupportedLanguages;

    public static void sendBroadcast(Context context, SpeechRecognitionAvailableLanguagesReceiver speechRecognitionLangsReceiver) {
        Intent i = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // The broadcast starts with result code RESULT_OK and no initial data or extras, which the
        // recognizers fill in along the way.
        context.sendOrderedBroadcast(i, null, speechRecognitionLangsReceiver, null, Activity.RESULT_OK, null, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Passing true gives an empty Bundle instead of null when no recognizer added extras, so
        // the containsKey checks are safe. A missing key leaves that field's earlier value
        // untouched.
        Bundle results = getResultExtras(true);
        if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
            mLanguagePreference = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
        }
        if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
            mSupportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
        }
        MessagesLogger.d(TAG, "Preferred language: " + mLanguagePreference);
        MessagesLogger.d(TAG, "Supported languages " + (mSupportedLanguages == null ? null : TextUtils.join(", ", mSupportedLanguages)));

    }
}
