/*
 * Keeps the list of known accounts as JSON and the selected account id as a string in plugin
 * preferences, and drives the active account's web-token refresh and library sync.
 * activateCurrentUser first deactivates, which cancels old tasks, queued refreshes and the shared
 * updating flag, then opens the browser and library session for the account. It then syncs at once
 * or parks the account in pendingSyncUser until internet or the media cache connection appears. A
 * sync runs updateTokens on a background task and, once tokens are applied or still fresh, runs
 * the library database sync on a new thread. Each applied token reschedules the next refresh on a
 * main-looper handler at 80% of its lifetime, and failed refreshes retry with doubling delays.
 */
package com.telvitor.plugin.spotify.category;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.SpotifyAPI;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.api.SpotifyLibraryDB;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.playback.Tokens;
import com.telvitor.plugin.spotify.utils.NotifyHelper;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;

import java.lang.ref.WeakReference;

public class UserManager {

    /**
     * Fired by switchUser after the new id is stored; it is not fired when the id is already
     * current.
     */
    public interface UserChangedListener {
        void onUserChanged(String userId);
    }

    private static final String TAG = "UserManager";

    /**
     * Holds both keys "users" and "current_user_id"; every read or write of them happens while
     * holding lock.
     */
    private final PluginPreferences preferences;
    private final Gson gson = new Gson();
    private final UserChangedListener userChangedListener;
    /**
     * Guards the read-modify-write of the stored list; the monitor is reentrant, so methods
     * holding it can still call getUsers, getUser and setCurrentUserId.
     */
    private final Object lock = new Object();

    /**
     * Filled lazily by getCurrentUser, cleared by setCurrentUserId and set directly by
     * activateCurrentUser; volatile so a value written on one thread is seen by the main-looper
     * handler and listener callbacks.
     */
    private volatile User currentUser;

    /**
     * Last back-off delay in seconds used by handleTokenUpdateFailure; zero means the next failure
     * starts from one second.
     */
    private int tokenRetryDelay = 0;
    /**
     * Last value given to setInternetConnected; it starts false, so an activation before the first
     * report parks the user in pendingSyncUser.
     */
    private boolean internetConnected;
    private SyncUserTask syncUserTask;
    /**
     * User waiting for a sync, either for internet (set by activateCurrentUser) or for a media
     * cache connection (set by syncUser); cleared when a sync task starts or the sync is
     * cancelled.
     */
    private User pendingSyncUser;
    private final TokenUpdateHandler tokenUpdateHandler = new TokenUpdateHandler(this);

    /**
     * Registered only while a sync waits for the media cache; on connect it applies the web token
     * carried in the reply when it belongs to the current user, then retries the waiting sync.
     */
    private MediaCacheManager.ConnectionListener connectionListener = new MediaCacheManager.ConnectionListener() {

        @Override
        public void onConnectionResult(boolean isConnected, Bundle reply, int userCtx) {
            SpotifyLogger.debug(TAG, "Connection listener: " + isConnected);

            // A failed connection leaves the listener registered, so a later connect can still
            // resume the sync.
            if (!isConnected) {
                return;
            }

            String userId = reply.getString("key_user_id");
            String webToken = reply.getString("key_web_token");
            int tokenExpireTime = reply.getInt("key_web_token_expire_time");
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(webToken)) {
                User user = getCurrentUser();
                // Ids are matched case-insensitively here, unlike getUser, which uses exact
                // equals.
                if (user != null && user.getID().equalsIgnoreCase(userId)) {
                    Tokens tokens = new Tokens();
                    tokens.accessToken = webToken;
                    tokens.expireTime = tokenExpireTime;
                    // applyTokens also reschedules the next refresh from tokenExpireTime.
                    applyTokens(UserManager.this, user, tokens);
                }
            }

            if (pendingSyncUser != null) {
                SpotifyLogger.verbose(TAG, "Connection established, sync user: " + pendingSyncUser);
                // If the cache now reports itself connected, syncUser clears pendingSyncUser,
                // unregisters this listener and starts the task.
                syncUser(pendingSyncUser);
            }
        }
    };

    public UserManager(UserChangedListener userChangedListener, PluginPreferences preferences) {
        this.preferences = preferences;
        this.userChangedListener = userChangedListener;
    }

    /**
     * cancel(true) may interrupt the running task, and its updateTokens callback returns without
     * applying tokens once it sees the cancellation.
     */
    private void cancelUserSync() {
        SpotifyLogger.verbose(TAG, "Cancel user sync");
        if (syncUserTask != null) {
            syncUserTask.cancel(true);
        }
        MediaCacheManager.getInstance().removeConnectionListener(connectionListener);
        syncUserTask = null;
        pendingSyncUser = null;
    }

    private void cancelTokenUpdate() {
        SpotifyLogger.verbose(TAG, "Cancel token update");
        tokenUpdateHandler.cancelScheduledUpdate();
    }

    /**
     * True while a MSG_UPDATE_TOKEN is still queued, which lets updateTokens skip a refresh for
     * tokens with more than a minute left.
     */
    private boolean isTokenUpdatePending() {
        return tokenUpdateHandler.hasPendingUpdate();
    }

    public String getCurrentUserId() {
        synchronized (lock) {
            return preferences.getString("current_user_id", null);
        }
    }

    /**
     * When the stored id is unset or no longer in the list, the cache stays null and the lookup
     * repeats on the next call.
     */
    public User getCurrentUser() {
        if (currentUser == null) {
            String id = getCurrentUserId();
            currentUser = id != null ? getUser(id) : null;
        }
        return currentUser;
    }

    /**
     * Deserializes the stored JSON on every call, so each caller gets fresh User objects whose
     * changes persist only through updateUser; an absent key yields an empty array.
     */
    public User[] getUsers() {
        synchronized (lock) {
            String jsonUsers = preferences.getString("users", null);
            return jsonUsers != null ? gson.fromJson(jsonUsers, User[].class) : new User[0];
        }
    }

    /**
     * Cancels any queued or running refresh and queues one with zero delay, handled on the next
     * main-looper pass.
     */
    public void refreshToken() {
        SpotifyLogger.debug(TAG, "Update token for current user");
        cancelTokenUpdate();
        scheduleTokenUpdate(0);
    }

    public User getUser(String id) {
        for (User user : getUsers()) {
            if (user.getID().equals(id)) {
                return user;
            }
        }

        return null;
    }

    /**
     * Throws for an unknown id and returns quietly when it is already current; otherwise it stores
     * the id and notifies the listener, without activating the account itself.
     */
    public void switchUser(String userId) throws UserDoesNotExistException {
        if (getUser(userId) == null) {
            throw new UserDoesNotExistException();
        }

        String prevId = getCurrentUserId();
        if (prevId != null) {
            if (prevId.equals(userId)) {
                return;
            }
        }

        setCurrentUserId(userId);

        userChangedListener.onUserChanged(userId);
    }

    /**
     * Resetting the cache makes the next getCurrentUser reload from the new id; removeUser passes
     * null when the selected account is deleted.
     */
    private void setCurrentUserId(String id) {
        synchronized (lock) {
            currentUser = null;
            preferences.getEditor().putString("current_user_id", id).commit();
        }
    }

    public void deactivate() {
        deactivateCurrentUser();
    }

    /**
     * The sync and refresh tasks are cancelled before the shared flag is cleared and the back-off
     * reset.
     */
    public void deactivateCurrentUser() {
        SpotifyLogger.verbose(TAG, "Deactivate current user");
        cancelUserSync();
        cancelTokenUpdate();
        // A cancelled task drops its token response, so its request in flight must not make the
        // next user's updateTokens return without requesting tokens and syncing.
        SpotifyAPI.getInstance().setTokenUpdating(false);
        tokenRetryDelay = 0;
    }

    /**
     * Checks run in order: all four strings non-empty, id not already listed, then premium status
     * derived from the native token; only then is the user appended under lock.
     */
    public void addUser(String userId, String userNativeToken, String loginName, String userName)
            throws InvalidUserException, UserExistsException, UserNotPremiumException {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userNativeToken)
                || TextUtils.isEmpty(loginName) || TextUtils.isEmpty(userName)) {
            throw new InvalidUserException();
        }

        if (getUser(userId) != null) {
            throw new UserExistsException();
        }

        User newUser = new User(userId, loginName, userName);
        newUser.setNativeToken(userNativeToken);
        if (!newUser.isPremium()) {
            throw new UserNotPremiumException();
        }

        synchronized (lock) {
            User[] users = getUsers();
            User[] newUsers = new User[users.length + 1];
            System.arraycopy(users, 0, newUsers, 0, users.length);
            newUsers[users.length] = newUser;
            saveUsers(newUsers);
        }
    }

    /**
     * Example: with an expiry 100 s ahead, delay is 100 and scheduleUpdate waits 80 s; after
     * expiry the delays go 1, 2, 4 and so on up to 3600, each scaled to 80%, so the first retry
     * (0.8 truncated to 0) is immediate.
     */
    private void handleTokenUpdateFailure(User user) {
        long diff = user.getAccessTokenExpireTime() - System.currentTimeMillis();
        SpotifyLogger.verbose(TAG, "Update token failed. Diff = " + diff);
        long delay;
        if (diff >= 0) {
            delay = diff / 1000;
        } else {
            // exponential back-off, capped at one hour
            long retryDelay;
            if (tokenRetryDelay == 0) {
                retryDelay = 1;
            } else {
                retryDelay = tokenRetryDelay * 2;
            }

            if (retryDelay > (60 * 60)) {
                retryDelay = 60 * 60;
            }
            // Only scheduleTokenUpdate, activation and deactivation reset this, so consecutive
            // failures keep doubling.
            tokenRetryDelay = (int) retryDelay;
            delay = tokenRetryDelay;
        }
        // Goes to the handler directly because scheduleTokenUpdate would reset the back-off.
        tokenUpdateHandler.scheduleUpdate((int) delay);
    }

    /**
     * Starts the sync only while the media cache is connected; otherwise it records the user and
     * waits on connectionListener, which calls back here on connect.
     */
    private void syncUser(User user) {
        SpotifyLogger.verbose(TAG, "syncUser: " + user.getID());
        if (MediaCacheManager.getInstance().isConnected()) {
            SpotifyLogger.verbose(TAG, "Connected, start to sync user");
            pendingSyncUser = null;
            MediaCacheManager.getInstance().removeConnectionListener(connectionListener);
            syncUserTask = new SyncUserTask(this);
            syncUserTask.execute(user);
        } else {
            SpotifyLogger.verbose(TAG, "Not connected, waiting for a connection");
            pendingSyncUser = user;
            MediaCacheManager.getInstance().addConnectionListener(connectionListener);
        }
    }

    /**
     * Static and synchronized on the class, shared with applyTokens, so one thread at a time
     * checks and sets the global updating flag. Returns true when a request was sent or tokens are
     * still fresh; callers ignore the result. manager may be null once its weak reference is
     * cleared, and then failures are not rescheduled.
     */
    private static synchronized boolean updateTokens(final AsyncTask task, final UserManager manager,
                                                     final User user,
                                                     final Runnable onComplete) {
        try {
            // onComplete is not run in this case.
            if (SpotifyAPI.getInstance().isTokenUpdating()) {
                SpotifyLogger.debug(TAG, "Token is already updating, wait...");
                return false;
            }

            // The failure path queues a retry through the back-off in handleTokenUpdateFailure.
            if (!MediaCacheManager.getInstance().isConnected()) {
                SpotifyLogger.debug(TAG, "Not connected, can't update tokens now");
                if (manager != null) {
                    manager.handleTokenUpdateFailure(user);
                }
                return false;
            }

            // Skips the request only if more than a minute of validity remains and a later refresh
            // is already queued, so the account still has a refresh ahead.
            if (((user.getAccessTokenExpireTime() - System.currentTimeMillis()) > (60 * 1000))
                    && manager != null && manager.isTokenUpdatePending()) {
                SpotifyLogger.debug(TAG, "Tokens are fresh, no need to update");
                if (onComplete != null) {
                    // onComplete runs on its own thread so the database sync does not block the
                    // caller.
                    new Thread(onComplete).start();
                }
                return true;
            }

            // Set before the request so concurrent callers back off; cleared in the callback's
            // finally block, or in the catch block if requesting throws.
            SpotifyAPI.getInstance().setTokenUpdating(true);
            SpotifyLogger.debug(TAG, "Start token update");

            MediaCacheManager.getInstance().requestWebToken(new MediaCacheManager.WebTokenCallback() {

                @Override
                public void onTokens(Tokens tokens) {
                    try {
                        // A cancelled task discards the tokens, and the finally block still clears
                        // the flag.
                        if (task.isCancelled()) {
                            return;
                        }

                        if (tokens == null) {
                            SpotifyLogger.error(TAG, "Tokens are null");
                            if (manager != null) {
                                manager.handleTokenUpdateFailure(user);
                            }
                            return;
                        }

                        SpotifyLogger.verbose(TAG, "TokenUpdateTask getAccessToken: success");
                        // Reschedules the next refresh, which also resets the back-off delay.
                        applyTokens(manager, user, tokens);

                        if (onComplete != null) {
                            new Thread(onComplete).start();
                        }
                    } finally {
                        SpotifyLogger.debug(TAG, "Token update finished");
                        SpotifyAPI.getInstance().setTokenUpdating(false);
                    }
                }
            });

            return true;
        } catch (Exception e) {
            SpotifyAPI.getInstance().setTokenUpdating(false);
            SpotifyLogger.debug(TAG, "Token update finished with error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Replaces the stored entry with the same id and rewrites the list; the cached currentUser
     * object is not replaced.
     */
    public void updateUser(User user) throws UserDoesNotExistException {
        synchronized (lock) {
            User[] users = getUsers();

            boolean isSuccess = false;
            for (int i = 0; i < users.length; i++) {
                if (users[i].getID().equals(user.getID())) {
                    users[i] = user;
                    isSuccess = true;
                    break;
                }
            }

            if (!isSuccess) {
                throw new UserDoesNotExistException();
            }

            saveUsers(users);
        }
    }

    /**
     * Callers hold lock.
     */
    private void saveUsers(User[] users) {
        preferences.getEditor().putString("users", gson.toJson(users)).commit();
    }

    /**
     * Unknown ids are ignored; removing "b" from [a, b, c] copies a and c into a two-slot array.
     * Clearing the stored selection does not deactivate a running session.
     */
    public void removeUser(String id) {
        synchronized (lock) {
            User user = getUser(id);
            if (user == null) {
                return;
            }

            User[] users = getUsers();
            if (users.length == 0) {
                return;
            }

            User[] newUsers = new User[users.length - 1];
            int i = 0;
            for (User u : users) {
                if (!u.getID().equals(id)) {
                    newUsers[i++] = u;
                }
            }

            saveUsers(newUsers);

            if (id.equals(getCurrentUserId())) {
                setCurrentUserId(null);
            }
        }
    }

    /**
     * Sets the tokens on the user, pushes it into the browser and library DB, then schedules the
     * next refresh with tokens.expireTime as the timeout in seconds. Spotify categories whose last
     * item fetch failed are then announced as updated to the UI; errors in that step are printed
     * and do not undo the token update.
     */
    private static synchronized void applyTokens(UserManager manager, User user, Tokens tokens) {
        user.setAccessToken(tokens.accessToken, tokens.expireTime);

        SpotifyBrowser.getInstance().updateUser(user);
        SpotifyLibraryDB.getInstance().setSession(user);

        if (manager != null) {
            manager.scheduleTokenUpdate(tokens.expireTime);
        }

        try {
            IMediaDB db = Plugin.getInstance().getMediaDB();
            Category[] categories = db.getCategories();
            for (Category category : categories) {
                if (category instanceof CategorySpotify) {
                    if (((CategorySpotify) category).getLastGetItemsFailed()) {
                        SpotifyLogger.verbose(TAG, "Notify UI to update category: " + category.getType());
                        NotifyHelper.notifyCategoryUpdated(category.getType());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Caches the user for newUID directly without touching the stored id; an unknown id leaves no
     * active user, otherwise the sync starts now or waits for internet.
     */
    public void activateCurrentUser(String newUID, IMediaDB db) {
        deactivateCurrentUser();

        User user = getUser(newUID);
        currentUser = user;

        SpotifyLogger.verbose(TAG, "activateCurrentUser: " + (user != null ? user.getID() : null));
        if (user == null) {
            return;
        }

        SpotifyBrowser.getInstance().open(user);
        SpotifyLibraryDB.getInstance().setSession(user, db);
        tokenRetryDelay = 0;

        if (!internetConnected) {
            SpotifyLogger.verbose(TAG, "There is no internet connection, postpone user sync until it establishes");
            pendingSyncUser = user;
        } else {
            syncUser(user);
        }
    }

    /**
     * Only a false-to-true change starts the waiting sync; the flag is stored afterwards, so
     * repeated true reports do nothing.
     */
    public void setInternetConnected(boolean connected) {
        User currentUser = pendingSyncUser;
        if (!internetConnected && connected && currentUser != null) {
            SpotifyLogger.verbose(TAG, "Internet is connected, sync user...");
            syncUser(currentUser);
        }
        internetConnected = connected;
    }

    /**
     * Used after a successful token update and by refreshToken, so both reset the back-off.
     */
    private void scheduleTokenUpdate(int timeout) {
        tokenUpdateHandler.scheduleUpdate(timeout);
        tokenRetryDelay = 0;
    }

    /**
     * Runs on the main looper and holds the manager weakly, so a queued message does not keep it
     * alive; each MSG_UPDATE_TOKEN starts a TokenUpdateTask for the current user.
     */
    private static final class TokenUpdateHandler extends Handler {

        private static final int MSG_UPDATE_TOKEN = 1;

        private WeakReference<UserManager> managerRef;

        /**
         * Volatile because cancelScheduledUpdate can be reached from token and connection
         * callbacks as well as the main thread.
         */
        private volatile TokenUpdateTask tokenUpdateTask;

        private TokenUpdateHandler(UserManager manager) {
            super(Looper.getMainLooper());
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TOKEN: {
                    SpotifyLogger.verbose(TAG, "MSG_UPDATE_TOKEN");
                    UserManager manager = managerRef.get();
                    if (manager != null) {
                        User user = manager.getCurrentUser();
                        if (user != null) {
                            TokenUpdateTask task = new TokenUpdateTask(manager);
                            task.execute(user);
                            tokenUpdateTask = task;
                        }
                    }
                    break;
                }
            }
        }

        private boolean hasPendingUpdate() {
            return hasMessages(MSG_UPDATE_TOKEN);
        }

        /**
         * The previous message and running task are cancelled first, so at most one refresh is
         * queued. Example: timeout 3600 gives delta 2880 and a delay of 2,880,000 ms; a timeout of
         * 0 or 1 gives delta 0.
         */
        private void scheduleUpdate(int timeout) {
            cancelScheduledUpdate();
            // wait only 80% time to refresh token
            int delta = (int) (timeout * 0.8f);
            SpotifyLogger.verbose(TAG, "scheduleTokenUpdate. Original timeout = " + timeout + ". New timeout = " + delta);
            sendMessageDelayed(obtainMessage(MSG_UPDATE_TOKEN), delta * 1000);
        }

        /**
         * The cancelled task's token callback then drops its result.
         */
        private void cancelScheduledUpdate() {
            removeMessages(MSG_UPDATE_TOKEN);
            if (tokenUpdateTask != null) {
                tokenUpdateTask.cancel(true);
            }
            tokenUpdateTask = null;
        }
    }

    /**
     * Refresh-only task: updateTokens gets no onComplete, and the Integer result is always null.
     */
    private static class TokenUpdateTask extends AsyncTask<User, Void, Integer> {

        private WeakReference<UserManager> managerRef;

        TokenUpdateTask(UserManager manager) {
            this.managerRef = new WeakReference<UserManager>(manager);
        }

        @Override
        protected Integer doInBackground(User... params) {
            User user = params[0];

            if (user == null) {
                return null;
            }

            SpotifyLogger.verbose(TAG, "Start token update task");

            // The manager may already be collected; updateTokens accepts null.
            updateTokens(this, managerRef.get(), user, null);

            return null;
        }
    }

    /**
     * Returns the user passed in; the database sync runs only after updateTokens applied tokens or
     * found them fresh.
     */
    private static final class SyncUserTask extends AsyncTask<User, Void, User> {

        private WeakReference<UserManager> managerRef;

        private SyncUserTask(UserManager manager) {
            this.managerRef = new WeakReference<UserManager>(manager);
        }

        @Override
        protected User doInBackground(User... params) {
            User user = params[0];

            SpotifyLogger.verbose(TAG, "SyncUserTask: " + (user != null ? user.getID() : null));

            if (user == null) {
                return null;
            }

            updateTokens(this, managerRef.get(), user, new Runnable() {

                @Override
                public void run() {
                    try {
                        // Runs on the thread started in updateTokens; errors are only printed.
                        SpotifyLibraryDB.getInstance().syncUserDatabase();
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                }
            });

            return user;
        }
    }

    /**
     * Base of the checked errors thrown by addUser, switchUser and updateUser; none carries a
     * message.
     */
    public static class SpotifyManagerException extends Exception {
    }

    public static class InvalidUserException extends SpotifyManagerException {
    }

    public static class UserExistsException extends SpotifyManagerException {
    }

    public static class UserNotPremiumException extends SpotifyManagerException {
    }

    public static class UserDoesNotExistException extends SpotifyManagerException {
    }

}
