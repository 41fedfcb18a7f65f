/*
 * Lets the user pick, add or log out Spotify accounts in a dialog-style activity built on the
 * generic accounts dialog. Account IDs come from the plugin's UserManager. Adding an account opens
 * the login screen for a result, and a returned user ID is switched to just like a manual pick.
 * Each selection and each logout ends by closing the dialog.
 */
package com.telvitor.plugin.spotify.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.login.LoginActivity;
import com.telvitor.dashlinq.utils.login.LoginArgs;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.generic.AccountsDialog;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.category.User;
import com.telvitor.plugin.spotify.category.UserManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.plugin.spotify.utils.SpotifyLoginController;

public class UsersDialog extends AccountsDialog {

    public static final String TAG = UsersDialog.class.getSimpleName();
    private static final int REQUEST_LOGIN = 1001;
    private UserManager userManager;

    public static void launch(Context context) {
        Intent intent = new Intent(context, UsersDialog.class);
        // SINGLE_TOP reuses an instance that is already on top rather than stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the login request is handled here: a canceled result, missing data or an empty
        // user_id closes the dialog; otherwise the new account becomes current.
        if (requestCode == REQUEST_LOGIN) {
            SpotifyLogger.debug(TAG, "Login: " + requestCode);
            if (resultCode == RESULT_OK && data != null) {
                String userId = data.getStringExtra("user_id");
                if (TextUtils.isEmpty(userId)) {
                    finish();
                } else {
                    selectUser(userId);
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the plugin is not initialized, the dialog finishes and userManager stays null.
            userManager = Plugin.getInstance().getUserManager();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public String[] loadAccounts() {
        User[] users = userManager.getUsers();
        String[] usersStr = new String[users.length];
        for (int i = 0; i < users.length; i++)
            usersStr[i] = users[i].getID();
        return usersStr;
    }

    @Override
    public String getSelectedAccount() {
        return userManager.getCurrentUserId();
    }

    private void selectUser(final String user) {
        refreshViewsOnly();
        onAccountSelected(user);
    }

    @Override
    public void onAddAccount() {
        // Migration is off here, so validateUser rejects an ID that is already stored.
        LoginActivity.launch(this, new LoginArgs(new SpotifyLoginController(false), R.string.spotify), REQUEST_LOGIN);
    }

    @Override
    public void onLogoutAccount(String user) {
        // Logging out the current account goes through Plugin.switchUser, and its
        // NotInitializedException is ignored; any other account is removed from UserManager
        // directly.
        if (TextUtils.equals(user, getSelectedAccount())) {
            try {
                Plugin.getInstance().switchUser();
            } catch (IPlugin.NotInitializedException e) {
            }
        } else {
            userManager.removeUser(user);
        }
        refreshViewsOnly();
        finish();
    }

    @Override
    public void onAccountSelected(String user) {
        try {
            // An unknown ID only prints the exception, and the dialog still closes.
            userManager.switchUser(user);
        } catch (UserManager.UserDoesNotExistException e) {
            e.printStackTrace();
        }
        finish();
    }
}
