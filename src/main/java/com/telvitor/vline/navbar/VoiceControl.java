/*
 * Speaks text for the app through the shared text-to-speech engine, either live or by synthesizing
 * it to a wav file first and playing that file with a MediaPlayer. Synthesized files go to a temp
 * cache directory and are moved to a permanent one after use. A 300 ms timeout runnable races the
 * engine's onDone/onError callbacks, and mActiveSynthesizeTasks decides which one claims each
 * text. Live speech is held back while other audio plays or while a Bluetooth SCO link is pending.
 * Text is split at periods with short silences between the parts. Bluetooth headset voice
 * recognition switches output to the voice-call stream and reports SCO state to a
 * BluetoothStateListener. Completion is found by polling a Handler, so initialize must run before
 * speak, speakWithCache or waitSpeakEnd.
 */
package com.telvitor.vline.navbar;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.telvitor.aalinq.service.IRouteManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.tts.TextToSpeechManager;
import com.telvitor.dashlinq.tts.TextToSpeechWrapper;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

public class VoiceControl
{
    public static final String TAG = VoiceControl.class.getSimpleName();
    /**
     * Polling interval in ms for speech-end checks; speak also waits this long before it starts
     * monitoring.
     */
    private static final int WAIT_FOR_SPEAK_END_TIMEOUT = 200;
    /**
     * Time in ms that speakWithCache gives the engine before SpeakAfterDelayRunnable decides
     * between a cached file, live speech or waiting for onDone.
     */
    private static final int WAIT_FOR_SYNTHESIZE_TO_FILE_TIMEOUT = 300;
    private static final int DEFAULT_TTS_STREAM = AudioManager.STREAM_MUSIC;
    /**
     * Length in ms of the silence queued between the period-separated parts of one text.
     */
    private static final int DELAY_BETWEEN_SENTENCES = 300;
    private static final String TTS_CACHE_DIRECTORY = "tts_cache";
    /**
     * Files are synthesized into this temp directory and moved into TTS_CACHE_DIRECTORY only after
     * onDone. The permanent directory therefore holds only finished files, and it is the only one
     * SpeakAfterDelayRunnable looks in.
     */
    private static final String TTS_CACHE_DIRECTORY_TEMP = "tts_cache_temp";
    /**
     * Appended to the text to form both the cache file name and the utterance id. The progress
     * listener uses it to tell synthesis utterances apart from live speech, whose id is
     * "dialog_title".
     */
    private static final String TTS_FILE_EXTENSION = ".wav";
    /**
     * Pending synthesis tasks keyed by file name, such as "Turn left.wav". An entry means no path
     * has yet spoken the text. Check-then-remove steps run inside synchronized blocks on this map,
     * so the callback and the runnable each see a consistent entry.
     */
    private final Map<String, SpeakAfterDelayRunnable> mActiveSynthesizeTasks = new Hashtable<>();
    private AudioManager mAudioManager = null;
    /**
     * Created in initialize on the calling thread's looper and set to null in shutdown. speak,
     * waitSpeakEnd and speakWithCache use it without a null check.
     */
    private Handler mHandler = null;
    /**
     * Set asynchronously by BluetoothServiceListener once the headset profile connects, and
     * cleared when it disconnects.
     */
    private BluetoothHeadset mBluetoothHeadset = null;
    private BluetoothStateListener mBluetoothStateListener;
    /**
     * Registered only after voice recognition starts successfully, and unregistered when it stops.
     */
    private BroadcastReceiver mBluetoothScoReceiver = null;
    /**
     * Stream used for TTS output: {@link AudioManager#STREAM_MUSIC} by default,
     * {@link AudioManager#STREAM_VOICE_CALL} while Bluetooth SCO/HFP voice recognition is active.
     */
    private int mTTSStream = DEFAULT_TTS_STREAM;
    /**
     * Cleared by stopSpeaking and set again by speak. A speakText retry loop that is still waiting
     * aborts on its next run once this is false.
     */
    private boolean mIsSpeakingAllowed = false;
    /**
     * When true, other playing music no longer makes speakText wait.
     */
    private boolean mIsVoiceRecognitionActive = false;
    /**
     * Set when voice recognition starts. While it is true and mSCOIsConnected is false, speakText
     * keeps retrying until the SCO broadcast reports audio connected.
     */
    private boolean mIsWaitingForSCO = false;
    /**
     * True while speakText is retrying. Speech-end checks treat it as still speaking, so listeners
     * are not called before the text has even started.
     */
    private boolean mIsSpeakTextPending = false;
    private boolean mSCOIsConnected = false;
    /**
     * Last voice recognition state that was applied; bluetoothStartVoiceRecognition ignores a
     * request equal to it.
     */
    private boolean mVoiceRecognitionState = false;
    private BluetoothHeadsetState mBluetoothHeadsetState = BluetoothHeadsetState.WAITING_FOR_CONNECTION;
    /**
     * Plays cached wav files; speakWithCache(File) replaces it on each cached playback.
     */
    private MediaPlayerControl mCachePlayer = null;
    /**
     * Together with mNeedStartVoiceRecognition, holds a voice recognition request made before the
     * headset proxy existed. BluetoothServiceListener replays it when the proxy connects.
     */
    private boolean mVoiceRecognitionStatePending = false;
    private boolean mNeedStartVoiceRecognition = false;
    /**
     * Focus changes are only logged; speech is neither paused nor stopped on focus loss.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            Logger.v(TAG, "onAudioFocusChange = " + focusChange);
        }
    };
    /**
     * Handles completion of synthesizeToFile utterances. Depending on who claimed the task, it
     * either plays the temp file for the waiting caller or only moves the file into the permanent
     * cache.
     */
    private UtteranceProgressListener mUtteranceProgressListener = new UtteranceProgressListener()
    {
        @Override
        public void onStart(String utteranceId)
        {
        }

        @Override
        public void onDone(String utteranceId)
        {
            if (utteranceId.contains(TTS_FILE_EXTENSION)) // Ignore callback messages for other utterances
            {
                Logger.d(TAG, "Synthesize. Finished ok: " + utteranceId);
                SpeakAfterDelayRunnable runnable = null;

                synchronized (mActiveSynthesizeTasks)
                {
                    // If the key is still present, nobody has spoken the text yet, so this
                    // callback claims it and cancels the pending timeout runnable. If the key is
                    // gone, the runnable has already played or spoken the text.
                    if (mActiveSynthesizeTasks.containsKey(utteranceId))
                    {
                        Logger.d(TAG, "Synthesize. Need to play file");
                        runnable = mActiveSynthesizeTasks.remove(utteranceId);
                        mHandler.removeCallbacks(runnable);
                    }
                }

                final SpeakAfterDelayRunnable runnable2 = runnable;

                Logger.d(TAG, "Synthesize. Start to wait till speak end");
                // Waits until current output and any pending text finish, so the cached file does
                // not overlap live engine output.
                waitSpeakEnd(new OnSpeechEndListener()
                {
                    @Override
                    public void onSpeechEnd()
                    {
                        Logger.d(TAG, "Synthesize. Speak end finished, lets play/copy file");
                        final File ttsCacheDir = FileUtils.getAppCacheDir(App.get(), TTS_CACHE_DIRECTORY_TEMP);
                        final String filename = utteranceId;
                        // The temp file name equals the utterance id, because
                        // speakWithCache(String) used the file name as the id.
                        final File ttsCacheFileTemp = new File(ttsCacheDir, filename);
                        final File ttsCacheFile = new File(FileUtils.getAppCacheDir(App.get(), TTS_CACHE_DIRECTORY), filename);

                        // Non-null only when this callback claimed the task, meaning the caller
                        // still needs to hear the text and get its listener called.
                        if (runnable2 != null)
                        {
                            try
                            {
                                Logger.d(TAG, "Synthesize. Try to speak text with cache");
                                // Plays the temp file, then calls the caller's listener and moves
                                // the file into the permanent cache. The same text can then be
                                // found later by SpeakAfterDelayRunnable.
                                speakWithCache(ttsCacheFileTemp, new OnSpeechEndListener()
                                {
                                    @Override
                                    public void onSpeechEnd()
                                    {
                                        if (runnable2.getOnSpeechEndListener() != null)
                                        {
                                            runnable2.getOnSpeechEndListener().onSpeechEnd();
                                        }

                                        boolean result = FileUtils.moveFile(ttsCacheFileTemp, ttsCacheFile);
                                        Logger.d(TAG, "Synthesize. Move file result: " + result);
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                Logger.d(TAG, "Synthesize. Speak text without cache");
                                speak(runnable2.getText(), runnable2.getOnSpeechEndListener());
                            }
                        }
                        else
                        {
                            // Another path already spoke the text, so the file is only promoted
                            // for later requests of the same text.
                            Logger.d(TAG, "Synthesize. Don't need to play file");
                            boolean result = FileUtils.moveFile(ttsCacheFileTemp, ttsCacheFile);
                            Logger.d(TAG, "Synthesize. Move file result: " + result);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(String utteranceId)
        {
            if (utteranceId.contains(TTS_FILE_EXTENSION)) // Ignore callback messages for other utterances
            {
                Logger.d(TAG, "Synthesize. Finish failed: " + utteranceId);
                SpeakAfterDelayRunnable runnable;

                synchronized (mActiveSynthesizeTasks)
                {
                    // Claims the task on failure. The timeout runnable is not cancelled here, but
                    // when it runs it finds no entry and returns. If the runnable had already
                    // claimed the task, remove returns null and nothing more happens.
                    runnable = mActiveSynthesizeTasks.remove(utteranceId);
                }

                if (runnable != null)
                {
                    Logger.d(TAG, "Synthesize. Speak text without cache");
                    speak(runnable.getText(), runnable.getOnSpeechEndListener());
                }
            }
        }
    };

    /**
     * Returns the engine's availability code for the locale. Only a thrown error triggers the
     * retry with Locale.US, and if that also throws, LANG_NOT_SUPPORTED is returned. A normal
     * unsupported result is returned as is, and speakText handles it.
     */
    public static int setLanguageIntoTTS(TextToSpeech tts, Locale locale)
    {
        try
        {
            return tts.setLanguage(locale);
        }
        catch (Throwable e)
        {
            try
            {
                return tts.setLanguage(Locale.US);
            }
            catch (Throwable ex)
            {
                Logger.e(TAG, ex.getMessage(), ex);
                return TextToSpeech.LANG_NOT_SUPPORTED;
            }
        }
        finally
        {
            Logger.d(TAG, "setLanguage " + locale);
        }
    }

    /**
     * Does nothing when no proxy is held; otherwise returns the proxy to the adapter and drops the
     * reference.
     */
    private void bluetoothCloseHeadset()
    {
        if (mBluetoothHeadset != null)
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null)
            {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            }

            mBluetoothHeadset = null;
        }
    }

    /**
     * The proxy arrives later in BluetoothServiceListener.onServiceConnected; on devices without a
     * Bluetooth adapter nothing happens and mBluetoothHeadset stays null.
     */
    private void bluetoothInitHeadset()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
        {
            bluetoothAdapter.getProfileProxy(App.get(), new BluetoothServiceListener(this), BluetoothProfile.HEADSET);
        }
    }

    /**
     * Stores the state before notifying. Only NO_DEVICES (onNoDevices) and CONNECTED
     * (onStartRecognition) produce callbacks, so WAITING_FOR_CONNECTION and DISCONNECTED change
     * the state silently.
     */
    private void changeBluetoothHeadsetState(final BluetoothHeadsetState newState)
    {
        mBluetoothHeadsetState = newState;
        if (mBluetoothStateListener != null)
        {
            switch (newState)
            {
                case NO_DEVICES:
                    mBluetoothStateListener.onNoDevices();
                    break;
                case CONNECTED:
                    mBluetoothStateListener.onStartRecognition();
                    break;
                case DISCONNECTED:
                default:
                    break;
            }
        }
    }

    /**
     * Polls every 200 ms with no upper limit until no text waits to start and neither the engine
     * nor the cache player is playing, then calls the listener once on the handler thread. A null
     * listener stops polling.
     */
    private void monitorSpeechEnd(final OnSpeechEndListener listener)
    {
        if (listener != null)
        {
            if (isSpeaking() || mIsSpeakTextPending)
            {
                // Logged only as diagnostics; the decision to keep polling was made by the check
                // above.
                TextToSpeechWrapper textToSpeech = TextToSpeechManager.getInstance().getTextToSpeech();
                if (textToSpeech != null)
                {
                    Logger.v(TAG, "TTS isSpeaking = " + textToSpeech.isSpeaking());
                }

                if (mCachePlayer != null)
                {
                    Logger.v(TAG, "Cache player speaking = " + mCachePlayer.isPlaying());
                }
                // Each poll re-posts itself with the same listener, so the listener is called
                // exactly once, on the first check that finds nothing playing or pending.
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        monitorSpeechEnd(listener);
                    }
                }, WAIT_FOR_SPEAK_END_TIMEOUT);
            }
            else
            {
                listener.onSpeechEnd();
            }
        }
    }

    /**
     * Either queues the text on the engine now or re-posts itself every 100 ms until it can. A
     * retry loop ends when speaking is disallowed or the engine is gone, and both exits clear
     * mIsSpeakTextPending so waiters stop treating the text as pending. Example: music active,
     * engine idle and recognition inactive leads to a retry. Voice recognition started with SCO
     * not yet connected also leads to a retry.
     */
    private void speakText(String text)
    {
        Logger.d(TAG, "speakText()");
        TextToSpeechWrapper textToSpeech = TextToSpeechManager.getInstance().getTextToSpeech();
        if (textToSpeech == null)
        {
            mIsSpeakTextPending = false;
            Logger.d(TAG, "TextToSpeech is null, aborting...");
        }
        else if (!mIsSpeakingAllowed)
        {
            mIsSpeakTextPending = false;
            Logger.d(TAG, "Speaking not allowed, aborting...");
        }
        else
        {
            boolean isMusicActive = mAudioManager.isMusicActive();
            boolean isSpeaking = textToSpeech.isSpeaking();

            // Retry later while other audio is playing or the SCO connection is still pending
            if ((isMusicActive && !isSpeaking && !mIsVoiceRecognitionActive) || (mIsWaitingForSCO && !mSCOIsConnected))
            {
                Logger.d(TAG, String.format("Waiting for speak to start: isMusicActive: %b, isSpeaking: %b, isVoiceRecognitionActive: %b, isWaitingForSCO: %b, SCOIsConnected: %b",
                        isMusicActive, isSpeaking, mIsVoiceRecognitionActive, mIsWaitingForSCO, mSCOIsConnected));
                // Kept true across retries so that waitSpeakEnd and monitorSpeechEnd keep waiting
                // instead of reporting the end before speech begins.
                mIsSpeakTextPending = true;
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        speakText(text);
                    }
                }, 100);
            }
            else
            {
                mIsSpeakTextPending = false;
                // Set the TTS language (falling back to English) and restore the app locale afterwards
                Resources resources = App.get().getResources();
                Configuration configuration = resources.getConfiguration();
                Locale prevLocale = configuration.locale;

                // Uses the process default locale, not the configuration locale saved above.
                int ttsLangAvailability = setLanguageIntoTTS(textToSpeech, Locale.getDefault());
                boolean languageNotAvailable = (ttsLangAvailability == TextToSpeech.LANG_NOT_SUPPORTED ||
                        ttsLangAvailability == TextToSpeech.LANG_MISSING_DATA);

                if (languageNotAvailable) // fallback to English
                {
                    setLanguageIntoTTS(textToSpeech, Locale.ENGLISH);
                    configuration.locale = Locale.ENGLISH;
                    resources.updateConfiguration(configuration, null);
                }

                // Restore the original app locale
                configuration.locale = prevLocale;
                resources.updateConfiguration(configuration, null);

                // Start speaking
                Logger.d(TAG, "Start speaking...");

                // If the Bluetooth route is active and there were no TTS messages for a while (or the text is the
                // select action prompt), play a dummy sound first and add the text after it.
                // Otherwise, flush the queue.
                final int queueMode;
                boolean shouldPlayDummySound = false;
                boolean isBluetoothRoute = false;
                try
                {
                    // If the stream service throws, the route counts as non-Bluetooth and the text
                    // flushes the queue.
                    isBluetoothRoute = StreamServiceConnection.getService().getRouteManager().getCurrentRoute() == IRouteManager.ROUTE.ROUTE_BLUETOOTH;
                }
                catch (IStreamService.StreamServiceException e)
                {
                    e.printStackTrace();
                }
                if (isBluetoothRoute)
                {
                    // Example: last utterance 5000 ms ago gives 5000 >= 3000, so QUEUE_ADD with
                    // the dummy sound. Last utterance 1200 ms ago gives QUEUE_FLUSH.
                    long timeSinceLastTTSUtterance = System.currentTimeMillis() - TextToSpeechManager.getInstance().getLastUtteranceTime();
                    Logger.d(TAG, "Bluetooth route is active, timeSinceLastTTSUtterance: " + timeSinceLastTTSUtterance);
                    long mUtteranceLatencyLimit = 3000;
                    String welcome = resources.getString(R.string.select_action);
                    // Text equal to the select_action string always gets the dummy sound on the
                    // Bluetooth route, however recent the last utterance was.
                    if (timeSinceLastTTSUtterance >= mUtteranceLatencyLimit || welcome.equals(text))
                    {
                        queueMode = TextToSpeech.QUEUE_ADD;
                        shouldPlayDummySound = true;
                    }
                    else
                    {
                        queueMode = TextToSpeech.QUEUE_FLUSH;
                    }
                }
                else
                {
                    queueMode = TextToSpeech.QUEUE_FLUSH;
                }

                try
                {
                    // Split the incoming text at every period and speak the parts one by one

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        speakTextOnLollipopOrLater(textToSpeech, text, queueMode, shouldPlayDummySound);
                    }
                    else // On earlier Lollipop (API level < 21) versions use lower-level (deprecated methods)
                    {
                        speakTextOnPreLollipopDevices(textToSpeech, text, queueMode, shouldPlayDummySound);
                    }
                }
                catch (NullPointerException | PatternSyntaxException e)
                {
                    Logger.e(TAG, e);
                }
            }
        }
    }

    /**
     * Queues the optional earcon, then each period-separated part, with 300 ms of silence between
     * parts. Only the first part uses the caller's queue mode, so at most one flush happens per
     * text. Example: "Turn left. Then right" becomes "Turn left", silence, " Then right".
     * String.split drops trailing empty strings, so "Hi." yields only "Hi", and "." yields no
     * parts at all.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakTextOnLollipopOrLater(TextToSpeech textToSpeech, String text, int queueMode, boolean shouldPlayDummySound)
    {
        final Bundle ttsParams = new Bundle();
        ttsParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, mTTSStream);
        final String utteranceId = "dialog_title";
        if (shouldPlayDummySound)
        {
            final int duration = 0;
            // The second argument of playEarcon is the queue mode, so 0 here is QUEUE_FLUSH: the
            // earcon clears queued speech and the text parts follow it with QUEUE_ADD.
            textToSpeech.playEarcon("dummy_sound", duration, ttsParams, null); // Add dummy sound to make sure all messages are heard
        }

        final String[] substrings = text.split("\\.");
        for (int i = 0; i < substrings.length; ++i)
        {
            final int queueModeCurrent = i == 0 ? queueMode : TextToSpeech.QUEUE_ADD; // All other utterances should be added to the queue
            // Every part shares the id "dialog_title", which lacks ".wav", so the progress
            // listener ignores these utterances.
            textToSpeech.speak(substrings[i], queueModeCurrent, ttsParams, utteranceId);
            final int lastSentenceIndex = substrings.length - 1;
            if (i != lastSentenceIndex)
            {
                final long durationInMs = DELAY_BETWEEN_SENTENCES;
                final int queueModeAdd = TextToSpeech.QUEUE_ADD; // Use QUEUE_ADD here, silent utterance always should be added to the queue
                textToSpeech.playSilentUtterance(durationInMs, queueModeAdd, utteranceId);
            }
        }
    }

    /**
     * Same sequence as speakTextOnLollipopOrLater using the HashMap-based engine calls; the stream
     * travels as a string parameter.
     */
    private void speakTextOnPreLollipopDevices(TextToSpeech textToSpeech, String text, int queueMode, boolean shouldPlayDummySound)
    {
        final HashMap<String, String> ttsParams = new HashMap<>();
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(mTTSStream));
        if (shouldPlayDummySound)
        {
            final int duration = 0;
            textToSpeech.playEarcon("dummy_sound", duration, ttsParams); // Add dummy sound to make sure all messages are heard
        }

        // See comments in speakTextOnLollipopOrLater
        final String[] substrings = text.split("\\.");
        for (int i = 0; i < substrings.length; ++i)
        {
            final int queueModeCurrent = i == 0 ? queueMode : TextToSpeech.QUEUE_ADD; // All other utterances should be added to the queue
            textToSpeech.speak(substrings[i], queueModeCurrent, ttsParams);
            final int lastSentenceIndex = substrings.length - 1;
            if (i != lastSentenceIndex)
            {
                final long durationInMs = DELAY_BETWEEN_SENTENCES;
                final int queueModeAdd = TextToSpeech.QUEUE_ADD; // Use QUEUE_ADD here, silent utterance always should be added to the queue
                // Silence is queued with null parameters, so the stream setting from ttsParams is
                // not passed to it.
                textToSpeech.playSilence(durationInMs, queueModeAdd, null);
            }
        }
    }

    /**
     * Throws when the file is invalid so callers can fall back to live speech. Otherwise the
     * previous player is stopped and released, a new one plays the file, and the listener runs on
     * completion.
     */
    private void speakWithCache(File ttsCacheFileTemp, OnSpeechEndListener onSpeechEndListener) throws Exception
    {
        if (!FileUtils.isValidFile(ttsCacheFileTemp))
        {
            throw new Exception("Cache file not valid");
        }
        else
        {
            if (mCachePlayer != null)
            {
                mCachePlayer.stop();
                mCachePlayer.release();
            }

            mCachePlayer = new MediaPlayerControl();
            mCachePlayer.play(ttsCacheFileTemp, onSpeechEndListener);
        }
    }

    /**
     * Gives up focus taken by requestAudioFocus; does nothing after shutdown, since mAudioManager
     * is then null.
     */
    public void abandonAudioFocus()
    {
        if (mAudioManager != null)
        {
            Logger.d(TAG, "abandonAudioFocus");
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }

    /**
     * Start BluetoothAudio with HFP profile (for TTS) or stop it
     *
     * @param start true - start BluetoothAudio, false, stop
     */
    public void bluetoothStartVoiceRecognition(boolean start)
    {
        // A request equal to the current state is ignored. Without a proxy the request is stored
        // and replayed by BluetoothServiceListener. Only the first connected device is used.
        // Example: start=true with one device and startVoiceRecognition returning true switches
        // TTS to STREAM_VOICE_CALL and registers the SCO receiver. speakText then holds text until
        // the receiver reports audio connected.
        Context context = App.get();
        if (start != mVoiceRecognitionState && context != null)
        {
            boolean result = false;

            if (mBluetoothHeadset != null)
            {
                List<BluetoothDevice> currentDevices = mBluetoothHeadset.getConnectedDevices();
                if (currentDevices.size() > 0)
                {
                    if (start)
                    {
                        result = mBluetoothHeadset.startVoiceRecognition(currentDevices.get(0));
                    }
                    else
                    {
                        result = mBluetoothHeadset.stopVoiceRecognition(currentDevices.get(0));
                    }
                }
                else
                {
                    mBluetoothHeadsetState = BluetoothHeadsetState.NO_DEVICES; // Without notifications
                }

            }
            else // Delayed start
            {
                changeBluetoothHeadsetState(BluetoothHeadsetState.WAITING_FOR_CONNECTION); // Without notifications
                mNeedStartVoiceRecognition = true;
                mVoiceRecognitionStatePending = start;
            }

            if (start)
            {
                if (result)
                {
                    mVoiceRecognitionState = true;

                    // Mark as waiting for the SCO audio connection
                    mIsWaitingForSCO = true;

                    mTTSStream = AudioManager.STREAM_VOICE_CALL;

                    IntentFilter intentFilter = new IntentFilter(BluetoothHeadset
                            .ACTION_AUDIO_STATE_CHANGED); // android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED
                    mBluetoothScoReceiver = new BluetoothAudioStateChangedReceiver(this);
                    context.registerReceiver(mBluetoothScoReceiver, intentFilter);
                }
                else
                {
                    // A failed start, or no connected device, sets NO_DEVICES without calling the
                    // listener, and mVoiceRecognitionState stays false so a later start is tried
                    // again.
                    mBluetoothHeadsetState = BluetoothHeadsetState.NO_DEVICES;
                }
            }
            else
            {
                // The stop branch runs whenever a started state is turned off, whatever result the
                // headset returned, and restores the default stream and SCO flags.
                mVoiceRecognitionState = false;
                mTTSStream = DEFAULT_TTS_STREAM;

                context.unregisterReceiver(mBluetoothScoReceiver);
                mBluetoothScoReceiver = null;

                mIsWaitingForSCO = false;
                mSCOIsConnected = false;

                changeBluetoothHeadsetState(BluetoothHeadsetState.DISCONNECTED);
            }
        }
    }

    /**
     * stopSpeaking runs first, so any speakText retry loop aborts. Then recognition is stopped,
     * which restores the music stream, and audio focus is released.
     */
    public void cancelSpeaking()
    {
        stopSpeaking();
        Logger.d(TAG, "cancelSpeaking()");
        bluetoothStartVoiceRecognition(false);
        abandonAudioFocus();
    }

    public BluetoothHeadsetState getBluetoothHeadsetState()
    {
        return mBluetoothHeadsetState;
    }

    /**
     * The no-argument Handler binds to the current thread's looper, so this must run on a thread
     * that has one. All timed callbacks of this class run there. The progress listener is attached
     * only if the engine exists at this moment.
     */
    public void initialize()
    {
        Logger.d(TAG, "Initialize");
        mAudioManager = (AudioManager) App.get().getSystemService(Context.AUDIO_SERVICE);
        mHandler = new Handler();

        TextToSpeechWrapper textToSpeech = TextToSpeechManager.getInstance().getTextToSpeech();
        if (textToSpeech != null)
        {
            textToSpeech.addOnUtteranceProgressListener(mUtteranceProgressListener);
        }

        bluetoothInitHeadset();
    }

    /**
     * Covers the engine and the cache player but not text still waiting in speakText; the
     * speech-end checks add mIsSpeakTextPending themselves.
     */
    public boolean isSpeaking()
    {
        TextToSpeechWrapper textToSpeech = TextToSpeechManager.getInstance().getTextToSpeech();
        boolean isTTSPlaying = (textToSpeech != null && textToSpeech.isSpeaking());
        boolean isCachePlaying = (mCachePlayer != null && mCachePlayer.isPlaying());
        return isTTSPlaying || isCachePlaying;
    }

    /**
     * Requests transient focus for the current TTS stream, which is STREAM_VOICE_CALL while voice
     * recognition is active.
     */
    public boolean requestAudioFocus()
    {
        boolean result = false;
        Logger.d(TAG, "requestAudioFocus, STREAM_MUSIC, AUDIOFOCUS_GAIN");
        int resultInt = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, mTTSStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (resultInt == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Logger.d(TAG, "AUDIOFOCUS_REQUEST_GRANTED");
            result = true;
        }

        return result;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener)
    {
        mBluetoothStateListener = listener;
    }

    /**
     * Removing all callbacks cancels retry loops, speech-end polls and synthesis timeouts, so
     * listeners waiting on them are never called. initialize must run again before speak or
     * speakWithCache, since the handler is null afterwards.
     */
    public void shutdown()
    {
        Logger.d(TAG, "Shutdown");

        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
        mIsSpeakTextPending = false;

        bluetoothCloseHeadset();

        mHandler = null;
        mAudioManager = null;

        TextToSpeechWrapper textToSpeech = TextToSpeechManager.getInstance().getTextToSpeech();
        if (textToSpeech != null)
        {
            textToSpeech.removeOnUtteranceProgressListener(mUtteranceProgressListener);
        }
    }

    /**
     * Re-enables speaking, which undoes stopSpeaking, and starts speakText. With a listener,
     * monitoring begins after 200 ms so the engine has time to report that it is speaking.
     */
    public void speak(String text, OnSpeechEndListener listener)
    {
        mIsSpeakingAllowed = true;
        speakText(text);
        if (listener != null)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    monitorSpeechEnd(listener);
                }
            }, WAIT_FOR_SPEAK_END_TIMEOUT);
        }
    }

    /**
     * Deletes any stale temp file and starts synthesis with the file name as utterance id. It then
     * registers the task and schedules the timeout runnable 300 ms later. Example: "Turn left"
     * gives the file and id "Turn left.wav".
     */
    public void speakWithCache(String text, OnSpeechEndListener listener)
    {
        Logger.d(TAG, "Speak with cache. Text = " + text);

        TextToSpeechWrapper textToSpeech = TextToSpeechManager.getInstance().getTextToSpeech();
        if (textToSpeech == null)
        {
            Logger.d(TAG, "mTextToSpeech is null, aborting...");
        }
        else
        {
            final File ttsCacheDir = FileUtils.getAppCacheDir(App.get(), TTS_CACHE_DIRECTORY_TEMP);
            final String filename = text + TTS_FILE_EXTENSION;
            final File ttsCacheFileTemp = new File(ttsCacheDir, filename);
            if (ttsCacheFileTemp.exists())
            {
                ttsCacheFileTemp.delete();
            }

            int ttsSynthesisResult;

            // Synthesis starts and the task is registered under the same lock that onDone/onError
            // take, so a fast callback cannot look up the entry before it exists.
            synchronized (mActiveSynthesizeTasks)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    ttsSynthesisResult = textToSpeech.synthesizeToFile(text, null, ttsCacheFileTemp, filename);
                }
                else
                {
                    HashMap<String, String> ttsParams = new HashMap<String, String>();
                    ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, filename);

                    ttsSynthesisResult = textToSpeech.synthesizeToFile(text, ttsParams, ttsCacheFileTemp.getAbsolutePath());
                }

                // When the engine rejects the request, no onDone will come, so the runnable is
                // told to speak the text live.
                boolean forcePlay = ttsSynthesisResult != TextToSpeech.SUCCESS;
                if (forcePlay)
                {
                    Logger.d(TAG, "Force play");
                }

                SpeakAfterDelayRunnable runnable = new SpeakAfterDelayRunnable(text, filename, forcePlay, listener);
                mActiveSynthesizeTasks.put(filename, runnable);
                mHandler.postDelayed(runnable, WAIT_FOR_SYNTHESIZE_TO_FILE_TIMEOUT);
            }
        }
    }

    /**
     * Stops current output and blocks further speech until the next speak call.
     * mIsSpeakTextPending is cleared by speakText on its next retry, not here.
     */
    public void stopSpeaking()
    {
        Logger.d(TAG, "stopSpeaking()");
        mIsSpeakingAllowed = false;

        TextToSpeechWrapper textToSpeech = TextToSpeechManager.getInstance().getTextToSpeech();
        if (textToSpeech != null)
        {
            textToSpeech.stop();
        }

        if (mCachePlayer != null)
        {
            mCachePlayer.stop();
        }
    }

    /**
     * Calls the listener at once when nothing is playing and no text waits to start; otherwise it
     * polls as monitorSpeechEnd does. A null listener is allowed.
     */
    public void waitSpeakEnd(final OnSpeechEndListener listener)
    {
        if (isSpeaking() || mIsSpeakTextPending)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    monitorSpeechEnd(listener);
                }
            }, WAIT_FOR_SPEAK_END_TIMEOUT);
        }
        else
        {
            if (listener != null)
            {
                listener.onSpeechEnd();
            }
        }
    }

    /**
     * Held in mBluetoothHeadsetState and read through getBluetoothHeadsetState;
     * changeBluetoothHeadsetState notifies only for NO_DEVICES and CONNECTED.
     */
    public enum BluetoothHeadsetState
    {
        NO_DEVICES,
        CONNECTED,
        DISCONNECTED,
        WAITING_FOR_CONNECTION,
    }

    /**
     * Called from changeBluetoothHeadsetState on the thread that changed the state, including the
     * SCO broadcast receiver.
     */
    public interface BluetoothStateListener
    {
        void onNoDevices();

        void onStartRecognition();
    }

    public interface OnSpeechEndListener
    {
        void onSpeechEnd();
    }

    /**
     * Holds VoiceControl weakly so the registered receiver does not keep it alive. Audio states
     * other than connected and disconnected are ignored, and a missing extra counts as
     * STATE_DISCONNECTED, which is neither.
     */
    private static class BluetoothAudioStateChangedReceiver extends BroadcastReceiver
    {
        private WeakReference<VoiceControl> mListener;

        public BluetoothAudioStateChangedReceiver(VoiceControl listener)
        {
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            VoiceControl listener = mListener.get();
            if (listener != null && intent != null)
            {
                // BluetoothHeadset.EXTRA_STATE: BluetoothHeadset.STATE_AUDIO_CONNECTED, BluetoothHeadset.STATE_AUDIO_DISCONNECTED
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) // 12
                {
                    listener.mSCOIsConnected = true;
                    listener.changeBluetoothHeadsetState(BluetoothHeadsetState.CONNECTED);
                }
                else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) // 10
                {
                    listener.mSCOIsConnected = false;
                    listener.changeBluetoothHeadsetState(BluetoothHeadsetState.DISCONNECTED);
                }
            }
        }

    }

    /**
     * Holds VoiceControl weakly. On connect it stores the proxy and replays a voice recognition
     * request made while no proxy existed, clearing the flag first so it runs only once.
     */
    private static final class BluetoothServiceListener implements BluetoothProfile.ServiceListener
    {
        private WeakReference<VoiceControl> mListener;

        private BluetoothServiceListener(VoiceControl listener)
        {
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            VoiceControl listener = mListener.get();
            if (listener != null)
            {
                listener.mBluetoothHeadset = (BluetoothHeadset) proxy;

                if (listener.mNeedStartVoiceRecognition)
                {
                    listener.mNeedStartVoiceRecognition = false;
                    listener.bluetoothStartVoiceRecognition(listener.mVoiceRecognitionStatePending);
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile)
        {
            VoiceControl listener = mListener.get();
            if (listener != null)
            {
                listener.mBluetoothHeadset = null;
            }
        }
    }

    /**
     * Wraps one MediaPlayer for a single cached playback, always on STREAM_MUSIC regardless of
     * mTTSStream. isPlaying reports false instead of throwing when the player is in an unusable
     * state.
     */
    private static final class MediaPlayerControl
    {
        private final MediaPlayer mMediaPlayer;

        private MediaPlayerControl()
        {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        public boolean isPlaying()
        {
            boolean result = false;
            try
            {
                result = mMediaPlayer.isPlaying();
            }
            catch (Exception e)
            {
                // ignore
            }

            return result;
        }

        /**
         * stop runs first to remove any earlier completion listener. On completion the player is
         * stopped and released before the listener is notified. Any failure deletes the file and
         * throws, so callers fall back to live speech and the bad file is not reused.
         */
        public void play(File file, final OnSpeechEndListener onSpeechEndListener) throws Exception
        {
            stop();
            try
            {
                mMediaPlayer.setDataSource(file.getAbsolutePath());
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        stop();
                        release();
                        if (onSpeechEndListener != null)
                        {
                            onSpeechEndListener.onSpeechEnd();
                        }
                    }
                });

                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
            catch (Throwable throwable)
            {
                Logger.w("MediaPlayerControl", "MediaPlayer, msg: " + throwable.getMessage(), throwable);

                boolean deleteResult = file.delete();
                if (!deleteResult)
                {
                    Logger.e("MediaPlayer, file not deleted");
                }

                throw new Exception("MediaPlayer not play file, msg: " + throwable.getMessage());
            }
        }

        private void release()
        {
            try
            {
                mMediaPlayer.release();
            }
            catch (Throwable throwable)
            {
                // ignore it
            }
        }

        /**
         * The completion listener is cleared first so that stopping never fires the end callback.
         * The player is stopped and released only if it is playing; errors from an already
         * released player are swallowed.
         */
        public void stop()
        {
            try
            {
                mMediaPlayer.setOnCompletionListener(null);

                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                }
            }
            catch (Throwable throwable)
            {
                // ignore it
            }
        }
    }

    /**
     * Timeout side of cached speech, run 300 ms after synthesis starts. It speaks from an earlier
     * permanent cache file or forces live speech; otherwise it leaves the entry so onDone plays
     * the new file. Example: the first "Turn left" has no cached file and synthesis succeeded, so
     * the entry stays and onDone plays the temp file. A later "Turn left" finds the permanent
     * file, and onDone only moves the new file over it.
     */
    private final class SpeakAfterDelayRunnable implements Runnable
    {
        private final String mFilename;
        private String mText;
        private boolean mForcePlay;
        private OnSpeechEndListener mOnSpeechEndListener;

        private SpeakAfterDelayRunnable(String text, String filename, boolean forcePlay, OnSpeechEndListener onSpeechEndListener)
        {
            this.mText = text;
            this.mFilename = filename;
            this.mForcePlay = forcePlay;
            this.mOnSpeechEndListener = onSpeechEndListener;
        }

        String getFilename()
        {
            return mFilename;
        }

        OnSpeechEndListener getOnSpeechEndListener()
        {
            return mOnSpeechEndListener;
        }

        String getText()
        {
            return mText;
        }

        @Override
        public void run()
        {
            boolean isCacheFileExist;

            synchronized (mActiveSynthesizeTasks)
            {
                // A missing entry means onDone or onError has already claimed the text.
                if (!mActiveSynthesizeTasks.containsKey(mFilename))
                {
                    Logger.d(TAG, "Runnable. Text synthesized in time");
                    return;
                }
                else
                {
                    Logger.d(TAG, "Runnable. Text wasn't synthesized in time");

                    File ttsCacheDir = FileUtils.getAppCacheDir(App.get(), TTS_CACHE_DIRECTORY);
                    File ttsCacheFile = new File(ttsCacheDir, mFilename);
                    isCacheFileExist = FileUtils.isFileExist(ttsCacheFile);

                    // The entry is removed only when this runnable will speak. With no cached file
                    // and no forcePlay, onDone still needs the entry to play the synthesized file.
                    if (isCacheFileExist || mForcePlay)
                    {
                        mActiveSynthesizeTasks.remove(mFilename);
                    }
                }
            }

            Logger.d(TAG, "Runnable. Cache file exists: " + isCacheFileExist);

            // Playback happens outside the lock. A failing cached file is deleted by
            // MediaPlayerControl.play and the text is spoken live instead.
            if (isCacheFileExist)
            {
                try
                {
                    Logger.d(TAG, "Runnable. Try to speak text with cache");
                    File ttsCacheDir = FileUtils.getAppCacheDir(App.get(), TTS_CACHE_DIRECTORY);
                    File ttsCacheFile = new File(ttsCacheDir, mFilename);
                    speakWithCache(ttsCacheFile, mOnSpeechEndListener);
                }
                catch (Exception e)
                {
                    Logger.d(TAG, "Runnable. Speak text without cache");
                    speak(mText, mOnSpeechEndListener);
                }
            }
            else if (mForcePlay) // Pass to play
            {
                Logger.d(TAG, "Runnable. Speak text without cache");
                speak(mText, mOnSpeechEndListener);
            }
        }
    }
}
