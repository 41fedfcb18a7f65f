/*
 * Base screen for voice commands that builds the shared speech layout, maps each recognition state
 * to microphone animation, status text and visibility, and sizes the microphone ring from the
 * input level. When the launching intent allows it, the recognition engine's languages fill a
 * spinner, and the preferred ISO3 language from the intent, or else the default locale, is
 * preselected. Subclasses provide the result text and their own handling. The static start method,
 * configured through Builder, picks the concrete screen for a VoiceAction, asks for the
 * record-audio permission when it can, and launches the screen either for a result or normally.
 */
package com.telvitor.dashlinq.speechtotext;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.helpers.MarginItemDecoration;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.recyclerview.SmoothScrollerLayoutManager;
import com.telvitor.utils.Logger;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class VoiceControlActivity extends BaseVoiceControlActivity {
    public static final String EXTRA_PACKAGE = "request_package";
    /**
     * Request codes used when asking for the record-audio permission; the search action uses its
     * own code so the permission callback can tell it apart.
     */
    public static final int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS = 240;
    public static final int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS_FOR_ACTION_SEARCH = 241;
    public static final int REQUEST_CODE_ASK_CALL_AND_READ_CONTACTS_PERMISSIONS = 242;

    public static final String TAG = VoiceControlActivity.class.getSimpleName();
    private static final String EXTRA_CHANGE_LANGUAGE_AVAILABLE = "change_language";
    private static final String EXTRA_PREFERRED_LANGUAGE = "preferred_language";
    private static final String EXTRA_RESTORE_CONTROL = "restore_control";

    protected ImageView mIconImageView;
    protected TextView mTopTypeResultTextView;
    protected RecyclerView mResultListRecyclerView;
    protected RecyclerViewScroller mRecyclerScroller;
    protected TextView mResultTextView;
    protected TextView mDescriptionTextView;
    protected ViewGroup mResultContainer;
    protected VoiceView mVoiceView;
    protected LanguagesSpinner mLanguagesSpinner;
    protected View mResultLineView;
    private List<String> mIso3Languages;
    private String mPreferredLanguage;
    private List<String> mLanguages = new ArrayList<>();

    /**
     * The language spinner starts hidden and is only shown once the recognition engine reports
     * languages. The fast scroller is optional in the layout, hence the null check.
     */
    private void initLayoutAndViews() {
        setContentView(R.layout.speech_to_text_layout);

        initStatusBar((StatusBar) findViewById(R.id.status_bar));

        if (mStatusBar != null) {
            mStatusBar.setTitle(getString(R.string.cancel));
        }

        mResultTextView = findViewById(R.id.sttMessage);
        mVoiceView = findViewById(R.id.sttMicrophoneView);
        mResultLineView = findViewById(R.id.resultLineView);
        mDescriptionTextView = findViewById(R.id.sttDescription);
        mLanguagesSpinner = findViewById(R.id.language);
        mLanguagesSpinner.setVisibility(View.GONE);

        mResultContainer = findViewById(R.id.results);
        mIconImageView = findViewById(R.id.iconImageView);
        mTopTypeResultTextView = findViewById(R.id.topTypeResultTextView);
        mResultListRecyclerView = findViewById(R.id.resultListRecyclerView);
        mResultListRecyclerView.addItemDecoration(new MarginItemDecoration(getResources().getDimensionPixelSize(R.dimen.voice_result_item_spacing)));
        mResultListRecyclerView.setLayoutManager(new SmoothScrollerLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        mRecyclerScroller = findViewById(R.id.fast_scroller);
        if (mRecyclerScroller != null) {
            mRecyclerScroller.attachToRecyclerView(mResultListRecyclerView);
            mRecyclerScroller.defaultConfigByVLine(Config.isVLine());
            if (Config.isVLine()) mRecyclerScroller.enableFocusForScrollButtons();
        }
    }

    abstract String getResultText(String speechText);

    public String getRecognitionLanguage() {
        return mPreferredLanguage;
    }

    @Override
    protected void initializeUI() {
        initLayoutAndViews();
    }

    @Override
    protected boolean shouldFinish() {
        // Keeps the screen open while the language spinner is shown and its isVisible() reports
        // true.
        if (mLanguagesSpinner.getVisibility() == View.VISIBLE && mLanguagesSpinner.isVisible()) {
            return false;
        }
        return super.shouldFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_PACKAGE)) {
                setPackage(intent.getStringExtra(EXTRA_PACKAGE));
            }
            if (intent.hasExtra(EXTRA_RESTORE_CONTROL)) {
                setRestoreControl(intent.getBooleanExtra(EXTRA_RESTORE_CONTROL, true));
            }
        }
        // Start with the default locale's language
        mPreferredLanguage = getDefaultLocale().getISO3Language();
    }

    /**
     * Unlisted states are passed straight to the microphone view with empty text. The result
     * container is hidden in every state, and only RESULT shows the divider line.
     */
    @Override
    protected void changeUIByState(VoiceView.VOICE_VIEW_STATE state, String sttText) {
        String speechText = "";
        VoiceView.VOICE_VIEW_STATE voiceViewState = VoiceView.VOICE_VIEW_STATE.DISABLE;
        int bottomTextVisibility = View.INVISIBLE;
        int lineVisibility = View.INVISIBLE;
        switch (state) {
            case RESULT_NO_MATCH:
                speechText = getString(R.string.stt_no_match);
                bottomTextVisibility = View.VISIBLE;
                break;
            case INITIALIZATION:
                speechText = getString(R.string.stt_init_speech_to_text);
                break;
            case RESULT:
                speechText = getResultText(sttText);
                bottomTextVisibility = View.VISIBLE;
                lineVisibility = View.VISIBLE;
                break;
            case START_SPEECH:
                speechText = getString(R.string.stt_speak_now);
                voiceViewState = VoiceView.VOICE_VIEW_STATE.ENABLE;
                setVisibleVoiceView();
                break;
            case END_SPEECH:
                speechText = getString(R.string.stt_converting);
                voiceViewState = VoiceView.VOICE_VIEW_STATE.INDETERMINATE;
                break;
            default:
                voiceViewState = state;
                break;
        }
        mVoiceView.setState(voiceViewState);
        mResultTextView.setText(speechText);
        mResultLineView.setVisibility(lineVisibility);
        mDescriptionTextView.setVisibility(bottomTextVisibility);
        mResultContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected boolean processTap(MotionEvent ev) {
        // Returns false, meaning the tap is not handled, only when the description is shown, the
        // results are hidden, and the spinner is either hidden or the tap falls outside it while
        // its isVisible() is false; every other tap returns true.
        return !(mDescriptionTextView.getVisibility() == View.VISIBLE &&
                mResultContainer.getVisibility() != View.VISIBLE &&
                (mLanguagesSpinner.getVisibility() != View.VISIBLE ||
                        (!Utils.isPointInView(mLanguagesSpinner, ev) && !mLanguagesSpinner.isVisible())));
    }

    @Override
    protected void rmsChanged(float rmsdB) {
        final float radius;

        float minRadius = mVoiceView.getMinRadiusByNoiseLevel();
        float maxRadius = mVoiceView.getMaxRadiusByNoiseLevel();

        // Scales the level linearly between the view's limits. Example: min 50, max 150, threshold
        // 2 and rmsdB 4 give 50 + 100 * 4 / 8 = 100. Nothing clamps the value, so levels above 10
        // minus the threshold go past the maximum and negative levels go below the minimum.
        radius = minRadius + (maxRadius - minRadius) * (rmsdB / (10.0F - getNoiseThreshold()));

        mVoiceView.animateRadius(radius);
    }

    protected void setVisibleVoiceView() {
        mVoiceView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void speechRecognitionLanguageInitialized(IRecognitionEngine recognitionEngine) {
        // Does nothing unless the launcher enabled language changes and the engine reports both
        // plain and ISO3 languages.
        if (!getIntent().getBooleanExtra(EXTRA_CHANGE_LANGUAGE_AVAILABLE, false)) return;
        if (recognitionEngine.getLanguages().isEmpty() || recognitionEngine.getISO3Languages().isEmpty()) {
            Logger.d(TAG, "Recognition engine has no languages");
            return;
        }
        mLanguages = recognitionEngine.getLanguages();
        mIso3Languages = recognitionEngine.getISO3Languages();
        mLanguagesSpinner.setVisibility(View.VISIBLE);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, recognitionEngine.getDisplayLanguages());
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLanguagesSpinner.setAdapter(arrayAdapter);
        mLanguagesSpinner.setSelected(false);
        int selectedPosition = -1;
        // A preferred language passed in the intent replaces the locale default set in onCreate.
        if (getIntent().getStringExtra(EXTRA_PREFERRED_LANGUAGE) != null) {
            mPreferredLanguage = getIntent().getStringExtra(EXTRA_PREFERRED_LANGUAGE);
        }
        // The engine's ISO3, plain and display lists are treated as parallel, so one index selects
        // the same language in each. With no case-insensitive match the position stays -1 and the
        // engine language is left unchanged.
        for (int i = 0; i < mIso3Languages.size(); ++i) {
            if (mIso3Languages.get(i).equalsIgnoreCase(mPreferredLanguage)) {
                selectedPosition = i;
                break;
            }
        }
        mLanguagesSpinner.setSelection(selectedPosition, true);
        if (selectedPosition >= 0) {
            recognitionEngine.setLanguage(mLanguages.get(selectedPosition));
        }
        // The listener is attached after the initial selection. Each later pick stores the ISO3
        // code as the new preference and switches the recognizer to the matching language.
        mLanguagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mPreferredLanguage = mIso3Languages.get(position);
                setLanguage(mLanguages.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public enum VoiceAction {
        SEARCH,
        NAVIGATE,
        CALL,
        LISTEN,
        STT,
        GENERIC
    }

    public static class Builder {
        /**
         * -1 means no request code was set, so start launches without asking for a result.
         */
        private int mResultCode = -1;
        private Bundle mBundle = null;
        private String mPreferredLanguage;
        private Context mContext;
        private boolean mChangeLanguageAvailable;
        private VoiceAction mAction;
        private Fragment mFragment = null;
        /**
         * Restoring control is on unless the caller turns it off.
         */
        private boolean mRestoreControl = true;

        public Builder(Context context, VoiceAction action) {
            this.mContext = context;
            this.mAction = action;
        }

        public Builder(Context context, Fragment fragment, VoiceAction action) {
            this.mContext = context;
            this.mAction = action;
            this.mFragment = fragment;
        }

        public Builder bundle(Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        public Builder preferredLanguage(String iso3Language) {
            mPreferredLanguage = iso3Language;
            return this;
        }

        public Builder changeLanguage(boolean changeLanguageAvailable) {
            this.mChangeLanguageAvailable = changeLanguageAvailable;
            return this;
        }

        private String getPreferredLanguage() {
            return mPreferredLanguage;
        }

        private boolean isChangeLanguageAvailable() {
            return mChangeLanguageAvailable;
        }

        public Builder restoreControl(boolean restore) {
            this.mRestoreControl = restore;
            return this;
        }

        private boolean isRestoreControl() {
            return mRestoreControl;
        }

        /**
         * Despite its name, the value is used as the request code for startActivityForResult.
         */
        public Builder startForResult(int resultCode) {
            this.mResultCode = resultCode;
            return this;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public Context getContext() {
            return mContext;
        }

        public VoiceAction getAction() {
            return mAction;
        }

        public Fragment getFragment() {
            return mFragment;
        }

        public Bundle getBundle() {
            return mBundle;
        }
    }

    /**
     * CALL and GENERIC both open the combined screen. Only SEARCH changes the permission request
     * code.
     */
    public static void start(Builder builder) {
        Class<?> activityClass = null;
        int requestCode = REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS;
        if (builder.getAction() == VoiceAction.NAVIGATE) {
            activityClass = NavigateVoiceControlActivity.class;
        } else if (builder.getAction() == VoiceAction.GENERIC) {
            activityClass = CombinedVoiceControlActivity.class;
        } else if (builder.getAction() == VoiceAction.LISTEN) {
            activityClass = ListenVoiceControlActivity.class;
        } else if (builder.getAction() == VoiceAction.CALL) {
            activityClass = CombinedVoiceControlActivity.class;
        } else if (builder.getAction() == VoiceAction.SEARCH) {
            activityClass = SearchVoiceControlActivity.class;
            requestCode = REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS_FOR_ACTION_SEARCH;
        } else if (builder.getAction() == VoiceAction.STT) {
            activityClass = SpeechToTextVoiceControlActivity.class;
        }

        // When the permission is missing and the context is an Activity, only the permission
        // request is made and nothing is launched; the caller has to call start again from its
        // permission callback. A non-Activity context cannot ask and falls through to launching.
        if (!PermissionsUtils.isAvailableRecordAudio(builder.getContext()) && builder.getContext() instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) builder.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
            return;
        }

        final Intent intent = new Intent(builder.getContext(), activityClass);
        // The caller's bundle is copied first, so the extras written after it replace any bundle
        // entries with the same keys.
        if (builder.getBundle() != null) intent.putExtras(builder.getBundle());
        intent.putExtra(EXTRA_CHANGE_LANGUAGE_AVAILABLE, builder.isChangeLanguageAvailable());
        intent.putExtra(EXTRA_RESTORE_CONTROL, builder.isRestoreControl());
        if (builder.getPreferredLanguage() != null) {
            intent.putExtra(EXTRA_PREFERRED_LANGUAGE, builder.getPreferredLanguage());
        }
        // A fragment receives the result when one was given; otherwise an Activity context does.
        // Without a request code, or with neither a fragment nor an Activity, the screen starts
        // normally.
        if (builder.getResultCode() != -1 && builder.getFragment() != null) {
            builder.getFragment().startActivityForResult(intent, builder.getResultCode());
        } else if (builder.getResultCode() != -1 && builder.getContext() instanceof Activity) {
            ((Activity) builder.getContext()).startActivityForResult(intent, builder.getResultCode());
        } else {
            // A non-Activity context has no task to start into, so a new task is requested.
            if (!(builder.getContext() instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.getContext().startActivity(intent);
        }
    }
}
