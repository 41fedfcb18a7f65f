/*
 * Account picker dialog for the Pandora plugin, backed by the plugin's AccountsStorage. onCreate
 * gets the storage from the running plugin, or finishes if there is none. The other methods map
 * between usernames, which are shown in the dialog, and user ids, which are stored. Picking an
 * account stores its id as the current user. Adding one launches LoginActivity with a
 * PandoraLoginController under request code 443, and onActivityResult makes the returned user_id
 * current.
 */
package com.telvitor.plugin.pandora.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.login.LoginActivity;
import com.telvitor.dashlinq.utils.login.LoginArgs;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.generic.AccountsDialog;
import com.telvitor.plugin.pandora.Plugin;
import com.telvitor.plugin.pandora.api.Account;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import java.util.List;

public class PandoraAccountsActivity extends AccountsDialog {
    /**
     * Assigned in onCreate; it stays null when no plugin is found, and the activity then finishes.
     */
    private AccountsStorage storage;

    @Override
    public void onAddAccount() {
        LoginArgs loginArgs = new LoginArgs(new PandoraLoginController(), R.string.pandora);
        // Request code 443 is matched again in onActivityResult.
        LoginActivity.launch(this, loginArgs, 443);
    }

    @Override
    public String[] loadAccounts() {
        List<Account> accounts = storage.getAccounts();
        // The array keeps storage order, so index i holds the username of the i-th stored account.
        String[] result = new String[accounts.size()];
        for (int i = 0; i < accounts.size(); ++i) {
            Account account = accounts.get(i);
            result[i] = account.getUsername();
        }
        return result;
    }

    @Nullable
    @Override
    public String getSelectedAccount() {
        String userId = storage.getCurrentUserId();
        // Returns null when no user is current or when the stored id matches no account.
        return userId == null ? null : findUsernameByUserId(userId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 443) {
                // A successful login that returns user_id makes that user current and closes the
                // dialog; without user_id the list is only refreshed.
                if (data.hasExtra("user_id")) {
                    String userId = data.getStringExtra("user_id");
                    storage.setCurrentUserId(userId);
                    finish();
                }
                refreshViewsOnly();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Plugin plugin = PluginUtils.findPlugin(Plugin.class);
        if ( plugin == null ) {
            finish();
            return;
        }
        storage = plugin.getAccountsStorage();
    }

    @Override
    public void onLogoutAccount(String username) {
        // An unknown username yields a null id, and then nothing is removed.
        String userId = findUserIdByUsername(username);
        if (!TextUtils.isEmpty(userId)) {
            // The selection is read before removal, as removing the current account clears it. The
            // plugin is notified only when the removed username was the selected one.
            String selectedAccount = getSelectedAccount();
            storage.removeAccount(userId);
            refreshViewsOnly();
            if ( TextUtils.equals(username, selectedAccount)) {
                try {
                    // A MediaDBException from the plugin lookup is swallowed, because the account
                    // has already been removed.
                    PluginUtils.getPandoraPlugin().onUserChanged();
                } catch (MediaDBException e) {}
            }
            finish();
        }
    }

    @Override
    public void onAccountSelected(String username) {
        String userId = findUserIdByUsername(username);
        if (!TextUtils.isEmpty(userId)) {
            removeAccount(userId);
        }
    }

    /**
     * Returns the id of the first account with exactly this username, or null; later duplicates
     * are never reached.
     */
    private String findUserIdByUsername(String username) {
        List<Account> accounts = storage.getAccounts();
        for (Account account : accounts ) {
            if ( TextUtils.equals(account.getUsername(), username) ) {
                return account.getUserId();
            }
        }
        return null;
    }

    private String findUsernameByUserId(String userId) {
        List<Account> accounts = storage.getAccounts();
        for (Account account : accounts ) {
            if ( TextUtils.equals(account.getUserId(), userId) ) {
                return account.getUsername();
            }
        }
        return null;
    }


    /**
     * Stores userId as the current user and closes the dialog.
     */
    private void removeAccount(String userId) {
        storage.setCurrentUserId(userId);
        finish();
    }

}
