/*
 * Routes every key event through a VlineKeyEventProcessor before normal dispatch, and the
 * processor's observer forwards to onVLineKeyEvent, which subclasses override. Each alert helper
 * dismisses the previous dialog first, so the activity holds at most one alert at a time, and it
 * skips showing when the activity is finishing. On VLine builds the orientation is locked to
 * landscape during creation, and full-screen mode is reapplied whenever the window gains focus.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telvitor.IVlineKeyObserver;
import com.telvitor.VLineKeyEvent;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.ui.dialogs.BaseDialogFragment;
import com.telvitor.dashlinq.ui.dialogs.CustomDialog;
import com.telvitor.dashlinq.ui.listeners.IDialog;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.input.VlineKeyEventProcessor;
import com.telvitor.utils.ViewUtils;

public abstract class BaseActivity extends SidePanelConfigurationActivity implements IDialog {
    /**
     * Holds only the most recent alert; when the activity is finishing, it keeps the old, already
     * dismissed reference.
     */
    private Dialog mDialog = null;
    /**
     * Created in onCreate and used by dispatchKeyEvent without a null check, so onCreate must run
     * before any key dispatch.
     */
    protected VlineKeyEventProcessor mVlineKeyEventProcessor;

    /**
     * Returning true marks the event as consumed; the default consumes nothing.
     */
    protected boolean onVLineKeyEvent(VLineKeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the processor reports the key as handled, the standard dispatch is skipped
        // entirely.
        if (mVlineKeyEventProcessor.processKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Field initialisation runs before onCreate, so the observer already exists when it is passed
     * to setObserver.
     */
    private IVlineKeyObserver mVlineKeyObserver = new IVlineKeyObserver() {
        @Override
        public boolean onKeyEvent(VLineKeyEvent event) {
            return onVLineKeyEvent(event);
        }
    };

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The landscape lock is applied only on VLine and before super.onCreate.
        if (Config.isVLine()) {
            ScreenManager.lockOrientationLandscape(this);
        }
        super.onCreate(savedInstanceState);
        mVlineKeyEventProcessor = new VlineKeyEventProcessor(getMainLooper());
        mVlineKeyEventProcessor.setObserver(mVlineKeyObserver);
    }

    @Override
    public void onWindowFocusChanged(boolean b) {
        super.onWindowFocusChanged(b);
        // Full-screen mode is reapplied each time the window regains focus; nothing is done on
        // focus loss.
        if (b) {
            ScreenManager.configureActivityFullScreenMode(this);
        }
    }

    @Override
    public void showAlertDialog(CharSequence message) {
        dismissDialog();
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
    public void showAlertDialog(CharSequence message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        dismissDialog();
        if (!isFinishing()) {
            // This overload passes no title.
            mDialog = CustomDialog.showAlertDialog(this, null, message, onPositiveClickListener, onNegativeClickListener);
        }
    }

    @Override
    public void showAlertDialog(CharSequence title, CharSequence message, final BaseDialogFragment.OnDialogFragmentListener onDialogFragmentListener) {
        dismissDialog();
        if (!isFinishing()) {
            // The alert is no dialog fragment, so the listener is handed none.
            mDialog = CustomDialog.showAlertDialog(this, title, message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // onDialogFragmentListener is not checked, so a null listener fails only when
                    // a button is clicked.
                    onDialogFragmentListener.onPositiveButtonClick(null);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDialogFragmentListener.onNegativeButtonClick(null);
                }
            });
        }
    }

    @Override
    public void showToast(int strResId) {
        // Toasts are not tracked, so they are not dismissed alongside mDialog.
        ViewUtils.showToast(this, strResId);
    }

    @Override
    public void showToast(CharSequence text) {
        ViewUtils.showToast(this, text);
    }
}
