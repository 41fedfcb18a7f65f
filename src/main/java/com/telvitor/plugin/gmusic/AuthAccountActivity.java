/*
 * Lets the user choose a Google account, gets an auth token for it and hands the token to the
 * plugin's token operation. onCreate takes one of three routes: it goes straight to updateToken
 * for a token refresh request, asks for the contacts permission, or opens the account picker. The
 * picker result and the permission result both lead back to updateToken or showAccountPicker.
 * updateToken invalidates the plugin's current token and starts a GetTokenRunnable thread, which
 * fetches a new token through AccountManager, posts it to the main thread and then finishes the
 * activity. The static contactPermissionDialogOpen flag is shared by all instances so only one
 * permission request is shown at a time.
 */
package com.telvitor.plugin.gmusic;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.SidePanelConfigurationActivity;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.Gservices;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AuthAccountActivity extends SidePanelConfigurationActivity {

    private static final String TAG = "GMusic ChooseAccountActivity";
    private static final String BUNDLE_KEY_CONTACT_PERMISSION_DIALOG_OPEN = "contact_permission_dialog_open";
    private static final String EXTRA_CURRENT_ACCOUNT_ID = "current_account_id";
    private static final String EXTRA_UPDATE_TOKEN = "update_token";
    /**
     * Static, so it spans instances and survives recreation. It is also saved to and restored from
     * the instance state bundle, and start() launches nothing while it is true.
     */
    private static boolean contactPermissionDialogOpen = false;
    /**
     * Set only when onCreate runs after a restore from saved state. It allows one automatic
     * reopening of the picker when the picker result comes back cancelled.
     */
    private boolean accountPickerRequested = false;
    private Plugin plugin;
    /**
     * The current token request thread. requestToken replaces and interrupts it, and onDestroy
     * interrupts it.
     */
    private Thread tokenThread;
    private Account account;

    /**
     * Does nothing while a contacts permission request is pending. The account, when given, is
     * preselected in the picker.
     */
    public static void start(Activity activity, Account mAccount) {
        if (!contactPermissionDialogOpen) {
            Intent intent = new Intent(activity, AuthAccountActivity.class);
            if (mAccount != null) {
                intent.putExtra(EXTRA_CURRENT_ACCOUNT_ID, mAccount);
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Unlike start, this ignores the permission flag. With a non-null account, onCreate skips the
     * picker and requests a fresh token directly.
     */
    public static void startUpdateToken(Activity activity, Account mAccount) {
        Intent intent = new Intent(activity, AuthAccountActivity.class);
        intent.putExtra(EXTRA_CURRENT_ACCOUNT_ID, mAccount);
        intent.putExtra(EXTRA_UPDATE_TOKEN, true);
        activity.startActivity(intent);
    }

    // Auth tokens are never written to the log in full.
    private static String maskToken(String token) {
        // An empty value is logged as is ("null" for null, "" for empty), so the log still shows
        // whether a token was present; any other value becomes "***".
        return TextUtils.isEmpty(token) ? String.valueOf(token) : "***";
    }

    private boolean isUpdateTokenRequest() {
        return getIntent().getBooleanExtra(EXTRA_UPDATE_TOKEN, false);
    }

    /**
     * The flag stops requests from stacking up. It is cleared in onRequestPermissionsResult under
     * the same request code, 1280.
     */
    private void requestContactsPermission() {
        if (!contactPermissionDialogOpen) {
            contactPermissionDialogOpen = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    1280);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (Logger.DEBUG) {
            Logger.v(TAG, "finish()");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Logger.DEBUG) {
            Logger.i(TAG, String.format(Locale.US, "requestCode= %d, resultCode= %d, intent= %s", requestCode, resultCode, data));
        }

        // 4099 is the request code showAccountPicker uses; any other code ends the activity.
        switch (requestCode) {
            case 4099:

                // OK with an account name continues to updateToken. OK without a name only logs,
                // leaving the activity open with its spinner. Result codes other than OK and
                // CANCELED do nothing.
                if (resultCode == RESULT_OK) {
                    String userName = null;
                    if (data != null) {
                        userName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    }
                    if (TextUtils.isEmpty(userName)) {
                        Logger.e(TAG, "Error accountName");
                    } else {
                        if (Logger.DEBUG) {
                            Logger.d("GMusic ChooseAccountActivity", "requestCode == ACCOUNT_CODE, userID= " + userName);
                        }
                        updateToken(userName);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // After a restore, the picker is shown once more instead of finishing. The
                    // flag is cleared first, so a second cancel finishes.
                    if (accountPickerRequested) {
                        accountPickerRequested = false;
                        try {
                            showAccountPicker();
                        } catch (Exception e) {
                            finish();
                        }
                    } else {
                        finish();
                    }
                }

                break;
            default:
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized plugin there is nowhere to deliver a token, so the activity ends
        // at once.
        try {
            plugin = Plugin.getInstance();
        } catch (IPlugin.NotInitializedException e) {
            Logger.e(TAG, e.getMessage(), e);
            finish();
            return;
        }

        // Restoring the shared flag keeps a permission request that is still showing across
        // recreation from being requested again.
        if (savedInstanceState != null) {
            contactPermissionDialogOpen = savedInstanceState.getBoolean(BUNDLE_KEY_CONTACT_PERMISSION_DIALOG_OPEN, false);
        }

        // set up the UI
        setContentView(R.layout._player_progress);
        ActivityUtils.setActivityFullScreenMode(this);

        // Show a progress spinner.
        findViewById(R.id.progress_view).setVisibility(View.VISIBLE);

        account = getIntent().getParcelableExtra(EXTRA_CURRENT_ACCOUNT_ID);

        // A refresh request with a known account skips both the permission step and the picker.
        if (isUpdateTokenRequest() && account != null) {
            updateToken(account.name);
            return;
        }

        // hasContactsPermission returns true when READ_CONTACTS is not granted, so this branch
        // asks for it. The else branch runs when the permission is already granted.
        if (hasContactsPermission()) {
            requestContactsPermission();
        } else {
            // On a fresh start the picker opens here. After recreation it is not reopened here;
            // the pending picker result reaches onActivityResult, where this flag allows one retry
            // on cancel.
            accountPickerRequested = savedInstanceState != null;
            if (savedInstanceState == null) {
                try {
                    showAccountPicker();
                } catch (Exception e) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the thread makes useToken post no further results from it.
        if (tokenThread != null) {
            tokenThread.interrupt();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs for every request code, before the result is examined.
        App.unlockScreenOrientation(this);
        switch (requestCode) {
            case 1280:
                contactPermissionDialogOpen = false;
                // Only the READ_CONTACTS entry matters. If granted, the code refreshes the token
                // or shows the picker and returns. If denied, it shows a toast and breaks out to
                // finish. With no such entry, the loop ends and the activity finishes too.
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (isUpdateTokenRequest() && account != null) {
                                updateToken(account.name);
                                return;
                            }
                            try {
                                showAccountPicker();
                                return;
                            } catch (Exception e) {
                                finish();
                                return;
                            }
                        } else {
                            ViewUtils.showToast(getApplicationContext(), R.string.contacts_permission_denied);
                            break;
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached on denial, on a missing entry and on other request codes.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.setActivityFullScreenMode(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_KEY_CONTACT_PERMISSION_DIALOG_OPEN, contactPermissionDialogOpen);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ActivityUtils.setActivityFullScreenMode(this);
        }
    }

    /**
     * Callers treat a thrown Exception as fatal and finish the activity.
     */
    private void showAccountPicker() throws Exception {
        if (Logger.DEBUG) {
            Logger.d(TAG, "show AccountPicker");
        }
        final GoogleApiAvailability gpsAvailable = GoogleApiAvailability.getInstance();
        final int googlePlayServicesAvailable = gpsAvailable.isGooglePlayServicesAvailable(getApplicationContext());
        // The picker lists only "com.google" accounts, preselects the current account (which may
        // be null) and always prompts, even with a single account. Its result arrives under 4099.
        if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
            startActivityForResult(AccountPicker.newChooseAccountIntent(account, null,
                            new String[]{"com.google"}, true, null, null, null, null),
                    4099);
            if (Logger.DEBUG) {
                Logger.v(TAG, "start activity for result, ChooseAccountIntent");
            }
        } else if (googlePlayServicesAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                googlePlayServicesAvailable == ConnectionResult.SERVICE_MISSING ||
                googlePlayServicesAvailable == ConnectionResult.SERVICE_DISABLED) {
            // These three statuses get the Play Services error dialog, and dismissing it ends the
            // activity. Any other status throws, so the caller finishes.
            Dialog dialog = gpsAvailable.getErrorDialog(this, googlePlayServicesAvailable, 1);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            // Skips showing the dialog on an activity that is already finishing.
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            throw new Exception();
        }
    }

    /**
     * Returns true when READ_CONTACTS is not granted; every caller treats true as meaning a
     * request is needed.
     */
    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing when the plugin or userID is null, leaving the activity open.
     */
    private void updateToken(String userID) {
        Plugin plugin = this.plugin;
        if ((plugin != null) && (userID != null)) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "updateToken userID= " + userID);
            }
            try {
                final AccountManager accountManager = AccountManager.get(this);
                // Accounts match by exact name. On a match, the old token is invalidated first so
                // that getAuthToken does not just return the cached token.
                for (Account account : accountManager.getAccountsByType("com.google")) {
                    if (Logger.DEBUG) {
                        Logger.d(TAG, "account= " + account.toString());
                    }
                    if (account.name.equals(userID)) {
                        invalidateToken(plugin.getCurrentAccessToken());
                        requestToken(account, plugin.getTokenOperation());
                        return;
                    }
                }
                // If no account matches, the code requests the permission when it is not granted,
                // and otherwise reopens the picker. Only a picker failure or a SecurityException
                // reaches finish.
                if (hasContactsPermission()) {
                    requestContactsPermission();
                    return;
                }
                try {
                    showAccountPicker();
                    return;
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            } catch (SecurityException e) {
                Logger.e(e.getMessage());
            }
            finish();
        }
    }

    /**
     * Implemented by the plugin's token operation, and called on the main thread at most once per
     * GetTokenRunnable.
     */
    interface ITokenOperation {
        void onTokenReceived(Account account, String token);
    }

    /**
     * Removes the token from AccountManager's cache for the "com.google" type, so the next
     * getAuthToken fetches a new one.
     */
    public void invalidateToken(String token) {
        final AccountManager accountManager = AccountManager.get(this);
        accountManager.invalidateAuthToken("com.google", token);
        if (Logger.DEBUG) {
            Logger.d(TAG, "call invalidateToken, token= " + maskToken(token));
        }
    }

    /**
     * A null account is ignored. Any earlier thread is interrupted first, so only the newest
     * thread's results reach the callback.
     */
    public void requestToken(Account userAccount, ITokenOperation callback) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "requestToken userAccount= " + (userAccount != null ? userAccount : "null"));
        }
        if (userAccount != null) {
            if (tokenThread != null) {
                tokenThread.interrupt();
            }
            tokenThread = new GetTokenRunnable(this, userAccount, callback);
            tokenThread.start();
        }
    }

    private static final class GetTokenRunnable extends Thread {
        /**
         * Written by both tokenCallback and run(), so the last writer wins.
         */
        private final String[] tokenHolder = new String[1];
        /**
         * Held weakly so that a thread outliving the activity does not keep it alive. If the
         * reference is cleared, run() does nothing.
         */
        private final WeakReference<Activity> activityRef;
        private final ITokenOperation operation;
        private final Account account;
        /**
         * Touched only inside runnables posted to the main-looper handler. So onTokenReceived
         * fires at most once, even though both tokenCallback and run() call useToken.
         */
        private int updateTokenCount = 0;

        /**
         * This handler runs on the main thread. It runs the AccountManager callback, the runnables
         * that useToken posts, and message 4097, which finishes the activity if it is still alive
         * and not finishing.
         */
        private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (Logger.DEBUG) {
                    Logger.v(TAG, "mHandler msg= " + msg);
                }
                switch (msg.what) {
                    case 4097:
                        Activity activity = activityRef.get();
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                        break;
                }
                return false;
            }
        });

        private GetTokenRunnable(Activity activity, Account userAccount, ITokenOperation callback) {
            activityRef = new WeakReference<>(activity);
            this.operation = callback;
            account = userAccount;
        }


        /**
         * Runs on the handler's thread when the AccountManager request completes. It stores the
         * token and forwards it through useToken, and only logs errors. The debug log uses a copy
         * of the bundle with the token removed.
         */
        private final AccountManagerCallback<Bundle> tokenCallback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle bundle = future.getResult();
                    tokenHolder[0] = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    if (Logger.DEBUG) {
                        Bundle logBundle = new Bundle(bundle);
                        logBundle.remove(AccountManager.KEY_AUTHTOKEN);
                        Logger.d(TAG, "AccountManagerCallback.run()" + Logger.bundleToString(logBundle));
                    }
                    useToken(account, tokenHolder[0]);
                } catch (final Throwable e) {
                    Logger.e(TAG, e.getMessage());
                }

            }
        };

        @Override
        public void run() {
            final Activity activity = activityRef.get();
            if (activity != null) {
                Context activityContext = activity.getApplicationContext();
                // The value read here, with "sj" as the default, is passed to getAuthToken as the
                // auth token type.
                final String email = Gservices.getString(activityContext.getContentResolver(), "music_auth_token", "sj");
                final Bundle options = new Bundle();
                try {
                    final AccountManager accountManager = AccountManager.get(activityContext);
                    // Passing the activity lets AccountManager show any prompt it needs. getResult
                    // then blocks this background thread until the request ends, while
                    // tokenCallback also fires on the handler.
                    AccountManagerFuture<Bundle> accountManagerFuture = accountManager.getAuthToken(account, email, options, activity, tokenCallback, handler);
                    Bundle bundle = accountManagerFuture.getResult();
                    tokenHolder[0] = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                } catch (final Throwable e) {
                    Logger.e(TAG, e.getMessage());
                }

                if (Logger.DEBUG) {
                    Logger.d(TAG, "GetTokenTask.doInBackground(),  mAccount= " + account + ", email= " + email +
                            ", TOKEN[0]= " + maskToken(tokenHolder[0]) + ", callback " + (operation != null ? "not" : "is") + " null");
                }

                // Called even when the request failed or returned no token; useToken drops empty
                // tokens.
                useToken(account, tokenHolder[0]);
                // Clears any pending finish message. It then finishes at once on success, or after
                // 2000 ms when no token arrived.
                handler.removeMessages(4097);
                if (TextUtils.isEmpty(tokenHolder[0])) {
                    handler.sendEmptyMessageDelayed(4097, 2000);
                } else {
                    handler.sendEmptyMessage(4097);
                }


            } else {
                if (Logger.DEBUG) {
                    Logger.d(TAG, "GetTokenTask activity is null, TOKEN[0]= " + maskToken(tokenHolder[0]));
                }
            }
        }

        private void useToken(final Account account, final String token) {
            // Checks this thread's interrupt flag, which is set when requestToken replaced the
            // thread or the activity was destroyed.
            if (!isInterrupted()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Logger.DEBUG) {
                            Logger.v(TAG, String.format(Locale.US, "useToken, callbackIsNull=%b, updateTokenCount=%d, account=%s, token=%s",
                                    operation == null, updateTokenCount, account, maskToken(token)));
                        }
                        // Skips an empty token or a null operation, and the counter lets only the
                        // first token through.
                        if (!TextUtils.isEmpty(token)) {
                            if (operation != null) {
                                if (updateTokenCount == 0) {
                                    updateTokenCount++;
                                    operation.onTokenReceived(account, token);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
