/*
 * Shows a full-screen Pandora login form and hands the credentials to a shared
 * PandoraLoginController, which it takes from PluginUtils.controllersHolder(). The controller
 * reports progress back through the LoginCallback methods below: onLoading disables the form, the
 * two onError overloads re-enable it and show a message under the login field, and onSuccess
 * returns the user id with RESULT_OK. onStart attaches this activity to the controller and onStop
 * detaches it. Closing, going back and succeeding all finish the activity and then call reset() on
 * the controller.
 */
package com.telvitor.plugin.pandora.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.BaseActivity;
import com.telvitor.dashlinq.utils.login.LoginCallback;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.utils.PluginUtils;

public class PandoraLoginActivity extends BaseActivity
        implements LoginCallback {

    private EditText mEtLogin, mEtPassword;
    private Button mBtnLogin;
    private ProgressBar mProgressBar;
    private View mDividerLogin, mDividerPassword;
    private TextView mTvLoginError, mTvPasswordError;

    /**
     * Set once in onCreate and used unguarded by every lifecycle and callback method below.
     */
    private PandoraLoginController mPandoraLoginController;

    /**
     * Toggled by the show-password icon; false means the password field is masked.
     */
    private boolean mPasswordIsShown = false;

    /**
     * Returns the text unchanged, so setting it on the password field shows the characters in
     * clear; the focus hook does nothing.
     */
    private final TransformationMethod mDoNothingTransformation = new TransformationMethod() {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText,
                                   boolean focused, int direction, Rect previouslyFocusedRect) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is made full screen before the layout is inflated.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pandora_login);

        // If the holder lookup throws MediaDBException the activity finishes before any view is
        // bound; finishing inside onCreate goes straight to onDestroy, so onStart and onStop never
        // reach the unset controller.
        try {
            mPandoraLoginController = PluginUtils.controllersHolder().getPandoraLoginController();
        } catch (MediaDBException e) {
            finish();
            return;
        }

        mEtLogin = (EditText) findViewById(R.id.activity_pandora_login_et_login);
        mEtPassword = (EditText) findViewById(R.id.activity_pandora_login_et_password);
        mBtnLogin = (Button) findViewById(R.id.activity_pandora_login_btn_login);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_pandora_login_l_progress);
        mDividerLogin = findViewById(R.id.activity_pandora_login_divider_login);
        mDividerPassword = findViewById(R.id.activity_pandora_login_divider_password);
        mTvLoginError = (TextView) findViewById(R.id.activity_pandora_login_tv_login_error);
        mTvPasswordError = (TextView) findViewById(R.id.activity_pandora_login_tv_password_error);

        findViewById(R.id.activity_pandora_login_iv_show_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the flag; a new PasswordTransformationMethod masks the text
                // again.
                mPasswordIsShown = !mPasswordIsShown;
                mEtPassword.setTransformationMethod(mPasswordIsShown ?
                        mDoNothingTransformation : new PasswordTransformationMethod());
            }
        });

        findViewById(R.id.activity_pandora_login_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // reset() follows finish(), the same order used in onSuccess and onBackPressed.
                mPandoraLoginController.reset();
            }
        });

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action submits and reports the event as consumed; any other
                // action returns false so the default editor handling still runs.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                }
                if (handled) {
                    login();
                }
                return handled;
            }
        });
    }

    /**
     * Reads the current text of both fields at the moment of submission.
     */
    private void login() {
        validate(mEtLogin.getText(), mEtPassword.getText());
    }

    /**
     * Disabling the fields and button stops a second submission while the controller works;
     * stopLoading undoes exactly these steps.
     */
    private void startLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
        mEtLogin.setEnabled(false);
        mEtPassword.setEnabled(false);
        mBtnLogin.setEnabled(false);
    }

    private void stopLoading() {
        mProgressBar.setVisibility(View.GONE);
        mEtLogin.setEnabled(true);
        mEtPassword.setEnabled(true);
        mBtnLogin.setEnabled(true);
    }

    /**
     * Checks the email first, so only one error shows per attempt: with both fields empty, only
     * the login error appears. The error markers are cleared only when both checks pass, so an
     * earlier error stays visible until a valid attempt.
     */
    private void validate(CharSequence email, CharSequence password) {
        if (TextUtils.isEmpty(email)) {
            mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
            mTvLoginError.setVisibility(View.VISIBLE);
            mTvLoginError.setText(R.string.error_email_is_empty);
        } else if (TextUtils.isEmpty(password)) {
            mDividerPassword.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
            mTvPasswordError.setVisibility(View.VISIBLE);
            mTvPasswordError.setText(R.string.error_password_is_empty);
        } else {
            mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_bg));
            mDividerPassword.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_bg));
            mTvLoginError.setVisibility(View.GONE);
            mTvPasswordError.setVisibility(View.GONE);
            // The progress bar is not shown here; it appears only when the controller calls
            // onLoading.
            mPandoraLoginController.login(email.toString(), password.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passes this activity as the LoginCallback that receives loading, error and success
        // events.
        mPandoraLoginController.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing() tells the controller whether this stop is final or only, for example, a
        // move to the background.
        mPandoraLoginController.onStop(isFinishing());
    }

    @Override
    public void onLoading() {
        startLoading();
    }

    @Override
    public void onError(String message) {
        stopLoading();
        mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
        mTvLoginError.setVisibility(View.VISIBLE);
        mTvLoginError.setText(message);
    }

    @Override
    public void onSuccess(String user) {
        stopLoading();

        Intent dataIntent = new Intent();
        dataIntent.putExtra("user_id", user);
        setResult(RESULT_OK, dataIntent);

        finish();

        mPandoraLoginController.reset();
    }

    @Override
    public void onError(@StringRes int messageId) {
        stopLoading();
        mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
        mTvLoginError.setVisibility(View.VISIBLE);
        mTvLoginError.setText(messageId);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity, and the controller is reset after it.
        super.onBackPressed();
        mPandoraLoginController.reset();
    }
}
