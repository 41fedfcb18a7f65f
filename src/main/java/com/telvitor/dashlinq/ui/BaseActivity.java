/*
 * Runs every hardware key event through a VlineKeyEventProcessor before normal dispatch, and
 * passes the processor's decoded VLineKeyEvents to the overridable onVLineKeyEvent hook. onCreate
 * creates the processor, so key dispatch depends on it having run. By default the hook handles
 * nothing, and subclasses override it to react to these keys.
 */
package com.telvitor.dashlinq.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telvitor.IVlineKeyObserver;
import com.telvitor.VLineKeyEvent;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.input.VlineKeyEventProcessor;

public abstract class BaseActivity extends Activity {

    private IVlineKeyObserver mVlineKeyObserver = new IVlineKeyObserver() {
        @Override
        public boolean onKeyEvent(final VLineKeyEvent keyEvent) {
            return BaseActivity.this.onVLineKeyEvent(keyEvent);
        }
    };
    protected VlineKeyEventProcessor mVlineKeyEventProcessor;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // If the processor consumes the event, normal Activity dispatch is skipped. The field
        // stays null until onCreate assigns it.
        if (mVlineKeyEventProcessor.processKeyEvent(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Config.isVLine()) {
            ScreenManager.lockOrientationLandscape(this);
        }
        super.onCreate(savedInstanceState);

        mVlineKeyEventProcessor = new VlineKeyEventProcessor(getMainLooper());
        mVlineKeyEventProcessor.setObserver(mVlineKeyObserver);
    }

    /**
     * Returning false reports the key as unhandled to the processor.
     */
    protected boolean onVLineKeyEvent(final VLineKeyEvent keyEvent) {
        return false;
    }
}
