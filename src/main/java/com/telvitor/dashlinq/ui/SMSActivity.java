/*
 * Shows the sender's name and photo for an incoming SMS and reads the message aloud through a
 * shared text-to-speech engine. onCreate checks the intent, picks a locale and queues a spoken
 * list that announces the sender and asks the user to tap. speakSpeech turns each list entry into
 * a TTS utterance or a silence, and the progress listener counts finished items until the whole
 * list is accounted for. doneSpeech then releases audio focus and schedules the activity to close
 * after ten seconds, unless the session ended too fast and a retry is started. A tap inside the
 * content replays the message body, while a tap outside or an upward swipe closes the screen.
 */
package com.telvitor.dashlinq.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.tts.TextToSpeechManager;
import com.telvitor.dashlinq.entity.SMSInfo;
import com.telvitor.dashlinq.ui.activity.BaseActivity;
import com.telvitor.dashlinq.ui.customElements.SquareImageView;
import com.telvitor.dashlinq.tts.TextToSpeechWrapper;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.statusbar.StatusBar;
import com.telvitor.utils.Logger;
import com.telvitor.utils.SwipeDetector;
import com.telvitor.utils.Utils;
import com.telvitor.vline.navbar.VoiceControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SMSActivity extends BaseActivity {
    public static final String KEY_SMS = "sms_info";
    protected StatusBar mStatusBar;
    /**
     * Silence in milliseconds queued for a ".." entry, which separates sentences and digit groups.
     */
    private static final int DELAY_BETWEEN_SECTIONS = 320;
    /**
     * Silence in milliseconds queued for a "." entry between single phone digits.
     */
    private static final int DELAY_BETWEEN_CHARACTERS = 0;
    private SMSInfo mSmsInfo;
    private TextToSpeechWrapper mTTS;
    private AudioManager mAM;
    private View mContentView;
    private boolean mIsHideOnClick;
    public GestureDetector mGestureDetector;
    /**
     * The current session's items: spoken text, "." for a short pause and ".." for a long pause.
     */
    private List<String> mSpeechList;

    /**
     * Guards mCountSpeech and mCountDelay, which the TTS callbacks and speakSpeech both change.
     */
    public final Object mSync = new Object();
    private int mCountSpeech = 0;
    private int mCountDelay = 0;
    /**
     * Wall-clock time when the first utterance of the current session started, used by doneSpeech
     * to measure how long the session lasted.
     */
    private long mSpeechTime = 0;
    /**
     * Time in milliseconds before cancelRunnable closes the activity once speech has finished.
     */
    private static final long AUTO_CANCEL_DELAY = 10 * 1000;
    private Handler autoCancelHandler;
    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * mCurrentUsedLocale is compared by reference with the other two to tell which one the engine
     * was last set to.
     */
    private Locale mSystemLocale, mAlternativeLocale, mCurrentUsedLocale;
    /**
     * True while a tap-started replay is pending or playing, so further taps are ignored until
     * doneSpeech clears it.
     */
    private volatile boolean mIsListening = false;
    /**
     * Set when the user taps during speech, so the next finished utterance stops the queue and
     * starts the message body instead.
     */
    private volatile boolean mIsForcedReadMessage = false;
    private UtteranceProgressListener mUpListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            synchronized (mSync) {
                // Only the first utterance of a session takes audio focus and records the start
                // time.
                if (mCountSpeech == 0) {
                    mSpeechTime = System.currentTimeMillis();
                    if (Logger.DEBUG) {
                        Logger.d(SMSActivity.class.getSimpleName(), "requestAudioFocus STREAM_MUSIC AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    }
                    audioManagerRequestAudioFocus();
                }
            }
        }

        @Override
        public void onDone(String utteranceId) {
            synchronized (mSync) {
                //Обработка очереди воспроизведения для одной сессии
                mCountSpeech++;
                // A pending tap replay takes over at the first finished utterance; the rest of the
                // old queue is flushed by stop().
                if (mIsForcedReadMessage) {
                    mTTS.stop();
                    mIsForcedReadMessage = false;
                    mSpeechList = buildSpeechMessage(mSmsInfo);
                    autoCancelHandler.removeCallbacks(cancelRunnable);
                    speakSpeech();
                } else if (mCountSpeech + mCountDelay == mSpeechList.size()) {
                    if (Logger.DEBUG) {
                        Logger.d(SMSActivity.class.getSimpleName(), "abandonAudioFocus and cancelRunnable");
                    }
                    //мы обработали всю очередь воспроизведения для этой сессии
                    doneSpeech();
                }
            }
        }

        @Override
        public void onError(String utteranceId) {
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector handles the gesture, child views get ACTION_CANCEL instead of the raw
        // event, so the tap is not also handled by them.
        if (mGestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTTS = TextToSpeechManager.getInstance().getTextToSpeech();
        // Without the shared engine nothing can be spoken, so the screen closes at once.
        if (mTTS == null) {
            finish();
            return;
        }
        autoCancelHandler = new Handler();

        mAM = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final Intent intent = getIntent();
        if (intent == null || !intent.hasExtra(KEY_SMS)) {
            finish();
            return;
        }
        mSmsInfo = (SMSInfo) intent.getSerializableExtra(KEY_SMS);
        // Both the body and the phone number are used later without null checks, so a message
        // missing either is not shown.
        if (mSmsInfo.getSmsBody() == null || mSmsInfo.getContactPhoneNumber() == null) {
            finish();
            return;
        }
        mSystemLocale = Locale.getDefault();
        // "none" means no alternative language; mAlternativeLocale then stays null and no retry is
        // attempted.
        String language = App.get().getDefSharedPref().getString("sms_alternative_language", "none");
        if (!language.equals("none")) {
            mAlternativeLocale = new Locale(language);
        }

        // If the engine lacks data for or does not support the system language, English is used
        // instead.
        int available = VoiceControl.setLanguageIntoTTS(mTTS, mSystemLocale);
        if (available == TextToSpeech.LANG_MISSING_DATA
                || available == TextToSpeech.LANG_NOT_SUPPORTED) {
            mSystemLocale = Locale.ENGLISH;
            VoiceControl.setLanguageIntoTTS(mTTS, mSystemLocale);
        }
        mCurrentUsedLocale = mSystemLocale;
        setContentView(R.layout.sms_layout);
        mStatusBar = (StatusBar) findViewById(R.id.status_bar);
        mStatusBar.init(this);
        final TextView smsContactName = (TextView) findViewById(R.id.smsContactName);
        final SquareImageView smsContactPhoto = (SquareImageView) findViewById(R.id.smsContactPhoto);
        mContentView = findViewById(R.id.contentLinear);
        // The phone number stands in for the name when no contact name is known.
        smsContactName.setText(mSmsInfo.getContactName() == null ? mSmsInfo.getContactPhoneNumber() : mSmsInfo.getContactName());
        String uriString = mSmsInfo.getPhotoStringUri();
        if (!TextUtils.isEmpty(uriString)) {
            Uri uri = Uri.parse(uriString);
            GlideApp.with(this)
                    .load(uri)
                    .placeholder(R.drawable.ic_no_cover)
                    .into(smsContactPhoto);
        }
        mGestureDetector = new GestureDetector(this, new LibraryGestureListener());
        // Only the sender announcement and the tap prompt are spoken at first; the body is read
        // after a tap.
        mSpeechList = buildSpeechFrom(mSmsInfo);
        speakSpeech();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mStatusBar != null)
            mStatusBar.onDestroy();
        if (mTTS != null) {
            mTTS.removeOnUtteranceProgressListener(mUpListener);
            mTTS.stop();
        }
        audioManagerAbandonAudioFocus();
        if (autoCancelHandler != null)
            autoCancelHandler.removeCallbacks(cancelRunnable);
    }

    @Override
    protected void onPause() {
        mStatusBar.onPause();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mStatusBar.onResume();
    }

    private final class LibraryGestureListener implements GestureDetector.OnGestureListener {

        private SwipeDetector mSwipeDetector = new SwipeDetector(100, 300);

        public LibraryGestureListener() {
            super();
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Recorded on touch-down so that onSingleTapUp can tell a tap outside the content view
            // from one inside it.
            mIsHideOnClick = !Utils.isPointInView(mContentView, event);
            return false;
        }

        public void onShowPress(MotionEvent event) {
        }

        public boolean onSingleTapUp(MotionEvent event) {
            boolean bRet = false;

            //Выходим при нажатии за пределами окна
            if (mIsHideOnClick) {
                //Выходим принудительно, очередь воспроизведения будет очищена
                audioManagerAbandonAudioFocus();
                finish();
                bRet = true;
            }
            //Логика повторнного воспроизведения смс
            else {
                // A replay already pending or running ignores the tap.
                if (mIsListening || mIsForcedReadMessage) {
                } else {
                    mIsListening = true;
                    // Speaking cannot be restarted mid-queue from here, so the flag lets onDone
                    // start the body at the next finished utterance.
                    if (mTTS.isSpeaking()) {
                        mIsForcedReadMessage = true;
                    } else {
                        autoCancelHandler.removeCallbacks(cancelRunnable);
                        mSpeechList = buildSpeechMessage(mSmsInfo);
                        speakSpeech();
                    }
                    bRet = true;
                }
            }

            return bRet;
        }

        public void onLongPress(MotionEvent event) {
            onSingleTapUp(event);
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean bReturn = false;
            // Missing motion events fall through and report the fling as not handled.
            if (e1 == null || e2 == null) {
            }
            // Вверх
            else if (mSwipeDetector.isSwipeUp(e1, e2, velocityY)) {
                doneSpeech();
                finish();
                bReturn = true;
            }

            return bReturn;
        }
    }

    /**
     * Ends a session: allows a new tap replay, releases focus and arms the auto-close timer. A
     * session shorter than 300 ms is treated as unreadable: it is retried once in the alternative
     * locale if one is set and not yet in use, otherwise a "couldn't read" notice is spoken in the
     * system locale.
     */
    private void doneSpeech() {
        mIsListening = false;
        audioManagerAbandonAudioFocus();
        autoCancelHandler.postDelayed(cancelRunnable, AUTO_CANCEL_DELAY);
        // Elapsed time is measured from the first onStart of the session, so a 250 ms session with
        // an unused alternative locale goes to tryAlternativeLanguage.
        if ((System.currentTimeMillis() - mSpeechTime) < 300 && mCurrentUsedLocale != mAlternativeLocale && mAlternativeLocale != null) {
            tryAlternativeLanguage();
        } else if ((System.currentTimeMillis() - mSpeechTime) < 300) {
            if (mCurrentUsedLocale == mAlternativeLocale) {
                mCurrentUsedLocale = mSystemLocale;
                VoiceControl.setLanguageIntoTTS(mTTS, mCurrentUsedLocale);
            }
            mSpeechList = buildSpeechCuldntRead();
            speakSpeech();
        } else {
            // A normal-length session only restores the system locale for the next replay.
            if (mCurrentUsedLocale == mAlternativeLocale) {
                mCurrentUsedLocale = mSystemLocale;
                VoiceControl.setLanguageIntoTTS(mTTS, mCurrentUsedLocale);
            }
        }
    }

    /**
     * Queues mSpeechList on the engine. All spoken items share the utterance id "done", so onDone
     * fires per spoken item and the listener relies on the counts, not the id.
     */
    private void speakSpeech() {
        if (mTTS != null) {
            HashMap<String, String> ttsParams = new HashMap<>();
            ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
            if (Logger.DEBUG) {
                printSpeech(mSpeechList);
            }
            mTTS.addOnUtteranceProgressListener(mUpListener);
            for (int i = 0; i < mSpeechList.size(); i++) {
                String speech = mSpeechList.get(i).trim();
                // The first item flushes anything still queued and restarts the counters, so
                // counts from an earlier session never mix with this one.
                if (i == 0) {//При первом вызове сбрасываем параметры
                    synchronized (mSync) {
                        mCountSpeech = 0;
                        mCountDelay = 0;
                    }
                    mTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, ttsParams);
                } else if (speech.equals(".")) {
                    synchronized (mSync) {
                        mCountDelay++;
                    }
                    //пауза перед чтением следующего символа (номера телефона)
                    mTTS.playSilence(DELAY_BETWEEN_CHARACTERS, TextToSpeech.QUEUE_ADD, null);
                } else if (speech.equals("..")) {
                    synchronized (mSync) {
                        mCountDelay++;
                    }
                    //пауза перед чтением следующей части
                    mTTS.playSilence(DELAY_BETWEEN_SECTIONS, TextToSpeech.QUEUE_ADD, null);
                } else {
                    mTTS.speak(speech, TextToSpeech.QUEUE_ADD, ttsParams);
                }
            }
        }
    }

    private void audioManagerAbandonAudioFocus() {
        if (mAM != null)
            mAM.abandonAudioFocus(null);
    }

    private void audioManagerRequestAudioFocus() {
        if (mAM != null) {
            mAM.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private void tryAlternativeLanguage() {
        autoCancelHandler.removeCallbacks(cancelRunnable);
        VoiceControl.setLanguageIntoTTS(mTTS, mAlternativeLocale);
        mCurrentUsedLocale = mAlternativeLocale;
        mSpeechList = buildSpeechMessage(mSmsInfo);
        speakSpeech();
    }

    private List<String> buildSpeech(SMSInfo info) {
        List<String> message = buildSpeechFrom(info);
        message.addAll(buildSpeechMessage(info));
        return message;
    }

    /**
     * A single notice followed by a long pause, so the session has one spoken item.
     */
    private List<String> buildSpeechCuldntRead() {
        List<String> message = new ArrayList<>();
        message.add(getString(R.string.couldnt_read));
        message.add("..");
        return message;
    }

    /**
     * Builds the opening announcement: "message from", then the contact name or the phone digits,
     * then the tap prompt, with long pauses between. The digit grouping needs the number after
     * removeAllNonNumeric has kept only digits and periods.
     */
    private List<String> buildSpeechFrom(SMSInfo info) {
        List<String> message = new ArrayList<>();
        message.add(getString(R.string.message_from));
        message.add("..");
        if (info.getContactName() != null) {
            message.add(info.getContactName());
            message.add("..");
        } else if (info.getContactPhoneNumber() != null) {
            String phone = removeAllNonNumeric(info.getContactPhoneNumber());
            try {
                int RUB_DELAY = 2;
                int delayNumCount = 0;
                int rubNumCount = 0;
                // offset is the slot right after the "message from" part; inserting every digit
                // there while walking the number backwards leaves the digits in forward order.
                int startIndex = phone.length() - 1;
                int offset = message.size();
                // Digits are read from the end and grouped, the groups are separated by longer pauses
                for (int i = startIndex; i >= 0; i--, delayNumCount++) {
                    String s = Character.toString(phone.charAt(i));
                    // From the end, the first two groups are two digits and later groups three,
                    // with rubNumCount counting group ends. For "79161234567" the first digit is
                    // dropped at the fourth group end, giving 916 123 45 67 with short pauses
                    // inside groups and long ones between; so at most ten trailing digits are
                    // spoken.
                    if ((delayNumCount == 2 && rubNumCount < RUB_DELAY) ||
                            (delayNumCount == 3 && rubNumCount >= RUB_DELAY)) {
                        delayNumCount = 0;
                        rubNumCount++;
                        // The fourth group end stops the loop before its digit is added, so any
                        // earlier digits are not spoken.
                        if (rubNumCount == 4) {
                            break;
                        }
                        message.add(offset, "..");
                    } else {
                        message.add(offset, ".");
                    }
                    message.add(offset, s);
                }
            } catch (Throwable e) {
                Logger.e(SMSActivity.class.getSimpleName());
                message.add(phone);
            }
            message.add("..");
        }
        //Напоминание взаимодействовать
        String tosl = getString(R.string.tap_on_screen_to_listen);
        message.add("..");
        message.add(tosl);
        return message;
    }

    /**
     * Splits the body at periods so each sentence is followed by a long pause; for "Hi. See you."
     * the list is "Hi", "..", " See you". String.split drops trailing empty parts, so a body made
     * only of periods gives an empty list.
     */
    private static List<String> buildSpeechMessage(SMSInfo info) {
        List<String> message = new ArrayList<>();
        String body = info.getSmsBody();
        String[] parts = body.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            message.add(parts[i]);
            if (i != parts.length - 1)
                message.add("..");
        }
        return message;
    }

    private static void checkMessageLang(String body) {
        char[] arr = body.toCharArray();
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(arr[i]);
            if (block != Character.UnicodeBlock.BASIC_LATIN) {
                break;
            }
        }
    }

    /**
     * Logs the list as one string with pause markers in place, used only in debug builds.
     */
    private static void printSpeech(List<String> message) {
        String s = "";
        for (String part : message) {
            s += part;
        }
        Logger.d(SMSActivity.class.getSimpleName(), s);
    }

    /**
     * Keeps digits and periods; every other character, including a leading plus sign or spaces, is
     * removed.
     */
    public static String removeAllNonNumeric(String s) {
        return s.replaceAll("[^\\d.]", "");
    }
}
