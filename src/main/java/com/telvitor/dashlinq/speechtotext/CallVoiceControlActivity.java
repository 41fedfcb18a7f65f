/*
 * Asks by voice whom to call and turns the recognized phrase into a phone call.
 * onSpeechRecognitionResult hands the text to tryToCall, which either dials a spoken number or
 * searches the contact cache kept by ContactDataLoader. One match with one number is called, one
 * match with several numbers opens a number dialog, and several matches fill ContactAdapter in a
 * list that replaces the voice view. Each choice is announced by speech before finishPostDelayed
 * is given the number. processResult places an ACTION_CALL for the number found under "key_result"
 * in the Intent it receives.
 */
package com.telvitor.dashlinq.speechtotext;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.utils.Logger;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallVoiceControlActivity extends VoiceControlActivity {
    /**
     * Cap on matches collected by tryToCall, so the choice list holds at most three contacts.
     */
    public static final int CONTACT_RESULT_COUNT = 3;
    /**
     * Used with matches(), so the whole string must be digits: "5550199" passes, "+15550199" fails
     * on the plus sign.
     */
    private static final Pattern COMPILE_NUMBERS = Pattern.compile("[0-9]+");
    private static final Pattern COMPILE_SPACE = Pattern.compile(" ", Pattern.LITERAL);
    private final ContactAdapter mContactAdapter = new ContactAdapter();
    private RecyclerView mRecyclerView;
    /**
     * Contacts in the list always have at least one number, because tryToCall skips those without;
     * a single number is finished with no delay once the announcement ends.
     */
    private RecyclerViewItemClickSupport.OnItemClickListener mOnClickListener = new RecyclerViewItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(final RecyclerView recyclerView, final int position, final View v) {
            ContactAdapter adapter = (ContactAdapter) recyclerView.getAdapter();
            if (adapter == null) return;
            final SimpleContact contact = adapter.getItem(position);
            if (contact.mPhones.size() > 1) {
                showChoosePhoneDialog(contact);
            } else {
                String text = getString(R.string.call_to);
                speak(text, new TtsHelper.OnSpeechEndListener() {
                    @Override
                    public void onSpeechEnd() {
                        finishPostDelayed(contact.mPhones.get(0), 0);
                    }
                });
            }
        }
    };

    /**
     * ACTION_CALL needs CALL_PHONE; a SecurityException is only logged, so no call is placed and
     * nothing is shown to the user.
     */
    private void call(String number) {
        try {
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.parse("tel:" + number));

            startActivity(i);
        } catch (final SecurityException e) {
            Logger.e(e.getMessage(), e);
        }
    }

    /**
     * The spoken number is announced, and the finish waits TIMEOUT_RESULT_DELAYED after speech
     * ends, unlike the tap paths, which pass 0.
     */
    private void makeCall(final String phone) {
        String text = getString(R.string.call_to) + phone + ". " + getString(R.string.stt_tap_to_repeat);
        speak(text, new TtsHelper.OnSpeechEndListener() {
            @Override
            public void onSpeechEnd() {
                finishPostDelayed(phone, TIMEOUT_RESULT_DELAYED);
            }
        });
    }

    /**
     * The finish is scheduled at once rather than after speech ends, and carries a null number.
     */
    private void onContactNotFound() {
        String text = getString(R.string.no_contact_found) + ". " + getString(R.string.stt_tap_to_repeat);
        speak(text, null);
        finishPostDelayed(null, TIMEOUT_NO_RESULT_DELAYED);
    }

    /**
     * Loading runs on a background thread, so a search made right after this may still see an
     * empty or older cache.
     */
    private void readContacts() {
        ContactDataLoader contactDataLoader = ContactDataLoader.get();
        contactDataLoader.requestPrepareContacts(getApplicationContext());
    }

    private void readContactsWrapper() {
        if (PermissionsUtils.isAvailableReadContacts(this)) {
            readContacts();
        }
    }

    /**
     * The click listener is attached every time the list is shown.
     */
    private void setVisibleRecyclerView() {
        mVoiceView.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewUtils.showView(mRecyclerView);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        RecyclerViewItemClickSupport clickSupport = RecyclerViewItemClickSupport.addTo(mRecyclerView);
        clickSupport.setOnItemClickListener(mOnClickListener);
    }

    /**
     * The adapter contents are replaced, so the list shows only the latest search.
     */
    private void showChooseContact(List<SimpleContact> contacts) {
        String text = getString(R.string.select_contact);
        speak(text, null);
        mContactAdapter.setData(contacts);
        setVisibleRecyclerView();
    }

    /**
     * Picking a row announces the number and finishes with it; cancelling by back or outside touch
     * only stops speech and leaves the screen open.
     */
    private void showChoosePhoneDialog(final SimpleContact contact) {
        String text = getString(R.string.select_number);
        speak(text, null);
        final List<String> phones = contact.mPhones;
        ArrayAdapter adapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_item, android.R.id.text1, phones);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.select_number);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String phone = phones.get(which);
                String text = getString(R.string.call_to) + phone;
                speak(text, new TtsHelper.OnSpeechEndListener() {
                    @Override
                    public void onSpeechEnd() {
                        finishPostDelayed(phone, 0);
                    }
                });
            }
        });
        // The cancel settings apply to the shown dialog, so they must follow show().
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                stopSpeaking();
            }
        });
    }

    /**
     * Spaces are stripped first, so "555 0199" becomes "5550199" and is dialled as a number;
     * anything else is treated as a name.
     */
    private void tryToCall(String name) {
        Matcher m = COMPILE_SPACE.matcher(name);
        String number = m.replaceAll(Matcher.quoteReplacement(""));
        Matcher matchedPhone = COMPILE_NUMBERS.matcher(number);
        if (matchedPhone.matches()) {
            makeCall(number);
        } else {
            List<SimpleContact> contactList = new ArrayList<>();
            List<SimpleContact> contacts = ContactDataLoader.get().getContacts();
            // An empty phrase skips the search and ends in onContactNotFound.
            if (!TextUtils.isEmpty(name)) {
                // The match is a case-insensitive substring: "ann" matches "Joanna" and "Annie".
                // Contacts with no name or no numbers are skipped, and the scan stops at the third
                // match.
                for (SimpleContact contact : contacts) {
                    String simpleName = contact.mName;
                    if (simpleName != null && simpleName.toLowerCase().contains(name.toLowerCase()) && contact.mPhones.size() != 0) {
                        contactList.add(contact);
                        if (contactList.size() == CONTACT_RESULT_COUNT) {
                            break;
                        }
                    }
                }
            }

            if (contactList.size() == 1) {
                SimpleContact contact = contactList.get(0);
                if (contact.mPhones.size() > 0) {
                    // A contact with exactly one number is called straight away; more numbers need
                    // the dialog.
                    if (contact.mPhones.size() == 1) {
                        String phone = contact.mPhones.get(0);
                        makeCall(phone);
                    } else {
                        showChoosePhoneDialog(contact);
                    }
                } else {
                    onContactNotFound();
                }
            } else if (contactList.size() > 1) {
                showChooseContact(contactList);
            } else {
                onContactNotFound();
            }
        }
    }

    /**
     * Returns true only when contacts, call and audio permissions are all granted; otherwise it
     * requests all four, including GET_ACCOUNTS, and returns false.
     */
    @Override
    protected boolean checkPermissions() {
        if (PermissionsUtils.isAvailableReadContacts(this) && PermissionsUtils.isAvailableCallPhone(this) && PermissionsUtils.isAvailableRecordAudio(this)) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO,
        }, 1280);
        return false;
    }

    /**
     * Non-empty text is returned unchanged; empty text becomes "Not Found".
     */
    @Override
    String getResultText(String result) {
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        return result + "Not Found";
    }

    @Override
    protected void initializeUI() {
        super.initializeUI();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The list setup is skipped when the layout has no recycler_view.
        if (null != mRecyclerView) {
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            mRecyclerView.setAdapter(mContactAdapter);
        }
        // If the adapter already holds contacts, the list is shown instead of the voice view.
        if (mContactAdapter.getItemCount() > 0) {
            setVisibleRecyclerView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readContactsWrapper();
        // Audio focus is requested only in the VLine configuration.
        if (Config.isVLine()) {
            requestAudioFocus();
        }
    }

    @Override
    protected void onRequestPermissionsResult(Map<String, Integer> grantResults) {
        super.onRequestPermissionsResult(grantResults);
        // Contacts are loaded once READ_CONTACTS is granted, since onCreate skipped them without
        // it.
        if (grantResults.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            readContacts();
        }
    }

    @Override
    protected void onSpeechRecognitionResult(String result) {
        tryToCall(result);
    }

    /**
     * Without an Intent or with an empty "key_result", nothing is dialled.
     */
    @Override
    protected void processResult(Intent data) {
        String phone = null;
        if (data != null) {
            phone = data.getStringExtra("key_result");
        }
        if (!TextUtils.isEmpty(phone)) {
            call(phone);
        }
    }

    /**
     * A tap inside the visible list returns true without consulting the base class; any other tap
     * is passed to super.processTap.
     */
    @Override
    protected boolean processTap(MotionEvent me) {
        return (mRecyclerView.getVisibility() == View.VISIBLE && Utils.isPointInView(mRecyclerView, me)) || super.processTap(me);
    }

    @Override
    protected void setVisibleVoiceView() {
        super.setVisibleVoiceView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewUtils.hideView(mRecyclerView);
        } else {
            mRecyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * While a contact list is on screen, the question prompt is skipped so the user chooses from
     * the list.
     */
    @Override
    protected void startSpeechRecognition() {
        if (mContactAdapter.getItemCount() > 0) {
            return;
        }
        String startCallText = getString(R.string.call_question);
        speak(startCallText, true, getDefaultSpeechEndListener());
    }

    /**
     * Holds the contacts shown for choosing; setData replaces the whole list and redraws it.
     */
    static final class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {
        private final List<SimpleContact> mContacts = new ArrayList<>();

        private ContactAdapter() {
        }

        public SimpleContact getItem(int index) {
            return mContacts.get(index);
        }

        @Override
        public int getItemCount() {
            return mContacts.size();
        }

        public void setData(List<SimpleContact> contacts) {
            mContacts.clear();
            mContacts.addAll(contacts);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.build(getItem(position));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.voice_control_list_item, parent, false);
            return new ViewHolder(v);
        }

        public static final class ViewHolder extends RecyclerView.ViewHolder {
            private CircleImageView mIconView;
            private TextView mTextView;

            private ViewHolder(View view) {
                super(view);

                mIconView = (CircleImageView) view.findViewById(R.id.image);
                mTextView = (TextView) view.findViewById(R.id.text);
            }

            /**
             * Without a photo URI the placeholder is set directly, which also clears an image left
             * on a recycled view.
             */
            public void build(final SimpleContact item) {
                mTextView.setText(item.mName);

                if (!TextUtils.isEmpty(item.mPhoto)) {
                    Uri uri = Uri.parse(item.mPhoto);
                    GlideApp.with(mIconView)
                            .load(uri)
                            .placeholder(R.drawable.ic_no_cover)
                            .into(mIconView);
                } else {
                    mIconView.setImageResource(R.drawable.ic_no_cover);
                }
            }
        }
    }
}
