package com.telvitor.plugin.gmusic.api.comm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telvitor.utils.Gservices;
import com.telvitor.utils.Logger;

import java.io.IOException;

/**
 * Fetches the music auth token for an account through AccountManager and reports it to a callback.
 */
public class MusicAuthInfo {
    public static final String TAG = MusicAuthInfo.class.getSimpleName();
    public static final String SJ = "sj";
    /**
     * This single slot is shared by every instance and task. It holds the last token fetched.
     */
    private static final String token[] = new String[1];
    private final Activity activity;

    public MusicAuthInfo(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the auth token type from Gservices "music_auth_token",
     * defaulting to "sj".
     *
     * @return the token type to request from the AccountManager
     */
    public static String getAuthTokenType(Context context) {
        return Gservices.getString(context.getContentResolver(), "music_auth_token", "sj");
    }

    /**
     * Requests the auth token for the account on a background task
     * and passes it to the callback.
     *
     * @param account the account to get the token for
     * @throws android.accounts.AuthenticatorException if the account is null
     * @throws IOException
     */
    public void getAuthToken(Account account, TokenOperation callback) throws AuthenticatorException, IOException {
        // A null account is rejected before any background work starts.
        if (null == account)
            throw new AuthenticatorException("Given null account to MusicAuthInfo.getAuthToken()");


        new GetTokenTask(callback, activity, account).execute();

    }

    /**
     * Fetches the auth token through the AccountManager off the main thread.
     */
    private static class GetTokenTask extends AsyncTask<String, String, String> {
        private Activity activity;
        private Account account;
        private TokenOperation callback;

        public GetTokenTask(TokenOperation callback, Activity activity, Account account) {
            this.callback = callback;
            this.activity = activity;
            this.account = account;
        }

        /**
         * This also writes the shared slot, and errors here are only logged. The result is the
         * same one getResult() returns in doInBackground.
         */
        private AccountManagerCallback<Bundle> amCallback = new AccountManagerCallback<Bundle>() {

            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle data = future.getResult();
                    token[0] = data.getString(AccountManager.KEY_AUTHTOKEN);

                } catch (OperationCanceledException oce) {
                    Logger.e(TAG, oce.getMessage());

                } catch (IOException ioe) {
                    Logger.e(TAG, ioe.getMessage());

                } catch (AuthenticatorException ae) {
                    Logger.e(TAG, ae.getMessage());
                }
            }

        };

        @Override
        protected String doInBackground(String... params) {
            AccountManagerFuture<Bundle> f = null;
            String fetched = null;
            String type = MusicAuthInfo.getAuthTokenType(activity);
            AccountManager amgr = AccountManager.get(activity);

            try {
                // The activity lets AccountManager show its own prompt if needed. getResult()
                // blocks, which is why this runs off the main thread.
                f = amgr.getAuthToken(account, type,
                        new Bundle(), activity, amCallback, null);

                Bundle result = f.getResult();
                token[0] = fetched = result.getString(AccountManager.KEY_AUTHTOKEN);

            } catch (AuthenticatorException ae) {
                Logger.e(TAG, ae.getMessage());

            } catch (IOException ioe) {
                Logger.e(TAG, ioe.getMessage());

            } catch (OperationCanceledException oce) {
                Logger.e(TAG, oce.getMessage());
            }

            // If every step failed, this is null.
            return fetched;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            // Runs on the main thread, and the token may be null.
            callback.onTokenTaken(token);
        }

    }


    public interface TokenOperation {
        void onTokenTaken(String token);
    }
}
