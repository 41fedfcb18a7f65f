/*
 * Shows an inflated progress indicator while a song or a cover is loading, and hides it once
 * neither is. Two flags track the loads and are updated from CoverIndicator events handled on the
 * main thread. Visibility is recomputed from both flags after each event. setActivity must supply
 * the host activity before the first event, because the handler reads its finishing state.
 */
package com.telvitor.core.player.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telvitor.core.R;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.utils.Logger;

public class ProgressIndicatorView extends LinearLayout {
    private Activity mActivity;
    private  boolean isLoadSong;
    /**
     * Stays true from a PROGRESS_COVER event with isShow() true until a later cover event clears
     * it.
     */
    private boolean isLoadCaver;

    public ProgressIndicatorView(Context context) {
        super(context);

        mActivity  = null;
        isLoadSong = false;
        isLoadCaver = false;

        init();
    }

    public ProgressIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mActivity  = null;
        isLoadSong = false;
        isLoadCaver = false;
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ProgressIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mActivity  = null;
        isLoadSong = false;
        isLoadCaver = false;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mActivity  = null;
        isLoadSong = false;
        isLoadCaver = false;

        init();
    }

    /**
     * Attaches the layout's children directly to this LinearLayout, with the inflated root as this
     * view.
     */
    private void init() {
       inflate(getContext(), R.layout.progress_indicator_layout, this);
    }


     /**
      * An event changes only the flag for its own type, so one load ending does not hide the view
      * while the other is still running. For example, with song true and cover true, a cover event
      * with isShow() false leaves song true and the view stays VISIBLE.
      */
     public void onEventMainThread(EventBusManager.CoverIndicator event) {
        switch (event.getEventType()) {
            case PROGRESS_SONG:
                isLoadSong = event.isShow();
                break;
            case PROGRESS_COVER:
                isLoadCaver = event.isShow();
                break;
            default:
                break;
        }

         // No visibility change is made once the host activity is finishing.
         if (!mActivity.isFinishing()) {
             int newVisable = 0;
             if (!isLoadCaver && !isLoadSong ) {
                 newVisable = View.INVISIBLE;

             } else {
                 newVisable = View.VISIBLE;
             }

             // setVisibility and the debug log run only when the value actually changes, so
             // repeated events with the same state do nothing.
             if (getVisibility() != newVisable) {
                 setVisibility(newVisable);
                 if (Logger.DEBUG) {
                     Logger.d(ProgressIndicatorView.class.getSimpleName(), "setVisibility " + ((!isLoadCaver && !isLoadSong )?"gone":"visible"));
                 }
             }
         }
    }

    public void setActivity( Activity activity) {
        mActivity = activity;
    }
}
