/*
 * Links an Android account to the host media app. The account, as Gson JSON, and its auth token
 * live in global plugin preferences. Activation builds a MediaDB and a Cache and queues a
 * SyncGoogleTask. When a content activity attaches, AuthAccountActivity is started to get a token.
 * Its reply comes back through tokenOperation, which stores the token and then either updates the
 * cache or switches the current account. Sync and cache progress reach the host as plugin events
 * through a main-looper Handler: a one-second poller repeats while work runs, and a single message
 * is sent when it ends.
 */
package com.telvitor.plugin.gmusic;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.bg.AbstractBgTask;
import com.telvitor.dashlinq.bg.OnTaskListener;
import com.telvitor.dashlinq.bg.QueueThread;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.listeners.IDialog;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.PluginUtils;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.interfaces.ICacheManager;
import com.telvitor.plugin.gmusic.api.SyncGoogleTask;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;
import com.telvitor.utils.ViewUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin implements ICacheManager.ICacheManagerCallback {
    // Preference key prefix for the time of each account's last successful sync.
    private static final String PREFERENCE_SYNC_DATE_ = "g_music_sync_date_";
    /**
     * Set in setEventCallback and cleared in deinit; volatile so getInstance called from another
     * thread sees the latest value.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Plugin instance = null;
    private static final String TAG = "GMusic Plugin";
    private final Gson gson;
    private final Context context;
    private MediaDB mediaDB;
    private Cache cache;
    /**
     * Refreshed from host extras on activation and on internet status events; starts false, so an
     * unknown status counts as offline.
     */
    private boolean internetAvailable = false;
    /**
     * Runs SyncGoogleTask jobs. Both startSync and deactivate2 cancel any unfinished work here
     * before going on.
     */
    private final QueueThread queueThread;
    /**
     * Starts false for each Plugin object, so the first attached content activity asks for a fresh
     * token even when an account is already stored.
     */
    private boolean tokenSaved = false;

    /**
     * Looks up the Play Store package; a NameNotFoundException means it is absent.
     */
    private boolean hasGooglePlayInstalled() {
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Falls back to "nobody" when no account or no account name is stored, so the description
     * always has a name part.
     */
    private String getCurrentAccountName() {
        String username = "nobody";
        Account account = getCurrentAccount();
        if (account != null)
            if (account.name != null)
                username = account.name;
        return username;
    }

    /**
     * A non-empty token is stored under the prefix key joined with the account name, e.g.
     * "gmusic_current_account" + "a@b". If the account equals the stored current one, the sync
     * indicator is cleared and the token is passed to the cache. Otherwise the account becomes
     * current and the host is told the user changed. An empty or null token is only logged and
     * shown as a toast.
     */
    private AuthAccountActivity.ITokenOperation tokenOperation = new AuthAccountActivity.ITokenOperation() {
        @Override
        public void onTokenReceived(Account account, String result) {
            if (Logger.DEBUG)
                Logger.d(TAG, "Account: " + account.name + ", auth token received= " + !TextUtils.isEmpty(result));
            if (!TextUtils.isEmpty(result)) {
                getPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyString("gmusic_current_account" + account.name, result);
                tokenSaved = true;
                // Account equality compares name and type, so re-authorising the same user keeps
                // the current account and does not raise a user change.
                if (account.equals(getCurrentAccount())) {
                    setSyncIndicator(false);
                    if (cache != null) {
                        cache.setCacheDir(result);
                    }
                } else {
                    saveCurrentAccount(account);
                    IPluginEventCallback callback = getCallback();
                    if (callback != null)
                        callback.onEventDispatched(PLUGIN_EVENT.PLUGIN_EVENT_USER_CHANGED, null);
                }
            } else {
                Logger.e(TAG, "user name= " + account.name + " token is null");
                ViewUtils.showToast(context, "Token not valid");
            }
        }
    };

    /**
     * A null account serialises to the JSON literal null, which getCurrentAccount reads back as
     * null, so passing null clears the current account.
     */
    private void saveCurrentAccount(Account account) {
        String jsonAccount = gson.toJson(account);
        getPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyString("gmusic_current_account", jsonAccount);
    }

    public Plugin(Context context) {
        this.context = context;
        gson = new Gson();
        queueThread = new QueueThread();
    }


    /**
     * Reads the volatile field once so the null check and the return see the same object; fails
     * outside the span between setEventCallback and deinit.
     */
    public static Plugin getInstance() throws NotInitializedException {
        Plugin plugin = instance;
        if (plugin == null)
            throw new NotInitializedException("Plugin static instance is not initialized");
        else
            return plugin;
    }

    @Override
    public void deinit() {
        super.deinit();
        // Drops queued status messages and all three pollers, which would otherwise keep reposting
        // themselves every second after the plugin is gone.
        uiHandler.removeCallbacksAndMessages(null);
        instance = null;
        if (Logger.DEBUG)
            Logger.i(TAG, "deinit()");
        if (cache != null)
            cache.release();
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USERS,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST);
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
        final List<NavigationDrawerView.DRAWER_ITEM> drawerItems = new ArrayList<NavigationDrawerView.DRAWER_ITEM>();
        if (activity instanceof Launcher) {
            drawerItems.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS);
            if (getCurrentAccount() != null) {
                drawerItems.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_LOGOUT);
                drawerItems.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_SYNC);
            }
        }
        drawerItems.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        return drawerItems;
    }

    @Override
    public String getPackage() {
        return "com.telvitor.plugin.gmusic";
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_gmusic;
    }

    @Override
    public String getName() {
        return "GMusic";
    }

    @Override
    public PluginID getID() {
        return PluginID.GMUSIC;
    }

    @Override
    public IMediaControl getMediaControl() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public IMediaDB getMediaDB() {
        return mediaDB;
    }

    /**
     * Reads the JSON written by saveCurrentAccount; an absent key gives null.
     */
    Account getCurrentAccount() {
        String json = getPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).getString("gmusic_current_account", null);
        if (json != null) {
            return gson.fromJson(json, Account.class);
        } else {
            return null;
        }
    }

    /**
     * Null when no account is chosen or no token was stored for its name. This keeps activate2 and
     * the sync drawer item from starting a sync.
     */
    String getCurrentAccessToken() {
        String token = null;
        Account account = getCurrentAccount();
        if (account != null) {
            token = getPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).getString("gmusic_current_account" + account.name, null);
        }
        if (Logger.DEBUG)
            Logger.v(TAG, "getCurrentAccountAccessToken, accessToken present= " + (token != null));
        return token;
    }

    /**
     * The folder id of the current account's files, or null when no account is chosen.
     */
    String getFilesFolder() {
        Account account = getCurrentAccount();
        return account != null ? account.name : null;
    }

    boolean isInternetAvailable() {
        return internetAvailable;
    }

    AuthAccountActivity.ITokenOperation getTokenOperation() {
        return tokenOperation;
    }

    @Override
    public IStreamCache getStreamCache() throws NotSupportedException {
        if (this.cache != null)
            return this.cache;
        else
            throw new NotSupportedException();
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }

    @Override
    public String getDescription() {
        // Builds "gmusic", the file separator and the account name, e.g. "gmusic/a@b", or
        // "gmusic/nobody" with no account. getPreferences uses this to key instance-id
        // preferences.
        return getName().toLowerCase() + File.separator + getCurrentAccountName();
    }

    void onCategoryChanged(Category category) {

    }

    @Override
    public void setEventCallback(IPluginEventCallback cb) {
        super.setEventCallback(cb);
        // The instance is published here rather than in the constructor, so getInstance fails
        // until the host has set the event callback.
        instance = this;
    }

    @Override
    public void activate2(IPluginArgs args, Bundle extras) {
        super.activate2(args, extras);
        if (Logger.DEBUG) {
            Logger.i(TAG, "activate() - args2:");
            Logger.printBundle(TAG, extras);
        }
        // Internet status is read first because the error listener stays silent on failed server
        // replies while offline.
        updateInternetStatus(extras);
        final String accessToken = getCurrentAccessToken();
        // The account's own files folder holds its cache, as the settings screen shows it.
        getID().changeFilesFolder(getFilesFolder());
        // mediaDB and cache are rebuilt on every activation and dropped in deactivate2. The cache
        // gets the current token, possibly null, before any sync is queued.
        mediaDB = new MediaDB(args.getMediaDB2());
        cache = new Cache(context);
        cache.setCacheDir(accessToken);
        Account account = getCurrentAccount();
        // A sync starts only with both a stored account and a token. Otherwise it waits for the
        // sync drawer item.
        if (account != null)
            if (mediaDB != null && accessToken != null)
                startSync(account, accessToken, mediaDB);
    }

    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE op) {
        super.deactivate2(op);
        if (Logger.DEBUG)
            Logger.i(TAG, "deactivate()");
        // Queued sync work is cancelled before the media database reference and the cache are
        // dropped.
        if (!queueThread.isIsFinished())
            queueThread.cancelTasks();
        mediaDB = null;
        releaseResources();
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    @Override
    public void onManagerEvent(MANAGER_EVENT event, Context appContext, Bundle extras) {
        switch (event) {
            case MANAGER_EVENT_CONTENT_ACTIVITY_ATTACHED: {
                final Account account = getCurrentAccount();
                // Asks for authorisation only when no account is stored, or when no token has been
                // saved during this object's life. The context must also be an Activity that can
                // start AuthAccountActivity. With no account, the account selection opens; with a
                // known account, a token update is requested.
                if ((account == null || !tokenSaved) && appContext instanceof Activity) {
                    Activity activity = (Activity) appContext;
                    if (Logger.DEBUG)
                        Logger.e(TAG, "init activity= " + activity.getClass().getCanonicalName());
                    if (account == null) {
                        AuthAccountActivity.start(activity, null);
                    } else {
                        AuthAccountActivity.startUpdateToken(activity, account);
                    }
                    // Missing Play Store and offline status are only reported; the auth activity
                    // has already been started at this point.
                    if (!hasGooglePlayInstalled()) {
                        ViewUtils.showToast(activity, "Google apps needs to be installed for plugin");
                    }
                    if (!isInternetAvailable()) {
                        if (activity instanceof IDialog)
                            ((IDialog) activity).showToast(R.string.network_dialog_message);
                    }
                }
            }
            break;
            case MANAGER_EVENT_CONTENT_ACTIVITY_DETACHED: {

            }
            break;
            case MANAGER_EVENT_INTERNET_STATUS_CHANGED: {
                updateInternetStatus(extras);
            }
            break;
            case MANAGER_EVENT_UI_ONCLICK_ITEM: {
                // Drawer clicks arrive as a DRAWER_ITEM under "EXTRA_ONCLICK_ITEM_TYPE". Any other
                // value, missing extras or a non-Activity context are ignored.
                if (extras != null && appContext instanceof Activity) {
                    Serializable data = extras.getSerializable("EXTRA_ONCLICK_ITEM_TYPE");
                    if (data instanceof NavigationDrawerView.DRAWER_ITEM) {
                        handleDrawerItem((Activity) appContext, (NavigationDrawerView.DRAWER_ITEM) data);
                    }
                }
            }
            break;
            default:
                super.onManagerEvent(event, appContext, extras);
                break;
        }
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY property) throws NotSupportedException {
        switch (property) {
            case PLUGIN_PROPERTY_STR_DEFAULT_MEDIADB_ENCODING:
                // Tag encoding for the default media database comes from the "fix_tags"
                // preference, with windows-1251 when unset.
                return getPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).getString("fix_tags", "windows-1251");
            default:
                throw new NotSupportedException("Property " + property + " is not supported");
        }
    }

    @Override
    public IPluginUser getUser() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE type) {
        // Instance-id preferences are scoped by getDescription, so each account name gets its own
        // set; other types are shared under the plugin id.
        if (type == PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID)
            return new PluginPreferences(getID(), type, getDescription());
        return new PluginPreferences(getID(), type);
    }

    private void handleDrawerItem(Activity activity, NavigationDrawerView.DRAWER_ITEM drawerItem) {
        switch (drawerItem) {
            // Needs an account, a token and a live mediaDB. After deactivate2 mediaDB is null, so
            // the click then does nothing.
            case OPTIONS_SYNC: {
                Account account = getCurrentAccount();
                String accessToken = getCurrentAccessToken();
                if (account != null && accessToken != null)
                    if (mediaDB != null)
                        startSync(account, accessToken, mediaDB);
            }
            break;
            case OPTIONS_ACCOUNTS:
                AuthAccountActivity.start(activity, getCurrentAccount());
                break;
            case OPTIONS_LOGOUT: {
                // Only the current-account entry is cleared; the token stored under the account
                // name stays in preferences. The host is then told the user changed so it can
                // refresh.
                saveCurrentAccount((Account) null);
                IPluginEventCallback callback = getCallback();
                if (callback != null)
                    callback.onEventDispatched(PLUGIN_EVENT.PLUGIN_EVENT_USER_CHANGED, null);
            }
            break;
            case OPTIONS_APP_SETTINGS:
                Intent intent = new Intent(activity, PluginPreferencesActivity.class);
                activity.startActivity(intent);
                break;
        }
    }

    private void releaseResources() {

    }

    private void updateInternetStatus(Bundle extras) {
        // Missing extras and a missing key both count as offline.
        if (extras != null)
            internetAvailable = extras.getBoolean("EVENT_ARG_INTERNET_STATUS", false);
        else
            internetAvailable = false;
    }

    private void startSync(final Account account, String accessToken, final MediaDB mediaDB) {
        if (Logger.DEBUG)
            Logger.d(TAG, "sync account: " + account.toString());
        // Only one sync runs at a time: unfinished work is cancelled and logged before the new
        // task is queued.
        if (!queueThread.isIsFinished()) {
            queueThread.cancelTasks();
            Logger.e(TAG, "SyncThread != Status.FINISHED");
        }
        // The last sync time is kept per account name and is 0 if that account never synced
        // successfully; SyncGoogleTask receives it with the token and the error listener.
        long lastSyncDate = getPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).getLong(PREFERENCE_SYNC_DATE_ + account.name, 0);
        AbstractBgTask thread = new SyncGoogleTask(context, mediaDB, accessToken, lastSyncDate, errorListener);
        thread.setListener(new OnTaskListener() {
            @Override
            public void onStarted(AbstractBgTask t) {
                super.onStarted(t);
                setSyncIndicator(true);
            }

            @Override
            public void onFinished(AbstractBgTask task, Object o) {
                super.onFinished(task, o);
                if (o instanceof Boolean && (boolean) o) {
                    // Remember the sync time only when the sync succeeded
                    getPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyLong(PREFERENCE_SYNC_DATE_ + account.name, Calendar.getInstance().getTimeInMillis());
                }
                // Cleared whatever the outcome, which stops the one-second poller started in
                // onStarted.
                setSyncIndicator(false);
            }
        });
        queueThread.addTask(thread, true);
    }

    private static final int UI_HANDLE_MSG_SYNC_STATUS_CHANGED = 0x01;
    private static final int UI_HANDLE_MSG_CACHE_STATUS_CHANGED = 0x02;

    /**
     * Queued status messages and the poller are removed first, so only the latest state counts.
     * True starts a poller that reports true each second. False sends one false message and leaves
     * nothing repeating.
     */
    private void setSyncIndicator(boolean enabled) {
        uiHandler.removeMessages(UI_HANDLE_MSG_SYNC_STATUS_CHANGED);
        uiHandler.removeCallbacks(syncStatusPoller);
        if (enabled)
            uiHandler.post(syncStatusPoller);
        else
            uiHandler.obtainMessage(UI_HANDLE_MSG_SYNC_STATUS_CHANGED, false).sendToTarget();
    }

    /**
     * Runs on the main looper, so events to the host and all pollers share one thread. Sync
     * messages become a sync status event with a boolean under "EVENT_ARG_SYNC_STATUS". Cache
     * messages become a cache status event with the CACHE_STATE under "arg0". Returning false lets
     * the Handler's own handleMessage run as well.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        private boolean toBoolean(Object obj) {
            return obj instanceof Boolean && (boolean) obj;
        }

        @Override
        public boolean handleMessage(Message msg) {
            Bundle extras = new Bundle();
            PLUGIN_EVENT event = null;
            switch (msg.what) {
                case UI_HANDLE_MSG_SYNC_STATUS_CHANGED: {
                    event = PLUGIN_EVENT.PLUGIN_EVENT_SYNC_STATUS_CHANGED;
                    extras.putBoolean("EVENT_ARG_SYNC_STATUS", toBoolean(msg.obj));
                }
                break;
                case UI_HANDLE_MSG_CACHE_STATUS_CHANGED: {
                    event = PLUGIN_EVENT.PLUGIN_EVENT_CACHE_STATUS_CHANGED;
                    extras.putSerializable("arg0", (CACHE_STATE) msg.obj);
                }
                break;
            }
            PluginUtils.sendEvent(getCallback(), event, extras);
            return false;
        }
    });

    /**
     * Turns sync failures into error dialogs. A 403 with more than 8 tracks reports too many
     * devices, with the count placed between two message parts. A negative status means no server
     * reply: it is silent while offline, otherwise a server-not-responding dialog is shown. Any
     * other status, including 403 with 8 or fewer tracks, shows "status code " plus the number,
     * e.g. "status code 500".
     */
    private SyncGoogleTask.IErrorListener errorListener = new SyncGoogleTask.IErrorListener() {
        @Override
        public void onError(Throwable e, int statusCode, int tracksCount) {
            String title;
            String message;
            final Resources res = context.getResources();
            if (statusCode == 403 && tracksCount > 8) {
                title = res.getString(R.string.dialog_manyDevicesTitle);
                message = res.getString(R.string.dialog_manyDevicesMessage1) + " " + tracksCount + " " + res.getString(R.string.dialog_manyDevicesMessage2);
                showErrorDialog(title, message);
            } else {
                if (statusCode < 0 && !internetAvailable)
                    return;
                if (statusCode < 0) {
                    title = res.getString(R.string.pref_network);
                    message = res.getString(R.string.server_not_respond);
                } else {
                    title = res.getString(R.string.pref_network);
                    message = "status code " + String.valueOf(statusCode);
                }

                showErrorDialog(title, message);
            }
        }
    };

    /**
     * Reports a running cache deletion or directory change every second until its *_FINISH state
     * arrives, which stops the poller and is sent once.
     */
    @Override
    public void onCacheManagerProgress(CACHE_STATE state) {
        // Removing a poller before posting it again keeps at most one copy running when a progress
        // state repeats. A finish state stops its poller and sends one message.
        switch (state) {
            case CACHE_STATE_DELETE:
                uiHandler.removeCallbacks(cacheDeletePoller);
                uiHandler.post(cacheDeletePoller);
                break;
            case CACHE_STATE_CHANGE_DIRECTORY:
                uiHandler.removeCallbacks(cacheDirectoryPoller);
                uiHandler.post(cacheDirectoryPoller);
                break;
            case CACHE_STATE_DELETE_FINISH:
                uiHandler.removeCallbacks(cacheDeletePoller);
                uiHandler.obtainMessage(UI_HANDLE_MSG_CACHE_STATUS_CHANGED, state).sendToTarget();
                break;
            case CACHE_STATE_CHANGE_DIRECTORY_FINISH:
                uiHandler.removeCallbacks(cacheDirectoryPoller);
                uiHandler.obtainMessage(UI_HANDLE_MSG_CACHE_STATUS_CHANGED, state).sendToTarget();
                break;
        }
    }

    private void showErrorDialog(String title, String message) {
        // Without a registered callback the error is dropped. Otherwise the dialog flag, title and
        // message go to the host as an error message event.
        IPluginEventCallback callback = getCallback();
        if (callback != null) {
            Bundle data = new Bundle();
            data.putBoolean("EVENT_ARG_ERROR_MESSAGE_TYPE_DIALOG", true);
            data.putString("EVENT_ARG_ERROR_DIALOG_TITLE", title);
            data.putString("EVENT_ARG_ERROR_MESSAGE", message);
            callback.onEventDispatched(PLUGIN_EVENT.PLUGIN_EVENT_ERROR_MESSAGE, data);
        }
    }

    /**
     * Re-posts itself every 1000 ms, so the host gets a true sync status each second until
     * setSyncIndicator(false) or deinit removes it.
     */
    private Runnable syncStatusPoller = new Runnable() {
        @Override
        public void run() {
            uiHandler.obtainMessage(UI_HANDLE_MSG_SYNC_STATUS_CHANGED, true).sendToTarget();
            uiHandler.postDelayed(syncStatusPoller, 1000);
        }
    };

    /**
     * Sends the delete state each second until CACHE_STATE_DELETE_FINISH or deinit removes the
     * poller.
     */
    private Runnable cacheDeletePoller = new Runnable() {
        @Override
        public void run() {
            uiHandler.obtainMessage(UI_HANDLE_MSG_CACHE_STATUS_CHANGED, CACHE_STATE.CACHE_STATE_DELETE).sendToTarget();
            uiHandler.postDelayed(cacheDeletePoller, 1000);
        }
    };

    /**
     * Sends the directory-change state each second until CACHE_STATE_CHANGE_DIRECTORY_FINISH or
     * deinit removes the poller.
     */
    private Runnable cacheDirectoryPoller = new Runnable() {
        @Override
        public void run() {
            uiHandler.obtainMessage(UI_HANDLE_MSG_CACHE_STATUS_CHANGED, CACHE_STATE.CACHE_STATE_CHANGE_DIRECTORY).sendToTarget();
            uiHandler.postDelayed(cacheDirectoryPoller, 1000);
        }
    };
}
