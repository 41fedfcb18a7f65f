/*
 * Activity that logs its launch extras and the app version, starts the launcher through
 * SplashActivity and then finishes at once. If it gets window focus before it closes, it switches
 * itself to full-screen mode.
 */
package com.telvitor.aalinq;

import android.app.Activity;
import android.os.Bundle;

import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Tools;

public class BTAutoRunActivity extends Activity {

    private static final String TAG = BTAutoRunActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate: " + getIntent().getExtras());
        Tools.logVersion(this);
        SplashActivity.startLauncher(this);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) ScreenManager.configureActivityFullScreenMode(this);
    }
}
