/*
 * Sign-in screen that collects a username and password and hands the actual login to a
 * LoginController carried in the serialized LoginArgs extra. Fields are first checked locally,
 * then network availability is checked through the stream service, and only then is the controller
 * asked to log in. The controller reports back through this activity's LoginCallback methods:
 * onLoading locks the form, onError unlocks it and shows the message under the login field, and
 * onSuccess returns the user id as the activity result and finishes. The controller follows the
 * activity lifecycle through onStart and onStop, and reset is called on back, close and success.
 * VLine builds also get focusable controls and a side-panel controller.
 */
package com.telvitor.dashlinq.utils.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.BaseActivity;
import com.telvitor.dashlinq.ui.helpers.DisablePhoneLockHelper;
import com.telvitor.dashlinq.ui.helpers.SystemPanelController;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.db.MediaDBException;
import com.telvitor.input.FocusHelper;
import com.telvitor.utils.ViewUtils;

public class LoginActivity extends BaseActivity implements LoginCallback {

	/**
	 * Intent extra key under which the LoginArgs are stored; USER_ID is the key of the user id in
	 * the result intent.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String ARGS = "args";
	@SuppressWarnings("WeakerAccess")
	public static final String USER_ID = "user_id";

	/**
	 * Used in dispatchTouchEvent to block touches on the input fields while the phone is locked;
	 * released in onDestroy.
	 */
	private final DisablePhoneLockHelper mPhoneLockHelper = new DisablePhoneLockHelper();

	@SuppressWarnings("FieldCanBeLocal")
	private EditText mEtLogin;
	private EditText mEtPassword;

	private View mButtonShowPass;
	private Button mBtnLogin;
	private View mButtonClose;

	private ProgressBar mProgressBar;

	@SuppressWarnings("FieldCanBeLocal")
	private View mDividerLogin;

	@SuppressWarnings("FieldCanBeLocal")
	private TextView mTvLoginError;

	private LoginController mLoginController;

	private LoginArgs mLoginArgs;

	private boolean mPasswordIsShown = false;

	/**
	 * Identity transformation that returns the text unchanged, so the password shows in plain text
	 * while mPasswordIsShown is true.
	 */
	private final TransformationMethod mDoNothingTransformation = new TransformationMethod() {

		@Override
		public CharSequence getTransformation(CharSequence charSequence, View view) {
			return charSequence;
		}

		@Override
		public void onFocusChanged(View view, CharSequence charSequence, boolean focused, int direction, Rect rect) {

		}
	};

	@SuppressWarnings("FieldCanBeLocal")
	private TextView mTvPasswordError;

	@SuppressWarnings("FieldCanBeLocal")
	private View mDividerPassword;

	/**
	 * Created only on VLine builds, where it is added to the decor view as a 1x1 focusable view.
	 */
	@Nullable
	private View mFakeView;

	/**
	 * Stays null unless Config.isVLine, which is why onStart and onStop check it before observing.
	 */
	protected SystemPanelController mSystemPanelController;

	/**
	 * Uses the application context, so the intent carries no link to a calling activity.
	 */
	private static Intent createIntent(LoginArgs loginArgs) {
		Intent intent = new Intent(App.get(), LoginActivity.class);
		intent.putExtra(ARGS, loginArgs);

		return intent;
	}

	@SuppressWarnings("WeakerAccess")
	public static void launch(LoginArgs loginArgs) {
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; no
		// result can be delivered on this path.
		App.get().startActivity(createIntent(loginArgs).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@SuppressWarnings("WeakerAccess")
	public static void launch(Activity activity, LoginArgs loginArgs, int requestCode) {
		// The caller receives RESULT_OK with the USER_ID extra in onActivityResult for this
		// requestCode after a successful login.
		activity.startActivityForResult(createIntent(loginArgs), requestCode);
	}

	private void login() {
		validate(mEtLogin.getText().toString(), mEtPassword.getText().toString());
	}

	/**
	 * Clears both fields' error state before each validation, so errors from an earlier attempt do
	 * not remain visible.
	 */
	private void resetError() {
		mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_bg));
		mDividerPassword.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_bg));
		mTvLoginError.setVisibility(View.GONE);
		mTvPasswordError.setVisibility(View.GONE);
	}

	private void showError(View divider, TextView tv, @StringRes int msg) {
		divider.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
		tv.setVisibility(View.VISIBLE);
		tv.setText(msg);
	}

	/**
	 * Locks the form while a request is in progress; stopLoading is called from both onSuccess and
	 * onError.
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
	 * Both fields are checked before returning, so both errors can show at once. For example, an
	 * empty user with password "abc" marks only the login field with error_email_is_empty, then
	 * returns. A message id greater than zero from validateUser counts as an error.
	 */
	private void validate(final String user, final String password) {
		boolean error = false;
		resetError();
		@StringRes int msg;
		if (TextUtils.isEmpty(user)) {
			msg = R.string.error_email_is_empty;
		} else {
			msg = mLoginController.validateUser(user);
		}
		if (msg > 0) {
			showError(mDividerLogin, mTvLoginError, msg);
			error = true;
		}
		if (TextUtils.isEmpty(password)) {
			showError(mDividerPassword, mTvPasswordError, R.string.error_password_is_empty);
			error = true;
		}

		if (error) {
			return;
		}

		// Defaults to true, so login proceeds when the service is null or not initialized.
		boolean isInternetAvailable = true;

		try {
			IStreamService iStreamService = StreamServiceConnection.getService();
			if (iStreamService != null) {
				isInternetAvailable = iStreamService.isInternetAvailable();
			}
		} catch (IStreamService.NotInitializedException e) {
			e.printStackTrace();
		}
		if (!isInternetAvailable) {
			ViewUtils.showToast(LoginActivity.this, R.string.no_network_connection_available);
			return;
		}

		// The outcome is not returned here; it arrives through this activity's LoginCallback
		// methods.
		mLoginController.login(user, password);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the helper reports that a press lands on either field while the phone is locked, a
		// toast is shown and the event is consumed, so the field never receives it.
		if ((ev.getAction() == KeyEvent.ACTION_DOWN)
				&& (mPhoneLockHelper.needShowToast(this, mEtLogin, ev) || mPhoneLockHelper.needShowToast(this, mEtPassword, ev))) {
			mPhoneLockHelper.showToast(this, R.string.your_phone_is_locked);
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The controller is reset after the default back handling has started finishing the
		// activity.
		mLoginController.reset();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_login);
		// An instance brought to front by a relaunch finishes at once, before any view or
		// controller is set up.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		mEtLogin = findViewById(R.id.activity_login_et_login);
		mEtPassword = findViewById(R.id.activity_login_et_password);
		mBtnLogin = findViewById(R.id.activity_login_btn_login);
		mProgressBar = findViewById(R.id.activity_login_l_progress);
		mDividerLogin = findViewById(R.id.activity_login_divider_login);
		mDividerPassword = findViewById(R.id.activity_login_divider_password);
		mTvLoginError = findViewById(R.id.activity_login_tv_login_error);
		mTvPasswordError = findViewById(R.id.activity_login_tv_password_error);

		try {
			Intent intent = getIntent();
			if (intent == null) {
				// A missing intent or missing args both throw here so they reach the single
				// finish() path in the catch below.
				throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
			}
			mLoginArgs = (LoginArgs) intent.getSerializableExtra(ARGS);
			if (mLoginArgs == null) {
				throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
			}
			mLoginController = mLoginArgs.getLoginController();

			// Prefills the username and locks it only when disableUsername was set; with no
			// username, the field stays editable.
			if (!TextUtils.isEmpty(mLoginArgs.getUsername())) {
				mEtLogin.setText(mLoginArgs.getUsername());
				mEtLogin.setEnabled(!mLoginArgs.isDisableUsername());
			}
			((TextView) findViewById(R.id.activity_login_tv_title))
					.setText(getString(R.string.sign_in_account, getString(mLoginArgs.getPluginNameRes())));
		} catch (MediaDBException ex) {
			finish();
			return;
		}

		mButtonShowPass = findViewById(R.id.activity_login_iv_show_pass);
		mButtonShowPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click flips the state; hiding installs a fresh
				// PasswordTransformationMethod.
				mPasswordIsShown = !mPasswordIsShown;
				mEtPassword.setTransformationMethod(
						mPasswordIsShown ? mDoNothingTransformation : new PasswordTransformationMethod()
								);
			}
		});

		mButtonClose = findViewById(R.id.activity_login_iv_close);
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				mLoginController.reset();
			}
		});

		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Only the IME Done action triggers login; any other action returns false so the
				// default editor handling still runs.
				boolean handled = id == EditorInfo.IME_ACTION_DONE;
				if (handled) {
					login();
				}
				return handled;
			}
		});

		if (Config.isVLine()) {
			FocusHelper.makeFocusable(mButtonClose);
			FocusHelper.makeFocusable(mButtonShowPass);
			FocusHelper.makeFocusable(mBtnLogin);

			// The 1x1 view is attached and made focusable only when the decor root is a ViewGroup;
			// otherwise it stays detached.
			mFakeView = new View(this);
			View decorView = getWindow().getDecorView().getRootView();
			if (decorView instanceof ViewGroup) {
				((ViewGroup) decorView).addView(mFakeView, new ViewGroup.LayoutParams(1, 1));
				FocusHelper.makeFocusable(mFakeView);
			}

			SidePanelHelper.clearSelectionOnSidePanel(this);
			SidePanelHelper.applyDefaultSidePanel(this);
			// Panel button clicks are passed back to the controller together with this activity,
			// and update events reapply the default side panel.
			mSystemPanelController = new SystemPanelController(
					new SystemPanelController.ButtonListener() {
						@Override
						public void onPanelButtonClicked(int buttonId) {
							mSystemPanelController.onPanelButtonClicked(buttonId, LoginActivity.this);
						}
					},

					new SystemPanelController.UpdatePanelListener() {
						@Override
						public void onReceiveUpdatePanelEvent() {
							SidePanelHelper.applyDefaultSidePanel(LoginActivity.this);
						}
					}
			);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPhoneLockHelper.release();
	}

	/**
	 * Both onError variants unlock the form and show the message under the login field, never the
	 * password field.
	 */
	@Override
	public void onError(int msg) {
		stopLoading();
		mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
		mTvLoginError.setVisibility(View.VISIBLE);
		mTvLoginError.setText(msg);
	}

	@Override
	public void onError(String msg) {
		stopLoading();
		mDividerLogin.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_error));
		mTvLoginError.setVisibility(View.VISIBLE);
		mTvLoginError.setText(msg);
	}

	@Override
	public void onLoading() {
		startLoading();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The controller receives this activity as its callback on each start, so it is rebound
		// after the activity returns from the background.
		mLoginController.onStart(this);
		if (mSystemPanelController != null) {
			mSystemPanelController.observe(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// isFinishing lets the controller tell a final stop apart from the activity only going to
		// the background.
		mLoginController.onStop(isFinishing());

		if (mSystemPanelController != null) {
			mSystemPanelController.stopObserve(this);
		}
	}

	@Override
	public void onSuccess(String userId) {
		// Unlocks the form, returns the user id as RESULT_OK, and finishes before resetting the
		// controller.
		stopLoading();
		Intent data = new Intent();
		data.putExtra(USER_ID, userId);

		setResult(Activity.RESULT_OK, data);
		finish();
		mLoginController.reset();
	}
}
