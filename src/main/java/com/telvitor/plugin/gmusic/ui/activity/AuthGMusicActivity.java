/*
 * Activity that makes sure a Google account and auth token are stored, then starts the plugin's
 * media sync and closes itself. onCreate picks the route from the intent action: switching account
 * always opens the account picker, the sync action goes straight to startSyncGoogle, and with no
 * action a sync starts only if one is due. startSyncGoogle checks the network. It then either
 * opens the picker, whose result stores the name, invalidates the old token and asks for a new
 * one, or goes directly to onAuthTokenResponse when a name and token are already stored. State
 * passes through the plugin preferences for login, token and the offline-dialog flag, plus a
 * static flag that stops the picker from opening twice.
 */
package com.telvitor.plugin.gmusic.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.utils.NetworkUtils;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.gmusic.api.comm.MusicAuthInfo;
import com.telvitor.plugin.gmusic.impl.MediaControlGMusicImpl;
import com.telvitor.plugin.gmusic.impl.MediaDBInterface;
import com.telvitor.plugin.gmusic.service.GMusicBGService;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class AuthGMusicActivity extends Activity {

    public final static String SYNC_GOOGLE = "sync_google";
    public final static String SWITCH_GOOGLE_ACCOUNT = "switch_account";
    public final static String TAG = AuthGMusicActivity.class.getSimpleName();
    public final static String format = "requestCode= %d, resultCode= %d, intent= %s";
    /**
     * Static, so it is shared by every instance. It is false only while a picker launch is under
     * way, and is set back to true after the launch, after the error dialog, and at the end of
     * every onActivityResult.
     */
    private static boolean isShowDialogChooseAccount = true;
    /**
     * onActivityResult matches on this code to take the chosen account name.
     */
    public final int REQUEST_CODE_PICK_ACCOUNT = 0x1003;
    private AlertDialog networkDialog = null;
    protected IMediaDB mMediaDB = null;
    protected IPlugin mPlugin = null;
    protected PluginPreferences mPluginPreferences = null;
    private AccountManager mAccountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountManager = AccountManager.get(this);
        mMediaDB = App.getPlayerManager().getMediaDB();
        mPluginPreferences = App.getPlayerManager().getPreferences();

        final String action = getIntent().getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(SWITCH_GOOGLE_ACCOUNT)) {
                Logger.d(TAG, "call switchGoogleAccount()");
                // A forced account switch always allows the offline dialog if the network is down.
                mPluginPreferences.putBoolean("showDialog_netWorkDisable", true);
                startSyncGoogle(true);
                return;
            } else if (action.equals(SYNC_GOOGLE)) {
                Logger.d(TAG, "call syncGoogle()");
                startSyncGoogle(false);
                return;
            }
        }
        // Reached only when the intent has no recognised action.
        GMusicBGService.GMusicSyncData.initReloadPlaylistIfNeed();
        if (isNeedSyncGoogleData()) {
            startSyncGoogle(false);
        } else {
            finish();
        }
    }

    public boolean isNeedSyncGoogleData() {
        final String storeAccountName = mPluginPreferences.getString("g_music_login", "");
        // Sync dates are kept per account, under a key made from the stored login name.
        final long oldTime = mPluginPreferences.getLong("g_music_sync_date_" + storeAccountName, 0);
        if (oldTime != 0) {
            final Calendar oldC = Calendar.getInstance();
            oldC.setTimeInMillis(oldTime);
            // Example: a sync stored at 10:00 is not due again at 09:00 the next day, and is due
            // from 10:00 on; a missing date (0) means sync now.
            oldC.add(Calendar.DAY_OF_YEAR, 1);

            final Calendar currentTime = Calendar.getInstance();
            // sync once the stored date plus one day is no longer ahead of now
            return oldC.getTimeInMillis() <= currentTime.getTimeInMillis();
        }
        return true;
    }

    private synchronized void startSyncGoogle(final boolean isSwitchAccount) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Switching always goes through the picker; otherwise the picker opens only when the
            // stored name or token is empty.
            if (isSwitchAccount || !isUserAndTokenNotEmpty()) {
                if (Logger.DEBUG && isSwitchAccount) Logger.w(TAG, "switchGoogleAccount");
                if (Logger.DEBUG && !isSwitchAccount) Logger.w(TAG, "account and authToken is NULL");
                chooseAccount();
            } else {
                Logger.w(TAG, "account and authToken NOT NULL");
                onAuthTokenResponse();
            }
        } else if (mPluginPreferences.getBoolean("showDialog_netWorkDisable", true)) {
            showNetworkAlertDialog();
        } else {
            finish();
        }
    }

    private void onAuthTokenResponse() {
        final String accountName = mPluginPreferences.getString("g_music_login", "");
        final String authToken = mPluginPreferences.getString("g_music_token", "");
        if (Logger.DEBUG) Logger.d(TAG, String.format("Account: %s auth token= %s", accountName,
                TextUtils.isEmpty(authToken) ? "<empty>" : "<hidden>"));

        // clear data fragments
        EventBusManager.postMessageByBus(new EventBusManager.AppEvent(EventBusManager.EventType.CLEAN_DATA_INTO_FRAGMENT));

        MediaControlGMusicImpl.invalidate();

        // initialize media DB for the account
        MediaDBInterface.initMediaDB(accountName);

        // start sync data from Google
        GMusicBGService.startGoogleSyncMedia();
        // Finishing straight after starting the sync; the work continues in the background
        // service.
        finish();
    }

    /**
     * Looks up the device account matching the stored name; if none matches, userAccount stays
     * null and is passed on as is. Only a non-empty token is stored and continues the flow, and
     * errors are just logged, so on failure the activity stays open.
     */
    private void requestToken() {
        final String googleAccountName = mPluginPreferences.getString("g_music_login", "");
        Account userAccount = null;
        for (Account account : mAccountManager.getAccountsByType("com.google")) {
            if (account.name.equals(googleAccountName)) {
                userAccount = account;
                break;
            }
        }
        MusicAuthInfo mMusicAuthInfo = new MusicAuthInfo(this);
        try {
            mMusicAuthInfo.getAuthToken(userAccount, new MusicAuthInfo.TokenOperation() {
                        @Override
                        public void onTokenTaken(String token) {
                            if (token != null && token.length() > 0) {
                                mPluginPreferences.putString("g_music_token", token);
                                onAuthTokenResponse();
                            }
                        }
                    }
            );
        } catch (AuthenticatorException | IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    public static int getCountGoogleAccount() {
        Account[] allAccount = AccountManager.get(App.get()).getAccountsByType("com.google");
        return allAccount.length;
    }

    private boolean isUserAndTokenNotEmpty() {
        final String accountName = mPluginPreferences.getString("g_music_login", "");
        final String authToken = mPluginPreferences.getString("g_music_token", "");
        return !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(authToken);
    }

    private void chooseAccount() {
        // The flag blocks a second picker while one is already being launched.
        if (AuthGMusicActivity.isShowDialogChooseAccount) {
            AuthGMusicActivity.isShowDialogChooseAccount = false;
            if (Logger.DEBUG) Logger.v(TAG, "show AccountPicker");

            int intErrorPlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
            // For any other Play Services status no case runs and the flag stays false until
            // onActivityResult resets it.
            switch (intErrorPlayServices) {
                case ConnectionResult.SUCCESS:
                    // getAccount preselects the stored account in the picker, or none when it is
                    // not found on the device.
                    startActivityForResult(AccountPicker.newChooseAccountIntent(getAccount(), null, new String[]{"com.google"}, false, null, null, null, null), REQUEST_CODE_PICK_ACCOUNT);
                    if (Logger.DEBUG) Logger.v(TAG, "start activity for result, ChooseAccountIntent");
                    AuthGMusicActivity.isShowDialogChooseAccount = true;
                    break;
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_DISABLED:
                    // This dialog uses request code 1, which falls to the default case of
                    // onActivityResult.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(intErrorPlayServices, this, 1);
                    if (!isFinishing()) {
                        dialog.show();
                    }
                    AuthGMusicActivity.isShowDialogChooseAccount = true;
                    break;
            }
        } else if (Logger.DEBUG) {
            Logger.v(TAG, "AccountPicker is showing");
        }
    }

    private Account getAccount() {
        final Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        final String googleAccountName = mPluginPreferences.getString("g_music_login", "");
        if (googleAccountName != null) {
            for (Account account : accounts) {
                if (account.name.equals(googleAccountName)) {
                    return account;
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG, String.format(Locale.US, format, requestCode, resultCode, data));
        switch (requestCode) {
            case REQUEST_CODE_PICK_ACCOUNT: {
                if (resultCode == Activity.RESULT_OK) {
                    final String accountName = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
                    // A null intent or an empty name is only logged; the activity stays open.
                    if (TextUtils.isEmpty(accountName)) {
                        Logger.e(TAG, "Error accountName");
                    } else {
                        mPluginPreferences.putString("g_music_login", accountName);
                        if (Logger.DEBUG) {
                            final String result = mPluginPreferences.getString("g_music_login", "");
                            Logger.d(TAG, "requestCode == ACCOUNT_CODE, accountName= " + result);
                        }
                        // The old token is invalidated first, so the AccountManager cache does not
                        // hand it back to requestToken.
                        invalidateToken();
                        requestToken();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
            }
            default:
                break;
        }
        AuthGMusicActivity.isShowDialogChooseAccount = true;
    }

    private void invalidateToken() {
        final AccountManager mAccountManager = AccountManager.get(this);
        final String oldToken = mPluginPreferences.getString("g_music_token", "");
        mAccountManager.invalidateAuthToken("com.google", oldToken);
        mPluginPreferences.putString("g_music_token", null);
        if (Logger.DEBUG) Logger.d(TAG, "call invalidateToken");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Full-screen mode is applied again each time the window regains focus.
            App.get().configureActivityFullScreenMode(this);
        }
    }

    private void showNetworkAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_dialog_title);
        builder.setMessage(R.string.network_dialog_message);

        builder.setPositiveButton(R.string.network_dialog_open_location_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                }
        );

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mPluginPreferences.putBoolean("showDialog_netWorkDisable", true);
                    }
                }
        );

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal finishes the activity, including after the Wi-Fi settings
                // button.
                finish();
            }
        });

        if (!this.isFinishing()) {
            // An earlier dialog still showing is dismissed before the field is replaced, so only
            // one is tracked.
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }

            networkDialog = builder.create();
            networkDialog.show();
        }
    }
}
