/*
 * Routes a "home" action to the right handler on VLine builds and switches between two modes as
 * the whole app process enters and leaves the background. initSystemPanelController must run
 * first, because it creates the SystemPanelController and subscribes to ProcessLifecycleOwner;
 * until then every handler does nothing. In the background the controller observes. In the
 * foreground it stops observing, and on VLine Lite a broadcast receiver listens for the home
 * action.
 */
package com.telvitor.dashlinq.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.helpers.SystemPanelController;
import com.telvitor.utils.Utils;

public class VLineLifeCycleHelper implements LifecycleObserver {

    public static final String HOME_VLINE_LITE_ACTION = "com.telvitor.vline.action.HOME";

    private IContextHolder mContextHolder;
    private SystemPanelController mController;

    public VLineLifeCycleHelper(IContextHolder context) {
        this.mContextHolder = context;
    }

    /**
     * Calling this again replaces mController, but the observer is removed before it is added, so
     * it is never registered twice. On non-VLine configs nothing is created and no lifecycle
     * events arrive.
     */
    public void initSystemPanelController() {
        if (Config.isVLine()) {
            mController = new SystemPanelController(mListener, null);
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }

    }

    /**
     * When a Launcher is the active activity it handles home itself. Otherwise the controller acts
     * with the holder's context.
     */
    private BroadcastReceiver mVLineLiteHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mController != null) {
                Activity mainActivity = mContextHolder.getActiveActivity();
                if (mainActivity instanceof Launcher) {
                    ((Launcher)mainActivity).onPanelButtonClicked(SidePanelHelper.BUTTON_HOME);
                } else {
                    mController.onPanelButtonClicked(SidePanelHelper.BUTTON_HOME, mContextHolder.getContext());
                }
            }
        }
    };

    /**
     * The controller gets this listener, and it calls the controller straight back, so a button
     * press comes back with the holder's context.
     */
    private final SystemPanelController.ButtonListener mListener = new SystemPanelController.ButtonListener() {
        @Override
        public void onPanelButtonClicked(int button) {
            if(mController != null && mContextHolder != null) {
                mController.onPanelButtonClicked(button, mContextHolder.getContext());
            }
        }
    };

    /**
     * ProcessLifecycleOwner sends ON_STOP only when the whole app leaves the foreground, not on
     * each activity change.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        if (mContextHolder == null) return;
        if (Config.isVLine()) {
            if (mController != null) {
                mController.observe(mContextHolder.getContext());
            }
            if (Config.isVLineLite()) {
                Utils.unregisterReceiver(mContextHolder.getContext(), mVLineLiteHomeReceiver);
            }
        }
    }

    /**
     * This undoes onMoveToBackground. The receiver is registered only while the app is in the
     * foreground, and only on VLine Lite.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        if (mContextHolder == null) return;
        if (mController != null && Config.isVLine()) {
            mController.stopObserve(mContextHolder.getContext());
        }
        if (Config.isVLineLite()) {
            Utils.registerReceiver(mContextHolder.getContext(), mVLineLiteHomeReceiver, new IntentFilter(HOME_VLINE_LITE_ACTION));
        }
    }

    /**
     * This takes the same path as a home button press, and it does nothing until
     * initSystemPanelController has created the controller.
     */
    public void sendHomeEvent() {
        if (mController != null) {
            mListener.onPanelButtonClicked(SidePanelHelper.BUTTON_HOME);
        }
    }

}
