/*
 * Runs one voice-input session as an abstract activity whose subclasses draw the UI and act on
 * results through the abstract hooks. onStart checks the record-audio permission and then builds
 * the default engine, accepting only the Google one. Recognition callbacks record the UI state and
 * schedule finishing through mHandler. Prompts spoken with TtsHelper can resume listening when
 * they end. The mIsFinishing flag, set in finish(), makes late engine, TTS, timer and tap
 * callbacks return early. Bluetooth headset state decides whether listening starts at once and
 * whether a beep plays.
 */
package com.telvitor.dashlinq.speechtotext;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.uiplugin.messages.entity.Idiom;
import com.telvitor.dashlinq.uiplugin.messages.util.IdiomsUtil;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.utils.Logger;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseVoiceControlActivity extends BaseStatusBarActivity implements IRecognitionListener {
    /**
     * Delay before finishing after a recognition error.
     */
    public static final int TIMEOUT_NO_RESULT_DELAYED = 6000;
    /**
     * Used as the silence timeout in onRmsChanged, as the finish delay, and as the retry interval
     * in mFinishOnResult.
     */
    public static final int TIMEOUT_RESULT_DELAYED = 3000;
    private static final String TAG = BaseVoiceControlActivity.class.getSimpleName();
    /**
     * Lets onRequestPermissionsResult tell this class's own request from others, which go to
     * super.
     */
    private static final int REQUEST_CODE_PERMISSION_RESULT = 1280;
    /**
     * Last state given to changeUIByStateInternal; onConfigurationChanged replays it after the UI
     * is rebuilt.
     */
    private VoiceView.VOICE_VIEW_STATE mState = VoiceView.VOICE_VIEW_STATE.DISABLE;
    private TtsHelper mTtsHelper;
    /**
     * Starts as a no-op engine, so calls made before a real engine exists (release, stopListening)
     * do nothing.
     */
    private IRecognitionEngine mSpeechRecognitionEngine = new DefaultSpeechEngineWrapper();
    private Intent mResultIntent;
    private String mResult;
    /**
     * One-shot skip flag set by a single tap: the next finishPostDelayed call clears it and
     * schedules nothing. onResults and onError reset it.
     */
    private boolean mIsNeedSpeakHandler;
    /**
     * Overwritten in onCreate from a resource; RMS values at or below it count as silence.
     */
    private float mNoiseThreshold = 7f;
    /**
     * Decides whether finish() and onDestroy hand audio control back through restoreControl.
     */
    private boolean mRestoreControl = true;
    /**
     * Both callbacks start listening; only onStartRecognition also beeps, via startTone.
     */
    private BluetoothHeadsetHelper.BluetoothStateListener mBluetoothStateListener = new BluetoothHeadsetHelper.BluetoothStateListener() {
        @Override
        public void onNoDevices() {
            mSpeechRecognitionEngine.startListening();
        }

        @Override
        public void onStartRecognition() {
            mSpeechRecognitionEngine.startListening();
            startTone();
        }
    };
    private GestureDetector mGestureDetector;
    private String mPackage;

    private BluetoothHeadsetHelper mBluetoothHeadsetHelper;
    /**
     * Given to speak() through getDefaultSpeechEndListener, so listening resumes once a prompt
     * ends, unless the activity is finishing.
     */
    private final TtsHelper.OnSpeechEndListener mSpeechEndListener = new TtsHelper.OnSpeechEndListener() {
        @Override
        public void onSpeechEnd() {
            if (mIsFinishing.get()) {
                return;
            }

            startRecordListening();
        }
    };
    /**
     * onRmsChanged re-posts this after each voiced level, so it only runs after 3000 ms with no
     * voice; it then stops listening and beeps.
     */
    private Runnable mStopRecordAudioByTimeout = new Runnable() {
        @Override
        public void run() {
            if (mIsFinishing.get()){
                return;
            }

            if (Logger.DEBUG) {
                String s = String.format(Locale.US, "stopRecord after %d ms", TIMEOUT_RESULT_DELAYED);
                Logger.d(TAG, s);
            }

            mSpeechRecognitionEngine.stopListening();
            startTone();
        }
    };
    /**
     * Set only in finish() and never cleared, so once finishing, the guarded paths stay off for
     * good.
     */
    private AtomicBoolean mIsFinishing = new AtomicBoolean(false);

    /**
     * If shouldFinish() is false, reposts itself through finishPostDelayed with the same result,
     * every 3000 ms until it is true. A pending tap skip flag can end that loop.
     */
    private Runnable mFinishOnResult = new Runnable() {
        @Override
        public void run() {
            if (!shouldFinish()) {
                final String result = (mResultIntent != null) ? mResultIntent.getStringExtra("key_result") : null;
                finishPostDelayed(result, TIMEOUT_RESULT_DELAYED);
                Logger.d(TAG, "Do not finish, wait some more time");
            } else {
                Logger.d(TAG, "FinishOnResult postDelayed " + TIMEOUT_RESULT_DELAYED + ", result= ");
                setResultAndFinish();
            }
        }
    };

    private void changeUIByStateInternal(VoiceView.VOICE_VIEW_STATE state) {
        changeUIByStateInternal(state, null);
    }

    /**
     * Records the state before delegating, so a later configuration change can redraw it.
     */
    private void changeUIByStateInternal(VoiceView.VOICE_VIEW_STATE state, String text) {
        mState = state;
        changeUIByState(state, text);
    }

    protected static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /**
     * With no microphone it finishes at once. With no engine, or recognition unavailable, it shows
     * a toast and finishes after a delay. Any non-Google engine throws.
     */
    private void initAndStartRecognitionEngine() {
        if (!Utils.hasMicrophone(this)) {
            String text = "Microphone not found";
            ViewUtils.showToast(this, text);
            if (Logger.DEBUG) {
                Logger.e("Microphone not found");
            }
            setResultAndFinish();
            return;
        }
        // microphone is available
        final IRecognitionEngine.Engine engine = EngineUtils.getDefaultSpeechEngine(this);
        if (engine == null) {
            showSpeechNotSupportedAndFinishActivity();
        } else if (engine != IRecognitionEngine.Engine.GOOGLE) {
            throw new IllegalArgumentException("engine not supported");
        } else {
            if (SpeechRecognizer.isRecognitionAvailable(this)) {
                // The activity is the listener. Locale.toString gives a form such as "en_US".
                mSpeechRecognitionEngine = new GoogleRecognitionEngine(this, this, getDefaultLocale().toString());
                mSpeechRecognitionEngine.initialize();
                // Subclasses learn the language before startSpeechRecognition runs.
                speechRecognitionLanguageInitialized(mSpeechRecognitionEngine);
                startSpeechRecognition();
            } else {
                showSpeechNotSupportedAndFinishActivity();
            }
        }
    }

    /**
     * Static warm-up that builds and initializes a Google engine with no listener and discards it.
     * It returns silently when there is no microphone, no engine, a non-Google engine, or no
     * recognition service.
     */
    public static void initializeDefaultEngine(Context context) {
        if (!Utils.hasMicrophone(context)) {
            return;
        }
        // microphone is available
        final IRecognitionEngine.Engine engine = EngineUtils.getDefaultSpeechEngine(context);
        if (engine == null) {
            return;
        } else if (engine == IRecognitionEngine.Engine.GOOGLE) {
            boolean available = SpeechRecognizer.isRecognitionAvailable(context);
            if (available) {
                new GoogleRecognitionEngine(context, null, getDefaultLocale().toString()).initialize();
            }
        }
    }

    /**
     * Does nothing once finishing; otherwise hands mResultIntent, which may be null, to
     * processResult before finishing.
     */
    private void setResultAndFinish() {
        if (mIsFinishing.get()) {
            return;
        }
        processResult(mResultIntent);
        mTtsHelper.cancel();
        finish();
    }

    private void showSpeechNotSupportedAndFinishActivity() {
        final String text = getString(R.string.speech_not_supported);
        ViewUtils.showToast(this, text);
        if (Logger.DEBUG) {
            Logger.w(TAG, text);
        }
        // A null result makes mFinishOnResult deliver no result intent.
        finishPostDelayed(null, TIMEOUT_RESULT_DELAYED);
    }

    /**
     * Beeps only while a headset is CONNECTED, using a new ToneGenerator on the voice-call stream
     * at volume 50.
     */
    private void startTone() {
        if (mIsFinishing.get()) {
            return;
        }

        if (mBluetoothHeadsetHelper.getBluetoothHeadsetState() == BluetoothHeadsetHelper.BluetoothHeadsetState.CONNECTED) {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50);
            toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
    }

    /**
     * On false the permission request is pending; onRequestPermissionsResult starts the engine if
     * it is granted.
     */
    protected boolean checkPermissions() {
        if (!PermissionsUtils.isAvailableRecordAudio(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION_RESULT);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the gesture detector before normal dispatch, so taps register
        // whatever the views do with them.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    protected void executeDelayed(Runnable runnable, int delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void finish() {
        // Set first, so any callback arriving during TTS teardown returns early.
        mIsFinishing.set(true);
        mTtsHelper.cancel();
        if (mRestoreControl) {
            mTtsHelper.restoreControl();
        }
        mTtsHelper.shutdown();
        super.finish();
    }

    /**
     * Example: result "call home" gives an intent with key_result "call home" and key_locale from
     * the engine. An empty or null result clears the intent. mFinishOnResult then runs after the
     * delay.
     */
    protected void finishPostDelayed(String result, final int delay) {
        if (mIsNeedSpeakHandler) {
            mIsNeedSpeakHandler = false;
            return;
        }

        if (TextUtils.isEmpty(result)) {
            mResultIntent = null;
        } else {
            mResultIntent = new Intent();
            mResultIntent.putExtra("key_result", result);
            mResultIntent.putExtra("key_locale", mSpeechRecognitionEngine.getLanguage());
        }
        mHandler.postDelayed(mFinishOnResult, delay);
    }

    protected TtsHelper.OnSpeechEndListener getDefaultSpeechEndListener() {
        return mSpeechEndListener;
    }

    protected float getNoiseThreshold() {
        return mNoiseThreshold;
    }

    protected String getPackage() {
        return mPackage;
    }

    @Override
    protected SidePanelHelper.PanelMode getPanelMode() {
        return SidePanelHelper.PanelMode.VOICE;
    }

    @Override
    public void onBackPressed() {
        // Clearing the result first makes finish() proceed with no result intent.
        mResultIntent = null;
        finish();
    }

    @Override
    public void onBeginningOfSpeech() {
        Logger.d(TAG, "onBeginningOfSpeech");
        changeUIByStateInternal(VoiceView.VOICE_VIEW_STATE.START_SPEECH);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations rebuild the UI. The last state and recognized text are then replayed,
        // and the language is reported again.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                initializeUI();
                break;
        }
        changeUIByStateInternal(mState, mResult);

        if (mSpeechRecognitionEngine != null) {
            speechRecognitionLanguageInitialized(mSpeechRecognitionEngine);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The UI is built before the helpers whose callbacks may change it.
        initializeUI();

        mNoiseThreshold = (float) getResources().getInteger(R.integer.threshold_noise);
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
        mGestureDetector.setOnDoubleTapListener(new TapGestureListener());

        mBluetoothHeadsetHelper = new BluetoothHeadsetHelper();
        mBluetoothHeadsetHelper.initialize();
        mBluetoothHeadsetHelper.setBluetoothStateListener(mBluetoothStateListener);

        mTtsHelper = new TtsHelper();
        // If TTS setup throws, the activity finishes and skips requestControl and the
        // INITIALIZATION state.
        try {
            mTtsHelper.initialize();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            setResultAndFinish();
            return;
        }
        mTtsHelper.requestControl();

        changeUIByStateInternal(VoiceView.VOICE_VIEW_STATE.INITIALIZATION);
    }

    @Override
    protected void onDestroy() {
        // Drops every pending runnable, including a scheduled finish and the silence timeout.
        mHandler.removeCallbacksAndMessages(null);
        mResultIntent = null;

        if (mBluetoothHeadsetHelper != null) {
            mBluetoothHeadsetHelper.bluetoothStartVoiceRecognition(false);
        }

        try {
            mSpeechRecognitionEngine.release();
        } catch (Throwable e) {
            Logger.e(e.getMessage(), e);
        }

        // TTS cleanup runs here only when finish() has not already done it.
        if (!mIsFinishing.get()) {
            if (mRestoreControl) {
                mTtsHelper.restoreControl();
            }
            mTtsHelper.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public void onEndOfSpeech() {
        Logger.d(TAG, "onEndOfSpeech");

        if (mIsFinishing.get()) {
            return;
        }
        mBluetoothHeadsetHelper.bluetoothStartVoiceRecognition(false);
        // The engine found the end of speech, so the silence timeout is no longer needed.
        mHandler.removeCallbacks(mStopRecordAudioByTimeout);
        changeUIByStateInternal(VoiceView.VOICE_VIEW_STATE.END_SPEECH);
    }

    @Override
    public void onError(String error) {
        Logger.e(TAG, "onError: " + error);

        if (mIsFinishing.get()) {
            return;
        }

        mBluetoothHeadsetHelper.bluetoothStartVoiceRecognition(false);
        // Clears pending work and the skip flag, so the no-match prompt plays with a flushed queue
        // and the 6000 ms finish is surely scheduled. A tap in that window restarts listening
        // instead.
        mHandler.removeCallbacksAndMessages(null);
        mIsNeedSpeakHandler = false;
        mResultIntent = null;

        changeUIByStateInternal(VoiceView.VOICE_VIEW_STATE.RESULT_NO_MATCH);
        speak(getString(R.string.stt_no_match) + ". " + getString(R.string.stt_tap_to_repeat), true, null);
        finishPostDelayed(null, TIMEOUT_NO_RESULT_DELAYED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, Logger.intentToString(intent));
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Logger.d(TAG, "onReadyForSpeech");
        changeUIByStateInternal(VoiceView.VOICE_VIEW_STATE.START_SPEECH);
    }

    /**
     * Hook that receives the merged permission map; by default it unlocks screen orientation.
     */
    protected void onRequestPermissionsResult(final Map<String, Integer> grantedResults) {
        App.unlockScreenOrientation(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Four permissions start as denied and are overwritten by the real answers. Example: a
        // request for RECORD_AUDIO alone, granted, gives RECORD_AUDIO=GRANTED and the other three
        // DENIED.
        Map<String, Integer> perms = new HashMap<>();
        // permissions missing from the result count as denied
        Integer denied = PackageManager.PERMISSION_DENIED;
        perms.put(Manifest.permission.READ_CONTACTS, denied);
        perms.put(Manifest.permission.GET_ACCOUNTS, denied);
        perms.put(Manifest.permission.CALL_PHONE, denied);
        perms.put(Manifest.permission.RECORD_AUDIO, denied);
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }

        if (requestCode != REQUEST_CODE_PERMISSION_RESULT) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            onRequestPermissionsResult(perms);
            // The key is always present because of the defaults, so the unboxing compare never
            // sees null.
            if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                initAndStartRecognitionEngine();
            } else {
                ViewUtils.showToast(this, "permission group MICROPHONE Denied");
            }
        }
    }

    @Override
    public void onResults(Bundle bundle) {
        if (Logger.DEBUG) {
            Logger.printBundle(TAG + " onResults", bundle);
        }
        // Reset so a subclass calling finishPostDelayed from onSpeechRecognitionResult gets its
        // finish scheduled.
        mIsNeedSpeakHandler = false;

        String result = "";
        List<String> resultList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Uses the first hypothesis, or "" when there is none.
        if ((resultList != null) && (resultList.size() > 0)) {
            result = resultList.get(0);
        }

        String cancel = getString(android.R.string.cancel).toLowerCase();
        String stop = getString(R.string.stop).toLowerCase();
        String lowerCaseResult = result.toLowerCase();
        // Substring match on the localized cancel and stop words. Example: if the stop string is
        // "Stop", "please stop now" ends the session with no result.
        if (lowerCaseResult.contains(cancel) || lowerCaseResult.contains(stop)) {
            mResultIntent = null;
            setResultAndFinish();
        } else {
            mResult = result;

            changeUIByStateInternal(VoiceView.VOICE_VIEW_STATE.RESULT, result);
            onSpeechRecognitionResult(result);
        }
    }

    /**
     * Clamps to 10, then subtracts the threshold. Example with a threshold of 7: 12 clamps to 10
     * and gives 3; 6 gives 0. Any nonzero level restarts the 3000 ms silence timer.
     */
    @Override
    public void onRmsChanged(float rmsdB) {
        if (rmsdB > 10.f) {
            Logger.v(TAG, "RMS > 10.f");
            rmsdB = 10.f;
        }

        float rmsdBVoice;
        if (rmsdB <= mNoiseThreshold) {
            rmsdBVoice = 0.f;
        } else {
            rmsdBVoice = rmsdB - mNoiseThreshold;
        }
        if (Logger.DEBUG) {
            Logger.v(TAG, "rmsdb= " + rmsdB + " rmsdBVoice= " + rmsdBVoice);
        }
        rmsChanged(rmsdBVoice);

        if (rmsdBVoice != 0.f) {
            mHandler.removeCallbacks(mStopRecordAudioByTimeout);
            mHandler.postDelayed(mStopRecordAudioByTimeout, TIMEOUT_RESULT_DELAYED);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The previous engine was released in onStop, so the no-op engine stands in until
        // permission is confirmed.
        mSpeechRecognitionEngine = new DefaultSpeechEngineWrapper();

        if (checkPermissions()) {
            initAndStartRecognitionEngine();
        }
    }

    @Override
    protected void onStop() {
        try {
            mSpeechRecognitionEngine.release();
        } catch (Throwable e) {
            Logger.e(e.getMessage(), e);
        }

        // When finishing, finish() has already cancelled TTS.
        if (!mIsFinishing.get()) {
            mTtsHelper.cancel();
        }

        super.onStop();
    }

    /**
     * Stops, switches the language, then restarts through startRecordListening, which also clears
     * pending callbacks.
     */
    protected void setLanguage(String language) {
        Logger.d(TAG, "Set language: " + language);
        mSpeechRecognitionEngine.stopListening();
        mSpeechRecognitionEngine.setLanguage(language);
        startRecordListening();
    }

    protected void setPackage(String pkg) {
        mPackage = pkg;
    }

    protected void setRestoreControl(boolean restoreControl) {
        mRestoreControl = restoreControl;
    }

    protected abstract void changeUIByState(VoiceView.VOICE_VIEW_STATE state, String text);

    protected abstract void initializeUI();

    protected abstract void onSpeechRecognitionResult(String text);

    /**
     * Subclasses return true to consume a double tap.
     */
    protected boolean processDoubleTap(MotionEvent e) {
        return false;
    }

    protected abstract void processResult(Intent data);

    /**
     * Returning true stops the default single-tap restart.
     */
    protected boolean processTap(MotionEvent e) {
        return false;
    }

    protected void requestAudioFocus() {
    }

    protected abstract void rmsChanged(float rmsdBVoice);

    /**
     * Returning false keeps mFinishOnResult retrying every 3000 ms.
     */
    protected boolean shouldFinish() {
        return true;
    }

    protected void speak(String text, TtsHelper.OnSpeechEndListener speechEndListener) {
        speak(text, false, speechEndListener);
    }

    protected void speak(String text, boolean flush, TtsHelper.OnSpeechEndListener speechEndListener) {
        // The text becomes an idiom queue for the default locale.
        speak(IdiomsUtil.createQueue(text, getDefaultLocale()), flush, speechEndListener);
    }

    protected void speak(Queue<Idiom> idioms, TtsHelper.OnSpeechEndListener speechEndListener) {
        speak(idioms, false, speechEndListener);
    }

    protected void speak(Queue<Idiom> idioms, boolean flush, TtsHelper.OnSpeechEndListener speechEndListener) {
        // Speech requests after finish() are dropped.
        if (!mIsFinishing.get()) {
            mTtsHelper.speak(idioms, flush, speechEndListener);
        }
    }

    protected abstract void speechRecognitionLanguageInitialized(IRecognitionEngine speechRecognitionEngine);

    protected abstract void startSpeechRecognition();

    protected void startRecordListening() {

        if (mIsFinishing.get()) {
            return;
        }
        // Removes every pending runnable, including a scheduled finish and the silence timeout, so
        // a new session is not cut short.
        mHandler.removeCallbacksAndMessages(null);

        mBluetoothHeadsetHelper.bluetoothStartVoiceRecognition(true);
        BluetoothHeadsetHelper.BluetoothHeadsetState bluetoothHeadsetState = mBluetoothHeadsetHelper.getBluetoothHeadsetState();

        // Only NO_DEVICES and CONNECTED start listening here. Other states start nothing, and
        // listening then depends on mBluetoothStateListener callbacks.
        if (bluetoothHeadsetState == BluetoothHeadsetHelper.BluetoothHeadsetState.NO_DEVICES) {
            mSpeechRecognitionEngine.startListening();

        } else if (bluetoothHeadsetState == BluetoothHeadsetHelper.BluetoothHeadsetState.CONNECTED) {
            mSpeechRecognitionEngine.startListening();
            startTone();
        }
    }

    protected void stopSpeaking() {
        if (!mIsFinishing.get()) {
            mTtsHelper.cancel();
        }
    }

    /**
     * No-op engine: empty language lists and a null language, so a result intent built while it is
     * active carries a null key_locale.
     */
    private static class DefaultSpeechEngineWrapper implements IRecognitionEngine {
        @Override
        public List<String> getDisplayLanguages() {
            return new ArrayList<>();
        }

        @Override
        public List<String> getISO3Languages() {
            return new ArrayList<>();
        }

        @Override
        public List<String> getLanguages() {
            return new ArrayList<>();
        }

        @Override
        public String getLanguage() {
            return null;
        }

        @Override
        public void initialize() {

        }

        @Override
        public void release() {

        }

        @Override
        public void setLanguage(String language) {
        }

        @Override
        public void startListening() {

        }

        @Override
        public void stopListening() {

        }
    }

    /**
     * Double taps only reach processDoubleTap; every method returns false.
     */
    private final class TapGestureListener implements GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (!processDoubleTap(event)) {
                if (mIsFinishing.get()) {
                    return false;
                }

            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (processTap(event)) {
                return false;
            }
            if (mIsFinishing.get()) {
                return false;
            }


            // Restarts the session: the flag makes the next finishPostDelayed a no-op, TTS stops,
            // pending work and the result are dropped, and listening begins again.
            mIsNeedSpeakHandler = true;
            mTtsHelper.cancel();
            mHandler.removeCallbacksAndMessages(null);
            mResultIntent = null;
            changeUIByStateInternal(VoiceView.VOICE_VIEW_STATE.START_SPEECH);
            startRecordListening();
            return false;
        }

    }

}
