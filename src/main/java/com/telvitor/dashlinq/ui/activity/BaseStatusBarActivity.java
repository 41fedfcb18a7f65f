/*
 * Connects each full screen to the stream service and to the V-Line car hardware through the
 * activity lifecycle. Each onStart registers a connect listener, and the matching onStop removes
 * it. On connect, the listener caches the service, registers this activity for service events and
 * calls the subclass hook. Service events come in through onEvent: error messages are posted to
 * the main thread and shown as a toast or as the single tracked alert dialog, and permission
 * requests are narrowed to the missing permissions. Permission results go back to the service as a
 * UI event. When Config.isVLine() is true, onCreate locks landscape, applies the side panel and
 * routes hardware keys to the overridable onVLineKeyEvent.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.telvitor.IVlineKeyObserver;
import com.telvitor.VLineKeyEvent;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.core.player.Constants;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.speechtotext.SelectActionDialog;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.ui.dialogs.BaseDialogFragment;
import com.telvitor.dashlinq.ui.dialogs.CustomDialog;
import com.telvitor.dashlinq.ui.helpers.SystemPanelController;
import com.telvitor.dashlinq.ui.listeners.IDialog;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.input.VlineKeyEventProcessor;
import com.telvitor.media.IMediaControl;
import com.telvitor.notificationservice.NotificationServiceUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the app's full screens: a status bar, the stream service connection (callbacks between
 * onStart and onStop), the V-Line side panel and hardware keys, and toasts and alert dialogs.
 */
public abstract class BaseStatusBarActivity extends AppCompatActivity implements
        IStreamService.IStreamServiceCallback, SystemPanelController.ButtonListener,
        SystemPanelController.UpdatePanelListener, IDialog {

    private static final String TAG = "BaseStatusBarActivity";

    /**
     * Null when the layout has no StatusBar, so every use checks for null first.
     */
    protected StatusBar mStatusBar;
    /**
     * Created in onCreate after the superclass call. It observes only between onStart and onStop.
     */
    protected SystemPanelController mSystemPanelController;
    /**
     * Bound to the main looper, so runnables posted from onEvent on any thread run on the UI
     * thread. onDestroy clears it so that no queued runnable runs later.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Built only on V-Line, so on other configs dispatchKeyEvent goes straight to the framework.
     */
    private VlineKeyEventProcessor mVlineKeyEventProcessor;
    /**
     * Hands each processed V-Line key to onVLineKeyEvent and returns that method's answer.
     */
    private final IVlineKeyObserver mVlineKeyObserver = new IVlineKeyObserver() {
        @Override
        public boolean onKeyEvent(VLineKeyEvent keyEvent) {
            return onVLineKeyEvent(keyEvent);
        }
    };
    /**
     * Set on every pause and consumed only on a V-Line resume, so the panel is reapplied after
     * returning from a pause.
     */
    private boolean mIsNeedUpdatePanel;
    /**
     * The only alert this activity tracks. Every showAlertDialog dismisses it before showing a new
     * one.
     */
    private Dialog mDialog;
    /**
     * Set by the connect listener or by a lookup in getStreamService, and cleared on disconnect.
     */
    private IStreamService mStreamService;

    /**
     * Tells the subclass when the stream service comes and goes; added in onStart, removed in
     * onStop.
     */
    private final StreamServiceConnection.OnConnectListener mConnectListener = new StreamServiceConnection.OnConnectListener() {
        @Override
        public void onConnect(IStreamService service) {
            mStreamService = service;
            // The callback is removed before it is added, so a repeated connect does not register
            // this activity twice.
            service.removeCallback(BaseStatusBarActivity.this);
            service.addCallback(BaseStatusBarActivity.this);
            // Runs after the cache is set, so getStreamService already returns this service inside
            // the hook.
            onStreamServiceConnect(service);
        }

        @Override
        public void onDisconnect() {
            // Clearing the cache makes the next getStreamService call look the service up again.
            mStreamService = null;
            onStreamServiceDisconnect();
        }
    };

    /**
     * The base handles no V-Line keys. Subclasses override this and return true for keys they use.
     */
    protected boolean onVLineKeyEvent(VLineKeyEvent keyEvent) {
        return false;
    }

    protected void onStreamServiceConnect(IStreamService streamService) {
    }

    protected void onStreamServiceDisconnect() {
    }

    /**
     * Redraws the player state; called after a service error message.
     */
    protected void updatePlayerState() {
    }

    /**
     * Subclasses override this to choose the layout that updateSidePanel applies.
     */
    protected SidePanelHelper.PanelMode getPanelMode() {
        return SidePanelHelper.PanelMode.DEFAULT;
    }

    protected void updateSidePanel() {
        SidePanelHelper.applyPanelByMode(getPanelMode(), this);
    }

    protected void initStatusBar(View statusBar) {
        // Any view that is not a StatusBar is treated as no status bar.
        initStatusBar(statusBar instanceof StatusBar ? (StatusBar) statusBar : null);
    }

    /**
     * The title goes back; a null status bar (layout without one) is allowed.
     */
    protected void initStatusBar(StatusBar statusBar) {
        mStatusBar = statusBar;
        if (mStatusBar != null) {
            mStatusBar.init(this);
            mStatusBar.setTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Starts with the activity title. The setTitle override keeps the two in step
            // afterwards.
            mStatusBar.setTitle(getTitle());
        }
    }

    protected void showSelectActionDialog(int requestCode) {
        SelectActionDialog.show(this, requestCode);
    }

    /**
     * Cached after the first successful lookup; null while the service is not connected.
     */
    protected IStreamService getStreamService() {
        if (mStreamService == null) {
            try {
                // NotInitializedException leaves the cache null, so callers must check for null.
                // The next call tries the lookup again.
                mStreamService = StreamServiceConnection.getService();
            } catch (IStreamService.NotInitializedException e) {
                mStreamService = null;
            }
        }
        return mStreamService;
    }

    public boolean navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // Returns false when no parent activity is declared, so the caller can fall back to other
        // handling.
        if (upIntent == null) {
            return false;
        }
        // A new back stack is built when the parent belongs to another task or this is the task
        // root. In either case there would be nothing below to return to.
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The V-Line processor sees each key first. A key it consumes never reaches the framework
        // or the views.
        if (mVlineKeyEventProcessor != null && mVlineKeyEventProcessor.processKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // V-Line setup runs before super.onCreate, so orientation and panel are fixed before the
        // window is built.
        if (Config.isVLine()) {
            ScreenManager.lockOrientationLandscape(this);
            updateSidePanel();
            mVlineKeyEventProcessor = new VlineKeyEventProcessor(getMainLooper());
            mVlineKeyEventProcessor.setObserver(mVlineKeyObserver);
        }
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which calls observe on it.
        mSystemPanelController = new SystemPanelController(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start records this activity as the app's current one.
        App.get().getState().setCurrentActivity(this);
        mSystemPanelController.observe(this);
        // Registered on every start and paired with the removal in onStop, so service callbacks
        // stop while the screen is hidden.
        StreamServiceConnection.get().addConnectListenerOld(mConnectListener).connectStreamPlayerService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mStatusBar != null) {
            mStatusBar.onResume();
        }
        // For example, pause then resume on V-Line reapplies the panel once. The first resume
        // after onCreate skips this because the flag is still false.
        if (Config.isVLine() && mIsNeedUpdatePanel) {
            mIsNeedUpdatePanel = false;
            updateSidePanel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsNeedUpdatePanel = true;
        if (mStatusBar != null) {
            mStatusBar.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSystemPanelController.stopObserve(this);
        StreamServiceConnection.get().removeConnectListener(mConnectListener);
        // Removes this activity as a service callback, which undoes the addCallback made in
        // onConnect.
        StreamServiceConnection.get().removeCallback(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog so that its window does not outlive the activity.
        dismissDialog();
        mHandler.removeCallbacksAndMessages(null);
        if (mStatusBar != null) {
            mStatusBar.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Full-screen mode is applied again every time the window regains focus.
            ScreenManager.configureActivityFullScreenMode(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also handed to NotificationServiceUtils, after the superclass has seen
        // it.
        NotificationServiceUtils.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Orientation is unlocked first, whatever the request or the result.
        App.unlockScreenOrientation(this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Maps each permission name to its grant result, and is sent to the service below.
        HashMap<String, Integer> changed = PermissionsUtils.getPermission(permissions, grantResults);
        // The voice dialog asked for the microphone (240): granted, it goes on.
        if (requestCode == VoiceControlActivity.REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS && PermissionsUtils.isGranted(changed, "android.permission.RECORD_AUDIO")) {
            SelectActionDialog.show(this, 0);
        }
        // Every permission result is reported to the service, whatever its request code.
        sendPermissionChangedIntoService(changed);
    }

    /**
     * May arrive on any thread: the UI work is posted to the main thread.
     */
    @Override
    public void onEvent(IStreamService.SERVICE_EVENT event, final Bundle data) {
        switch (event) {
            case SERVICE_EVENT_ERROR_MESSAGE: {
                if (data == null) {
                    break;
                }
                // The message falls back to an empty string, but the title may be null.
                final String message = data.getString("com.telvitor.StreamService.extra.ERROR_MESSAGE", "");
                final String title = data.getString("com.telvitor.StreamService.extra.ERROR_DIALOG_TITLE");
                final boolean isDialog = data.getBoolean("com.telvitor.StreamService.extra.ERROR_DIALOG_TYPE", false);
                // The values are read here, so the runnable uses copies and not the Bundle.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updatePlayerState();
                        if (isDialog) {
                            showAlertDialog(title, message);
                        } else {
                            showToast(message);
                        }
                    }
                });
            } break;

            case SERVICE_EVENT_REQUEST_PERMISSIONS: {
                if (data == null) {
                    break;
                }
                // The notification-listener check is triggered by the key's presence alone. Its
                // value is never read.
                if (data.containsKey("com.telvitor.StreamService.extra.NOTIFICATION_PERMISSION")) {
                    NotificationServiceUtils.checkNotificationListenerPermission(this, true);
                }
                ArrayList<String> permissions = data.getStringArrayList("com.telvitor.StreamService.extra.PERMISSIONS");
                if (permissions != null) {
                    ArrayList<String> requested = new ArrayList<>();
                    // Only missing permissions are requested. For example, if A and B are asked
                    // for and A is granted, only B is requested. If all are granted, no prompt
                    // appears.
                    for (String permission : permissions) {
                        if (!PermissionsUtils.isGranted(this, permission)) {
                            requested.add(permission);
                        }
                    }
                    if (!requested.isEmpty()) {
                        PermissionsUtils.requestPermissions(this, requested.toArray(new String[0]), Constants.REQUEST_CODE_ASK_PERMISSIONS);
                    }
                }
            } break;

            default:
                break;
        }
    }

    /**
     * Ignored here. Subclasses override this to follow playback.
     */
    @Override
    public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState state) {
    }

    @Override
    public void onPanelButtonClicked(int id) {
        // The settings button (6) of this screen acts as back (8).
        mSystemPanelController.onPanelButtonClicked(id == SidePanelHelper.BUTTON_SETTINGS ? SidePanelHelper.BUTTON_BACK : id, this);
    }

    @Override
    public void onReceiveUpdatePanelEvent() {
        // The controller asks for a redraw, and the panel is reapplied using the current mode.
        updateSidePanel();
    }

    protected final void sendPermissionChangedIntoService(HashMap<String, Integer> changedPermissions) {
        final Bundle data = new Bundle();
        // The map travels as a Serializable under "EXTRA_PERMISSIONS_CHANGED".
        data.putSerializable("EXTRA_PERMISSIONS_CHANGED", changedPermissions);
        sendUIEventToStreamService(IStreamService.UI_EVENT.UI_EVENT_SYSTEM_PERMISSIONS_CHANGED, data);
    }

    protected void sendUIEventToStreamService(IStreamService.UI_EVENT event) {
        sendUIEventToStreamService(event, null);
    }

    /**
     * Skipped when the service is not connected; service errors are only logged.
     */
    protected void sendUIEventToStreamService(IStreamService.UI_EVENT event, Bundle data) {
        IStreamService streamService = getStreamService();
        if (streamService != null) {
            try {
                streamService.onUIEvent(event, this, data);
            } catch (IStreamService.StreamServiceException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void dismissDialog() {
        // Dismisses the dialog only if it is showing, but the reference is always dropped.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    @Override
    public void showToast(int res) {
        ViewUtils.showToast(this, res);
    }

    @Override
    public void showToast(CharSequence message) {
        ViewUtils.showToast(this, message);
    }

    @Override
    public void showAlertDialog(CharSequence message) {
        dismissDialog();
        // A finishing activity gets no new dialog, though the earlier one is still dismissed.
        if (!isFinishing()) {
            mDialog = CustomDialog.showAlert(this, message);
        }
    }

    @Override
    public void showAlertDialog(CharSequence title, CharSequence message) {
        dismissDialog();
        if (!isFinishing()) {
            mDialog = CustomDialog.showAlert(this, title, message);
        }
    }

    @Override
    public void showAlertDialog(CharSequence message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        dismissDialog();
        if (!isFinishing()) {
            mDialog = CustomDialog.showAlertDialog(this, null, message, okListener, cancelListener);
        }
    }

    @Override
    public void showAlertDialog(CharSequence title, CharSequence message, final BaseDialogFragment.OnDialogFragmentListener listener) {
        dismissDialog();
        if (!isFinishing()) {
            // The alert is no dialog fragment, so the listener is handed none.
            mDialog = CustomDialog.showAlertDialog(this, title, message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onPositiveButtonClick(null);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeButtonClick(null);
                }
            });
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The superclass title and the status bar title change together.
        super.setTitle(title);
        if (mStatusBar != null) {
            mStatusBar.setTitle(title);
        }
    }
}
