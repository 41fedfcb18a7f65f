/*
 * Fetches an auth token for the Google account whose name matches the login saved in plugin
 * preferences, and stores that token back into the preferences. The context must be an Activity,
 * because the token request is built around it. Otherwise the literal string "null" is returned
 * with nothing requested.
 */
package com.telvitor.plugin.gmusic.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.Context;

import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.plugin.gmusic.api.comm.MusicAuthInfo;
import com.telvitor.utils.Logger;

import java.io.IOException;

public class UtilsAuthPref {
    public static final int AUTH_REQUEST_CODE = 241;
    public final static String TAG = UtilsAuthPref.class.getSimpleName();
    private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
    private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
    private static final String EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
    private static final String BOOKS_API_SCOPE = "https://www.googleapis.com/auth/books";
    private static final String GPLUS_SCOPE = "https://www.googleapis.com/auth/plus.login";
    private static final String mScopes = "oauth2:" + BOOKS_API_SCOPE + " " + GPLUS_SCOPE;
    private static final String SCOPES = G_PLUS_SCOPE + " " +
            USERINFO_SCOPE + " " + EMAIL_SCOPE;
    private final Context mContext;
    private final PluginPreferences mPluginPreferences;

    public UtilsAuthPref(Context context) {
        mContext = context;
        // The preferences handle is fetched once here, so the player manager must already exist
        // when this object is constructed.
        mPluginPreferences = App.getPlayerManager().getPreferences();
    }

    public String updateToken() {
        // A one-element array lets the anonymous callback below write the result. The string
        // "null" is the no-token marker, and the log line at the end checks for it.
        final String[] token = {"null"};
        if (!(mContext instanceof Activity)) {
            return token[0];
        }
        String savedLoginName = mPluginPreferences.getString("g_music_login", "");

        AccountManager aM = AccountManager.get(mContext);
        // Every com.google account whose name equals the saved login gets a request. With no
        // match, nothing is requested and "null" is returned.
        for (Account ac : aM.getAccountsByType("com.google")) {
            if (ac.name.equals(savedLoginName)) {
                MusicAuthInfo musicAuthInfo = new MusicAuthInfo((Activity) mContext);

                try {
                    musicAuthInfo.getAuthToken(ac, new MusicAuthInfo.TokenOperation() {
                        @Override
                        public void onTokenTaken(String tokenO) {
                            // The caller sees this token only if the callback runs before
                            // getAuthToken returns. It is also persisted under g_music_token.
                            token[0] = tokenO;
                            mPluginPreferences.putString("g_music_token", tokenO);
                        }
                    });
                } catch (IOException e) {
                    // A failure for one account is logged and the loop carries on with the
                    // remaining accounts.
                    Logger.d(TAG, "IOException");
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.e(TAG, "" + ("null".equals(token[0]) ? "token missing" : "token obtained"));
        return token[0];
    }
}
