/*
 * Reserves an on-screen area, the airplayOverlay view, and asks the AirPlay manager to draw the
 * AirPlay screen exactly over that area's screen rectangle. A Handler keyed by the MSG_ constants
 * does the timed work. A 250 ms poll measures the overlay and, when its size changes, shows or
 * re-shows the AirPlay screen at the new coordinates, and show requests start AirPlay if it is not
 * running. Tapping the overlay leaves full screen and shows the buttons, which hide again after 5
 * seconds without another tap. onPause cancels pending messages and hides the AirPlay screen, and
 * onResume restarts the poll and schedules a show. The overlay text follows the stored
 * videoSession preference and refreshes when a session-change broadcast arrives.
 */
package com.telvitor.plugin.airplay.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.vline.VLineManager;
import com.telvitor.vline.VLineVBaseManager;

public class AirPlayBackground extends BaseStatusBarActivity {
    private LinearLayout buttonBackground = null;
    private View overlayView = null;
    private View buttonsView = null;

    /**
     * Becomes true once the overlay has had a positive width and height and is never reset;
     * showOverlay and rescheduleShow send no show message until then.
     */
    private boolean sizeKnown = false;
    /**
     * Set when a show message has been handled and cleared on pause or hide; decides whether a
     * size change re-sends the rectangle or goes through showOverlay.
     */
    private boolean overlayShown = false;

    /**
     * Last measured screen rectangle of the overlay, passed unchanged to every showAirPlayScreen
     * call.
     */
    private int overlayX = 0;
    private int overlayY = 0;
    private int overlayWidth = 0;
    private int overlayHeight = 0;

    private Rect visibleRect = new Rect();
    private Point offset = new Point();

    PluginPreferences pluginPreferences = new PluginPreferences(PluginID.AIRPLAY);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airplay_activity);

        Log.d("AirPlayBackground", "onCreate()");

        Button button = (Button) findViewById(R.id.button1);
        buttonBackground = (LinearLayout) findViewById(R.id.button1Bg);
        overlayView = findViewById(R.id.airplayOverlay);
        buttonsView = findViewById(R.id.airplayButtons);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshOverlay();
            }
        });

        // The first call shows the buttons and starts the 5 second hide timer.
        refreshOverlay();

        IntentFilter filter = new IntentFilter();
        filter.addAction("airplay.intent.onSessionsChanged");
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(sessionReceiver, filter);
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(sessionReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("AirPlayBackground", "onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("AirPlayBackground", "onPause");

        // Stops the size poll, pending shows, text updates and the buttons hide timer, so nothing
        // fires while the activity is paused.
        handler.removeMessages(MSG_CHECK_CAPTURE_AREA_SIZE);
        handler.removeMessages(MSG_REFRESH_AIRPLAY_SCREEN);
        handler.removeMessages(MSG_HIDE_OVERLAY);
        handler.removeMessages(MSG_UPDATE_BUTTON_TEXT);
        handler.removeMessages(MSG_SHOW_AIRPLAY_OVERLAY);

        VLineManager mManager = VLineManager.getInstance();
        if (mManager != null) {
            // Hides the AirPlay screen using the last measured rectangle.
            mManager.getAirPlayManager().showAirPlayScreen(false, overlayX, overlayY, overlayWidth, overlayHeight);
        }
        overlayShown = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("AirPlayBackground", "onResume");

        handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH_AIRPLAY_SCREEN), 1000);
        // Starts the size poll immediately. Because the stored width starts at 0, the first real
        // measurement (say 800x400) counts as a change, sets sizeKnown and leads to showOverlay.
        handler.sendMessage(handler.obtainMessage(MSG_CHECK_CAPTURE_AREA_SIZE));

        // Cleared so the next show message actually calls showAirPlayScreen again after a pause.
        overlayShown = false;


        // Posts a show 500 ms later only if the size is already known, which is true after a
        // resume; on first start the size poll triggers the show instead.
        rescheduleShow();
        scheduleRefresh();
    }

    private void refreshOverlay() {
        ActivityUtils.setExitActivityFromFullScreenMode(this);
        buttonsView.setVisibility(View.VISIBLE);
        scheduleRefresh();
    }

    private boolean isVideoSessionActive() {
        // A missing preference reads as 0; any non-zero value counts as an active video session.
        int videoSession = pluginPreferences.getInt("videoSession", 0);
        return videoSession != 0;
    }
    /**
     * Shows at once, while rescheduleShow waits 500 ms. Both first cancel a pending text update
     * and refresh the text right away.
     */
    private void showOverlay() {
        handler.removeMessages(MSG_UPDATE_BUTTON_TEXT);
        updateButtonText();
        flashBackground();

        if (sizeKnown)
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_AIRPLAY_OVERLAY));
    }

    private void rescheduleShow() {
        handler.removeMessages(MSG_UPDATE_BUTTON_TEXT);
        updateButtonText();
        flashBackground();

        if (sizeKnown)
            handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_AIRPLAY_OVERLAY), 500);
    }

    private void refreshAirPlayScreen() {
        // Already shown: re-sends the current rectangle so the AirPlay screen follows the
        // overlay's new size. Not shown: goes through showOverlay.
        if (overlayShown) {
            flashBackground();
            VLineManager mManager = VLineManager.getInstance();
            if (sizeKnown && mManager != null) {
                mManager.getAirPlayManager().showAirPlayScreen(true, overlayX, overlayY, overlayWidth, overlayHeight);
            }
        } else
            showOverlay();
    }

    private void flashBackground() {
        LinearLayout view = buttonBackground;
        view.setBackgroundColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
    }

    private void updateButtonText() {
        if(isVideoSessionActive())
            ((TextView) overlayView).setText(R.string.settings_airplay_active);
        else
            ((TextView) overlayView).setText(R.string.settings_airplay_started);
    }


    /**
     * Only a width or height change returns true. A pure move, for example 800x400 at (0,60) to
     * (0,80), updates the coordinates but returns false, so no re-show is triggered.
     */
    private boolean updateVisibleRect() {
        overlayView.getGlobalVisibleRect(visibleRect, offset);

        overlayX = visibleRect.left;
        overlayY = visibleRect.top;

        boolean changed = overlayWidth != visibleRect.width() || overlayHeight != visibleRect.height();

        overlayWidth = visibleRect.width();
        overlayHeight = visibleRect.height();

        if (overlayWidth > 0 && overlayHeight > 0)
            sizeKnown = true;

        return changed;
    }

    private void scheduleRefresh() {
        // Removing first makes each call restart the full 5 second countdown instead of stacking
        // hide messages.
        handler.removeMessages(MSG_HIDE_OVERLAY);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_OVERLAY), 5000);
    }

    private void hideOverlay() {
        // Returns to full screen together with hiding the buttons; refreshOverlay reverses both.
        ActivityUtils.setActivityFullScreenMode(this);
        buttonsView.setVisibility(View.GONE);
    }

    /**
     * Message codes for the handler below.
     */
    private static final int MSG_SHOW_AIRPLAY_OVERLAY   = 1;
    private static final int MSG_HIDE_AIRPLAY_OVERLAY   = 2;
    private static final int MSG_HIDE_OVERLAY           = 3;
    private static final int MSG_CHECK_CAPTURE_AREA_SIZE = 4;
    private static final int MSG_UPDATE_BUTTON_TEXT  = 5;
    private static final int MSG_REFRESH_AIRPLAY_SCREEN  = 6;

    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_AIRPLAY_OVERLAY:
                    // Skipped if already shown. overlayShown becomes true even when no
                    // VLineManager is available.
                    if (!overlayShown) {
                        VLineManager mManager = VLineManager.getInstance();
                        if (mManager != null) {
                            VLineVBaseManager manager = mManager.getVBaseManager();
                            if (!manager.isAirPlayStarted())
                                manager.startAirPlay(true);
                            mManager.getAirPlayManager().showAirPlayScreen(true, overlayX, overlayY, overlayWidth, overlayHeight);
                        }
                    }
                    overlayShown = true;
                    // Refreshes the text 7 seconds after showing, so a session that became active
                    // meanwhile is reflected.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_BUTTON_TEXT), 7000);
                    break;
                case MSG_HIDE_AIRPLAY_OVERLAY:
                    VLineManager mManager = VLineManager.getInstance();
                    if (mManager != null) {
                        mManager.getAirPlayManager().showAirPlayScreen(false, overlayX, overlayY, overlayWidth, overlayHeight);
                        overlayShown = false;
                    }
                    break;
                case MSG_HIDE_OVERLAY:
                    hideOverlay();
                    break;
                case MSG_CHECK_CAPTURE_AREA_SIZE:
                    if (updateVisibleRect())
                        refreshAirPlayScreen();

                    // Reposts itself every 250 ms while resumed; only onPause breaks the loop.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_CAPTURE_AREA_SIZE), 250);
                    break;
                case MSG_UPDATE_BUTTON_TEXT:
                    updateButtonText();
                    break;
                case MSG_REFRESH_AIRPLAY_SCREEN:
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH_AIRPLAY_SCREEN), 1000);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well after this
            // callback.
            return false;
        }
    };

    /**
     * Created while the activity is constructed, so it uses the main thread's looper and all
     * message work runs on the UI thread.
     */
    private Handler handler = new Handler(messageCallback);


    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("airplay.intent.onSessionsChanged"))
                {
                    // Session changes only refresh the text from the preference; the overlay
                    // position is left alone.
                    updateButtonText();
                }
            }
        }
    };
}
