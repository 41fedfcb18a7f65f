/*
 * Reads queued incoming messages aloud one at a time and lets the user listen, reply or dismiss
 * with just two actions, "up" and "down", from on-screen containers or local broadcasts. Each
 * action feeds a small state machine in processToNewState. That method speaks a prompt through
 * TtsHelper, sets the two action labels and, when the prompt ends, starts a 4-second timer that
 * closes the current message if no action arrives. Closing removes the head of MessagesQueue and
 * either presents the next message or finishes the activity. A speech-to-text reply goes through
 * VoiceControlActivity and onActivityResult, and a missing permission goes through
 * PERMISSION_REQUESTED and onRequestPermissionsResult before the flow resumes. The language
 * detector that picks a locale for each spoken segment is built lazily and kept in a static field
 * shared by every instance.
 */
package com.telvitor.dashlinq.uiplugin.messages.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.RequestOptions;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.tts.TextToSpeechManager;
import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.dashlinq.ui.BaseActivity;
import com.telvitor.dashlinq.ui.preference.ReplyOption;
import com.telvitor.dashlinq.uiplugin.IUIPlugin;
import com.telvitor.dashlinq.uiplugin.IUIPluginManager;
import com.telvitor.dashlinq.uiplugin.UIPluginManager;
import com.telvitor.dashlinq.uiplugin.messages.Constants;
import com.telvitor.dashlinq.uiplugin.messages.MessagesLogger;
import com.telvitor.dashlinq.uiplugin.messages.detect.LanguageDetector;
import com.telvitor.dashlinq.uiplugin.messages.detect.LibraryLanguageDetector;
import com.telvitor.dashlinq.uiplugin.messages.entity.Idiom;
import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;
import com.telvitor.dashlinq.uiplugin.messages.tts.MessagesQueue;
import com.telvitor.dashlinq.uiplugin.messages.util.CommonUtil;
import com.telvitor.dashlinq.uiplugin.messages.util.IdiomsUtil;
import com.telvitor.dashlinq.uiplugin.messages.util.LanguageUtil;
import com.telvitor.dashlinq.uiplugin.messages.util.ReplyHelper;
import com.telvitor.dashlinq.utils.AppPreferences;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.PhoneUtil;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.profiles.BuiltInLanguages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * The message being presented is always the head of MessagesQueue: the RECEIVE state peeks at it
 * and close() removes it, so the queue must not be changed between those two calls.
 */
public class MessageActivity extends BaseActivity {

    private static final String TAG = MessageActivity.class.getSimpleName();
    /**
     * Generic request code, used for the CALL_PHONE and RECORD_AUDIO requests; the result handler
     * routes these by which permission is present.
     */
    private static final int REQUEST_PERMISSION_CODE = 1001;
    /**
     * SEND_SMS request code whose grant resumes sending the recognized speech-to-text reply.
     */
    private static final int REQUEST_PERMISSION_CODE_STT = 1002;
    /**
     * SEND_SMS request code whose grant resumes sending the predefined reply.
     */
    private static final int REQUEST_PERMISSION_CODE_PREDEFINED_TEXT = 1003;
    private static final String PREFERENCE_REPLY_OPTIONS = "reply_options";
    /**
     * Milliseconds to wait after a prompt finishes speaking before the pending delayed action
     * runs, usually mFinishRunnable.
     */
    private static final int TIMEOUT = 4000;
    /**
     * Every delayed action except the one posted from onActivityResult goes through this handler,
     * so cancelDelayedActions can drop all of them at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View.OnClickListener mUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onUpClicked();
        }
    };
    private View.OnClickListener mDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDownClicked();
        }
    };
    /**
     * Request code passed to VoiceControlActivity; onActivityResult handles only results carrying
     * this code.
     */
    private static final int REQUEST_STT_CODE = 1000;
    /**
     * Null until the first processToNewState call, which is why the broadcast receiver checks for
     * null before comparing it.
     */
    private State mState;
    private TtsHelper mTtsHelper;
    private TextView mDownDescription;
    private TextView mUpDescription;
    private NewMessage mCurrentMessage;
    private ImageView mAvatarView;
    private ImageView mAppIconView;
    /**
     * Recognized reply text, set in REPLY_STT_RECOGNITION_RESULT, read in REPLY_SEND_RESULT and
     * cleared by reset().
     */
    private String mResult;
    private List<ReplyOption> mReplyOptions = new ArrayList<>();
    private EventsReceiver mEventsReceiver = new EventsReceiver();
    /**
     * Static, so it is built once, by the first instance that needs it, from the languages
     * available at that time, and later instances reuse it without rebuilding.
     */
    private static LanguageDetector sLanguageDetector;
    /**
     * Posted after each prompt; when no button is pressed within TIMEOUT, it closes the current
     * message, which may go on to the next one in the queue.
     */
    private Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            MessagesLogger.d(TAG, "Finish runnable is called");
            close();
        }
    };

    private void cancelDelayedActions() {
        MessagesLogger.d(TAG, "cancelDelayedActions");
        // A null token removes every pending callback and message on mHandler, including
        // mFinishRunnable and the speech-to-text retry runnable.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void cancelSpeakingAndDelayedActions() {
        cancelDelayedActions();
        if (mTtsHelper != null) {
            mTtsHelper.cancel();
        }
    }

    private boolean checkSmsPermission() {
        // Only SMS messages need the SMS permission; any other message code passes regardless of
        // permissions.
        return mCurrentMessage.getCode() != Constants.CODE_SMS || PermissionsUtils.isAvailableSms(this);
    }

    private void close() {
        close(false);
    }

    private void close(boolean toMinimize) {
        MessagesLogger.d(TAG, "close");
        // Removes the current message from the head of the queue, whatever happens next.
        MessagesQueue.getInstance().remove();
        // The next message is presented only when the caller does not minimize, the queue is not
        // empty and no phone call is active. After a call-back, for example, close(true) finishes
        // even if three messages are still queued.
        if (!toMinimize && !MessagesQueue.getInstance().isEmpty() && PhoneUtil.isCallStateIdle(this)) {
            if (mTtsHelper != null) {
                mTtsHelper.cancel();
            }
            processNotification();
        } else {
            finish();
        }
    }

    /**
     * The header is the application name spoken in US English, the "received from" phrase in the
     * device locale, and the sender in its detected language, all passed through IdiomsUtil.merge.
     */
    private Queue<Idiom> formatHeader(NewMessage message) {
        Queue<Idiom> idioms = new LinkedList<>();
        idioms.add(new Idiom(Locale.US, message.getApplication()));
        idioms.add(new Idiom(Locale.getDefault(), getString(R.string.message_received_from)));
        idioms.add(getIdiom(message.getSender()));
        return IdiomsUtil.merge(idioms);
    }

    private ReplyOption getActiveReplyOption() {
        if (mCurrentMessage != null) {
            // The reply option is stored per message code, so SMS and other apps can have
            // different settings.
            return AppPreferences.getReplyOption(this, mCurrentMessage.getCode());
        }
        // With no current message, DISABLED is returned, which processToNewStateBasedOnReplyOption
        // turns into close().
        return ReplyOption.DISABLED;
    }

    private static Locale getDefaultLocale() {
        try {
            // Prefers the TTS engine's current locale once it is initialized; any exception from
            // the manager falls back to the device locale instead of failing the prompt.
            return TextToSpeechManager.getInstance().isInitialized() ?
                    TextToSpeechManager.getInstance().getCurrentLocale() : Locale.getDefault();
        } catch (Exception e) {
            return Locale.getDefault();
        }
    }

    private Idiom getIdiom(String text) {
        // When detection returns null, the segment is spoken in the default locale.
        Locale locale = getLanguageDetector().detect(text);
        if (locale == null) {
            locale = getDefaultLocale();
        }
        return new Idiom(locale, text);
    }

    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, MessageActivity.class);
        // NEW_TASK is required because callers may start this activity from a context that is not
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private LanguageDetector getLanguageDetector() {
        if (sLanguageDetector == null) {
            initLanguages();
        }
        return sLanguageDetector;
    }

    private String getPreferredLanguage() {
        // Splits the message text into language segments, then counts, for each ISO-639-2
        // language, the number of segments and their total characters.
        Queue<Idiom> idioms = IdiomsUtil.parse(mCurrentMessage.getText(), getDefaultLocale(), getLanguageDetector());
        Map<String, Pair<Integer, Integer>> counts = new HashMap<>();
        for (Idiom idiom : idioms) {
            String language = idiom.getLocale().getISO3Language();
            if (counts.containsKey(language)) {
                counts.put(language, new Pair<>(counts.get(language).first + 1, counts.get(language).second + idiom.getText().length()));
            } else {
                counts.put(language, new Pair<>(1, idiom.getText().length()));
            }
        }
        // The winner has the most segments, with ties broken by more characters. For example, eng
        // with 2 segments of 30 characters and deu with 2 segments of 45 characters gives deu. A
        // full tie keeps whichever entry the HashMap iterates first.
        Map.Entry<String, Pair<Integer, Integer>> preferred = null;
        for (Map.Entry<String, Pair<Integer, Integer>> entry : counts.entrySet()) {
            if (preferred == null) {
                preferred = entry;
            } else {
                if (entry.getValue().first > preferred.getValue().first) {
                    preferred = entry;
                } else if (entry.getValue().first.equals(preferred.getValue().first)) {
                    if (entry.getValue().second > preferred.getValue().second) {
                        preferred = entry;
                    }
                }
            }
        }
        // An empty segment list leaves preferred null, so the default locale's ISO-639-2 code is
        // used.
        if (preferred != null) {
            MessagesLogger.d(TAG, "Preferred language: " + preferred.getKey());
            return preferred.getKey();
        } else {
            MessagesLogger.e(TAG, "Preferred language is null");
            return getDefaultLocale().getISO3Language();
        }
    }

    /**
     * The predefined reply is the fixed string resource, not a value read from preferences.
     */
    private String getPredefinedText() {
        return getString(R.string.pref_predefined_text_default);
    }

    private State getState() {
        return mState;
    }

    private String getSttTextForReplyOption(ReplyOption replyOption) {
        if (replyOption == ReplyOption.SPEECH_TO_TEXT) {
            return getString(R.string.reply_option_stt);
        } else if (replyOption == ReplyOption.PREDEFINED_TEXT) {
            return getString(R.string.reply_option_predefined_text);
        }
        // Options other than speech-to-text and predefined text get an empty label.
        return "";
    }

    /**
     * Starts from the user's input languages, adds the TTS engine's current language if it is
     * missing, and keeps only languages the language-detect library has a built-in profile for.
     * The result becomes the shared static detector.
     */
    private void initLanguages() {
        List<String> inputLanguages = LanguageUtil.getUserInputLanguages(this);
        try {
            if (TextToSpeechManager.getInstance().isInitialized()) {
                // getLanguage returns the two- or three-letter ISO 639 code, the same form used by
                // the input-language list compared on the next lines.
                String ttsLanguage = TextToSpeechManager.getInstance().getCurrentLocale().getLanguage();
                MessagesLogger.d(TAG, "Default TTS language: " + ttsLanguage);
                if (!inputLanguages.contains(ttsLanguage)) {
                    inputLanguages.add(ttsLanguage);
                }
            } else {
                MessagesLogger.d(TAG, "TTS is not initialized");
            }
        } catch (Exception e) {
            // A failure while querying TTS is only logged, and detection proceeds with the input
            // languages alone.
            MessagesLogger.e(TAG, e.toString());
        }
        inputLanguages = validateLanguages(inputLanguages);
        MessagesLogger.d(TAG, "Available languages: " + TextUtils.join(", ", inputLanguages));
        sLanguageDetector = new LibraryLanguageDetector(inputLanguages);
    }

    /**
     * Must run after setContentView. onConfigurationChanged inflates the layout again and calls
     * this so the view fields point at the new views.
     */
    private void initializeUI() {
        findViewById(R.id.container_up).setOnClickListener(mUpClickListener);
        findViewById(R.id.container_down).setOnClickListener(mDownClickListener);
        mAvatarView = (ImageView) findViewById(R.id.user_icon);
        mAppIconView = (ImageView) findViewById(R.id.application_icon);
        mUpDescription = (TextView) findViewById(R.id.description_up);
        mDownDescription = (TextView) findViewById(R.id.description_down);
    }

    private void keepAudioFocus() {
        if (mTtsHelper != null) {
            mTtsHelper.keepAudioFocus();
        }
    }

    /**
     * In CHOOSE_REPLY_OPTION, down means "no reply" and closes through DISABLED. While speech
     * recognition is running (REPLY_STT_STARTED), down is ignored. Every other state, including
     * PERMISSION_REQUESTED and a null state, stops speech and timers and closes.
     */
    private void onDownClicked() {
        if (getState() == State.CHOOSE_REPLY_OPTION) {
            cancelSpeakingAndDelayedActions();
            processToNewStateBasedOnReplyOption(ReplyOption.DISABLED);
        } else if (getState() == State.REPLY_STT_RECOGNITION_RESULT) {
            cancelSpeakingAndDelayedActions();
            close();
        } else if (getState() != State.REPLY_STT_STARTED) {
            cancelSpeakingAndDelayedActions();
            close();
        }
    }

    /**
     * Up moves RECEIVE to LISTEN, and LISTEN or CHOOSE_REPLY_OPTION to the stored reply option. It
     * restarts recognition from a recognition result and closes after a predefined reply. In every
     * other state, up does nothing.
     */
    private void onUpClicked() {
        if (getState() == State.RECEIVE) {
            cancelSpeakingAndDelayedActions();
            processToNewState(State.LISTEN);
        } else if (getState() == State.LISTEN) {
            cancelSpeakingAndDelayedActions();
            processToNewStateBasedOnReplyOption(getActiveReplyOption());
        } else if (getState() == State.CHOOSE_REPLY_OPTION) {
            cancelSpeakingAndDelayedActions();
            processToNewStateBasedOnReplyOption(getActiveReplyOption());
        } else if (getState() == State.REPLY_STT_RECOGNITION_RESULT) {
            cancelSpeakingAndDelayedActions();
            processToNewState(State.REPLY_STT);
        } else if (getState() == State.REPLY_PREDEFINED_TEXT) {
            cancelSpeakingAndDelayedActions();
            close();
        }
    }

    /**
     * Cancelling first keeps at most one delayed action pending, so each new prompt restarts the
     * TIMEOUT countdown rather than stacking timers.
     */
    private void postDelayedAction(Runnable r) {
        MessagesLogger.d(TAG, "postDelayedAction");
        cancelDelayedActions();
        mHandler.postDelayed(r, TIMEOUT);
    }

    private void processNotification() {
        MessagesLogger.d(TAG, "processNotification");
        processToNewState(State.RECEIVE);
    }

    private void processToNewState(State newState) {
        processToNewState(newState, null);
    }

    /**
     * Any option other than these three leaves the state unchanged.
     */
    private void processToNewStateBasedOnReplyOption(ReplyOption option) {
        if (option == ReplyOption.SPEECH_TO_TEXT) {
            processToNewState(State.REPLY_STT);
        } else if (option == ReplyOption.PREDEFINED_TEXT) {
            processToNewState(State.REPLY_PREDEFINED_TEXT);
        } else if (option == ReplyOption.DISABLED) {
            close();
        }
    }

    private void processToNewState(final State newState, final Object data) {
        // Once the TTS helper is released (after finish) or was never created, every transition is
        // ignored, so late callbacks and broadcasts cannot restart the flow.
        if (mTtsHelper == null) {
            return;
        }
        MessagesLogger.d(TAG, "Process to new state: " + newState.name() + ", Queue: " + MessagesQueue.getInstance().size());
        // The state is assigned before branching, so nested calls, such as REPLY_STT moving to
        // REPLY_STT_STARTED, overwrite it while the outer call is still running.
        mState = newState;
        String up = null;
        String down = null;
        if (getState() == State.RECEIVE) {
            // Clears the previous message, result, timers and speech before the next message is
            // taken.
            reset();
            // peek, not poll: the message stays queued until close() removes it.
            mCurrentMessage = MessagesQueue.getInstance().peek();
            if (mCurrentMessage == null) {
                close();
                return;
            }
            updateMessage(mCurrentMessage);
            renderSender();
            MessagesLogger.d(TAG, mCurrentMessage.toString());
            up = getString(R.string.listen);
            // Says "next" when more messages wait behind the current one, otherwise "dismiss";
            // with a queue size of 3 the label is "next".
            down = MessagesQueue.getInstance().size() > 1 ? getString(R.string.next) : getString(R.string.dismiss);
            Queue<Idiom> description = new LinkedList<>(formatHeader(mCurrentMessage));
            // Locale.ENGLISH only fixes how the format string is applied; the sentence is spoken
            // in the device locale.
            String upActionMsg = String.format(Locale.ENGLISH, "%s %s.", getString(R.string.up_to), up);
            String downActionMsg = String.format(Locale.ENGLISH, "%s %s.", getString(R.string.down_to), down);
            description.add(new Idiom(Locale.getDefault(), upActionMsg + " " + downActionMsg));
            setUpDescription(up);
            setDownDescription(down);
            // When the prompt ends, audio focus is kept and the auto-close timer starts.
            mTtsHelper.speak(description, new TtsHelper.OnSpeechEndListener() {
                @Override
                public void onSpeechEnd() {
                    keepAudioFocus();
                    postDelayedAction(mFinishRunnable);
                }
            });
        } else if (getState() == State.LISTEN) {
            Queue<Idiom> message = new LinkedList<>();
            // Texts longer than 180 characters are preceded by a notice, so a 181-character
            // message gets it and a 180-character one does not.
            if (mCurrentMessage.getText().length() > 180) {
                message.add(new Idiom(Locale.getDefault(), getString(R.string.reply_long_message)));
            }
            // The body is split into segments so that each part is spoken in its detected
            // language.
            message.addAll(IdiomsUtil.parse(mCurrentMessage.getText(), getDefaultLocale(), getLanguageDetector()));
            for (Idiom idiom : message) {
                Log.d(TAG, idiom.toString());
            }
            up = getString(R.string.reply);
            down = MessagesQueue.getInstance().size() > 1 ? getString(R.string.next) : getString(R.string.dismiss);
            String upActionMsg = String.format(Locale.ENGLISH, "%s %s.", getString(R.string.up_to), up);
            String downActionMsg = String.format(Locale.ENGLISH, "%s %s.", getString(R.string.down_to), down);
            message.add(new Idiom(Locale.getDefault(), upActionMsg + " " + downActionMsg));
            setUpDescription(up);
            setDownDescription(down);
            mTtsHelper.speak(message, new TtsHelper.OnSpeechEndListener() {
                @Override
                public void onSpeechEnd() {
                    keepAudioFocus();
                    postDelayedAction(mFinishRunnable);
                }
            });
        } else if (getState() == State.CHOOSE_REPLY_OPTION) {
            // Reply options are read again from preferences each time this state is entered.
            mReplyOptions = getReplyOptions();
            if (mReplyOptions.isEmpty()) {
                close();
            } else if (mReplyOptions.size() == 1) {
                // With exactly one configured option, the stored active option for this message
                // code is used rather than the listed one.
                processToNewStateBasedOnReplyOption(getActiveReplyOption());
            } else {
                // Only the first two options are announced; any further entries are not offered.
                // The button actions come from onUpClicked and onDownClicked, not from these
                // labels.
                up = getSttTextForReplyOption(mReplyOptions.get(0));
                down = getSttTextForReplyOption(mReplyOptions.get(1));
                Queue<Idiom> message = new LinkedList<>();
                String upActionMsg = String.format(Locale.ENGLISH, "%s %s.", getString(R.string.up_to), up);
                String downActionMsg = String.format(Locale.ENGLISH, "%s %s.", getString(R.string.down_to), down);
                message.add(new Idiom(Locale.getDefault(), upActionMsg + " " + downActionMsg));
                setUpDescription(up);
                setDownDescription(down);
                mTtsHelper.speak(message, new TtsHelper.OnSpeechEndListener() {
                    @Override
                    public void onSpeechEnd() {
                        keepAudioFocus();
                        postDelayedAction(mFinishRunnable);
                    }
                });
            }
        } else if (getState() == State.REPLY_STT) {
            // If STT is chosen: we need to check or request permissions.
            if (!PermissionsUtils.isAvailableRecordAudio(this)) {
                // requestPermission switches to PERMISSION_REQUESTED; a grant re-enters REPLY_STT
                // from onRequestPermissionsResult.
                requestPermission(Manifest.permission.RECORD_AUDIO);
            } else {
                // The state moves to REPLY_STT_STARTED before the recognizer launches, so down
                // presses during recognition are ignored.
                processToNewState(State.REPLY_STT_STARTED);
                runSttActivity();
            }
        } else if (getState() == State.REPLY_STT_RECOGNITION_RESULT) {
            // data comes from onActivityResult; a null or non-Intent result closes the message.
            if (!(data instanceof Intent)) {
                close();
                return;
            }
            if (mCurrentMessage == null) {
                close();
                return;
            }
            Intent intent = (Intent) data;
            // These extras are read from the speech-to-text result; either one being empty counts
            // as a failed recognition.
            String spokenText = intent.getStringExtra("key_result");
            String languageCode = intent.getStringExtra("key_locale");
            MessagesLogger.d(TAG, "Text: " + spokenText + ". Locale: " + languageCode);
            // On failure, a warning is spoken and, after TIMEOUT, recognition restarts through
            // REPLY_STT. An up press in the meantime restarts it at once, and a down press closes.
            if (TextUtils.isEmpty(spokenText) || TextUtils.isEmpty(languageCode)) {
                setUpDescription(getString(R.string.reply));
                Queue<Idiom> warningMsg = new LinkedList<>();
                warningMsg.add(new Idiom(Locale.getDefault(), getString(R.string.cant_recognize)));
                mTtsHelper.speak(warningMsg, new TtsHelper.OnSpeechEndListener() {
                    @Override
                    public void onSpeechEnd() {
                        postDelayedAction(new Runnable() {
                            @Override
                            public void run() {
                                processToNewState(State.REPLY_STT);
                            }
                        });
                    }
                });
            } else {
                down = getString(R.string.dismiss);
                setUpDescription("");
                setDownDescription(down);
                // Recognized text goes straight to sending, with no confirmation prompt.
                mResult = spokenText;
                processToNewState(State.REPLY_SEND_RESULT);
            }
        } else if (getState() == State.REPLY_SEND_RESULT) {
            // With no recognized text there is nothing to send, so the message is closed.
            if (TextUtils.isEmpty(mResult)) {
                close();
                return;
            }
            // Uses the speech-to-text request code so that a grant returns here to
            // REPLY_SEND_RESULT with mResult intact.
            if (!checkSmsPermission()) {
                requestPermission(Manifest.permission.SEND_SMS, REQUEST_PERMISSION_CODE_STT);
            } else {
                Queue<Idiom> message = new LinkedList<>();
                message.add(new Idiom(Locale.getDefault(), String.format(Locale.ENGLISH, "%s %s ", getString(R.string.sending), getString(R.string.to))));
                message.add(getIdiom(mCurrentMessage.getSender()));
                message = IdiomsUtil.merge(message);
                // The reply is sent only after the "sending to" announcement finishes, then the
                // message is closed.
                mTtsHelper.speak(message, new TtsHelper.OnSpeechEndListener() {
                    @Override
                    public void onSpeechEnd() {
                        ReplyHelper.reply(MessageActivity.this, mCurrentMessage.getReplyInfo(), mResult);
                        close();
                    }
                });
            }
        } else if (getState() == State.REPLY_PREDEFINED_TEXT) {
            if (!checkSmsPermission()) {
                requestPermission(Manifest.permission.SEND_SMS, REQUEST_PERMISSION_CODE_PREDEFINED_TEXT);
            } else {
                Queue<Idiom> message = new LinkedList<>();
                message.add(new Idiom(Locale.getDefault(), getString(R.string.predefined_text_sent)));
                // Unlike the speech-to-text path, the predefined reply is sent before the
                // confirmation is spoken, and any ongoing speech is cancelled first.
                ReplyHelper.reply(this, mCurrentMessage.getReplyInfo(), getPredefinedText());
                mTtsHelper.cancel();
                mTtsHelper.speak(message, new TtsHelper.OnSpeechEndListener() {
                    @Override
                    public void onSpeechEnd() {
                        close();
                    }
                });
            }
        } else if (getState() == State.REPLY_CALLBACK) {
            // CALL_PHONE is checked only for SMS messages; other apps' callback intents are
            // started without it.
            if (mCurrentMessage.getCode() == Constants.CODE_SMS && !PermissionsUtils.isAvailableCallPhone(this)) {
                requestPermission(Manifest.permission.CALL_PHONE);
            } else {
                Queue<Idiom> messageForSpeaker = new LinkedList<>();
                messageForSpeaker.add(new Idiom(Locale.getDefault(), getString(R.string.calling)));
                messageForSpeaker.add(getIdiom(mCurrentMessage.getSender()));
                messageForSpeaker = IdiomsUtil.merge(messageForSpeaker);
                mTtsHelper.speak(messageForSpeaker, new TtsHelper.OnSpeechEndListener() {
                    @Override
                    public void onSpeechEnd() {
                        try {
                            // Any failure to start the callback intent is swallowed. close(true)
                            // then finishes the activity instead of presenting the next message,
                            // leaving the call in front.
                            if (mCurrentMessage.getCallbackIntent() != null) {
                                startActivity(mCurrentMessage.getCallbackIntent());
                            }
                        } catch (Exception ignored) {

                        }
                        close(true);
                    }
                });
            }
        } else if (getState() == State.PERMISSION_REQUESTED) {
            // Empty labels are broadcast so that any listener for the action labels clears them
            // while the permission dialog is shown.
            up = "";
            down = "";
        }


        // The broadcast is sent only when a branch set a label; a label left null is sent as an
        // empty string.
        if (up != null || down != null) {
            updateMessageActionsInfo(up == null ? "" : up, down == null ? "" : down);
        }
    }

    private void reset() {
        MessagesLogger.d(TAG, "reset");
        mCurrentMessage = null;
        cancelDelayedActions();
        mResult = null;
        if (mTtsHelper != null) {
            mTtsHelper.cancel();
        }
    }

    /**
     * The field is cleared before shutdown so that guarded calls such as processToNewState stop at
     * once, and a second call from onDestroy after finish() does nothing. The plugin manager is
     * told to restore only when it is a UIPluginManager.
     */
    private void releaseTts() {
        if (mTtsHelper != null) {
            TtsHelper prevHelper = mTtsHelper;
            mTtsHelper = null;
            if (App.get().getUIPluginManager() instanceof UIPluginManager) {
                ((UIPluginManager) App.get().getUIPluginManager()).onEvent("Messages", IUIPlugin.UIPLUGIN_EVENT.REQUEST_RESTORE, null);
            }
            prevHelper.cancel();
            prevHelper.shutdown();
            prevHelper.restoreControl();
        }
    }

    private void renderSender() {
        // Skipped when the activity is no longer alive, since this also runs on configuration
        // changes and on each new message.
        if (ActivityUtils.isAliveActivity(this)) {
            TextView textView = (TextView) findViewById(R.id.sender);
            textView.setText(mCurrentMessage.getSender());
            final Drawable avatar = mCurrentMessage.getUserIcon();
            if (avatar != null && mAvatarView != null) {
                // Icons are loaded with Glide and cropped to a circle; a missing drawable leaves
                // the view as it is.
                GlideApp.with(this)
                        .load(avatar)
                        .apply(RequestOptions.circleCropTransform())
                        .into(mAvatarView);
            }
            final Drawable appIcon = mCurrentMessage.getApplicationIcon();
            if (appIcon != null && mAppIconView != null) {
                GlideApp.with(this)
                        .load(appIcon)
                        .apply(RequestOptions.circleCropTransform())
                        .into(mAppIconView);
            }
        }
    }

    private void requestPermission(String permission) {
        requestPermission(permission, REQUEST_PERMISSION_CODE);
    }

    /**
     * The state changes to PERMISSION_REQUESTED first, which broadcasts empty action labels, and
     * then the system dialog is requested.
     */
    private void requestPermission(String permission, int code) {
        processToNewState(State.PERMISSION_REQUESTED);
        ActivityCompat.requestPermissions(this, new String[]{permission}, code);
    }

    private void runSttActivity() {
        // The recognizer starts in the language that dominates the incoming message, and may
        // change it. With restoreControl(false), onActivityResult takes TTS control back itself.
        VoiceControlActivity.start(new VoiceControlActivity.Builder(this, VoiceControlActivity.VoiceAction.STT)
                .startForResult(REQUEST_STT_CODE)
                .changeLanguage(true)
                .restoreControl(false)
                .preferredLanguage(getPreferredLanguage()));
    }

    private void setDownDescription(String description) {
        mDownDescription.setText(description);
    }

    private void setUpDescription(String description) {
        mUpDescription.setText(description);
    }

    private void updateMessage(NewMessage newMessage) {
        // Publishes the new message as a Bundle to the plugin manager, if one exists.
        IUIPluginManager pluginManager = App.get().getUIPluginManager();
        if (pluginManager != null) {
            pluginManager.onEvent("Messages", IUIPlugin.UIMANAGER_EVENT.UI_DATA_CHANGED, NewMessage.toBundle(newMessage));
        }
    }

    private void updateMessageActionsInfo(String actionUp, String actionDown) {
        // Action labels are published as a local "message_info" broadcast rather than set only on
        // this activity's views.
        Intent intent = new Intent("message_info");
        intent.putExtra("extra_action_up", actionUp);
        intent.putExtra("extra_action_down", actionDown);
        CommonUtil.sendLocalBroadcast(this, intent);
    }

    /**
     * Keeps input order and drops any language without a built-in language-detect profile;
     * duplicates in the input are kept.
     */
    private static List<String> validateLanguages(List<String> languages) {
        List<String> validLanguages = new ArrayList<>();
        List<LdLocale> availableLanguages = BuiltInLanguages.getLanguages();
        Set<String> availableIsoLanguages = new HashSet<>();
        for (LdLocale ldLocale : availableLanguages) {
            availableIsoLanguages.add(ldLocale.getLanguage());
        }
        for (String language : languages) {
            if (availableIsoLanguages.contains(language)) {
                validLanguages.add(language);
            }
        }
        return validLanguages;
    }

    @Override
    public void finish() {
        // The TTS helper is released right after finishing, so every later transition is ignored.
        super.finish();
        releaseTts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MessagesLogger.d(TAG, "On activity result = " + requestCode + " " + resultCode);

        if (requestCode == REQUEST_STT_CODE) {
            // A result arriving after the TTS helper was released is dropped.
            if (mTtsHelper != null) {
                mTtsHelper.requestControl();
            } else {
                return;
            }
            setUpDescription("");
            // Waits 800 ms before handling the recognition result. This Handler is not mHandler,
            // so cancelDelayedActions cannot cancel this post.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    processToNewState(State.REPLY_STT_RECOGNITION_RESULT, data);
                }
            }, 800);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like an automatic close: the current message is dropped and the next queued
        // one, if any, is presented.
        cancelDelayedActions();
        close();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        MessagesLogger.d(TAG, "onConfigurationChanged()");

        // Labels are saved before the layout is inflated again, because the new TextViews start
        // out blank.
        String upactionText = mUpDescription.getText().toString();
        String downactionText = mDownDescription.getText().toString();

        setContentView(R.layout.activity_message);

        initializeUI();
        renderSender();

        mUpDescription.setText(upactionText);
        mDownDescription.setText(downactionText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);

        MessagesLogger.d(TAG, "onCreate");

        // If the TTS helper fails to initialize, the activity finishes before the receiver is
        // registered or any message is processed.
        mTtsHelper = new TtsHelper();
        try {
            mTtsHelper.initialize();
        } catch (IllegalStateException e) {
            finish();
            return;
        }
        mTtsHelper.requestControl();

        initializeUI();

        // The same up/down handlers serve both external button broadcasts and the on-screen
        // containers; the receiver is unregistered in onStop only when finishing.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("button_up");
        intentFilter.addAction("button_down");
        intentFilter.addAction("message_came");
        manager.registerReceiver(mEventsReceiver, intentFilter);

        // finish() releases the TTS helper through the override above, so the processNotification
        // call that follows returns at its null-helper check.
        if (MessagesQueue.getInstance().isEmpty()) {
            finish();
        }

        processNotification();
    }

    @Override
    protected void onDestroy() {
        releaseTts();
        super.onDestroy();

        MessagesLogger.d(TAG, "onDestroy");
    }

    /**
     * The result is routed by which permission appears in it, not only by request code. A denied
     * call or audio permission falls back to the active reply option, except that a denied audio
     * permission closes when that option is speech-to-text, and a denied SMS permission closes.
     * An SMS grant resumes only the step whose request code asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        App.unlockScreenOrientation(this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE
                || requestCode == REQUEST_PERMISSION_CODE_STT
                || requestCode == REQUEST_PERMISSION_CODE_PREDEFINED_TEXT) {
            // The grant results are mapped by permission name, so one handler can serve all three
            // request codes.
            HashMap<String, Integer> permissionsMap = PermissionsUtils.getPermission(permissions, grantResults);
            if (permissionsMap.containsKey(Manifest.permission.CALL_PHONE)) {
                if (permissionsMap.get(Manifest.permission.CALL_PHONE).intValue() == PackageManager.PERMISSION_GRANTED) {
                    processToNewState(State.REPLY_CALLBACK);
                } else {
                    processToNewStateBasedOnReplyOption(getActiveReplyOption());
                }
            } else if (permissionsMap.containsKey(Manifest.permission.RECORD_AUDIO)) {
                if (permissionsMap.get(Manifest.permission.RECORD_AUDIO).intValue() == PackageManager.PERMISSION_GRANTED) {
                    processToNewState(State.REPLY_STT);
                } else {
                    ReplyOption option = getActiveReplyOption();
                    // When audio is denied, a speech-to-text option closes the message; any other
                    // option is followed as configured, so PREDEFINED_TEXT still sends the
                    // predefined reply.
                    processToNewStateBasedOnReplyOption(option == ReplyOption.SPEECH_TO_TEXT ? ReplyOption.DISABLED : option);
                }
            } else if (permissionsMap.containsKey(Manifest.permission.SEND_SMS)) {
                if (PermissionsUtils.isGranted(permissionsMap, Manifest.permission.SEND_SMS)) {
                    // An SMS grant carrying the generic request code resumes nothing.
                    if (requestCode == REQUEST_PERMISSION_CODE_STT) {
                        processToNewState(State.REPLY_SEND_RESULT);
                    } else if (requestCode == REQUEST_PERMISSION_CODE_PREDEFINED_TEXT) {
                        processToNewState(State.REPLY_PREDEFINED_TEXT);
                    }
                } else {
                    close();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MessagesLogger.d(TAG, "onStop(). isFinishing(): " + isFinishing());
        // Cleanup happens only when finishing; a normal stop keeps the TTS helper and the
        // broadcast registration.
        if (isFinishing()) {
            if (mTtsHelper != null) {
                mTtsHelper.cancel();
                mTtsHelper.shutdown();
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventsReceiver);
        }
    }

    /**
     * Parses the "reply_options" preference as numeric option values separated by ";". An unset
     * preference falls back to the resource defaults, while an empty string means no options.
     * Unknown tokens are skipped, duplicates are kept, and the order is preserved, so the first
     * two entries become the up and down choices.
     */
    List<ReplyOption> getReplyOptions() {
        List<ReplyOption> replyOptions = new ArrayList<>();
        String options = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFERENCE_REPLY_OPTIONS, null);
        if (options == null) {
            options = TextUtils.join(";", getResources().getStringArray(R.array.pref_messaging_reply_options_values));
            MessagesLogger.d(TAG, "Setting default reply options values: " + options);
        } else if (TextUtils.isEmpty(options)) {
            return replyOptions;
        }
        for (String option : options.split(";")) {
            if (option.equalsIgnoreCase(Integer.toString(ReplyOption.SPEECH_TO_TEXT.getValue()))) {
                replyOptions.add(ReplyOption.SPEECH_TO_TEXT);
            } else if (option.equalsIgnoreCase(Integer.toString(ReplyOption.PREDEFINED_TEXT.getValue()))) {
                replyOptions.add(ReplyOption.PREDEFINED_TEXT);
            }
        }
        MessagesLogger.d(TAG, "Reply options: " + TextUtils.join(",", replyOptions));
        return replyOptions;
    }

    /**
     * Steps of the message flow; processToNewState gives each one its prompt and labels.
     */
    enum State {RECEIVE, LISTEN, CHOOSE_REPLY_OPTION, REPLY_STT, REPLY_STT_STARTED, REPLY_STT_RECOGNITION_RESULT, REPLY_SEND_RESULT, REPLY_PREDEFINED_TEXT, REPLY_CALLBACK, PERMISSION_REQUESTED}

    /**
     * Handles local broadcasts for external up/down buttons and for newly queued messages.
     */
    private class EventsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Events arriving after the activity is gone are ignored.
            if (ActivityUtils.isAliveActivity(MessageActivity.this)) {
                final String event = intent.getAction();
                MessagesLogger.d(TAG, "Event: " + intent.getAction());
                if (event == null) {
                    return;
                }
                switch (event) {
                    case "button_up": {
                        onUpClicked();
                    }
                    break;

                    case "button_down": {
                        onDownClicked();
                    }
                    break;
                    case "message_came": {
                        // A new message changes only the down label, from "dismiss" to "next", and
                        // only in the states that show that choice.
                        if (getState() != null && (getState() == State.LISTEN || getState() == State.RECEIVE)) {
                            String down = getString(MessagesQueue.getInstance().size() > 1 ? R.string.next : R.string.dismiss);
                            setDownDescription(down);
                        }
                    }
                    break;
                }
            }
        }

    }
}
