/*
 * Connects the side panel buttons to launcher actions through broadcasts. sendSidePanelClickEvent
 * broadcasts one of five per-button actions with an int in EXTRA_DATA. Once observe has registered
 * mPanelReceiver for those actions, the receiver passes that int to the ButtonListener, whose
 * implementation can hand it to onPanelButtonClicked to run the matching action. A second
 * receiver, registered through SidePanelHelper, only tells the UpdatePanelListener that the panel
 * changed. observe and stopObserve are gated by the same Config.isVLine() check, so they register
 * and unregister as a pair.
 */
package com.telvitor.dashlinq.ui.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.speechtotext.SelectActionDialog;
import com.telvitor.dashlinq.ui.AppsFragment;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.utils.Utils;

public class SystemPanelController {

    /**
     * Forwards only the EXTRA_DATA value, not which of the five actions arrived, so every button
     * broadcast reaches the listener the same way; a missing extra is read as 0.
     */
    private final BroadcastReceiver mPanelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;

            int extra = intent.getIntExtra("EXTRA_DATA", 0);
            // Logs every received click at error level with its action and extra.
            Log.e(SystemPanelController.class.getSimpleName(), "action: " + action + ", extra: " + extra);
            if (mButtonListener != null) {
                mButtonListener.onPanelButtonClicked(extra);
            }
        }
    };

    /**
     * Carries no data: any broadcast it receives only triggers onReceiveUpdatePanelEvent, and
     * nothing happens if that listener is null.
     */
    private BroadcastReceiver mUpdatePanelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mUpdatePanelListener != null) {
                mUpdatePanelListener.onReceiveUpdatePanelEvent();
            }
        }
    };

    private ButtonListener mButtonListener;
    private UpdatePanelListener mUpdatePanelListener;

    private final IntentFilter mFilter;

    /**
     * Either listener may be null because each receiver checks before calling it. The filter lists
     * exactly the five actions that sendSidePanelClickEvent can send.
     */
    public SystemPanelController(ButtonListener buttonListener, UpdatePanelListener updatePanelListener) {
        mButtonListener = buttonListener;
        mUpdatePanelListener = updatePanelListener;
        mFilter = new IntentFilter();
        mFilter.addAction("com.telvitor.intent.action.NAVBAR_BTN0_CLICK");
        mFilter.addAction("com.telvitor.intent.action.NAVBAR_BTN1_CLICK");
        mFilter.addAction("com.telvitor.intent.action.NAVBAR_BTN2_CLICK");
        mFilter.addAction("com.telvitor.intent.action.NAVBAR_BTN3_CLICK");
        mFilter.addAction("com.telvitor.intent.action.NAVBAR_BTN4_CLICK");
    }

    /**
     * Maps panel numbers 0 to 4 onto their own actions and puts action into EXTRA_DATA. For
     * example, numberPanel 2 with action 7 sends NAVBAR_BTN2_CLICK carrying 7. Any other
     * numberPanel leaves intent null, so nothing is sent.
     */
    public static void sendSidePanelClickEvent(int numberPanel, int action, Context context) {
        Intent intent = null;
        switch (numberPanel) {
            case 0:
                intent = new Intent("com.telvitor.intent.action.NAVBAR_BTN0_CLICK");
                break;
            case 1:
                intent = new Intent("com.telvitor.intent.action.NAVBAR_BTN1_CLICK");
                break;
            case 2:
                intent = new Intent("com.telvitor.intent.action.NAVBAR_BTN2_CLICK");
                break;
            case 3:
                intent = new Intent("com.telvitor.intent.action.NAVBAR_BTN3_CLICK");
                break;
            case 4:
                intent = new Intent("com.telvitor.intent.action.NAVBAR_BTN4_CLICK");
                break;
        }
        if (intent != null) {
            intent.putExtra("EXTRA_DATA", action);
            context.sendBroadcast(intent);
        }
    }


    public void observe(Context context) {
        if (Config.isVLine()) {
            Utils.registerReceiver(context, mPanelReceiver, mFilter);
            SidePanelHelper.registerChangesObserver(context, mUpdatePanelReceiver);
        }
    }

    /**
     * Runs the action for a SidePanelHelper button constant, and unknown values do nothing. Voice
     * and back need an Activity context and are ignored for any other kind of context.
     */
    public void onPanelButtonClicked(int whichButton, Context context) {
        switch (whichButton) {
            case SidePanelHelper.BUTTON_HOME:
                // home
                AppsFragment.resetLastClickedPosition();
                Launcher.start(context, null);
                break;
            case SidePanelHelper.BUTTON_PLAYER:
                // music
                MediaPanel.startPanelIgnoreAnimation(context, false);
                break;
            case SidePanelHelper.BUTTON_NAVIGATION:
                // navigation
                SidePanelHelper.startNavigation(context);
                break;
            case SidePanelHelper.BUTTON_MICROPHONE:
                // voice
                if (context instanceof Activity) {
                    SelectActionDialog.show((Activity) context, 0);
                }
                break;
            case SidePanelHelper.BUTTON_BACK:
                // back: hide the soft keyboard first if it is active
                if (context instanceof  Activity) {
                    InputMethodManager imm = (InputMethodManager) ((Activity)context).getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = ((Activity)context).getCurrentFocus();
                    // hideSoftInputFromWindow returns true only when it actually hid the keyboard.
                    // In that case the press is used up and the activity does not go back, so a
                    // second press is needed to navigate back.
                    if (imm !=null && imm.isActive() && focus != null
                            && imm.hideSoftInputFromWindow(focus.getWindowToken(), 0)) {
                        break;
                    }
                    ((Activity)context).onBackPressed();
                }
                break;
            case SidePanelHelper.BUTTON_WEATHER:
                // weather
                SidePanelHelper.startWeather(context);
                break;
        }
    }

    /**
     * Undoes observe. It is guarded by the same Config.isVLine() check, so it only unregisters
     * when observe would have registered.
     */
    public void stopObserve(Context context) {
        if (Config.isVLine()) {
            Utils.unregisterReceiver(context, mPanelReceiver);
            SidePanelHelper.unregisterObserver(context, mUpdatePanelReceiver);
        }
    }

    /**
     * Receives the raw EXTRA_DATA value taken from a panel broadcast.
     */
    public interface ButtonListener {
        void onPanelButtonClicked(int whichButton);
    }

    public interface UpdatePanelListener {
        void onReceiveUpdatePanelEvent();
    }
}
