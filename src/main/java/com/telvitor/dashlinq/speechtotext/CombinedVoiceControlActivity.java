/*
 * Runs a voice screen where one spoken phrase beginning with "call" or "navigate" is turned into a
 * phone call or a navigation request. The recognition engine calls back into the screen with the
 * language list, microphone level, UI state changes and the final text. Call text is matched
 * against the contact list and either dialled directly or shown as a list to choose from.
 * Navigation text is either handed straight to a navigation app or sent to a places search whose
 * results fill the same list. The two flags mIsDenyTap and mIsShouldFinish, with mViewState and
 * mVoiceMode, carry the shared state between these callbacks, spoken prompts and delayed
 * runnables.
 */
package com.telvitor.dashlinq.speechtotext;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.Place;
import com.telvitor.dashlinq.service.LocationService;
import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.dashlinq.ui.helpers.MarginItemDecoration;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.uiplugin.messages.entity.Idiom;
import com.telvitor.dashlinq.utils.PlacesHttpAsyncClient;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.recyclerview.RecyclerFastScroller;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base class drives the recognition life cycle and calls the overrides below; this class only
 * decides what to show, say and launch for each result.
 */
public class CombinedVoiceControlActivity extends BaseVoiceControlActivity {

    public static final String TAG = CombinedVoiceControlActivity.class.getSimpleName();

    /**
     * Recognized text is matched against these words with a case-sensitive startsWith, so the
     * engine output must start with exactly "call" or "navigate" for a mode to be chosen.
     */
    public static final String NAVIGATION_MODE_KEY_WORD = "navigate";
    public static final String CALL_MODE_KEY_WORD = "call";
    public static final String TO_KEY_WORD = "to";
    /**
     * Intent extra holding the ISO3 code of the language to preselect in the spinner.
     */
    private static final String EXTRA_PREFERRED_LANGUAGE = "preferred_language";
    private static final String EXTRA_CHANGE_LANGUAGE_AVAILABLE = "change_language";

    /**
     * matches() with this pattern accepts only a string made wholly of ASCII digits, so "55512"
     * counts as a number but "+55512" or "" does not.
     */
    private static final Pattern COMPILE_NUMBERS = Pattern.compile("[0-9]+");
    /**
     * A literal single space; tabs or other whitespace are left in place when digits are joined.
     */
    private static final Pattern COMPILE_SPACE = Pattern.compile(" ", Pattern.LITERAL);
    /**
     * Upper bound used by the contact matchers to stop scanning; the name matcher can pass it
     * because it adds every phone of a contact before checking.
     */
    public static final int CONTACT_RESULT_COUNT = 5;
    /**
     * Spinner whose positions line up with mIso3Languages, and by index with mLanguages.
     */
    private LanguagesSpinner mLanguage;
    private TextView mSttMessage;
    private TextView mSttDescription;
    private VoiceView mSttMicrophoneView;
    private ImageView mReplayButton;
    /**
     * Engine language identifiers; index i here must be the same language as index i in
     * mIso3Languages, since the spinner position is used to read both lists.
     */
    private List<String> mLanguages;
    private List<String> mIso3Languages;
    /**
     * Set when a result is classified; changeUIByState reads it to decide which cached list to
     * restore.
     */
    private VoiceMode mVoiceMode = VoiceMode.UNDEFINED;
    /**
     * Only changed in changeUIByState, so it lags behind any drawViewsByState call made directly
     * elsewhere.
     */
    private VoiceView.VOICE_VIEW_STATE mViewState = VoiceView.VOICE_VIEW_STATE.INITIALIZATION;
    private RecyclerView mResultListRecyclerView;
    private TextView mTopTypeResultTextView;
    private ImageView mIconImageView;
    /**
     * Cached by getLocation; once non-null it is reused for the life of the activity.
     */
    private Location mLocation;
    /**
     * Starts true so every tap is swallowed by processTap until a state or result explicitly
     * allows taps.
     */
    private boolean mIsDenyTap = true;
    /**
     * Returned by shouldFinish; set once an action (call, navigation, contact list) has been
     * reached.
     */
    private boolean mIsShouldFinish = false;
    /**
     * Holds an ISO3 language code when it comes from the intent or spinner, and the engine's
     * language value in the fallback branch; getRecognitionLanguage returns it for building TTS
     * locales.
     */
    private String mPreferredLanguage;
    private PlacesHttpAsyncClient mAsyncClient;
    private RecyclerFastScroller mFastScroller;

    {
        // Created at construction so mAsyncClient is never null in onDestroy or
        // showNavigateResults, even if initializeUI was not reached.
        mLanguages = new ArrayList<>();
        mAsyncClient = new PlacesHttpAsyncClient();
    }

    /**
     * Binds views and prepares the result list; the fast scroller is optional in the layout, which
     * is why it is null-checked here and passed through ViewUtils elsewhere.
     */
    @Override
    protected void initializeUI() {
        setContentView(R.layout.combined_voice_control_layout);
        mSttMessage = (TextView) findViewById(R.id.sttMessage);
        mSttDescription = (TextView) findViewById(R.id.sttDescription);
        mTopTypeResultTextView = (TextView) findViewById(R.id.topTypeResultTextView);

        mLanguage = (LanguagesSpinner) findViewById(R.id.language);
        mSttMicrophoneView = (VoiceView) findViewById(R.id.sttMicrophoneView);
        mReplayButton = (ImageView) findViewById(R.id.replayButton);

        mIconImageView = (ImageView) findViewById(R.id.iconImageView);
        mResultListRecyclerView = (RecyclerView) findViewById(R.id.resultListRecyclerView);
        int space_between_items = getResources().getDimensionPixelSize(R.dimen.voice_result_item_spacing);
        mResultListRecyclerView.addItemDecoration(new MarginItemDecoration(space_between_items));
        mResultListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mFastScroller = (RecyclerFastScroller) findViewById(R.id.fast_scroller);

        if (mFastScroller != null) {
            mFastScroller.attachRecyclerView(mResultListRecyclerView);

            mFastScroller.setVLine(Config.isVLine());
        }

        initStatusBar((StatusBar) findViewById(R.id.status_bar));

        // Resets the finish flag so a re-initialized UI does not report itself finished from an
        // earlier action.
        mIsShouldFinish = false;
    }

    /**
     * Returns true for taps that are consumed here and false only when a tap lands on the visible
     * microphone or replay button, letting those reach the base handling. While mIsDenyTap is
     * true, every tap is consumed.
     */
    @Override
    protected boolean processTap(MotionEvent ev) {
        if (mIsDenyTap) return true;

        // A tap on the visible spinner is consumed here so the spinner handles it itself without
        // restarting recognition.
        if (Utils.isPointInView(mLanguage, ev) && mLanguage.getVisibility() == View.VISIBLE) {
            return true;
        } else if (Utils.isPointInView(mSttMicrophoneView, ev) && mSttMicrophoneView.getVisibility() == View.VISIBLE) {
            Logger.e("isPointInView mSttMicrophoneView");
            return false;
        } else if (Utils.isPointInView(mReplayButton, ev) && mReplayButton.getVisibility() == View.VISIBLE) {
            Logger.e("isPointInView mReplayButton");
            return false;
        }

        return true;
    }

    /**
     * Double taps follow exactly the same rules as single taps.
     */
    @Override
    protected boolean processDoubleTap(MotionEvent ev) {
        return processTap(ev);
    }

    /**
     * Tells the base class whether the screen has reached a terminal action and may close.
     */
    @Override
    protected boolean shouldFinish() {
        return mIsShouldFinish;
    }

    /**
     * Listening is only started from the INITIALIZATION state; requests while speech is in
     * progress or a result is shown are ignored.
     */
    @Override
    protected void startSpeechRecognition() {
        switch (mViewState) {
            case INITIALIZATION:
                startRecordListening();
                break;
            case START_SPEECH:
            case END_SPEECH:
            case RESULT:
                break;
            default:
        }
    }

    /**
     * Maps the recognizer's level onto the microphone circle radius. Example: min 50, max 100,
     * threshold 2, rms 4 gives 50 + 50 * (4 / 8) = 75; rms 10 gives 112.5, so values past the
     * divisor grow beyond the max radius.
     */
    @Override
    protected void rmsChanged(float rms) {
        float minRadius = mSttMicrophoneView.getMinRadiusByNoiseLevel();
        float maxRadius = mSttMicrophoneView.getMaxRadiusByNoiseLevel();

        float radius = minRadius + ((maxRadius - minRadius) * (rms / (10 - getNoiseThreshold())));

        mSttMicrophoneView.animateRadius(radius);
    }

    /**
     * Fills the language spinner from the engine once its languages are known, preselects the
     * preferred language and pushes that choice to the engine. Later spinner changes update both
     * mPreferredLanguage and the engine language.
     */
    @Override
    protected void speechRecognitionLanguageInitialized(IRecognitionEngine iRecognitionEngine) {

        // Both lists must be non-empty; otherwise the spinner is left unset and only the engine's
        // current language is recorded.
        if (!iRecognitionEngine.getLanguages().isEmpty() && !iRecognitionEngine.getISO3Languages().isEmpty()) {
            mLanguages = iRecognitionEngine.getLanguages();
            mIso3Languages = iRecognitionEngine.getISO3Languages();

            // An intent extra overrides any value already in mPreferredLanguage.
            if (getIntent().getStringExtra(EXTRA_PREFERRED_LANGUAGE) != null) {
                mPreferredLanguage = getIntent().getStringExtra(EXTRA_PREFERRED_LANGUAGE);
            }
            // Defaults to the first language when the preferred code is absent or not in the list;
            // the comparison ignores case, so "ENG" matches "eng".
            int selectedLanguage = 0;
            for(int i = 0; i < mIso3Languages.size(); ++ i) {
                if (mIso3Languages.get(i).equalsIgnoreCase(mPreferredLanguage)) {
                    selectedLanguage = i;
                    break;
                }
            }

            // With no preferred language, the default entry's ISO3 code becomes the preferred one
            // so TTS locales can be built from it.
            if (TextUtils.isEmpty(mPreferredLanguage) && mIso3Languages.size() > selectedLanguage) {
                mPreferredLanguage = mIso3Languages.get(selectedLanguage);
            }
            if (mIso3Languages.size() == 0 && mPreferredLanguage != null) {
                mIso3Languages.add(mPreferredLanguage);
            }

            // The spinner shows ISO3 codes, while the engine receives the entry at the same index
            // from mLanguages.
            ArrayAdapter<String> adapter = new SpinnerAdapter(this,
                    android.R.layout.simple_spinner_item,
                    mIso3Languages);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLanguage.setAdapter(adapter);

            makeLanguageSpinnerVisible();
            mLanguage.setSelected(false);
            // Selection is set before the listener is attached below, and the engine language is
            // set explicitly on the next line.
            mLanguage.setSelection(selectedLanguage, true);
            iRecognitionEngine.setLanguage(mLanguages.get(selectedLanguage));
            // Selecting a row switches both the recognition language through the base setLanguage
            // and the code used for TTS locales.
            mLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    mPreferredLanguage = mIso3Languages.get(position);
                    setLanguage(mLanguages.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            // Fallback when the engine reports no language lists: the spinner stays without an
            // adapter, so makeLanguageSpinnerVisible keeps it hidden.
            mPreferredLanguage = iRecognitionEngine.getLanguage();
        }
    }

    /**
     * Marks the screen as finished and hands the number to finishPostDelayed with no delay; taps
     * are re-enabled first.
     */
    private void makeCall(String phoneNumber) {
        mIsShouldFinish = true;
        mIsDenyTap = false;
        // Zero delay means the number is passed on immediately rather than after a prompt.
        finishPostDelayed(phoneNumber, 0);
    }

    /**
     * Handles a result intent: its "key_result" string is dialled only when the screen is still in
     * call mode.
     */
    @Override
    protected void processResult(Intent data) {
        String number = null;
        if (data != null) {
            number = data.getStringExtra("key_result");
        }
        // An empty or missing number, or any mode other than CALL, leaves the result unused.
        if (!TextUtils.isEmpty(number) && mVoiceMode == VoiceMode.CALL) {
            call(number);
        }
    }

    @Override
    public void onPanelButtonClicked(int id) {
        // Button 4 is ignored on this screen
        if (id == 4) {
            return;
        }
        super.onPanelButtonClicked(id);
    }

    /**
     * Classifies the recognized text by its leading keyword and starts the call or navigation
     * flow, or speaks a no-match prompt. Replay is made visible at the start so the user can retry
     * whatever the outcome.
     */
    @Override
    protected void onSpeechRecognitionResult(String recognizedResult) {
        // Taps are allowed again because a result has arrived; later steps may deny them again
        // while work is in progress.
        mIsDenyTap = false;
        mReplayButton.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(recognizedResult)) {
            mVoiceMode = VoiceMode.UNDEFINED;
            speak(getString(R.string.stt_no_match) + ". " + getString(R.string.stt_tap_to_repeat), true, null);
        } else {
            // Example: "call to john" strips to "john", which is shown, spoken, and after the
            // prompt ends plus 3000 ms passed to onCallModeEnabled.
            if (recognizedResult.startsWith(CALL_MODE_KEY_WORD)) {
                mVoiceMode = VoiceMode.CALL;
                // clearResult is final because the delayed runnable below captures it.
                final String clearResult = clearContactModeTextMetadata(recognizedResult);

                mSttMessage.setVisibility(View.VISIBLE);
                mSttMessage.setText(R.string.voice_call_mode_header_text);
                mSttDescription.setText(clearResult);

                // Returns early so the trailing replay visibility line is skipped; it was already
                // set at the top of the method.
                speak(getString(R.string.call_to) + " " + clearResult + ". " + getString(R.string.stt_tap_to_repeat), new TtsHelper.OnSpeechEndListener() {
                    @Override
                    public void onSpeechEnd() {
                        executeDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onCallModeEnabled(clearResult);
                            }
                        }, 3000);
                    }
                });
                return;
            } else if (recognizedResult.startsWith(NAVIGATION_MODE_KEY_WORD)) {
                final Location location = getLocation();
                final String clearResult = clearNavigationModeTextMetadata(recognizedResult);

                mSttMessage.setVisibility(View.VISIBLE);
                mSttMessage.setText(R.string.voice_navigation_mode_header_text);
                mSttDescription.setText(clearResult);

                // No location: the prompt mixes the device locale for the fixed phrases with the
                // recognition language for the spoken place, then navigate runs 3000 ms after
                // speech ends. mVoiceMode is not switched to NAVIGATION in this branch.
                if (location == null) {
                    Queue<Idiom> idioms = new LinkedList<>();

                    idioms.add(new Idiom(getDefaultLocale(),
                            String.format(Locale.US, "%s. %s. ",
                                    getString(R.string.voice_missing_location),
                                    getString(R.string.navigate_to))));
                    // The place name is voiced in the recognition language's locale so it is
                    // pronounced as it was spoken.
                    idioms.add(new Idiom(new Locale(getRecognitionLanguage()), clearResult));
                    idioms.add(new Idiom(getDefaultLocale(), getString(R.string.stt_tap_to_repeat)));

                    speak(idioms, new TtsHelper.OnSpeechEndListener() {
                        @Override
                        public void onSpeechEnd() {
                            executeDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    navigate(clearResult);
                                }
                            }, 3000);
                        }
                    });
                    // Replay is hidden because the screen is about to hand off to the navigation
                    // app.
                    mReplayButton.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    // Mode is set before onNavigationModeEnabled so a later repeat of the result
                    // can restore the navigation list.
                    mVoiceMode = VoiceMode.NAVIGATION;
                    onNavigationModeEnabled(clearResult, location);
                }
            } else {
                // Text without a known keyword: the spinner is offered again so the user can
                // switch language before retrying.
                mVoiceMode = VoiceMode.UNDEFINED;
                speak(getString(R.string.stt_no_match) + ". " + getString(R.string.stt_tap_to_repeat), true, null);
                makeLanguageSpinnerVisible();
            }
        }

        mReplayButton.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves spoken call text into a contact or a raw number. Digit-only text is first matched
     * as part of a phone number, then as part of a name; one match is dialled, several are listed,
     * none dials the digits themselves. Other text is matched only by name, and no match speaks a
     * not-found prompt.
     */
    private void onCallModeEnabled(final String phone) {
        // Taps are blocked while matching; each outcome below re-enables them through makeCall,
        // drawViewsInListResult or onContactNotFound.
        mIsDenyTap = true;
        Matcher m = COMPILE_SPACE.matcher(phone);
        // "555 12" becomes "55512"; recognizers may return spoken digits split by spaces.
        String clearPhoneNumber = m.replaceAll(Matcher.quoteReplacement(""));

        // Matches are collected into this list, which is then sized to pick the outcome.
        List<FlattenContact> contacts = new ArrayList<>();
        List<SimpleContact> accountContacts = ContactDataLoader.get().getContacts();
        // Если текст похож на номер телефона
        if (COMPILE_NUMBERS.matcher(clearPhoneNumber).matches()) {
            fillMatchedContactsByNumber(clearPhoneNumber, accountContacts, contacts);
            if (contacts.size() == 0) {
                fillMatchedContactsByName(clearPhoneNumber, accountContacts, contacts);
            }
            // Exactly one match dials that contact's phone rather than the spoken digits.
            if (contacts.size() == 1) {
                makeCall(contacts.get(0).mPhone);
            } else if (contacts.size() > 1) {
                showChooseContact(contacts, phone);
            } else {
                // No contact contains the digits, so the spoken number is dialled as is.
                makeCall(clearPhoneNumber);
            }
        } else {
            // Empty text skips the name search, so it always ends in onContactNotFound.
            if (!TextUtils.isEmpty(phone)) {
                fillMatchedContactsByName(phone, accountContacts, contacts);
            }

            if (contacts.size() == 1) {
                makeCall(contacts.get(0).mPhone);
            } else if (contacts.size() > 1) {
                showChooseContact(contacts, phone);
            } else {
                // Reached both for empty text and for a name that matches no contact with a phone.
                onContactNotFound();
            }
        }
    }

    /**
     * Re-enables taps and speaks the not-found prompt so the user can repeat the command.
     */
    private void onContactNotFound() {
        mIsDenyTap = false;
        String text = getString(R.string.no_contact_found) + ". " + getString(R.string.stt_tap_to_repeat);
        speak(text, null);
    }

    /**
     * Adds each contact that has a phone containing text as a substring, once per contact, using
     * the first phone that matches. Scanning stops after the entry that brings the list to
     * CONTACT_RESULT_COUNT.
     */
    private static void fillMatchedContactsByNumber(String text, List<SimpleContact> srcContacts, List<FlattenContact> dstMatchedContacts) {
        for (SimpleContact srcContact : srcContacts) {
            for (String phone : srcContact.mPhones) {
                if (phone.contains(text)) {
                    dstMatchedContacts.add(createContact(srcContact, phone));
                    // Only the first matching phone of a contact is taken, so a contact appears at
                    // most once here.
                    break;
                }
            }
            // Checked after each contact; with one entry per contact the list never exceeds the
            // limit.
            if (dstMatchedContacts.size() >= CONTACT_RESULT_COUNT) {
                break;
            }
        }
    }

    /**
     * Case-insensitive substring match on the contact name using the default locale; each
     * non-empty phone of a matching contact becomes its own entry.
     */
    private static void fillMatchedContactsByName(String text, List<SimpleContact> srcContacts, List<FlattenContact> dstMatchedContacts) {
        String lowText = text.toLowerCase();
        for (SimpleContact srcContact : srcContacts) {
            // Contacts with no name or no phones are skipped.
            if (srcContact.mName != null && srcContact.mName.toLowerCase().contains(lowText) && srcContact.mPhones.size() != 0) {
                for (String phone : srcContact.mPhones) {
                    if (TextUtils.isEmpty(phone)) {
                        continue;
                    }
                    dstMatchedContacts.add(createContact(srcContact, phone));
                }
            }
            // Checked only after a whole contact, so 4 collected entries plus a matching contact
            // with 3 phones yields 7 entries.
            if (dstMatchedContacts.size() >= CONTACT_RESULT_COUNT) {
                break;
            }
        }
    }

    /**
     * Produces one list row for one contact phone, carrying over id, name and photo.
     */
    private static FlattenContact createContact(BaseContact srcContact, String phone) {
        FlattenContact flattenContact = new FlattenContact();
        flattenContact.mId = srcContact.mId;
        flattenContact.mName = srcContact.mName;
        flattenContact.mPhoto = srcContact.mPhoto;
        flattenContact.mPhone = phone;
        return flattenContact;
    }

    /**
     * Speaks the target place and, 3000 ms after speech ends, either navigates directly or runs a
     * places search. A single idiom is used when the device language equals the recognition
     * language; otherwise the place is voiced in its own locale between two device-locale phrases.
     */
    private void onNavigationModeEnabled(final String place, final Location location) {
        Queue<Idiom> idioms = new LinkedList<>();

        // getRecognitionLanguage holds an ISO3 code here, so it is compared with the device
        // locale's ISO3 language.
        if (getDefaultLocale().getISO3Language().equalsIgnoreCase(getRecognitionLanguage())) {
            idioms.add(new Idiom(getDefaultLocale(),
                    String.format(Locale.US, "%s: %s. %s",
                    getString(R.string.navigate_to), place, getString(R.string.stt_tap_to_repeat))));
        } else {
            // Three idioms let the TTS switch locale only for the place name.
            idioms.add(new Idiom(getDefaultLocale(), getString(R.string.navigate_to)));
            idioms.add(new Idiom(new Locale(getRecognitionLanguage()), place));
            idioms.add(new Idiom(getDefaultLocale(), getString(R.string.stt_tap_to_repeat)));
        }

        // Set before speaking so shouldFinish already reports true while the prompt plays.
        mIsShouldFinish = true;
        mIsDenyTap = false;
        speak(idioms, new TtsHelper.OnSpeechEndListener() {
            @Override
            public void onSpeechEnd() {
                executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Phrases listed in this resource bypass the places search and go straight
                        // to the navigation app; the match is the whole text, ignoring case.
                        String[] navigationKeywords = getResources().getStringArray(R.array.navigation_pass_through_keywords);
                        for (String navigationKeyword : navigationKeywords) {
                            if (navigationKeyword.equalsIgnoreCase(place)) {
                                navigate(place);
                                return;
                            }
                        }
                        // Any other text is searched near the stored location and shown as a list.
                        showNavigateResults(place, location);
                    }
                }, 3000);
            }
        });
    }

    /**
     * Called by the places client on failure: shows the error text if there is one, then switches
     * to the no-match view and prompt.
     */
    public void onErrorLoadPlaces(String error) {
        if (error != null) {
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
        }
        mIsDenyTap = false;
        drawViewsByState(VoiceView.VOICE_VIEW_STATE.RESULT_NO_MATCH);
        speak(getString(R.string.no_place_found) + ". " + getString(R.string.stt_tap_to_repeat), true, null);
    }

    /**
     * Starts a direct call to "tel:" plus the number; a SecurityException from startActivity
     * leaves the screen unchanged.
     */
    private void call(String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
            return;
        } catch (SecurityException e) {

        }
    }

    /**
     * Replaces the navigation list with new places, gives the adapter the current location, and
     * shows the navigation result views.
     */
    private void drawPlaces(List<Place> places, String text) {
        mNavigationAdapter.setPlaces(places);
        mNavigationAdapter.setLocation(getLocation());
        restoreNavigationModeResultData(text);
        mNavigationAdapter.notifyDataSetChanged();
    }

    /**
     * Both adapters live for the activity so changeUIByState can restore their contents when the
     * same result is shown again.
     */
    final SelectContactsAdapter mContactsAdapter = new SelectContactsAdapter();
    final NavigationPlacesAdapter mNavigationAdapter = new NavigationPlacesAdapter();

    /**
     * Speaks the select prompt and shows the matched contacts, with the spoken text as header and
     * highlight.
     */
    private void showChooseContact(List<FlattenContact> contacts, String text) {
        speak(getString(R.string.select_contact), null);
        mContactsAdapter.setContacts(contacts);
        restoreLoadedContactsState(text);
    }

    /**
     * Shows the contact list, with text highlighted in rows and used as the header. Tapping a row
     * speaks "call to" with its name and, when speech ends, hands its phone to finishPostDelayed.
     */
    private void restoreLoadedContactsState(String text) {
        mContactsAdapter.setHighLightText(text);
        mResultListRecyclerView.setAdapter(mContactsAdapter);
        drawViewsInListResult();

        mIconImageView.setImageResource(R.drawable.phone_icon);
        // "john" is shown as "John"; an empty text is shown as is.
        String resultText = text.isEmpty() ? text : text.substring(0,1).toUpperCase() + text.substring(1);
        mTopTypeResultTextView.setText(resultText);

        // The listener reads rows from mContactsAdapter, so it fits only while that adapter is
        // attached.
        RecyclerViewItemClickSupport.addTo(mResultListRecyclerView).setOnItemClickListener(new RecyclerViewItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                final FlattenContact contact = mContactsAdapter.getItem(position);

                if (contact == null) {
                    return;
                }

                // Contacts without a name are announced by their number.
                String name = TextUtils.isEmpty(contact.mName) ? contact.mPhone : contact.mName;

                String text = getString(R.string.call_to) + " " + name;
                speak(text, new TtsHelper.OnSpeechEndListener() {
                    @Override
                    public void onSpeechEnd() {
                        // The number is passed on only after the announcement finishes speaking.
                        finishPostDelayed(contact.mPhone, 0);
                    }
                });
            }
        });
        // The screen counts as finished once a list to pick from is shown.
        mIsShouldFinish = true;
    }

    /**
     * Starts an asynchronous places search for text near location; results go to onResult and
     * failures to onErrorLoadPlaces.
     */
    private void showNavigateResults(String text, Location location) {
        // Taps stay blocked until onResult, onErrorLoadPlaces or drawViewsInListResult allows them
        // again.
        mIsDenyTap = true;
        // The callback is set before every search; the text it receives is the one the client
        // reports back with the result.
        mAsyncClient.setCallback(new PlacesHttpAsyncClient.IResultsCallback() {
            @Override
            public void onEnd(String text, List<Place> list) {
                onResult(list, text);
            }

            @Override
            public void onError(String text, String error) {
                onErrorLoadPlaces(error);
            }
        });
        // Must come after setCallback so the result is delivered to the callback set just above.
        mAsyncClient.search(text, location);
    }

    /**
     * Shows the navigation list with a map pin and the place text as header; tapping a row
     * navigates to that place's formatted address.
     */
    private void restoreNavigationModeResultData(String text) {
        // The adapter is only set when a different one is attached, so re-showing the same list
        // keeps its scroll state.
        if (mResultListRecyclerView.getAdapter() == null || mResultListRecyclerView.getAdapter() != mNavigationAdapter) {
            mResultListRecyclerView.setAdapter(mNavigationAdapter);
        }
        drawViewsInListResult();
        mIconImageView.setImageResource(R.drawable.map_pin);
        // Same capitalisation rule as the contact header; an empty text is shown as is.
        String resultText = text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
        mTopTypeResultTextView.setText(resultText);

        // Rows with no place at the tapped position are ignored.
        RecyclerViewItemClickSupport.addTo(mResultListRecyclerView).setOnItemClickListener(new RecyclerViewItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                Place place = mNavigationAdapter.getItem(position);
                if (place != null) {
                    navigate(place.getFormattedAdress());
                }
            }
        });
    }

    /**
     * Opens a navigation app for placeText and closes this screen; if no app can take the intent,
     * or starting it is not permitted, a toast is shown and the screen stays open.
     */
    private void navigate(String placeText) {
        Intent intent = NavigationUtil.getNavigateIntentByPlace(this, placeText, getPackage());
        try {
            // finish is only reached when startActivity did not throw.
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Spinner adapter that shows language codes in capitals in both the closed spinner and its
     * drop-down, e.g. "eng" appears as "ENG".
     */
    private static class SpinnerAdapter extends ArrayAdapter<String> {

        public SpinnerAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        public SpinnerAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        /**
         * Applies only when the inflated row is a TextView, which the simple spinner layouts used
         * here provide.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);

            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setAllCaps(true);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setAllCaps(true);
            }

            return view;
        }
    }



    /**
     * Places-search result handler: draws the list only if the activity is still alive and still
     * showing a result. An empty or null list gives the no-match view and prompt.
     */
    private void onResult(List<Place> places, String text) {
        // Guards against a result arriving after the activity is closing or gone.
        if (ActivityUtils.isAliveActivity(this)) {
            // If the user already moved to another state, for example a new recording, the late
            // results are not drawn.
            if (mViewState == VoiceView.VOICE_VIEW_STATE.RESULT) {
                if (places != null && places.size() > 0) {
                    drawPlaces(places, text);
                } else {
                    mIsDenyTap = false;
                    drawViewsByState(VoiceView.VOICE_VIEW_STATE.RESULT_NO_MATCH);
                    speak(getString(R.string.stt_no_match) + ". " + getString(R.string.stt_tap_to_repeat), true, null);
                }
            } else {
                // Results are dropped, but taps are re-enabled since showNavigateResults had
                // blocked them.
                mIsDenyTap = false;
            }
        }
    }

    private void addPlaces(boolean isUiSelected, List<Place> places, String text) {
        mNavigationAdapter.addPlaces(places);
        mNavigationAdapter.setLocation(getLocation());
        if (isUiSelected) {
            restoreNavigationModeResultData(text);
        }
        mNavigationAdapter.notifyDataSetChanged();
    }

    /**
     * A RESULT arriving while already in RESULT with text restores the cached contact or place
     * list for the current mode. If that list is empty, the text is processed again as a new
     * result. Any other change is stored in mViewState and drawn.
     */
    @Override
    protected void changeUIByState(VoiceView.VOICE_VIEW_STATE state, String resultText) {
        // The first RESULT goes through the else branch, which sets mViewState; only a repeat
        // reaches this block.
        if (state == VoiceView.VOICE_VIEW_STATE.RESULT && mViewState == VoiceView.VOICE_VIEW_STATE.RESULT && resultText != null) {
            switch (mVoiceMode) {
                case CALL:
                    if (mContactsAdapter.getItemCount() > 0) {
                        ViewUtils.setVisibility(mLanguage, View.INVISIBLE);
                        String clearText = clearContactModeTextMetadata(resultText);
                        restoreLoadedContactsState(clearText);
                        return;
                    }
                    break;
                case NAVIGATION:
                    if (mNavigationAdapter.getItemCount() > 0) {
                        ViewUtils.setVisibility(mLanguage, View.INVISIBLE);
                        String clearText = clearNavigationModeTextMetadata(resultText);
                        restoreNavigationModeResultData(clearText);
                        return;
                    }
                    break;
            }
            // Reached for UNDEFINED mode or an empty cached list; the result text is classified
            // again from scratch.
            onSpeechRecognitionResult(resultText);
        } else {
            // mViewState must be updated before drawing because checkScroll and onResult read it.
            mViewState = state;
            drawViewsByState(state);
        }
    }

    /**
     * Returns mPreferredLanguage; it may be null before the engine reports its languages.
     */
    public String getRecognitionLanguage() {
        return mPreferredLanguage;
    }

    /**
     * Strips a leading "navigate" and then a leading "to", trimming each time: "navigate to
     * airport" becomes "airport". Text without the keyword is returned unchanged.
     */
    private String clearNavigationModeTextMetadata(String text) {
        if (text.startsWith(NAVIGATION_MODE_KEY_WORD)) {
            text = text.substring(NAVIGATION_MODE_KEY_WORD.length());
            text = text.trim();
            if (text.startsWith(TO_KEY_WORD)) {
                text = text.substring(TO_KEY_WORD.length());
                text = text.trim();
            }
        }
        return text;
    }

    /**
     * Same stripping for "call": "call to john" becomes "john" and "call 55512" becomes "55512".
     */
    private String clearContactModeTextMetadata(String text) {
        if (text.startsWith(CALL_MODE_KEY_WORD)) {
            text = text.substring(CALL_MODE_KEY_WORD.length());
            text = text.trim();
            if (text.startsWith(TO_KEY_WORD)) {
                text = text.substring(TO_KEY_WORD.length());
                text = text.trim();
            }
        }
        return text;
    }

    /**
     * Returns the cached location, or tries the last known and then the last possible location. A
     * null result is not cached, so later calls try again.
     */
    private Location getLocation() {
        if (mLocation == null) {
            mLocation = LocationService.getLastKnownLocation(getApplicationContext());
            if (mLocation == null) {
                mLocation = LocationService.getLastPossibleLocation(getApplicationContext());
            }
        }
        return mLocation;
    }

    /**
     * The spinner is shown only when it has an adapter with at least one language.
     */
    private void makeLanguageSpinnerVisible() {
        if (mLanguage.getAdapter() != null && mLanguage.getAdapter().getCount() > 0) {
            ViewUtils.setVisibility(mLanguage, View.VISIBLE);
        } else {
            ViewUtils.setVisibility(mLanguage, View.INVISIBLE);
        }
    }

    /**
     * Sets view visibility and tap permission for each recognition state; results are hidden here
     * and re-shown by drawViewsInListResult.
     */
    private void drawViewsByState(VoiceView.VOICE_VIEW_STATE state) {
        switch (state) {
            // Idle: taps allowed, description and microphone shown, mode reset so a later result
            // starts fresh.
            case INITIALIZATION:
                mIsDenyTap = false;
                mSttMessage.setVisibility(View.GONE);
                makeLanguageSpinnerVisible();
                mSttDescription.setVisibility(View.VISIBLE);
                mSttDescription.setText(R.string.navigate_call_description);
                mReplayButton.setVisibility(View.INVISIBLE);

                hideResultDataViews();

                mSttMicrophoneView.setVisibility(View.VISIBLE);
                mVoiceMode = VoiceMode.UNDEFINED;
                break;
            // Listening: taps denied and the spinner hidden so the language cannot change
            // mid-utterance.
            case START_SPEECH:
                mSttMessage.setVisibility(View.GONE);
                mIsDenyTap = true;
                mSttDescription.setVisibility(View.VISIBLE);
                mSttDescription.setText(R.string.navigate_call_description);
                mLanguage.setVisibility(View.INVISIBLE);
                mReplayButton.setVisibility(View.INVISIBLE);

                hideResultDataViews();

                mSttMicrophoneView.setVisibility(View.VISIBLE);
                break;
            // Speech ended and awaiting recognition: taps denied and results hidden; the
            // microphone is left as it was.
            case END_SPEECH:
                mSttMessage.setVisibility(View.GONE);
                mIsDenyTap = true;
                mLanguage.setVisibility(View.INVISIBLE);
                mReplayButton.setVisibility(View.INVISIBLE);

                hideResultDataViews();
                break;
            // Result: replay is shown, and lists are hidden until a result method draws them
            // again.
            case RESULT:
                ViewUtils.setVisibility(mLanguage, View.INVISIBLE);
                ViewUtils.setVisibility(mReplayButton, View.VISIBLE);

                hideResultDataViews();

                break;
            // No match: taps allowed and the microphone shown again so the user can retry.
            case RESULT_NO_MATCH:
                mIsDenyTap = false;

                hideResultDataViews();

                ViewUtils.setVisibility(mReplayButton, View.VISIBLE);
                mSttDescription.setText(getString(R.string.stt_no_match));

                ViewUtils.setVisibility(mSttMessage, View.INVISIBLE);
                ViewUtils.setVisibility(mSttDescription, View.VISIBLE);
                ViewUtils.setVisibility(mSttMicrophoneView, View.VISIBLE);
                break;
        }
    }

    /**
     * Hides the list, fast scroller, icon and header; ViewUtils is used so a missing fast scroller
     * is handled.
     */
    private void hideResultDataViews() {
        ViewUtils.setVisibility(mResultListRecyclerView, View.INVISIBLE);
        ViewUtils.setVisibility(mFastScroller, View.INVISIBLE);
        ViewUtils.setVisibility(mIconImageView, View.INVISIBLE);
        ViewUtils.setVisibility(mTopTypeResultTextView, View.INVISIBLE);
    }

    /**
     * Shows the list, icon and header, hides the prompt views, and allows taps. The data observer
     * keeps the fast scroller in sync with list changes.
     */
    private void drawViewsInListResult() {
        ViewUtils.setVisibility(mResultListRecyclerView, View.VISIBLE);
        ViewUtils.setVisibility(mIconImageView, View.VISIBLE);
        ViewUtils.setVisibility(mTopTypeResultTextView, View.VISIBLE);
        if (mResultListRecyclerView != null) {
            if (mResultListRecyclerView.getAdapter() != null) {
                // Registering an observer that is already registered throws IllegalStateException,
                // which is expected here because this runs each time a list is re-shown.
                try {
                    mResultListRecyclerView.getAdapter().registerAdapterDataObserver(mObserver);
                } catch (IllegalStateException e) {

                }
            } else {
                ViewUtils.setVisibility(mFastScroller, View.INVISIBLE);
            }
        } else {
            ViewUtils.setVisibility(mFastScroller, View.INVISIBLE);
        }
        // Run after the list is made visible, since checkScroll hides the scroller for a hidden
        // list.
        checkScroll();

        ViewUtils.setVisibility(mSttMessage, View.INVISIBLE);
        ViewUtils.setVisibility(mSttDescription, View.INVISIBLE);
        ViewUtils.setVisibility(mSttMicrophoneView, View.INVISIBLE);
        mIsDenyTap = false;
    }

    /**
     * Shows the fast scroller only when the visible list can scroll.
     */
    private void checkScroll() {
        // A hidden or missing list never shows a scroller.
        if (mResultListRecyclerView == null || mResultListRecyclerView.getVisibility() != View.VISIBLE) {
            ViewUtils.setVisibility(mFastScroller, View.INVISIBLE);
            return;
        }

        // Posted so the check runs after the list has laid out its rows; before layout
        // canScrollVertically reflects stale contents.
        mResultListRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Shown when in RESULT and the list can scroll up, or whenever it can scroll down;
                // && binds tighter than ||.
                if (mViewState == VoiceView.VOICE_VIEW_STATE.RESULT && mResultListRecyclerView.canScrollVertically(-1)
                        || mResultListRecyclerView.canScrollVertically(1)) {
                    ViewUtils.setVisibility(mFastScroller, View.VISIBLE);
                } else {
                    ViewUtils.setVisibility(mFastScroller, View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Every kind of adapter change re-evaluates the scroller, since inserts, removals and moves
     * can all change whether the list scrolls.
     */
    private RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkScroll();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            checkScroll();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkScroll();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            checkScroll();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkScroll();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            checkScroll();
        }
    };

    /**
     * Which action the last classified result chose; UNDEFINED when no keyword matched or the
     * screen was reset.
     */
    private enum VoiceMode {
        CALL, NAVIGATION, UNDEFINED
    }

    /**
     * The places client is released after the base teardown so no search callback survives the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAsyncClient.release();
    }
}
