/*
 * Drives Spotify sign-in for the shared login screen by connecting through MediaCacheManager and
 * listening for the connection result. login registers a single lazily built listener, may
 * disconnect a session that is already open, then requests a connection. The listener stores or
 * updates the user in UserManager and reports either success or an error resource to the callback
 * set in onStart. On cancel, onStop detaches both and may reconnect the user that login
 * disconnected.
 */
package com.telvitor.plugin.spotify.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.login.LoginCallback;
import com.telvitor.dashlinq.utils.login.LoginController;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.category.User;
import com.telvitor.plugin.spotify.category.UserManager;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;

public class SpotifyLoginController implements LoginController {

    private final static String TAG = SpotifyLoginController.class.getSimpleName();
    /**
     * Name of the session that login disconnected. It is cleared on success or after a cancel, and
     * it is used to reconnect that user when the login is abandoned.
     */
    private String mUserToRestore;
    /**
     * Set by onStart and set to null on cancel; each use copies it to a local and checks it for
     * null first.
     */
    private transient LoginCallback callback;
    private transient MediaCacheManager.ConnectionListener connectionListener;
    /**
     * When true, validateUser accepts IDs that already exist.
     */
    private boolean mMigration;

    public SpotifyLoginController(boolean migration) {
        mMigration = migration;
    }

    /**
     * Built once and reused, so the removeConnectionListener call in onStop receives the same
     * object that login added.
     */
    private MediaCacheManager.ConnectionListener getConnectionListener() {
        if (connectionListener != null) {
            return connectionListener;
        }

        connectionListener = new MediaCacheManager.ConnectionListener() {
            @Override
            public void onConnectionResult(boolean connected, Bundle bundle, int errorCode) {
                // One result per login(); the screen may already be gone when it arrives.
                MediaCacheManager.getInstance().removeConnectionListener(this);
                LoginCallback loginCallback = callback;
                SpotifyLogger.debug(TAG, "Login dialog connection listener: " + connected);
                if (connected) {
                    // Missing keys default to empty strings and so fail the check below; the
                    // expiry time is not part of that check.
                    String uid = bundle.getString("key_user_id", "");
                    String nativeToken = bundle.getString("key_native_token", "");
                    String webToken = bundle.getString("key_web_token", "");
                    int webTokenExpireTime = bundle.getInt("key_web_token_expire_time", 0);
                    String country = bundle.getString("key_country", "");
                    String product = bundle.getString("key_product", "");

                    if (TextUtils.isEmpty(uid)
                            || TextUtils.isEmpty(nativeToken)
                            || TextUtils.isEmpty(webToken)
                            || TextUtils.isEmpty(country)
                            || TextUtils.isEmpty(product)
                            ) {
                        SpotifyLogger.error(TAG, "One of params is empty. Try again");
                        if (loginCallback != null) {
                            loginCallback.onError(R.string.spotify_one_of_params_is_empty);
                        }
                        return;
                    }

                    try {
                        UserManager userManager = Plugin.getInstance().getUserManager();
                        // A new ID is added first. Then, for new and existing users alike, the
                        // tokens, expiry, country and product are overwritten and saved. Any
                        // failure in this block reports the generic cannot-add-user error.
                        if (userManager.getUser(uid) == null) {
                            userManager.addUser(uid, nativeToken, country, product);
                        }
                        User user = userManager.getUser(uid);
                        if (user == null) {
                            throw new NullPointerException("There is no user with userId: " + uid);
                        }
                        user.setNativeToken(nativeToken);
                        user.setAccessToken(webToken, webTokenExpireTime);
                        user.setCountry(country);
                        user.setProduct(product);
                        userManager.updateUser(user);
                    } catch (Exception e) {
                        SpotifyLogger.error(TAG, e.getMessage());
                        if (loginCallback != null) {
                            loginCallback.onError(R.string.spotify_cant_add_user);
                        }
                        return;
                    }
                    // Clearing the remembered name stops a later cancel from reconnecting the
                    // previous account.
                    mUserToRestore = null;
                    if (loginCallback != null) {
                        loginCallback.onSuccess(uid);
                    }
                } else {
                    SpotifyLogger.error(TAG, "Unable to connect: " + errorCode);

                    // A result of -1 falls back to the generic unable-to-connect message.
                    int resourceId = MediaCacheManager.Error.getResourceId(errorCode);
                    if (loginCallback != null) {
                        loginCallback.onError(resourceId != -1 ? resourceId : R.string.spotify_unable_to_connect);
                    }
                }
            }
        };
        return connectionListener;
    }

    @Override
    public void login(String username, String password) {
        LoginCallback loginCallback = callback;
        if (loginCallback != null) {
            loginCallback.onLoading();
        }
        // The listener is added before the connect request, so the result of that request reaches
        // it. If a user is already connected, that name is remembered, a running download is
        // marked to resume later, and the session is disconnected. The new login then connects
        // with true as the last argument, while the restore in onStop passes false together with
        // the stored native token.
        MediaCacheManager.getInstance().addConnectionListener(getConnectionListener());

        if (MediaCacheManager.getInstance().isConnected()) {
            String userName = MediaCacheManager.getInstance().getUserName();
            if (!TextUtils.isEmpty(userName)) {
                mUserToRestore = userName;
                if (MediaCacheManager.getInstance().isDownloading()) {
                    MediaCacheManager.getInstance().markResumeLater();
                }
                MediaCacheManager.getInstance().requestDisconnect();
            }
        }
        MediaCacheManager.getInstance().requestConnect(username, password, true);
    }

    @Override
    public void reset() {
    }

    @Override
    public void onStart(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStop(boolean canceled) {
        // The callback and listener stay while the screen is only hidden, so a pending result
        // still arrives. Reconnecting happens only on cancel, and only when the current user
        // matches the remembered name case-insensitively and still has a native token.
        if (canceled) {
            callback = null;
            MediaCacheManager.getInstance().removeConnectionListener(getConnectionListener());
        }
        if (canceled && mUserToRestore != null) {
            try {
                User currentUser = Plugin.getInstance().getUserManager().getCurrentUser();
                if (currentUser != null
                        && !TextUtils.isEmpty(currentUser.getNativeToken())
                        && mUserToRestore.equalsIgnoreCase(currentUser.getID()))
                    MediaCacheManager.getInstance().requestConnect(currentUser.getID(), currentUser.getNativeToken(), false);
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
            mUserToRestore = null;
        }
    }

    /**
     * Returns a string resource for the error, or -1 when the login is acceptable. IDs are matched
     * case-insensitively, and an uninitialized plugin also yields -1.
     */
    @Override
    public int validateUser(String login) {
        try {
            User[] users = Plugin.getInstance().getUserManager().getUsers();
            for (User user : users) {
                if (user.getID().equalsIgnoreCase(login) && !mMigration) {
                    return R.string.user_already_exists;
                }
            }
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
