/*
 * Runs voice search for music. It asks for an artist or song name, reads the recognized phrase
 * back, and then hands the phrase to finishPostDelayed after TIMEOUT_RESULT_DELAYED. processResult
 * turns the outcome into the activity result: RESULT_OK with the given intent, or RESULT_CANCELED
 * with an empty intent when none arrives.
 */
package com.telvitor.dashlinq.speechtotext;

import android.content.Intent;
import android.os.Bundle;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.dashlinq.uiplugin.messages.entity.Idiom;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class SearchVoiceControlActivity extends VoiceControlActivity {



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Audio focus is requested at creation and again in startSpeechRecognition, on every prompt.
    requestAudioFocus();
  }


  @Override
  protected void onSpeechRecognitionResult(final String result) {

    final Queue<Idiom> idioms = new LinkedList<>();
    String sttLang = getRecognitionLanguage();

    // When the recognition language matches the default locale's ISO3 code, phrase and prompt are
    // joined into one utterance. Otherwise each is spoken in its own locale.
    if (getDefaultLocale().getISO3Language().equalsIgnoreCase(sttLang)) {
      idioms.add(new Idiom(getDefaultLocale(), getResultText(result) + ". " +  getString(R.string.stt_tap_to_repeat)));
    } else {
      idioms.add(new Idiom(new Locale(sttLang), result));
      idioms.add(new Idiom(getDefaultLocale(), getString(R.string.stt_tap_to_repeat)));
    }

    speak(idioms, new TtsHelper.OnSpeechEndListener() {
      @Override
      public void onSpeechEnd() {
        finishPostDelayed(result, TIMEOUT_RESULT_DELAYED);
      }
    });
  }

  @Override
  String getResultText(String result) {
    return result;
  }

  @Override
  protected void processResult(Intent result) {
    // A null intent still produces a non-null, empty result intent, so the caller always receives
    // one.
    if (result != null) {
      setResult(RESULT_OK, result);
    } else {
      setResult(RESULT_CANCELED, new Intent());
    }
  }

  @Override
  protected void startSpeechRecognition() {
    requestAudioFocus();
    speak(getString(R.string.say_artist_or_song_name), true, getDefaultSpeechEndListener());
  }
}
