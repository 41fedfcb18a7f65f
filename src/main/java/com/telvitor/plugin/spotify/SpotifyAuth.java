package com.telvitor.plugin.spotify;

import android.content.Context;
import android.content.Intent;

import com.telvitor.core.player.App;
import com.telvitor.plugin.spotify.ui.AuthSpotifyActivity;
import com.spotify.sdk.android.authentication.AuthenticationClient;

public class SpotifyAuth {

    public static final String SPOTIFY_CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    public static final String SPOTIFY_CLIENT_SECRET = "YOUR_SPOTIFY_CLIENT_SECRET";
    /**
     * Must match the redirect URI registered for SPOTIFY_CLIENT_ID, or the auth callback can't
     * return to this app.
     */
    public static final String SPOTIFY_REDIRECT_URI = "com.telvitor.aalinq://callback";

    /**
     * Starts the auth activity in a new task to check the login.
     *
     * @param context the context
     */
    public static void checkLogin(Context context) {
        // The empty action separates this login check from the "logIn" action of showLogInDialog.
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(new Intent(context, AuthSpotifyActivity.class)
                .setAction("")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }


    /**
     * Logout from spotify
     *
     */
    public static void logOutUser() {
        // Clear cached credentials from the SDK
        AuthenticationClient.logout(App.get());
        // Stored user data is cleared after the SDK's cached credentials.
        SpotifyDB.getInstance().clearUser();
    }

    /**
     * Checks whether a user is saved.
     *
     * @return true if a user is logged in
     */
    public static boolean isUserLoggedIn() {
        return SpotifyDB.isUserSaved();
    }


    /**
     * Show Spotify login dialog.
     *
     * @param context the context
     */
    public static void showLogInDialog(Context context) {
        // No NEW_TASK flag is set, so the context must be an Activity.
        context.startActivity(new Intent(context, AuthSpotifyActivity.class).setAction("logIn"));
    }


    /**
     * Log in user.
     *
     * @param userId
     * @param userToken
     * @param logoutOld
     */
    public static void logInUser(String userId, String userToken, boolean logoutOld) {
        // logoutOld is passed unchanged to SpotifyDB.saveUser.
        SpotifyDB.saveUser(userId, userToken, logoutOld);
    }


    /**
     * Update saved user token
     *
     * @param token
     */
    public static void updateUserToken(String token) {
        SpotifyDB.saveUserToken(token);
    }


    /**
     * Gets saved User Token
     *
     * @return user Token
     */
    public static String getUserToken() {
        return SpotifyDB.getUserToken();
    }

    /**
     * Gets saved User id
     *
     * @return user id
     */
    public static String getUserId() {
        return SpotifyDB.getUserId();
    }


}
