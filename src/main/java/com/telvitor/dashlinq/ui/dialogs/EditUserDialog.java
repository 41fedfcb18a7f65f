/*
 * Dialog-styled Activity for entering a user name or a PIN; callers start it with getStartIntent
 * and read back its result. The action extra selects the mode. For create and edit, the entered
 * name must not match any entry in the validate list, ignoring case. For validate PIN, the entry
 * must match the first list element, ignoring case. For enter PIN, only a non-blank value is
 * required. All views and listeners are wired in refreshTheme. On success the activity finishes
 * with RESULT_OK and an intent carrying the entered text and the action; otherwise it finishes
 * with RESULT_CANCELED.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telvitor.dashlinq.R;
import com.telvitor.input.FocusHelper;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;

public class EditUserDialog extends BaseDialogActivity {

    public static final String EXTRA_ACTION = "extra_action";
    /**
     * The meaning of this list depends on the action: names already in use for create and edit, or
     * the expected PIN at index 0 for validate PIN.
     */
    public static final String EXTRA_VALIDATE = "extra_all_users";
    public static final String EXTRA_TEXT = "extra_current_user";
    /**
     * Applied as an InputFilter.LengthFilter, so typing stops at 20 characters.
     */
    public static final int MAX_LENGTH = 20;
    /**
     * Action codes are compared against the extra read in refreshTheme. Any other value, including
     * the default 0, leaves the title untouched and still runs the OK handler without a validation
     * check.
     */
    public static int ACTION_CREATE_USER = 1;
    public static int ACTION_EDIT_USER = 2;
    public static int ACTION_ENTER_PIN = 3;
    public static int ACTION_VALIDATE_PIN = 4;
    public static final int REQUEST_CODE = 1005;
    private int mAction;
    private String mText;
    private ArrayList<String> mValidate;
    private TextInputLayout mTextInputLayout;
    private TextInputEditText mEditText;
    private TextView mTitle;
    private Button mOk;
    private Button mCancel;

    /**
     * Bundles the action, the starting text (which may be null) and the validate list into one
     * explicit intent for this activity.
     */
    public static Intent getStartIntent(Context context, int action, String userText, ArrayList<String> validate) {
        Intent intent = new Intent(context, EditUserDialog.class);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_TEXT, userText);
        intent.putStringArrayListExtra(EXTRA_VALIDATE, validate);
        return intent;
    }

    @Override
    public int getContentView() {
        return R.layout.activity_edit_user_layout;
    }

    @Override
    public void refreshDataIntoView() {

    }

    @Override
    public void refreshTheme() {
        Intent intent = getIntent();
        // Without a launch intent no views are bound and no listeners are set.
        if (intent == null) return;
        mAction = intent.getIntExtra(EXTRA_ACTION, 0);
        mText = intent.getStringExtra(EXTRA_TEXT);
        mValidate = intent.getStringArrayListExtra(EXTRA_VALIDATE);
        mTextInputLayout = findViewById(R.id.text_input_layout);
        mEditText = findViewById(R.id.text);
        mTitle = findViewById(R.id.title);
        mOk = findViewById(R.id.ok);
        mCancel = findViewById(R.id.cancel);
        if (mAction == ACTION_CREATE_USER) {
            mTitle.setText(R.string.create_user);
        } else if (mAction == ACTION_EDIT_USER) {
            mTitle.setText(R.string.edit_user);
        } else if (mAction == ACTION_ENTER_PIN || mAction == ACTION_VALIDATE_PIN) {
            mTitle.setText(R.string.enter_pin);
            // Both PIN modes switch the field to numeric password input, so digits are masked.
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        // With no starting text, OK starts disabled until the watcher sees non-blank input.
        if (TextUtils.isEmpty(mText)) {
            mOk.setEnabled(false);
        }
        FocusHelper.makeFocusable(mOk);
        FocusHelper.makeFocusable(mCancel);
        mEditText.setText(mText);
        // Places the cursor after the prefilled text.
        mEditText.setSelection(mEditText.getEditableText().length());
        // Replaces any filters the field had with the single length limit.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears an earlier duplicate or wrong-PIN error. Whitespace-only text
                // counts as empty, so "   " keeps OK disabled.
                mTextInputLayout.setError(null);
                Editable text = mEditText.getText();
                String userName = text == null ? "" : text.toString();
                if (userName.trim().length() == 0) {
                    mOk.setEnabled(false);
                } else {
                    mOk.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable text = mEditText.getText();
                if (text != null) {
                    String userName = text.toString();
                    // Text equal to the starting value, ignoring case, is treated as no change.
                    // For example, "Anna" edited to "anna" finishes with RESULT_CANCELED and skips
                    // all validation.
                    if (userName.equalsIgnoreCase(mText)) {
                        setResult(RESULT_CANCELED);
                    } else {
                        if (mAction == ACTION_CREATE_USER || mAction == ACTION_EDIT_USER) {
                            // On a duplicate name the error is shown and the method returns before
                            // finish, so the dialog stays open for another try.
                            for (String user : mValidate) {
                                if (user.equalsIgnoreCase(userName)) {
                                    mTextInputLayout.setError(getString(R.string.user_already_exists));
                                    return;
                                }
                            }
                        } else if (mAction == ACTION_VALIDATE_PIN && !mValidate.isEmpty() && !mValidate.get(0).equalsIgnoreCase(userName)) {
                            mTextInputLayout.setError(getString(R.string.wrong_ping));
                            return;
                        }
                        // The result intent reuses EXTRA_TEXT and EXTRA_ACTION as keys, so the
                        // caller reads the text and the mode back under the same names it sent.
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_TEXT, userName);
                        intent.putExtra(EXTRA_ACTION, mAction);
                        setResult(RESULT_OK, intent);
                    }
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Focus is forced onto the text field only in FocusHelper's focus mode, and only when none
        // of the three controls already holds focus. This avoids stealing focus from a button.
        if (!isFinishing() && FocusHelper.isFocusActive() && !mEditText.isFocused() && !mOk.isFocused() && !mCancel.isFocused()) {
            ViewUtils.forceRequestFocus(mEditText);
        }
    }

}
