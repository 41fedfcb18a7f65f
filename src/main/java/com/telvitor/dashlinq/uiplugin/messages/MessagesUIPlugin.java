/*
 * Surfaces incoming SMS and app notifications as a three-track player on the host UI, and asks the
 * host for temporary control so it can show them. SmsWorker and NotificationWorker are fed by
 * receivers, and their listener calls tryRunUI. tryRunUI copies the head of MessagesQueue into
 * track 1 of the MediaDb and requests control; the grant then starts MessageActivity. Button
 * presses and "message_info" broadcasts refresh the up and down action titles held in tracks 2 and
 * 0. Shared preferences switch the whole pipeline on and off and choose which apps are watched;
 * init must run before any preference callback, because the callbacks use the workers that init
 * creates.
 */
package com.telvitor.dashlinq.uiplugin.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.uiplugin.IUIPlugin;
import com.telvitor.dashlinq.uiplugin.IUIPluginInfo;
import com.telvitor.dashlinq.uiplugin.messages.activity.MessageActivity;
import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;
import com.telvitor.dashlinq.uiplugin.messages.mediadb.MediaDb;
import com.telvitor.dashlinq.uiplugin.messages.mediadb.SimpleTrack;
import com.telvitor.dashlinq.uiplugin.messages.receiver.NotificationReceiver;
import com.telvitor.dashlinq.uiplugin.messages.receiver.SmsReceiver;
import com.telvitor.dashlinq.uiplugin.messages.tts.MessagesQueue;
import com.telvitor.dashlinq.uiplugin.messages.util.CommonUtil;
import com.telvitor.dashlinq.uiplugin.messages.worker.MessageReceivedListener;
import com.telvitor.dashlinq.uiplugin.messages.worker.NotificationWorker;
import com.telvitor.dashlinq.uiplugin.messages.worker.SmsWorker;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;
import com.telvitor.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class MessagesUIPlugin implements IUIPlugin {

    /**
     * Tag for every log line in this class, including the nested listener and receiver.
     */
    private static final String TAG = MessagesUIPlugin.class.getSimpleName();
    public static final String PLUGIN_ID = "Messages";
    /**
     * Preference keys watched by mSharedPreferenceChangeListener. The supported-apps key holds a
     * string set of numeric app codes that getSupportedApps parses.
     */
    private static final String PREFERENCE_ENABLE_MESSAGES = "enable_sms_read_key";
    private static final String PREFERENCE_ENABLE_MESSAGES_ONLY_WHEN_CONNECTED = "enable_sms_when_connected_key";
    private static final String PREFERENCE_SUPPORTED_APPS = "supported_apps_key";
    /**
     * Created afresh by each initialize call, and never cleared by deinitialize, so
     * getMediaControl keeps returning the last instance.
     */
    private MediaControl mMediaControl;
    /**
     * Created once and reused across initialize and deinitialize cycles, so message and action
     * titles written into its tracks outlive a disable.
     */
    private MediaDb mMediaDb;
    private IUIPlugin.IUIPluginEventCallback mIUIPluginEventCallback;
    private Context mContext;
    private SmsWorker mSmsWorker;
    private NotificationWorker mNotificationWorker;
    private SmsReceiver mSmsReceiver;
    private NotificationReceiver mNotificationReceiver;
    private CallStateListener mCallStateListener;
    private MessageReceivedListener mMessageReceivedListener;
    /**
     * A single receiver instance, registered for both "dismiss" and "message_info" so that one
     * unregisterReceiver call in deinitialize removes both.
     */
    private EventsReceiver mEventsReceiver = new EventsReceiver();
    /**
     * Reacts to settings changes while the plugin is live. It is registered in init, so it needs
     * mContext and both workers to exist already.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equalsIgnoreCase(PREFERENCE_ENABLE_MESSAGES)) {
                // A missing value counts as enabled, and each change runs a full initialize or
                // deinitialize.
                boolean enabled = sharedPreferences.getBoolean(key, true);
                MessagesLogger.d(TAG, "Enabled: " + enabled);
                if (enabled) {
                    initialize();
                } else {
                    deinitialize();
                }
            } else if (key.equalsIgnoreCase(PREFERENCE_ENABLE_MESSAGES_ONLY_WHEN_CONNECTED)) {
                boolean useWhenConnected = isUseWhenHardwareConnectedOnly();
                MessagesLogger.d(TAG, "Use when hardware connected only: " + useWhenConnected);
                if (mSmsWorker != null) {
                    mSmsWorker.setUseWhenHardwareConnectedOnly(useWhenConnected);
                    // The listener is pushed again here because initialize may have replaced it,
                    // or deinitialize may have set it to null.
                    mSmsWorker.setMessageReceivedListener(mMessageReceivedListener);
                }
                if (mNotificationWorker != null) {
                    mNotificationWorker.setUseWhenHardwareConnectedOnly(useWhenConnected);
                    mNotificationWorker.setMessageReceivedListener(mMessageReceivedListener);
                }
            } else if (key.equalsIgnoreCase(PREFERENCE_SUPPORTED_APPS)) {
                Set<String> supportedApps = sharedPreferences.getStringSet(key, null);
                MessagesLogger.d(TAG, "Supported apps: " + (supportedApps == null ? "-" : TextUtils.join(", ", supportedApps)));
                // Re-syncs the notification filter and the SMS subscription, then asks the host
                // for any permissions the new selection needs.
                updateWorkers();
                requestPermissions();
            }
        }
    };

    @Override
    public Set<IUIPluginInfo.UIPluginType> getTypes() {
        // Reports only the NONE type, so the plugin advertises no UI category of its own.
        return new HashSet<>(Collections.singletonList(IUIPluginInfo.UIPluginType.NONE));
    }

    @Override
    public String getId() {
        return PLUGIN_ID;
    }

    @Override
    public String getName() {
        return "Messages";
    }

    @Override
    public Bitmap getIcon() {
        return null;
    }

    @Override
    public Set<IUIPluginInfo.UIPluginCapability> getCapabilities() {
        return new HashSet<>(Collections.singletonList(IUIPluginInfo.UIPluginCapability.USES_PREFERENCES));
    }

    @Override
    public IMediaControl getMediaControl() {
        return mMediaControl;
    }

    @Override
    public IMediaDB getMediaDb() {
        return mMediaDb;
    }

    /**
     * Fetches one of the three message tracks from the first item of the songs category. It
     * returns null when there is no MediaDb or when the track is not a SimpleTrack, and turns a
     * MediaDBException into an unchecked exception.
     */
    private SimpleTrack getSimpleTrackByIndex(int index) {
        try {
            if (mMediaDb != null) {
                CategoryItem playerItem = mMediaDb.getCategory(
                        IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS
                ).getItem(0);
                TrackCategoryItem trackItem = playerItem.getTrack(index);
                if (trackItem instanceof SimpleTrack) {
                    return (SimpleTrack) trackItem;
                }
            }
        } catch (MediaDBException e) {
            throw new RuntimeException("Invalid plugin item index");
        }
        return null;
    }

    /**
     * Pushes track 1, the message, to the host as the current media state. Any other index, or an
     * empty queue, only logs, so onClick's immediate call with 0 or 2 does nothing, and the real
     * refresh comes from its delayed call with 1.
     */
    private void updateMediaState(int index) {
        if (index == 1 && MessagesQueue.getInstance().size() > 0) {
            MessagesLogger.d(TAG, "Update media state: " + index);

            SimpleTrack currentTrack = getSimpleTrackByIndex(index);
            if (currentTrack != null) {
                int result = currentTrack.hashCode();
                // A zero hash means nothing has been sent yet. Otherwise the event fires only when
                // the hash differs from the last one sent, so repeated refreshes of an unchanged
                // track are suppressed.
                if (mLastMessageTrackHashcode == 0 || mLastMessageTrackHashcode != result) {
                    mLastMessageTrackHashcode = result;
                    mMediaControl.updateMediaStateToIndex(currentTrack);
                    IMediaControl.MediaState mediaState = mMediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                    Bundle bundle = new Bundle();
                    // The extra key is the one the host reads a MediaState from.
                    bundle.putSerializable("com.telvitor.StreamService.extra.MEDIASTATE", mediaState);
                    if (mIUIPluginEventCallback != null) {
                        mIUIPluginEventCallback.onEvent(IUIPlugin.UIPLUGIN_EVENT.MEDIA_STATE_CHANGED, bundle);
                    }
                }
            }
        } else {
            MessagesLogger.d(TAG, "Ignore update media state: " + index);
        }
    }

    /**
     * Main-looper handler for the delayed refresh after a button press. Its pending Runnable
     * doubles as a debounce flag.
     */
    private Handler mMediaStateHandler = new Handler(Looper.getMainLooper());

    private MediaControl.OnClickListener mOnClickListener = new MediaControl.OnClickListener() {
        @Override
        public void onClick(MediaControl.OnClickListener.Button button) {
            // Runnables posted with postDelayed carry message code 0, so a press within 500 ms of
            // the previous one is dropped. Presses are also ignored when no message is queued.
            if (mMediaStateHandler.hasMessages(0) || MessagesQueue.getInstance().isEmpty()) {
                return;
            }
            // UP maps to track index 2 and DOWN to index 0, matching the tracks that
            // updateMediaDbMessageActions fills.
            final int cmd = button == MediaControl.OnClickListener.Button.UP ? 2 : 0;
            updateMediaState(cmd);
            // The button name is broadcast locally so the listener on the other side can act on it
            // and send back new action titles.
            CommonUtil.sendLocalBroadcast(mContext, button == MediaControl.OnClickListener.Button.UP ? "button_up" : "button_down");
            // After 500 ms the message track is re-sent. If the action titles changed meanwhile,
            // the track may produce a different hash and pass the check in updateMediaState.
            mMediaStateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMediaState(1);
                }
            }, 500);
        }
    };

    /**
     * Tears down everything initialize set up except the media objects. Clearing the listener
     * means workers still holding the old reference can be re-pointed when the plugin is enabled
     * again.
     */
    private void deinitialize() {
        mLastMessageTrackHashcode = 0;
        unsubscribeFromSms();
        unsubscribeFromNotifications();
        unsubscribeFromCallStateChange();
        mMessageReceivedListener = null;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mEventsReceiver);
    }

    /**
     * Hash of the last SimpleTrack sent to the host, with 0 meaning none. It is reset on every
     * lifecycle change so the next update is always delivered.
     */
    private int mLastMessageTrackHashcode;

    private void initialize() {
        // Create a media control
        mMediaControl = new MediaControl(mOnClickListener);
        // Create a media library
        if (mMediaDb == null) {
            mMediaDb = new MediaDb();
        }
        mLastMessageTrackHashcode = 0;
        // Every message a worker accepts ends up in tryRunUI, which decides whether the UI can be
        // shown now.
        mMessageReceivedListener = new MessageReceivedListener() {
            @Override
            public void onMessageReceived() {
                tryRunUI();
            }
        };
        try {
            CategoryItem playerItem = mMediaDb.getCategory(
                    IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS).getItem(0);
            // Track 1 holds the message text and is made current at start, so the host sees the
            // message slot selected. A track that is not a SimpleTrack would fail the cast here.
            TrackCategoryItem currentTrack = playerItem.getTrack(1);
            mMediaControl.updateMediaStateToIndex((SimpleTrack) currentTrack);
        } catch (MediaDBException e) {
            throw new RuntimeException("Invalid plugin initialization");
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.registerReceiver(mEventsReceiver, new IntentFilter("dismiss"));
        manager.registerReceiver(mEventsReceiver, new IntentFilter("message_info"));
        // SMS is subscribed only when its code is among the supported apps, while notifications
        // and call state are always subscribed; updateWorkers later toggles SMS alone.
        if (getSupportedApps().contains(Constants.CODE_SMS)) {
            subscribeOnSms();
        }
        subscribeOnNotifications();
        subscribeOnCallStateChange();
    }

    /**
     * True when this app's package appears among the enabled notification listeners, which the
     * notification path needs.
     */
    private static boolean isNotificationAccessGranted() {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(App.get());
        return packageNames.contains(App.get().getPackageName());
    }

    /**
     * Collects runtime permissions from both workers, with SMS ones only if SMS is selected, into
     * an ordered duplicate-free set. It then flags listener access if any non-SMS app is selected.
     * The event is sent only when at least one of these was added.
     */
    private void requestPermissions() {
        Bundle params = new Bundle();
        Set<String> permissions = new LinkedHashSet<>();
        permissions.addAll(mNotificationWorker.getPermissions());
        if (getSupportedApps().contains(Constants.CODE_SMS)) {
            permissions.addAll(mSmsWorker.getPermissions());
        }
        if (!permissions.isEmpty()) {
            params.putStringArrayList("extra_permissions", new ArrayList<>(permissions));
        }
        if (!isNotificationAccessGranted()) {
            Set<Integer> supportedApps = getSupportedApps();
            // getSupportedApps returns a new set, so removing from it leaves the stored preference
            // alone. For example, with SMS and one other app selected, one code remains and the
            // flag is set; with only SMS selected, the set empties and no flag is added.
            supportedApps.remove(Constants.CODE_SMS); // remove sms app
            if (!supportedApps.isEmpty()) {
                params.putBoolean("extra_notification_permission", true);
            }
        }
        if (mIUIPluginEventCallback != null && !params.isEmpty()) {
            mIUIPluginEventCallback.onEvent(IUIPlugin.UIPLUGIN_EVENT.REQUEST_PERMISSIONS, params);
        }
    }

    /**
     * Idempotent: an existing receiver means SMS is already subscribed. The worker is configured
     * before the receiver exists so the first SMS already sees the current flag and listener.
     */
    private void subscribeOnSms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mSmsReceiver != null) {
                return;
            }
            MessagesLogger.d(TAG, "Subscribe on Sms");
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // The highest normal priority, so this receiver is offered ordered SMS broadcasts
            // ahead of default-priority receivers.
            filter.setPriority(1000);
            mSmsWorker.setUseWhenHardwareConnectedOnly(isUseWhenHardwareConnectedOnly());
            mSmsWorker.setMessageReceivedListener(mMessageReceivedListener);
            mSmsReceiver = new SmsReceiver(mSmsWorker);
            mContext.registerReceiver(mSmsReceiver, filter);
        }
    }

    /**
     * Same guard and ordering as subscribeOnSms. Notifications arrive through the local broadcast
     * bus under the action "com.telvitor.notification", not as system broadcasts.
     */
    private void subscribeOnNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (mNotificationReceiver != null) {
                return;
            }
            MessagesLogger.d(TAG, "Subscribe on Notifications");
            mNotificationWorker.setUseWhenHardwareConnectedOnly(isUseWhenHardwareConnectedOnly());
            mNotificationWorker.setMessageReceivedListener(mMessageReceivedListener);
            mNotificationReceiver = new NotificationReceiver(mNotificationWorker);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mNotificationReceiver, new IntentFilter("com.telvitor.notification"));
        }
    }
    /**
     * A new listener object is registered on every call. unsubscribeFromCallStateChange stops only
     * the most recent one.
     */
    private void subscribeOnCallStateChange() {
        MessagesLogger.d(TAG, "Subscribe on call state changed");
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            mCallStateListener = new CallStateListener();
            manager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unsubscribeFromSms() {
        MessagesLogger.d(TAG, "Unsubscribe from Sms");
        // The receiver field is cleared even when nothing was registered, so a later
        // subscribeOnSms starts fresh.
        if (mSmsReceiver != null) {
            mContext.unregisterReceiver(mSmsReceiver);
        }
        mSmsReceiver = null;
    }

    private void unsubscribeFromNotifications() {
        MessagesLogger.d(TAG, "Unsubscribe from Notifications");
        if (mNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mNotificationReceiver);
        }
        mNotificationReceiver = null;
    }

    private void unsubscribeFromCallStateChange() {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops callbacks for the stored listener but keeps the reference, so a
        // repeated unsubscribe is harmless.
        if (manager != null && mCallStateListener != null) {
            manager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void init(Context context, IUIPlugin.IUIPluginEventCallback callback) {
        mContext = context;
        mIUIPluginEventCallback = callback;
        PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        if (mSmsWorker == null) {
            mSmsWorker = new SmsWorker(mContext);
        }
        if (mNotificationWorker == null) {
            mNotificationWorker = new NotificationWorker(mContext, getSupportedApps());
        }
        if (!isEnabled()) {
            return;
        }
        initialize();
    }

    /**
     * TEMPORARY_CONTROL_GRANTED is the host's answer to tryRunUI's request and opens the message
     * screen only if no call is active and a message is still queued. UI_DATA_CHANGED carries a
     * message in a bundle that is written into track 1 and re-sent; a null bundle is ignored.
     */
    @Override
    public void onEvent(IUIPlugin.UIMANAGER_EVENT uiPlugin_event, Bundle bundle) {
        if (uiPlugin_event == IUIPlugin.UIMANAGER_EVENT.TEMPORARY_CONTROL_GRANTED) {
            if (PhoneUtil.isCallStateIdle(mContext) && !MessagesQueue.getInstance().isEmpty()) {
                mContext.startActivity(MessageActivity.getIntent(mContext));
            }
        } else if (uiPlugin_event == IUIPlugin.UIMANAGER_EVENT.PERMISSION_CHANGED) {
            updateWorkers();
        } else if (uiPlugin_event == IUIPlugin.UIMANAGER_EVENT.UI_DATA_CHANGED) {
            if (bundle == null) {
                return;
            }
            NewMessage msg = NewMessage.fromBundle(bundle);
            updateMediaDbMessageInfo(msg);
            updateMediaState(1);
        }
    }

    /**
     * Both lifecycle hooks only clear the hash, so the host always receives the next media state
     * after switching.
     */
    @Override
    public void activate() {
        mLastMessageTrackHashcode = 0;
    }

    @Override
    public void deactivate() {
        mLastMessageTrackHashcode = 0;
    }

    @Override
    public void deinit(Context context) {
        deinitialize();
        mIUIPluginEventCallback = null;
    }

    /**
     * Applies the current app selection. The notification worker gets the new set, and the SMS
     * receiver is added or removed to match.
     */
    private void updateWorkers() {
        Set<Integer> supportedApps = getSupportedApps();
        if (mNotificationWorker != null) {
            mNotificationWorker.setSupportedApps(supportedApps);
        }
        if (supportedApps.contains(Constants.CODE_SMS)) {
            subscribeOnSms();
        } else {
            unsubscribeFromSms();
        }
    }

    /**
     * Returns a new mutable set of app codes. Entries that are not integers are logged and
     * skipped, so {"4", "x"} yields {4}, and a missing preference yields an empty set.
     */
    private Set<Integer> getSupportedApps() {
        Set<Integer> apps = new HashSet<>();
        Set<String> appsSet = PreferenceManager.getDefaultSharedPreferences(mContext).
                getStringSet(PREFERENCE_SUPPORTED_APPS, null);
        if(appsSet != null) {
            for (String app : appsSet) {
                try {
                    apps.add(Integer.parseInt(app));
                } catch (NumberFormatException e) {
                    Logger.e(TAG, e.toString());
                }
            }
        }
        MessagesLogger.d(TAG, "getSupportedApps(): " + (appsSet == null ? "null" : TextUtils.join(",", appsSet)));
        return apps;
    }

    private boolean isEnabled() {
        return false;
    }

    private boolean isUseWhenHardwareConnectedOnly() {
        return true;
    }

    /**
     * Shows the oldest queued message without removing it, and only while no call is active; calls
     * that end are retried from CallStateListener. The action titles are blanked until a
     * "message_info" broadcast supplies new ones.
     */
    private void tryRunUI() {
        if (PhoneUtil.isCallStateIdle(mContext) && !MessagesQueue.getInstance().isEmpty()) {
            NewMessage message = MessagesQueue.getInstance().peek();
            if (message != null) {
                CommonUtil.sendLocalBroadcast(mContext, new Intent("message_came"));
                updateMediaDbMessageInfo(message);
                updateMediaDbMessageActions("", "");
                if (mIUIPluginEventCallback != null) {
                    mIUIPluginEventCallback.onEvent(IUIPlugin.UIPLUGIN_EVENT.REQUEST_TEMPORARY_CONTROL, null);
                }
            }
        }
    }

    /**
     * Maps a message onto track 1: application to album, sender to artist and text to title.
     * Database errors are printed and the track is left as it was.
     */
    private void updateMediaDbMessageInfo(NewMessage message) {
        if (mMediaDb == null) {
            return;
        }
        try {
            CategoryItem playerItem = mMediaDb.getCategory(
                    IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS
            ).getItem(0);
            SimpleTrack currentTrack = (SimpleTrack) playerItem.getTrack(1);
            currentTrack.setAlbum(message.getApplication());
            currentTrack.setArtist(message.getSender());
            currentTrack.setTitle(message.getText());
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Track 2 receives the up action title and track 0 the down one, matching the button-to-index
     * mapping in onClick.
     */
    private void updateMediaDbMessageActions(String up, String down) {
        if (mMediaDb == null) {
            return;
        }
        try {
            CategoryItem playerItem = mMediaDb.getCategory(
                    IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS
            ).getItem(0);
            ((SimpleTrack) playerItem.getTrack(2)).setTitle(up);
            ((SimpleTrack) playerItem.getTrack(0)).setTitle(down);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays a queued message once the phone returns to idle. The 700 ms delay lets the call
     * state settle before PhoneUtil is queried again in tryRunUI.
     */
    private final class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            MessagesLogger.d(TAG, "Call state: " + state);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                MessagesLogger.d(TAG, "Call state is idle, queue size: " + MessagesQueue.getInstance().size());
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryRunUI();
                    }
                }, 700);
            }
        }
    }

    /**
     * Handles local broadcasts from the message screen: "dismiss" asks the host to restore its
     * previous UI, and "message_info" sets the action titles.
     */
    private class EventsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or empty action is dropped here, which keeps the equalsIgnoreCase calls below
            // from failing.
            if (TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            if (intent.getAction().equalsIgnoreCase("dismiss")) {
                if (mIUIPluginEventCallback != null) {
                    mIUIPluginEventCallback.onEvent(IUIPlugin.UIPLUGIN_EVENT.REQUEST_RESTORE, null);
                }
            } else if (intent.getAction().equalsIgnoreCase("message_info")) {
                String up = intent.getStringExtra("extra_action_up");
                String down = intent.getStringExtra("extra_action_down");
                MessagesLogger.d(TAG, String.format(Locale.ENGLISH, "Actions: up=%s, down=%s", up, down));
                // Both titles must be present; a broadcast carrying only one leaves both tracks
                // unchanged.
                if (up == null || down == null) {
                    return;
                }
                updateMediaDbMessageActions(up, down);
            }
        }
    }
}
