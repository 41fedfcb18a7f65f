/*
 * Shows a full-screen Spotify login form, launched either for a result with a request code, or as
 * a new task with a username already filled in so only the password can be typed. On submit it
 * checks that both fields are filled and, unless a username was supplied, that the account is not
 * already stored. It then disconnects any connected account and remembers it, and connects with
 * the entered credentials through MediaCacheManager. mConnectionListener receives the outcome,
 * saves or updates the user in UserManager, and finishes with the username and RESULT_OK. When the
 * activity finishes without success, onStop reconnects the remembered account using its stored
 * native token.
 */
package com.telvitor.plugin.spotify.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.telvitor.dashlinq.ui.activity.BaseActivity;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.impl.MediaCacheManager;
import com.telvitor.plugin.spotify.impl.User;
import com.telvitor.plugin.spotify.impl.UserManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;

public class SpotifyLoginActivity extends BaseActivity{
    private static final String TAG = "SpotifyLoginActivity";

    /**
     * The extra named "key_result" carries the request code; onCreate copies it into mResultCode,
     * or -1 when it is absent.
     */
    private static final String KEY_REQUEST_CODE = "key_result";
    /**
     * The same key names the supplied username on launch and the authorized username in the result
     * intent.
     */
    public static final String KEY_USERNAME = "key_username";
    public static final String KEY_PASSWORD = "key_password";
    public static final String KEY_TOKEN = "key_token";

    /**
     * Set when login() disconnects an already connected account. onAuthorized clears it so that
     * account is not reconnected, and onStop clears it after trying to restore.
     */
    @Nullable
    private String mUserToRestore;

    private EditText mEtLogin, mEtPassword;
    private Button mBtnLogin;
    private ProgressBar mProgressBar;
    private View mDividerLogin, mDividerPassword;
    private TextView mTvLoginError, mTvPasswordError;

    boolean mMigration; // set true if we get username from migration tool (user token don't allowed)

    private boolean mSaveToken;
    private int mResultCode = -1;

    private boolean mPasswordIsShown = false;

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

    /**
     * Starts the form for a result; FLAG_ACTIVITY_CLEAR_TOP brings an existing instance back
     * instead of stacking another.
     */
    public static void launch(@NonNull Activity activity, int requestCode) {
        Intent loginIntent = new Intent(activity, SpotifyLoginActivity.class);
        loginIntent.putExtra(KEY_REQUEST_CODE, requestCode);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(loginIntent, requestCode);
    }

    /**
     * Starts the form with a fixed username; FLAG_ACTIVITY_NEW_TASK lets a context that is not an
     * activity start it, and there is no result to collect.
     */
    public static void launch(@NonNull Context context, @NonNull String userName) {
        Intent loginIntent = new Intent(context, SpotifyLoginActivity.class);
        loginIntent.putExtra(KEY_USERNAME, userName);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginIntent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Activity was brought to front and not created, finish
            finish();
            return;
        }

        setContentView(R.layout.activity_spotify_login);

        mResultCode = getIntent() != null ? getIntent().getIntExtra(KEY_REQUEST_CODE, -1) : -1;

        mEtLogin = (EditText) findViewById(R.id.activity_spotify_login_et_login);
        mEtPassword = (EditText) findViewById(R.id.activity_spotify_login_et_password);
        mBtnLogin = (Button) findViewById(R.id.activity_spotify_login_btn_login);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_spotify_login_l_progress);
        mDividerLogin = findViewById(R.id.activity_spotify_login_divider_login);
        mDividerPassword = findViewById(R.id.activity_spotify_login_divider_password);
        mTvLoginError = (TextView) findViewById(R.id.activity_spotify_login_tv_login_error);
        mTvPasswordError = (TextView) findViewById(R.id.activity_spotify_login_tv_password_error);

        String userName = getIntent() != null ? getIntent().getStringExtra(KEY_USERNAME) : null;
        // if we get username without user token allow to enter only password
        if (!TextUtils.isEmpty(userName)) {
            mEtLogin.setText(userName);
            mEtLogin.setEnabled(false);

            // Setting this flag skips the duplicate-user check in validate.
            mMigration = true;
        }

        findViewById(R.id.activity_spotify_login_iv_show_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPasswordIsShown = !mPasswordIsShown;
                mEtPassword.setTransformationMethod(mPasswordIsShown ?
                        mDoNothingTransformation : new PasswordTransformationMethod());
            }
        });

        findViewById(R.id.activity_spotify_login_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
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

    private void login() {
        validate(mEtLogin.getText(), mEtPassword.getText());
    }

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
     * Returns at the first empty field, email before password, so only one error shows per
     * attempt; both error markers are cleared only once both checks pass.
     */
    private void validate(CharSequence email, CharSequence password) {
        if (TextUtils.isEmpty(email)) {
            mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
            mTvLoginError.setVisibility(View.VISIBLE);
            mTvLoginError.setText(R.string.error_email_is_empty);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            mDividerPassword.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
            mTvPasswordError.setVisibility(View.VISIBLE);
            mTvPasswordError.setText(R.string.error_password_is_empty);
            return;
        }

        mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_bg));
        mDividerPassword.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_bg));
        mTvLoginError.setVisibility(View.GONE);
        mTvPasswordError.setVisibility(View.GONE);

        // Re-reads the fields, which hold the same text validate was given.
        String userId = mEtLogin.getText().toString();
        String token = mEtPassword.getText().toString();

        // The match ignores case, so entering "Alice" when "alice" is stored shows a toast and
        // stops, unless the username came in with the launch intent. If the plugin is not
        // initialized the check is skipped and the login goes ahead.
        try {
            for (User user : Plugin.getInstance().getUserManager().getUsers()) {
                if (user.getID().equalsIgnoreCase(userId)) {
                    if (!mMigration) {
                        showToast("User already exists");
                        return;
                    }
                }
            }
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }

        // Loading stays on until mConnectionListener calls stopLoading, whatever the outcome.
        startLoading();

        // The listener is attached before connect() so this attempt's result is caught. It is
        // removed in onStop when finishing, or in onDestroy.
        MediaCacheManager.getInstance().addConnectionListener(mConnectionListener);
        // if current account is connected - store it to restore later
        if (MediaCacheManager.getInstance().isConnected()) {
            String curUser = MediaCacheManager.getInstance().getUser();
            if (!TextUtils.isEmpty(curUser)) {
                mUserToRestore = curUser;
                if (MediaCacheManager.getInstance().isDownloading()) {
                    MediaCacheManager.getInstance().resumeDownload();
                }
                MediaCacheManager.getInstance().disconnect();
            }
        }
        // Connects with the typed username and password, passing true as the third argument; the
        // restore in onStop passes false.
        MediaCacheManager.getInstance().connect(userId, token, true);
    }

    public void onLoading() {
        startLoading();
    }

    /**
     * Used by the listener for failures: it re-enables the form and shows the text under the login
     * field.
     */
    public void onError(String message) {
        stopLoading();
        mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
        mTvLoginError.setVisibility(View.VISIBLE);
        mTvLoginError.setText(message);
    }

    /**
     * Clearing mUserToRestore before finish() means onStop does not reconnect the previously
     * connected account.
     */
    public void onAuthorized(String user) {
        stopLoading();

        mUserToRestore = null;

        Intent dataIntent = new Intent();
        dataIntent.putExtra(KEY_USERNAME, user);
        setResult(Activity.RESULT_OK, dataIntent);

        finish();

    }

    /**
     * Same as the String overload but shows a string resource.
     */
    public void onError(@StringRes int messageId) {
        stopLoading();
        mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
        mTvLoginError.setVisibility(View.VISIBLE);
        mTvLoginError.setText(messageId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener whether or not login() ever added it.
        MediaCacheManager.getInstance().removeConnectionListener(mConnectionListener);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing()) { // restore the previously connected user after the dialog is closed
            // The listener is removed before any restore connect, although only login() adds it.
            MediaCacheManager.getInstance().removeConnectionListener(mConnectionListener);
            // Non-null only if login() disconnected an account and no authorization followed.
            if (mUserToRestore != null) {
                User user = null;
                try {
                    // Reconnects only when the current user has a native token and its ID matches
                    // the remembered name, ignoring case; with "bob" remembered and "alice"
                    // current, nothing is reconnected.
                    user = Plugin.getInstance().getUserManager().getUser();
                    if (user != null) {
                        String currentNativeToken = user.getNativeToken();
                        if (!TextUtils.isEmpty(currentNativeToken) && mUserToRestore.equalsIgnoreCase(user.getID())) {
                            MediaCacheManager.getInstance().connect(user.getID(), user.getNativeToken(), false);
                        }
                    }
                } catch (IPlugin.NotInitializedException e) {
                    e.printStackTrace();
                }

                // Cleared whether or not the reconnect happened, so a later stop does not try
                // again.
                mUserToRestore = null;
            }
        }
    }

    /**
     * Receives the result of the connect started in login(); loading stops first in every branch.
     */
    MediaCacheManager.ConnectionListener mConnectionListener = new MediaCacheManager.ConnectionListener() {
        @Override
        public void onResult(boolean success, @NonNull Bundle data) {
            stopLoading();
            SpotifyLogger.d(TAG, "Login dialog connection listener: " + success);
            if (success) {
                String userId = data.getString("key_user_id", "");
                String nativeToken = data.getString("key_native_token", "");
                String webToken = data.getString("key_web_token", "");
                int webTokenExpireTime = data.getInt("key_web_token_expire_time", 0);
                String country = data.getString("key_country", "");
                String type = data.getString("key_product", "");

                // All five strings must be non-empty, or the attempt is reported as an error and
                // nothing is stored; the expiry time falls back to 0 and is not checked.
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(nativeToken)
                        || TextUtils.isEmpty(webToken) || TextUtils.isEmpty(country)
                        || TextUtils.isEmpty(type)) {
                    SpotifyLogger.e(TAG, "One of params is empty. Try again");
                    onError("One of params is empty. Try again");
                    return;
                }

                try {
                    UserManager userManager = Plugin.getInstance().getUserManager();
                    // A new user is added first, then looked up again, and its tokens, country and
                    // product are overwritten either way, so logging in again refreshes an
                    // existing entry.
                    if (userManager.getUserById(userId) == null) {
                        userManager.addUser(userId, nativeToken, country, type);
                    }
                    User user = userManager.getUserById(userId);
                    if (user == null) {
                        // The exception is thrown only to reach the catch below, which reports
                        // "Can't add user".
                        throw new NullPointerException("There is no user with userId: " + userId);
                    }
                    user.setNativeToken(nativeToken);
                    user.setAccessToken(webToken, webTokenExpireTime);
                    user.setCountry(country);
                    user.setProduct(type);
                    userManager.updateUser(user);
                } catch (Exception e) {
                    SpotifyLogger.e(TAG, e.getMessage());
                    onError("Can't add user. Try again");
                    return;
                }

                // Reached only after the user is stored; onAuthorized returns the ID and finishes.
                onAuthorized(userId);
            } else {
                onError("Unable to connect. Try again");
            }
        }
    };
}
