/*
 * Shows a video source drawn by the VLine layer inside the bounds of an overlay view, and lets the
 * user switch between index 0 (HDMI button), 1 (AV1 button) and 2 (AV2 button). All timing runs
 * through one Handler: onResume starts a 1-second ping loop and a 250 ms bounds poll, and once the
 * overlay has a positive on-screen size the poll calls startCamera, which posts TIMER_START_CAMERA
 * to open the stream at those pixel bounds. The chosen index and audio flag persist in the camera
 * plugin preferences, and onPause cancels the timers and stops the stream. Five seconds after the
 * last key press, source change or full-screen exit, the status bar and buttons are hidden.
 */
package com.telvitor.plugin.camera.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvitor.VLineKeyEvent;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.Logger;
import com.telvitor.vline.VLineManager;

public class CameraBackground extends BaseStatusBarActivity {
    private static final String TAG = "CameraBackground";
    /**
     * Received only between onStart and onStop, and it finishes the activity only when mAction is
     * 1.
     */
    private static final String INTENT_ACTION_STOP = "com.telvitor.intent.action.CAMERA_STOP";
    /**
     * Sent by routeCameraSource for HDMI, or for AV2 with audio enabled; ACTION_CLOSE is sent in
     * every other case.
     */
    private static final String ACTION_REQUEST = "request_action";
    private static final String ACTION_CLOSE = "close_action";
    private static final String EXTRA_ONCLICK_ITEM_TYPE = "EXTRA_ONCLICK_ITEM_TYPE";
    private static final String CAM_INDEX = "cam_index";
    private static final String CAM_AUDIO = "cam_audio";
    private static final String CAM_ACTION = "cam_action";
    private static final String CAM_FULLSCREEN = "cam_fullscreen";

    /**
     * Message codes for mHandler; each is handled in mCallback.
     */
    private static final int TIMER_START_CAMERA = 1;
    private static final int TIMER_STOP_CAMERA = 2;
    private static final int TIMER_UPDATE_FULLSCREEN_MODE = 3;
    private static final int TIMER_CHECK_CAMERA_BOUNDS = 4;
    private static final int TIMER_SHOW_NO_SOURCE = 5;
    private static final int TIMER_PING = 6;

    // All elements of UI
    private CheckBox mAvInAudioCheckBox = null;
    private View mAvInput1Button = null;
    private View mAvInput2Button = null;
    private View mHDMIButton = null;
    private View mCameraOverlay = null;
    private View mCameraButtons = null;

    private PluginPreferences preferences;

    /**
     * Source index: 0 for HDMI, 1 for AV1, 2 for AV2. Values other than 0 and 2 are handled like 1
     * by every switch and by applyCameraSource.
     */
    private int mCamIndex = 0;
    /**
     * -1 means unset. Only the first intent after onStop sets it (cam_action, default 2), and
     * onStop resets it to -1.
     */
    private int mAction = -1;
    /**
     * Set once the overlay has a positive width and height and never cleared afterwards, so later
     * starts skip the wait for layout.
     */
    private boolean mCameraPrepared = false;
    /**
     * True once TIMER_START_CAMERA has opened the stream. Pause, resume, stop and source changes
     * clear it, so the next start message opens the stream again.
     */
    private boolean mStreamEnabled = false;
    /**
     * Global pixel bounds of the overlay, passed to startCameraStream and updateCameraLayer.
     */
    private int mCameraLeft = 0;
    private int mCameraTop = 0;
    private int mCameraWidth = 0;
    private int mCameraHeight = 0;
    /**
     * Reused on every 250 ms poll so that no objects are allocated each time.
     */
    private Rect mBounds = new Rect();
    private Point mGlobalOffset = new Point();
    private VLineManager vLineManager;
    /**
     * Record that this activity hid the Android Auto or CarPlay UI, so that restoreAAutoAndCarPlay
     * shows again only what was hidden here.
     */
    private boolean aAutoBackgroundSet = false;
    private boolean carPlayBackgroundSet = false;
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Opens the stream only while mStreamEnabled is false, but resends the UI click on
                // every run. The no-source text is scheduled for 7 s later even when the start
                // succeeds; only a later startCamera, startCameraDelayed or onPause removes it.
                case TIMER_START_CAMERA:
                    try {
                        if (!mStreamEnabled) {
                            VLineManager vLineManager = getVLineManager();
                            if (vLineManager != null) {
                                // При запуске камеры нужно уведомить SDK в каких пределах рисовать
                                vLineManager.getVBaseManager().startCameraStream(mCamIndex, null, mCameraLeft, mCameraTop, mCameraWidth, mCameraHeight);
                                // The Android Auto and CarPlay UI are hidden only after the stream
                                // has been started at the overlay bounds.
                                hideAAutoAndCarPlay();
                                routeCameraSource();
                            } else {
                                // Without a manager, no stream is started, but the source is still
                                // routed and the stream is marked enabled.
                                routeCameraSource();
                            }
                            mStreamEnabled = true;
                        }
                        sendUiClick(mCamIndex);
                    } catch (IStreamService.StreamServiceException ignore) {
                        ((TextView) mCameraOverlay).setText(R.string.settings_camera_no_source);
                    }
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_SHOW_NO_SOURCE), 7000);
                    break;

                case TIMER_STOP_CAMERA:
                    // Hidden UI is restored only when a manager exists; mStreamEnabled is cleared
                    // in either case.
                    VLineManager vLineManager = getVLineManager();
                    if (vLineManager != null) {
                        vLineManager.getVBaseManager().stopCameraStream();
                        restoreAAutoAndCarPlay();
                    }
                    mStreamEnabled = false;
                    break;

                case TIMER_UPDATE_FULLSCREEN_MODE:
                    enterFullScreen();
                    break;

                case TIMER_CHECK_CAMERA_BOUNDS:
                    // Reacts only to size changes. The first change from 0x0 to a real size
                    // reaches updateVLineCameraLayer, which starts the camera because
                    // mStreamEnabled is still false.
                    if (updateCameraBounds()) {
                        updateVLineCameraLayer();
                    }
                    // Reposts itself every 250 ms until onPause removes it.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_CHECK_CAMERA_BOUNDS), 250);
                    break;
                case TIMER_SHOW_NO_SOURCE:
                    ((TextView) mCameraOverlay).setText(R.string.settings_camera_no_source);
                    break;
                case TIMER_PING:
                    VLineManager pingManager = getVLineManager();
                    if (pingManager != null) {
                        pingManager.getVBaseManager().pingCamera();
                    }
                    // Keeps pinging once a second while resumed; the first ping is posted by
                    // onResume.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_PING), 1000);
                    break;

            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }

    };
    private Handler mHandler = new Handler(mCallback);
    /**
     * Registered in onStart and unregistered in onStop.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (INTENT_ACTION_STOP.equals(intent.getAction())) {
                Log.d(TAG, "onReceive: INTENT_ACTION_STOP");
                if (mAction == 1) {
                    finish();
                }
            }
        }
    };
    /**
     * Only logs service events and media state changes.
     */
    private IStreamService.IStreamServiceCallback mServiceCallback = new IStreamService.IStreamServiceCallback() {

        @Override
        public void onEvent(IStreamService.SERVICE_EVENT event, Bundle arg1) {
            Logger.e("onEvent: SERVICE_EVENT: " + event.name());
        }

        @Override
        public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN media_control_origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT media_state_changed_event, IMediaControl.MediaState mediaState) {
            Logger.e("onMediaStateChanged: MEDIA_STATE_CHANGED_EVENT: " + media_state_changed_event.name()
                    + ", mediaState: " + mediaState.toString());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        initStatusBar(findViewById(R.id.status_bar));

        Log.d(TAG, "onCreate()");

        preferences = new PluginPreferences(PluginID.CAMERA);
        // The saved index is only a default; a cam_index extra in the launch intent overrides it.
        mCamIndex = preferences.getInt(CAM_INDEX, mCamIndex);
        boolean audioEnabled = preferences.getBoolean(CAM_AUDIO, false);

        Log.d(TAG, "onCreate: saved mCamIndex=" + mCamIndex);

        // Get all elements of UI
        View avInput1Button = findViewById(R.id.buttonAV1);
        View avInput2Button = findViewById(R.id.buttonAV2);
        View hdmiButton = findViewById(R.id.buttonHDMI);
        mAvInput1Button = findViewById(R.id.buttonAV1Bg);
        mAvInput2Button = findViewById(R.id.buttonAV2Bg);
        mHDMIButton = findViewById(R.id.buttonHDMIBg);
        mCameraOverlay = findViewById(R.id.cameraOverlay);
        mCameraButtons = findViewById(R.id.cameraButtons);
        mAvInAudioCheckBox = findViewById(R.id.checkBoxAvInAudio);

        // The checkbox starts from the saved audio flag, which selectSource later reads for AV2.
        mAvInAudioCheckBox.setChecked(audioEnabled);

        avInput1Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectSource(1);
            }
        });
        avInput2Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectSource(2);
            }
        });
        hdmiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectSource(0);
            }
        });

        mCameraOverlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitFullScreen();
            }
        });

        boolean fullscreenMode = false;
        if (getIntent() != null) {
            // The default action 2 is not 1, so a launch without cam_action is not closed by the
            // stop broadcast.
            int action = getIntent().getIntExtra(CAM_ACTION, 2);
            if (mAction == -1) {
                mAction = action;
            }
            mCamIndex = getIntent().getIntExtra(CAM_INDEX, mCamIndex);
            // Any non-zero cam_fullscreen value starts in full screen; otherwise the UI is shown
            // and the 5 s timeout starts.
            fullscreenMode = getIntent().getIntExtra(CAM_FULLSCREEN, 0) != 0;
            Log.d(TAG, "onCreate: from intent mCamIndex=" + mCamIndex);
        }

        if (fullscreenMode) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }

        // If the stream service is not initialised, the exception is printed and no callback is
        // added.
        addServiceCallback();

    }


    @Override
    protected void onDestroy() {
        removeServiceCallback();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Applies the new intent's extras the same way as onCreate. The camera is not restarted
        // here; onResume, which follows a new intent, restarts it with the updated index.
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent");

        boolean fullscreenMode = false;
        if (intent != null) {

            int action = intent.getIntExtra(CAM_ACTION, 2);
            if (mAction == -1) {
                mAction = action;
            }
            mCamIndex = intent.getIntExtra(CAM_INDEX, mCamIndex);
            fullscreenMode = intent.getIntExtra(CAM_FULLSCREEN, 0) != 0;
            Log.d(TAG, "onNewIntent: mCamIndex=" + mCamIndex);
        }

        if (fullscreenMode) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        // The self-posting or delayed messages are cancelled so nothing runs against the
        // VLine layer while paused.
        mHandler.removeMessages(TIMER_START_CAMERA);
        mHandler.removeMessages(TIMER_PING);
        mHandler.removeMessages(TIMER_CHECK_CAMERA_BOUNDS);
        mHandler.removeMessages(TIMER_UPDATE_FULLSCREEN_MODE);
        mHandler.removeMessages(TIMER_SHOW_NO_SOURCE);

        // Uses getInstance rather than getVLineManager, so pausing never tries to initialise the
        // manager.
        VLineManager vLineManager = VLineManager.getInstance();
        if (vLineManager != null) {
            vLineManager.getVBaseManager().stopCameraStream();
            restoreAAutoAndCarPlay();
            // The audio stream is stopped only in the Lite configuration.
            if (Config.isVLineLite()) {
                vLineManager.getVBaseManager().stopAudioStream();
            }
        }
        mStreamEnabled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // The ping starts after 1 s and the bounds poll at once. mStreamEnabled is cleared so that
        // the delayed start opens a fresh stream.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_PING), 1000);
        mHandler.sendMessage(mHandler.obtainMessage(TIMER_CHECK_CAMERA_BOUNDS));
        mStreamEnabled = false;
        startCameraDelayed();
        updateUITimeout();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION_STOP);
        registerReceiver(stopReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "onStop");

        // Balances the registerReceiver in onStart.
        unregisterReceiver(stopReceiver);

        // Сброс действия
        mAction = -1;
    }

    // При нажатии клавиши нужно обновить UI таймаут
    @Override
    protected boolean onVLineKeyEvent(VLineKeyEvent vLineKeyEvent) {
        // Each VLine key press pushes the full-screen switch back by another 5 s.
        updateUITimeout();
        return super.onVLineKeyEvent(vLineKeyEvent);
    }

    // Send Intent.Action to other apps
    private void sendRequestBroadcast() {
        Intent intent = new Intent(ACTION_REQUEST);
        sendBroadcast(intent);
    }

    // Add Callback to Service
    private void addServiceCallback() {
        try {
            // Failure to reach the service is only printed; the activity runs without the
            // callback.
            StreamServiceConnection.getService().addCallback(mServiceCallback);
        } catch (IStreamService.NotInitializedException e) {
            e.printStackTrace();
        }
    }

    // Remove Callback from Service
    private void removeServiceCallback() {
        try {
            StreamServiceConnection.getService().removeCallback(mServiceCallback);
        } catch (IStreamService.NotInitializedException e) {
            e.printStackTrace();
        }
    }

    // Send Intent.Action to other apps
    private void sendCloseBroadcast() {
        Intent intent = new Intent(ACTION_CLOSE);
        sendBroadcast(intent);
    }

    /**
     * Caches the singleton. If no instance exists, it tries to initialise one with the application
     * context, and it returns null when init throws IllegalStateException.
     */
    private VLineManager getVLineManager() {
        if (vLineManager == null) {
            vLineManager = VLineManager.getInstance();
        }
        if (vLineManager == null) {
            try {
                VLineManager.init(getApplicationContext());
                vLineManager = VLineManager.getInstance();
            } catch (IllegalStateException ignored) {
            }
        }
        return vLineManager;
    }
    /**
     * Reads getInstance directly; the only caller runs it after getVLineManager has returned a
     * non-null manager.
     */
    private void hideAAutoAndCarPlay() {
        Log.d(TAG, "hideAACP()");
        if (VLineManager.getInstance().getVBaseManager().getAAutoUIState()) {
            Log.d(TAG, "Detect AAuto UI. Hide it to show the camera screen.");
            VLineManager.getInstance().getVBaseManager().setAAutoUIState(false);
            aAutoBackgroundSet = true;
        }

        if (VLineManager.getInstance().getVBaseManager().getCarPlayState()) {
            Log.d(TAG, "Detect CarPlay UI. Hide it to show the camera screen.");
            VLineManager.getInstance().getVBaseManager().setCarPlayState(false);
            carPlayBackgroundSet = true;
        }

        if(!aAutoBackgroundSet && !carPlayBackgroundSet){
            Log.d(TAG, "No AAuto or CarPlay UI detected.");
        }
    }

    /**
     * Re-shows only the UI that hideAAutoAndCarPlay hid, then clears the flags so that a second
     * stop does not change the state again.
     */
    private void restoreAAutoAndCarPlay() {
        Log.d(TAG, "restoreAACP()");
        if (aAutoBackgroundSet) {
            Log.d(TAG, "AAuto UI was hide. Show it again.");
            getVLineManager().getVBaseManager().setAAutoUIState(true);
            aAutoBackgroundSet = false;
        }

        if (carPlayBackgroundSet) {
            Log.d(TAG, "CarPlay UI was hide. Show it again.");
            getVLineManager().getVBaseManager().setCarPlayState(true);
            carPlayBackgroundSet = false;
        }
    }

    // Start CameraLayer with current settings if that really needed
    private void startCamera() {
        mHandler.removeMessages(TIMER_SHOW_NO_SOURCE);
        ((TextView) mCameraOverlay).setText(R.string.settings_camera_connecting);
        applyCameraSource();
        if (mCameraPrepared) {
            mHandler.sendMessage(mHandler.obtainMessage(TIMER_START_CAMERA));
        }
    }

    // Start CameraLayer with current settings if that really needed (but not immediately)
    private void startCameraDelayed() {
        mHandler.removeMessages(TIMER_SHOW_NO_SOURCE);
        ((TextView) mCameraOverlay).setText(R.string.settings_camera_connecting);
        applyCameraSource();
        if (mCameraPrepared) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_START_CAMERA), 500);
        }
    }

    /**
     * Example: mCamIndex 2 highlights the AV2 background, 0 highlights HDMI, and any other value
     * highlights AV1. The index is also written to the preferences.
     */
    private void applyCameraSource() {
        View currentButton = mAvInput1Button;
        if (mCamIndex == 2) {
            currentButton = mAvInput2Button;
        }
        if (mCamIndex == 0) {
            currentButton = mHDMIButton;
        }

        // All three backgrounds are reset to black before the selected one is set to white.
        mAvInput1Button.setBackgroundColor(0xFF000000);
        mAvInput2Button.setBackgroundColor(0xFF000000);
        mHDMIButton.setBackgroundColor(0xFF000000);

        currentButton.setBackgroundColor(0xFFFFFFFF);
        preferences.applyInt(CAM_INDEX, mCamIndex);
    }

    // Update CameraLayer if this really needed
    private void updateVLineCameraLayer() {
        if (mStreamEnabled) {
            applyCameraSource();
            VLineManager vLineManager = VLineManager.getInstance();
            if (mCameraPrepared && vLineManager != null) {
                vLineManager.getVBaseManager().updateCameraLayer(mCamIndex, mCameraLeft, mCameraTop, mCameraWidth, mCameraHeight);
            }
        } else {
            startCamera();
        }
    }

    /**
     * Reads the audio flag that selectSource saved. Example: AV2 with audio unchecked sends
     * ACTION_CLOSE, and HDMI always sends ACTION_REQUEST.
     */
    private void routeCameraSource() {
        switch (mCamIndex) {
            case 0:
                sendRequestBroadcast();
                break;
            default:
            case 1:
                sendCloseBroadcast();
                break;
            case 2:
                if (preferences.getBoolean(CAM_AUDIO, false)) {
                    sendRequestBroadcast();
                } else {
                    sendCloseBroadcast();
                }
        }
    }

    /**
     * Returns true only when width or height changes; a move at the same size updates left and top
     * but returns false, so no layer update follows. Example: 0x0 to 800x480 returns true and sets
     * mCameraPrepared.
     */
    private boolean updateCameraBounds() {
        boolean changed = false;
        // Global coordinates of CameraLayer
        mCameraOverlay.getGlobalVisibleRect(mBounds, mGlobalOffset);
        mCameraLeft = mBounds.left;
        mCameraTop = mBounds.top;
        changed = mCameraWidth != mBounds.width() || mCameraHeight != mBounds.height();
        mCameraWidth = mBounds.width();
        mCameraHeight = mBounds.height();
        if (mCameraWidth > 0 && mCameraHeight > 0) {
            mCameraPrepared = true;
        }
        return changed;
    }

    private void updateUITimeout() {
        Log.d(TAG, "updateUITimeout()");
        // Removing first means only the latest call's 5 s timer stays pending.
        mHandler.removeMessages(TIMER_UPDATE_FULLSCREEN_MODE);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_UPDATE_FULLSCREEN_MODE), 5000);
    }

    // Can enter to the FullScreen mode
    private void enterFullScreen() {
        // The status bar may be null, so it is checked before hiding; the source buttons are
        // always hidden.
        ActivityUtils.setActivityFullScreenMode(this);
        if (mStatusBar != null) {
            mStatusBar.setVisibility(View.GONE);
        }
        mCameraButtons.setVisibility(View.GONE);
    }

    // Exit from FullScreen mode
    private void exitFullScreen() {
        // Tapping the overlay calls this; it restarts the 5 s timer, so full screen returns unless
        // a key or source change comes first.
        ActivityUtils.setExitActivityFromFullScreenMode(this);
        if (mStatusBar != null) {
            mStatusBar.setVisibility(View.VISIBLE);
        }
        updateUITimeout();
        mCameraButtons.setVisibility(View.VISIBLE);
    }

    /**
     * HDMI always saves audio on and AV1 always saves it off. For AV2, the saved flag follows the
     * checkbox, and pressing AV2 while it is already selected toggles the checkbox first:
     * unchecked on AV2, a second press saves audio true.
     */
    private void selectSource(int index) {
        boolean audio = false;
        switch (index) {
            case 0:
                audio = true;
                break;
            default:
            case 1:
                audio = false;
                break;
            case 2:
                if (mCamIndex == 2) {
                    mAvInAudioCheckBox.setChecked(!mAvInAudioCheckBox.isChecked());
                }
                audio = mAvInAudioCheckBox.isChecked();
                break;
        }
        preferences.applyBoolean(CAM_AUDIO, audio);
        mCamIndex = index;
        // Clearing the flag makes the next TIMER_START_CAMERA open the stream for the new index.
        mStreamEnabled = false;
        startCamera();
        updateUITimeout();
    }

    // Emulate button to the CameraScreen
    public void sendUiClick(int index) throws IStreamService.StreamServiceException {
        // Maps 0 to UI_BUTTON_HDMI, 2 to UI_BUTTON_AV1, and 1 or any other value to
        // UI_BUTTON_CAMERA. The button is sent as a serializable extra with an on-click event to
        // the stream service.
        IStreamService.UI_BUTTON uiButton;
        switch (index) {
            case 0:
                uiButton = IStreamService.UI_BUTTON.UI_BUTTON_HDMI;
                break;
            default:
            case 1:
                uiButton = IStreamService.UI_BUTTON.UI_BUTTON_CAMERA;
                break;
            case 2:
                uiButton = IStreamService.UI_BUTTON.UI_BUTTON_AV1;
                break;
        }
        Bundle extra = new Bundle();
        extra.putSerializable(EXTRA_ONCLICK_ITEM_TYPE, uiButton);
        StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_ONCLICK_ITEM, this, extra);
    }

}
