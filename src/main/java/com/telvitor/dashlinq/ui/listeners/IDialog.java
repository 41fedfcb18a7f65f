/*
 * Lets a component show toasts from a string resource or text, and alert dialogs with an optional
 * title and either ok and cancel click listeners or a BaseDialogFragment listener.
 */
package com.telvitor.dashlinq.ui.listeners;

import android.content.DialogInterface;

import com.telvitor.dashlinq.ui.dialogs.BaseDialogFragment;

public interface IDialog {
    void showToast(final int res);
    void showToast(final CharSequence message);

    void showAlertDialog(final CharSequence message);
    void showAlertDialog(final CharSequence title, final CharSequence message);
    void showAlertDialog(final CharSequence message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener);
    void showAlertDialog(final CharSequence title, final CharSequence message, final BaseDialogFragment.OnDialogFragmentListener onDialogFragmentListener);

}
