/*
 * Base for dialog-styled activities whose subclasses supply the layout id, a theme refresh and a
 * data refresh. onCreate requests no title, locks landscape in VLine mode and inflates
 * getContentView(). onPostCreate then calls refreshTheme before refreshDataIntoView, once the
 * views exist. Touches outside the window finish it.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.utils.ScreenManager;

public abstract class BaseDialogActivity extends Activity {

    protected String TAG;
    /**
     * Read in onCreate before super.onCreate, so a subclass must change it in a field initialiser
     * or constructor for it to take effect.
     */
    protected boolean isNotTitle = true;

    private void setWindowFlags() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    public abstract void refreshTheme();

    public abstract void refreshDataIntoView();

    public abstract int getContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before setContentView, or Android throws.
        if (isNotTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        if (Config.isVLine()) {
            ScreenManager.lockOrientationLandscape(this);
        }

        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();

        // setFinishOnTouchOutside exists only from API 11, hence the version check and the
        // TargetApi wrapper.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishActivityOnTouchOutside(true);
        }

        setContentView(getContentView());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setFinishActivityOnTouchOutside(boolean b) {
        setFinishOnTouchOutside(b);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme is applied before data is bound into the views.
        refreshTheme();
        refreshDataIntoView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();
            handled = true;
        }
        if (!handled) {
            handled = super.onTouchEvent(event);
        }

        return handled;

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            ScreenManager.configureActivityFullScreenMode(this);
        }
    }
}
