/*
 * Keeps the account list as a JSON array in plugin preferences, tracks which account is current,
 * and drives token refresh and library sync for the active account. activateUser initializes the
 * browser and library singletons, then syncUser starts a SyncUserTask once both the internet flag
 * and the media cache connection are up; until then it waits on setInternetStatus or the
 * connection listener. tryUpdateTokens requests a web token from MediaCacheManager, and
 * notifyTokensUpdated stores it, pushes it to the singletons and schedules the next refresh on a
 * main-looper Handler. Failed refreshes of an expired token retry with a doubling delay.
 * deactivateCurrentUser and close cancel pending sync and refresh work.
 */
package com.telvitor.plugin.spotify.impl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.model.SpotifyAPI;
import com.telvitor.plugin.spotify.api.model.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.model.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.utils.NotifyHelper;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;

import java.lang.ref.WeakReference;

public class UserManager {

    private static final String TAG = "UserManager";

    private static final String PREFS_USERS = "users";
    private static final String PREFS_CURRENT_USER_ID = "current_user_id";

    /**
     * Backoff values in seconds for refreshing an already expired token: the first retry uses 1,
     * each later failure doubles it, and 3600 is the cap applied in scheduleTokenUpdate(User).
     */
    private static final int START_TOKEN_UPDATE_INTERVAL = 1;
    private static final int TOKEN_UPDATE_MULTIPLIER = 2;
    private static final int DEFAULT_TOKEN_EXPIRE_TIME = 3600;

    /**
     * Guards both preference keys so the read-modify-write in addUser, updateUser and deleteUser
     * cannot interleave; getUsers and setCurrentUserId re-enter it from inside those blocks.
     */
    private final Object mUsersLock = new Object();
    private final UserChangedListener mListener;
    private final PluginPreferences mPreferences;
    private final TokenUpdateHandler mTokenUpdateHandler = new TokenUpdateHandler(this);
    private final Gson mGSON = new Gson();
    private SyncUserTask mSyncUserTask;
    /**
     * Non-null means a sync is pending until a connection appears; both setInternetStatus and the
     * connection listener start it from here.
     */
    private User mUserToSync;
    /**
     * Lazily filled by getUser and set directly by activateUser; setCurrentUserId clears it so the
     * next getUser reloads from preferences.
     */
    private volatile User mCurrentUserCache;
    /**
     * Current backoff step in seconds; 0 means the next failure starts at 1. It is reset on a
     * successful refresh, on activation and on deactivation.
     */
    private int mCurrentUpdateTokenTimeout = 0;
    /**
     * Starts false, so activateUser postpones sync until setInternetStatus(true) is called.
     */
    private boolean mInternetStatus;
    /**
     * When a connection arrives carrying a web token whose user id matches the current user
     * (case-insensitive), the token is applied as if a refresh had succeeded; any pending sync
     * then starts.
     */
    private MediaCacheManager.ConnectionListener mConnectionListener = new MediaCacheManager.ConnectionListener() {
        @SuppressWarnings("ResourceType")
        @Override
        public void onResult(boolean isConnected, @NonNull final Bundle arguments, final int resultCode) {
            SpotifyLogger.d(TAG, "Connection listener: " + isConnected);
            if (isConnected) {
                final String userId = arguments.getString("key_user_id");
                final String token = arguments.getString("key_web_token");
                final int tokenExpireTime = arguments.getInt("key_web_token_expire_time");
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
                    final User currentUser = getUser();
                    if (currentUser != null && currentUser.getID().equalsIgnoreCase(userId)) {
                        Tokens tokens = new Tokens();
                        tokens.accessToken = token;
                        tokens.expiresIn = tokenExpireTime;
                        UserManager.notifyTokensUpdated(UserManager.this, currentUser, tokens);
                    }
                }
                // syncUser checks isConnected again and removes this listener only if connected;
                // otherwise it adds the listener back and keeps waiting.
                if (mUserToSync != null) {
                    SpotifyLogger.v(TAG, "Connection established, sync user: " + String.valueOf(mUserToSync));
                    syncUser(mUserToSync);
                }
            }
        }
    };

    public UserManager(UserChangedListener listener, PluginPreferences preferences) {
        mPreferences = preferences;
        mListener = listener;
    }

    public void init() {
    }

    /**
     * Clearing mUserToSync as well as cancelling the task stops the listener and setInternetStatus
     * from restarting a sync for the old user.
     */
    private void cancelSyncUser() {
        SpotifyLogger.v(TAG, "Cancel user sync");
        if (mSyncUserTask != null) {
            mSyncUserTask.cancel(true);
        }
        MediaCacheManager.getInstance().removeConnectionListener(mConnectionListener);
        mSyncUserTask = null;
        mUserToSync = null;
    }

    private void cancelTokenUpdate() {
        SpotifyLogger.v(TAG, "Cancel token update");
        mTokenUpdateHandler.cancelTokenUpdate();
    }

    private boolean isTokenUpdateScheduled() {
        return mTokenUpdateHandler.isTokenUpdateScheduled();
    }

    /**
     * Static and synchronized on the class, so it is serialized with tryUpdateTokens across all
     * instances. The token is set on the given User object and pushed to the browser and library,
     * but the stored user list is not rewritten here. With a null manager, for example after its
     * weak reference was cleared, no next refresh is scheduled. Spotify categories whose last load
     * failed are then reported to the UI so they can be reloaded with the new token.
     */
    private static
    synchronized
    void notifyTokensUpdated(@Nullable UserManager userManager, @NonNull User user, @NonNull Tokens tokens) {
        user.setAccessToken(tokens.accessToken, tokens.expiresIn);
        SpotifyBrowser.getInstance().updateUser(user);
        SpotifyLibraryDB.getInstance().updateUser(user);
        if (userManager != null) {
            // Success path: schedules by the token lifetime and resets the backoff step to 0.
            userManager.scheduleTokenUpdate(tokens.expiresIn);
        }

        // Check if last getItems for some category has failed
        // In this case send UI notify
        try {
            for (Category category : Plugin.getInstance().getMediaDB().getCategories()) {
                if (category instanceof CategorySpotify) {
                    final CategorySpotify categorySpotify = (CategorySpotify) category;
                    if (!categorySpotify.isLastGetItemsFailed()) {
                        continue;
                    }

                    SpotifyLogger.v(TAG, "Notify UI to update category: " + category.getType());
                    NotifyHelper.notifyUpdate(category.getType());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if a refresh request was sent or the tokens were fresh. It returns false if
     * another refresh is in flight, there is no connection, or an exception was thrown. The
     * SpotifyAPI updating flag is the guard between tasks: it is set before the asynchronous
     * request and cleared in the callback's finally or in the catch. onSuccess always runs on a
     * new thread.
     */
    private
    static
    synchronized
    boolean tryUpdateTokens(final @NonNull AsyncTask task, @Nullable UserManager userManager, @NonNull final User user, @Nullable final Runnable onSuccess) {
        try {
            boolean tokenUpdating = SpotifyAPI.getInstance().isTokenUpdating();
            if (tokenUpdating) {
                SpotifyLogger.d(TAG, "Token is already updating, wait...");
                return false;
            }

            if (!MediaCacheManager.getInstance().isConnected()) {
                SpotifyLogger.d(TAG, "Not connected, can't update tokens now");
                if (userManager != null) {
                    userManager.scheduleTokenUpdate(user);
                }
                return false;
            }

            // Tokens count as fresh only if more than 60 s remain and a refresh message is still
            // queued. When the handler itself fires, its message has already been dequeued, so
            // scheduled refreshes always send a new request.
            final long tokenExpireTime = user.getAccessTokenExpireTime() - System.currentTimeMillis();
            if (tokenExpireTime > 60 * 1000 && userManager != null && userManager.isTokenUpdateScheduled()) {
                SpotifyLogger.d(TAG, "Tokens are fresh, no need to update");
                if (onSuccess != null) {
                    new Thread(onSuccess).start();
                }
                return true;
            }

            SpotifyAPI.getInstance().setTokenUpdating(true);

            SpotifyLogger.d(TAG, "Start token update");

            MediaCacheManager.getInstance().updateWebToken(new MediaCacheManager.WebTokenCallback() {
                @Override
                public void onResult(Tokens tokens) {
                    try {
                        // A cancelled task drops the result; the finally still clears the updating
                        // flag so later refreshes are not blocked.
                        if (task.isCancelled()) {
                            return;
                        }
                        // A null result goes through the failure path, which picks the retry delay
                        // from the user's stored expiry.
                        if (tokens == null) {
                            SpotifyLogger.e(TAG, "Tokens are null");
                            if (userManager != null) {
                                userManager.scheduleTokenUpdate(user);
                            }
                            return;
                        }

                        SpotifyLogger.v(TAG, "TokenUpdateTask getAccessToken: success.");
                        notifyTokensUpdated(userManager, user, tokens);
                        if (onSuccess != null) {
                            new Thread(onSuccess).start();
                        }
                    } finally {
                        SpotifyLogger.d(TAG, "Token update finished");
                        SpotifyAPI.getInstance().setTokenUpdating(false);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            SpotifyAPI.getInstance().setTokenUpdating(false);
            SpotifyLogger.d(TAG, "Token update finished with error: " + e.getMessage());
            return false;
        }
    }

    public void close() {
        deactivateCurrentUser();
    }

    private void scheduleTokenUpdate(int timeout) {
        mTokenUpdateHandler.scheduleTokenUpdate(timeout);
        mCurrentUpdateTokenTimeout = 0;
    }

    /**
     * Picks the retry delay after a failed refresh. If the token is still valid, the retry comes
     * at its remaining lifetime: 500000 ms left gives 500 s, which the handler fires after 400 s,
     * and the backoff step is untouched. Once expired, successive failures give 1, 2, 4 and so on
     * up to 2048, then 4096 is capped to 3600. The handler's 0.8 factor and int cast turn 1 into
     * an immediate retry, 2 into 1 s and 4 into 3 s.
     */
    private void scheduleTokenUpdate(User user) {
        long accessTokenExpireTime = user.getAccessTokenExpireTime();
        long diff = accessTokenExpireTime - System.currentTimeMillis();

        SpotifyLogger.v(TAG, "Update token failed. Diff = " + diff);

        long timeout;
        if (diff < 0) {
            if (mCurrentUpdateTokenTimeout == 0) {
                mCurrentUpdateTokenTimeout = START_TOKEN_UPDATE_INTERVAL;
            } else {
                mCurrentUpdateTokenTimeout *= TOKEN_UPDATE_MULTIPLIER;
            }

            if (mCurrentUpdateTokenTimeout > DEFAULT_TOKEN_EXPIRE_TIME) {
                mCurrentUpdateTokenTimeout = DEFAULT_TOKEN_EXPIRE_TIME;
            }
            timeout = mCurrentUpdateTokenTimeout;
        } else {
            timeout = diff / 1000;
        }
        mTokenUpdateHandler.scheduleTokenUpdate((int) timeout);
    }

    /**
     * The cache is dropped inside the lock before the synchronous commit, so a later getUser
     * cannot keep returning the previous account.
     */
    private void setCurrentUserId(String userID) {
        synchronized (mUsersLock) {
            mCurrentUserCache = null;
            mPreferences.getEditor().putString(PREFS_CURRENT_USER_ID, userID).commit();
        }
    }

    /**
     * Not locked: if the stored id matches no user, null is returned and the lookup repeats on
     * every call.
     */
    public User getUser() {
        if (mCurrentUserCache == null) {
            final String currentUserID = getCurrentUserId();
            if (currentUserID != null) {
                mCurrentUserCache = getUserById(currentUserID);
            }
        }
        return mCurrentUserCache;
    }

    public String getCurrentUserId() {
        synchronized (mUsersLock) {
            return mPreferences.getString(PREFS_CURRENT_USER_ID, null);
        }
    }

    public int getUserCount() {
        return getUsers().length;
    }

    /**
     * Each call parses the JSON afresh, so the returned User objects are new instances; changes
     * persist only through updateUser. Missing data gives an empty array.
     */
    public User[] getUsers() {
        synchronized (mUsersLock) {
            final String usersJSON = mPreferences.getString(PREFS_USERS, null);
            if (usersJSON == null) {
                return new User[0];
            } else {
                return mGSON.fromJson(usersJSON, User[].class);
            }
        }
    }

    /**
     * Returns the first exact, case-sensitive id match, unlike the connection listener, which
     * compares ids ignoring case.
     */
    @Nullable
    public User getUserById(String userId) {
        final User[] users = getUsers();
        for (User u : users) {
            if (u.getID().equals(userId)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Checks run in order: any empty field throws InvalidUserException, an existing id throws
     * UserExistsException, and the premium check runs only after the native token is set. The new
     * user is appended at the end of the stored array.
     */
    public void addUser(String userId, String nativeToken, String name, String pictureUrl) throws SpotifyManagerException {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(nativeToken) || TextUtils.isEmpty(name) || TextUtils.isEmpty(pictureUrl)) {
            throw new InvalidUserException();
        }

        if (getUserById(userId) != null) {
            throw new UserExistsException();
        }

        User user = new User(userId, name, pictureUrl);
        user.setNativeToken(nativeToken);

        if (!user.isPremium()) {
            throw new UserNotPremiumException();
        }

        synchronized (mUsersLock) {
            User[] users = getUsers();
            User[] newUsers = new User[users.length + 1];
            System.arraycopy(users, 0, newUsers, 0, users.length);
            newUsers[users.length] = user;
            saveUsers(newUsers);
        }
    }

    /**
     * Replaces the first entry with the same id and rewrites the whole array; an unknown id throws
     * and leaves preferences unchanged.
     */
    public void updateUser(User user) throws UserDoesNotExistException {
        synchronized (mUsersLock) {
            User[] users = getUsers();
            boolean found = false;
            for (int i = 0; i < users.length; i++) {
                if (users[i].getID().equals(user.getID())) {
                    users[i] = user;
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new UserDoesNotExistException();
            }
            saveUsers(users);
        }
    }

    /**
     * The early return for an unknown id lets the new array be exactly one shorter. If the deleted
     * user was current, the stored id is cleared without calling the listener.
     */
    public void deleteUser(String userId) {
        synchronized (mUsersLock) {
            if (getUserById(userId) == null) {
                return;
            }
            User[] users = getUsers();
            if (users.length == 0) {
                return;
            }
            User[] newUsers = new User[users.length - 1];
            int j = 0;
            for (User u : users) {
                if (!u.getID().equals(userId)) {
                    newUsers[j++] = u;
                }
            }
            saveUsers(newUsers);
            if (TextUtils.equals(getCurrentUserId(), userId)) {
                setCurrentUserId(null);
            }
        }
    }

    /**
     * Deactivates first so the previous user's sync and refresh timers cannot run against the new
     * user. The cache is set directly, and the stored current id is not changed. An unknown id
     * leaves the cache null and starts nothing.
     */
    public void activateUser(String userID, IMediaDB db) {
        deactivateCurrentUser();
        User user = getUserById(userID);
        this.mCurrentUserCache = user;

        SpotifyLogger.v(TAG, "activateCurrentUser: " + (user != null ? user.getID() : null));

        if (user == null) {
            return;
        }

        SpotifyBrowser.getInstance().init(user);
        SpotifyLibraryDB.getInstance().init(user, db);

        mCurrentUpdateTokenTimeout = 0;
        if (!mInternetStatus) {
            SpotifyLogger.v(TAG, "There is no internet connection, postpone user sync until it establishes");
            mUserToSync = user;
        } else {
            syncUser(user);
        }
    }

    /**
     * A SyncUserTask refreshes tokens first; the library sync runs only through the success
     * callback of tryUpdateTokens.
     */
    private void syncUser(User user) {
        SpotifyLogger.v(TAG, "syncUser: " + user.getID());
        if (MediaCacheManager.getInstance().isConnected()) {
            SpotifyLogger.v(TAG, "Connected, start to sync user");
            mUserToSync = null;
            MediaCacheManager.getInstance().removeConnectionListener(mConnectionListener);
            mSyncUserTask = new SyncUserTask(this);
            mSyncUserTask.execute(user);
        } else {
            SpotifyLogger.v(TAG, "Not connected, waiting for a connection");
            mUserToSync = user;
            MediaCacheManager.getInstance().addConnectionListener(mConnectionListener);
        }
    }

    /**
     * Does not clear mCurrentUserCache or the stored current id; only pending work and the backoff
     * step are reset.
     */
    public void deactivateCurrentUser() {
        SpotifyLogger.v(TAG, "Deactivate current user");
        cancelSyncUser();
        cancelTokenUpdate();
        mCurrentUpdateTokenTimeout = 0;
    }

    /**
     * Stores the id and notifies the listener only when it differs from the stored one; it does
     * not activate the user itself.
     */
    public void setCurrentUser(String userID) throws UserDoesNotExistException {
        User user = getUserById(userID);
        if (user == null) {
            throw new UserDoesNotExistException();
        }
        String currentUserID = getCurrentUserId();
        if (currentUserID == null || !currentUserID.equals(userID)) {
            setCurrentUserId(userID);
            mListener.onUserChanged(userID);
        }
    }

    private void saveUsers(User[] users) {
        mPreferences.getEditor().putString(PREFS_USERS, mGSON.toJson(users)).commit();
    }

    /**
     * A timeout of 0 makes the handler fire at once and start a TokenUpdateTask; it also resets
     * the backoff step.
     */
    public void updateTokenForCurrentUser() {
        SpotifyLogger.d(TAG, "Update token for current user");
        cancelTokenUpdate();
        scheduleTokenUpdate(0);
    }

    /**
     * A sync starts only on a false-to-true change with a user pending; repeated true calls do
     * nothing.
     */
    public void setInternetStatus(boolean internetStatus) {
        User user = mUserToSync;
        if (!mInternetStatus && internetStatus && user != null) {
            SpotifyLogger.v(TAG, "Internet is connected, sync user...");
            syncUser(user);
        }
        mInternetStatus = internetStatus;
    }

    public interface UserChangedListener {
        void onUserChanged(@Nullable String newActiveUserId);
    }

    public static class SpotifyManagerException extends Exception {
    }

    public static class InvalidUserException extends SpotifyManagerException {
    }

    public static class UserExistsException extends SpotifyManagerException {
    }

    public static class UserDoesNotExistException extends SpotifyManagerException {
    }

    public static class UserNotPremiumException extends SpotifyManagerException {
    }

    /**
     * Runs on the main looper with a single message type; the weak reference keeps queued messages
     * from holding the manager alive.
     */
    private static final class TokenUpdateHandler extends Handler {

        private static final int MSG_UPDATE_TOKEN = 1;
        private volatile TokenUpdateTask mTokenUpdateTask;

        private volatile int mLastTimeout;

        private WeakReference<UserManager> mUserManager;

        private TokenUpdateHandler(final UserManager userManager) {
            super(Looper.getMainLooper());
            mUserManager = new WeakReference<>(userManager);
        }

        private void cancelTokenUpdate() {
            removeMessages(MSG_UPDATE_TOKEN);
            if (mTokenUpdateTask != null) {
                mTokenUpdateTask.cancel(true);
            }
            mTokenUpdateTask = null;
        }

        private boolean isTokenUpdateScheduled() {
            return hasMessages(MSG_UPDATE_TOKEN);
        }

        /**
         * Delays by 80% of the timeout so the refresh comes before expiry: 3600 s gives 2880 s.
         * Any queued message and running task are cancelled first, so at most one refresh is
         * pending.
         */
        private void scheduleTokenUpdate(int timeout) {
            cancelTokenUpdate();
            int newTimeout = (int) (((float) timeout) * 0.8f);
            SpotifyLogger.v(TAG, "scheduleTokenUpdate. Original timeout = " + timeout + ". New timeout = " + newTimeout);
            mLastTimeout = timeout;
            sendMessageDelayed(obtainMessage(MSG_UPDATE_TOKEN), newTimeout * 1000);
        }

        /**
         * If the manager was collected or there is no current user, nothing runs and nothing is
         * rescheduled.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_TOKEN) {
                SpotifyLogger.v(TAG, "MSG_UPDATE_TOKEN");
                final UserManager userManager = mUserManager.get();
                if (userManager != null) {
                    final User user = userManager.getUser();
                    if (user != null) {
                        TokenUpdateTask tokenUpdateTask = new TokenUpdateTask(userManager);
                        tokenUpdateTask.execute(user);
                        mTokenUpdateTask = tokenUpdateTask;
                    }
                }
            }
        }
    }

    /**
     * doInBackground returns as soon as the token request is sent; the library sync runs later on
     * its own thread.
     */
    private static final class SyncUserTask extends AsyncTask<User, Void, User> {

        private WeakReference<UserManager> mUserManager;

        private SyncUserTask(UserManager userManager) {
            mUserManager = new WeakReference<>(userManager);
        }

        @Nullable
        @Override
        protected User doInBackground(final User... users) {
            User user = users[0];
            SpotifyLogger.v(TAG, "SyncUserTask: " + (user != null ? user.getID() : null));

            if (user == null) {
                return null;
            }
            final UserManager userManager = mUserManager.get();
            tryUpdateTokens(this, userManager, user, new Runnable() {
                @Override
                public void run() {
                    try {
                        SpotifyLibraryDB.getInstance().sync();
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                }
            });
            return user;
        }
    }

    /**
     * Passes no success callback, so only the token is refreshed, and the result is always null.
     */
    private static class TokenUpdateTask extends AsyncTask<User, Void, Integer> {

        private WeakReference<UserManager> mUserManager;

        TokenUpdateTask(UserManager userManager) {
            mUserManager = new WeakReference<>(userManager);
        }

        @Nullable
        @Override
        protected Integer doInBackground(User... users) {
            User user = users[0];
            if (user == null) {
                return null;
            }

            SpotifyLogger.v(TAG, "Start token update task");

            tryUpdateTokens(this, mUserManager.get(), user, null);
            return null;
        }
    }

}
